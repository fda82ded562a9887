/*
 * Turns a signed nanosecond count into text in the largest unit the magnitude has reached, with
 * three decimals below a minute; the sign is removed first and put back in front.
 */
package ca.syberia.util.datetime;

import java.util.Locale;

/**
 * Human-readable durations: "750 ns", "12.345 us", "12.345 ms", "12.345 s", and from a minute on
 * "h:mm:ss.SSS" (e.g. "1:02:03.456").
 */
public final class ElapsedTimeFormat
{
	private static final long NANOS_PER_MICRO = 1000L;
	private static final long NANOS_PER_MILLI = 1000000L;
	private static final long NANOS_PER_SECOND = 1000000000L;
	private static final long NANOS_PER_MINUTE = 60 * NANOS_PER_SECOND;

	private ElapsedTimeFormat()
	{
	}

	public static String formatNanos(long a_nanos)
	{
		final long nanos = Math.abs(a_nanos);
		final String sign = a_nanos < 0 ? "-" : "";
		if (nanos < NANOS_PER_MICRO)
		{
			return sign + nanos + " ns";
		}
		if (nanos < NANOS_PER_MILLI)
		{
			return sign + String.format(Locale.US, "%.3f us", (double) nanos / NANOS_PER_MICRO);
		}
		if (nanos < NANOS_PER_SECOND)
		{
			return sign + String.format(Locale.US, "%.3f ms", (double) nanos / NANOS_PER_MILLI);
		}
		if (nanos < NANOS_PER_MINUTE)
		{
			return sign + String.format(Locale.US, "%.3f s", (double) nanos / NANOS_PER_SECOND);
		}
		// From a minute on the value is cut to whole milliseconds and split up, e.g. 3723456000000
		// ns is 3723456 ms, giving 1:02:03.456; hours never wrap.
		final long millis = nanos / NANOS_PER_MILLI;
		return sign + String.format(Locale.US, "%d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
	}
}
