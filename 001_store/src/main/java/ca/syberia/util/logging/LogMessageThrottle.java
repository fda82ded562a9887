package ca.syberia.util.logging;

import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;

/**
 * Logs a repeated message at most once per interval; the messages dropped in between are counted
 * in the next one logged.
 */
public class LogMessageThrottle
{
	private final long m_intervalMillis;
	/**
	 * 0 means nothing logged yet; MonotonicTime never returns 0.
	 */
	private long m_lastReportMark = 0;
	private int m_suppressed = 0;

	public LogMessageThrottle(long a_intervalMillis)
	{
		m_intervalMillis = a_intervalMillis;
	}

	public void report(Object a_source, int a_level, int a_code, String a_message)
	{
		final int suppressed;
		synchronized (this)
		{
			// Example: with a 1000 ms interval and five calls in one second, the first is logged
			// and four are counted.
			if (m_lastReportMark != 0 && MonotonicTime.elapsedMillis(m_lastReportMark) < m_intervalMillis)
			{
				m_suppressed++;
				return;
			}
			m_lastReportMark = MonotonicTime.mark();
			suppressed = m_suppressed;
			m_suppressed = 0;
		}
		// Logged outside the lock so a slow log does not block other reporters.
		Log.log(a_level, a_source, a_code, suppressed == 0 ? a_message
				: a_message + " (" + suppressed + " similar messages not logged)", null);
	}
}
