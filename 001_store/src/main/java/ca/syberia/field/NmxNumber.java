/*
 * Holds a long as a NUMBER field whose text is its decimal form, which NmxField.write encodes into
 * 9 bytes.
 */
package ca.syberia.field;

/**
 * Numeric NmxField holding a long.
 */
public class NmxNumber extends NmxField
{
	private final long m_value;

	private NmxNumber(long a_value)
	{
		super(TYPE_NUMBER, Long.toString(a_value), -1);
		m_value = a_value;
	}

	public static NmxNumber get(int a_value)
	{
		return new NmxNumber(a_value);
	}

	public static NmxNumber get(long a_value)
	{
		return new NmxNumber(a_value);
	}

	public int intValue()
	{
		// Keeps only the low 32 bits, so 4294967297 gives 1.
		return (int)m_value;
	}

	public long longValue()
	{
		return m_value;
	}
}
