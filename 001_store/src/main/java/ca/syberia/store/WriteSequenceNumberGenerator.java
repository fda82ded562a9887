package ca.syberia.store;

import net.jcip.annotations.ThreadSafe;

/**
 * Hands out the numbers that stamp each flush of a band's cluster and span table. They are times in
 * milliseconds, so they read as dates, but they only go up: each is past the one before and past
 * every number read back from disk, even if the clock went back since.
 */
@ThreadSafe
final class WriteSequenceNumberGenerator
{
	private long m_last;

	/**
	 * The current time, or one past the last number if that is not later.
	 */
	synchronized long getNext()
	{
		// If the clock reads 1000 and the last number was 1000 or 1200, this returns 1001 or 1201.
		// Equal ticks and clock steps back still give a larger number.
		m_last = Math.max(System.currentTimeMillis(), m_last + 1);
		return m_last;
	}

	/**
	 * Makes later numbers come after a number read from disk; markers such as -1 change nothing.
	 */
	synchronized void initializeBasedOnReadValue(final long readValue)
	{
		m_last = Math.max(m_last, readValue);
	}
}
