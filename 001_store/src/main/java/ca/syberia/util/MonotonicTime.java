package ca.syberia.util;

/**
 * Monotonic clock for elapsed times. Marks are opaque; 0 is never returned so callers can use it
 * as "not marked".
 */
public final class MonotonicTime
{
	private static final long NANOS_PER_MILLI = 1000000L;

	private MonotonicTime()
	{
	}

	public static long mark()
	{
		final long mark = System.nanoTime();
		// nanoTime may return any value, including 0, so a real 0 becomes 1; the 1 ns shift does
		// not matter for millisecond results.
		return mark == 0 ? 1 : mark;
	}

	public static long elapsedMillis(long a_mark)
	{
		return elapsedMillis(a_mark, mark());
	}

	public static long elapsedMillis(long a_startMark, long a_endMark)
	{
		// Truncates: 1999999 ns gives 1 ms.
		return (a_endMark - a_startMark) / NANOS_PER_MILLI;
	}
}
