package ca.syberia.util;

/**
 * Mutable long counter. Besides the running total it keeps the count since the last reset(), so
 * a caller can report "n since last report" while get() keeps the total. Not synchronized.
 */
public class LongCounter
{
	/**
	 * The total and the count since reset move together in increment but are set independently.
	 */
	private long m_total;
	private long m_sinceReset;

	public LongCounter()
	{
		this(0);
	}

	public LongCounter(long a_value)
	{
		// Only the total starts at a_value; the count since reset starts at zero.
		m_total = a_value;
	}

	public long get()
	{
		return m_total;
	}

	/**
	 * Changes only the total; peek() and reset() are unaffected.
	 */
	public void set(long a_value)
	{
		m_total = a_value;
	}

	public void increment()
	{
		increment(1);
	}

	public void increment(long a_amount)
	{
		m_total += a_amount;
		m_sinceReset += a_amount;
	}

	/**
	 * @return the count since the last reset(), leaving it unchanged
	 */
	public long peek()
	{
		return m_sinceReset;
	}

	/**
	 * @return the count since the last reset(), which restarts at zero; the total is kept
	 */
	public long reset()
	{
		final long sinceReset = m_sinceReset;
		m_sinceReset = 0;
		return sinceReset;
	}
}
