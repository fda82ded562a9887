/*
 * Converts between time units by fixed factors and reads the wall clock as nanoseconds since the
 * epoch. The long multiplications are unchecked and wrap on overflow.
 */
package ca.syberia.util;

import java.time.Instant;

/**
 * Time unit conversions and the wall clock in nanoseconds since the epoch.
 */
public final class Time
{
	private static final long NANOS_PER_MILLI = 1000000L;
	private static final long MILLIS_PER_SECOND = 1000L;
	private static final long NANOS_PER_SECOND = NANOS_PER_MILLI * MILLIS_PER_SECOND;

	private Time()
	{
	}

	public static long nowNanos()
	{
		final Instant now = Instant.now();
		// Seconds times 1e9 plus the nanosecond part. A long of nanoseconds only reaches about the
		// year 2262.
		return now.getEpochSecond() * NANOS_PER_SECOND + now.getNano();
	}

	public static long millisToNanos(long a_millis)
	{
		return a_millis * NANOS_PER_MILLI;
	}

	/**
	 * Whole seconds, rounded down.
	 */
	public static long millisToSeconds(long a_millis)
	{
		return a_millis / MILLIS_PER_SECOND;
	}

	public static long secondsToMillis(long a_seconds)
	{
		return a_seconds * MILLIS_PER_SECOND;
	}

	public static long minutesToNanos(long a_minutes)
	{
		return a_minutes * 60 * NANOS_PER_SECOND;
	}

	public static double hoursToNanos(double a_hours)
	{
		// Returns a double so fractional hours work: 0.5 hours gives 1.8e12 ns.
		return a_hours * 3600 * NANOS_PER_SECOND;
	}
}
