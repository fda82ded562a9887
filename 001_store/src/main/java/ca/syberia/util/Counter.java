package ca.syberia.util;

/**
 * Mutable int counter, also handy as a mutable int holder inside anonymous classes. Not
 * synchronized.
 */
public class Counter
{
	private int m_value;

	public Counter()
	{
		this(0);
	}

	public Counter(int a_value)
	{
		m_value = a_value;
	}

	public int get()
	{
		return m_value;
	}

	public void set(int a_value)
	{
		m_value = a_value;
	}

	public void increment()
	{
		// A plain ++ on a field is not atomic. Keep a counter to one thread or guard it from
		// outside.
		m_value++;
	}

	public void increment(int a_amount)
	{
		m_value += a_amount;
	}
}
