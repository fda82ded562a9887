package ca.syberia.field;

/**
 * Identifier of an instrument, the data source part of a BandId (e.g. "taurus_9000"). Equal ids
 * have equal text.
 */
public class InstrumentId
{
	private final String m_id;

	protected InstrumentId(String a_id)
	{
		m_id = a_id;
	}

	/**
	 * The instrument id for its string form.
	 */
	public static InstrumentId get(String a_id)
	{
		// Returns a new instance on each call, so compare ids with equals rather than ==.
		return new InstrumentId(a_id);
	}

	@Override
	public boolean equals(Object a_other)
	{
		// Subclass instances with the same text are equal too.
		return a_other instanceof InstrumentId && m_id.equals(((InstrumentId)a_other).m_id);
	}

	@Override
	public int hashCode()
	{
		return m_id.hashCode();
	}

	@Override
	public String toString()
	{
		return m_id;
	}
}
