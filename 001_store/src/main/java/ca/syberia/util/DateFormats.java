package ca.syberia.util;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared ISO 8601 formats, all in UTC and written without a zone designator, e.g.
 * "2007-01-31T12:00:00", "2007-01-31T12:00:00.250" and "2007-01-31T12:00:00.250000000".
 * <p>
 * Every format parses the same forms: a date, optionally followed by 'T' or a space and
 * hh:mm[:ss[.fraction]] with up to 9 fraction digits ("2020-01-01 12:00:00" as typed on a command
 * line is accepted). The formats are immutable and thread-safe.
 */
public final class DateFormats
{
	private static final long NANOS_PER_SECOND = 1000000000L;
	private static final long NANOS_PER_MILLI = 1000000L;
	private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss");
	private static final Pattern ISO8601 = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?)?");

	private static final Format NO_ZONE = new IsoFormat(0);
	private static final Format WITH_MILLIS = new IsoFormat(3);
	private static final Format WITH_NANOS = new IsoFormat(9);

	private DateFormats()
	{
	}

	/**
	 * Whole seconds.
	 */
	public static Format getISO8601NoZone()
	{
		return NO_ZONE;
	}

	public static Format getISO8601WithMillis()
	{
		return WITH_MILLIS;
	}

	public static Format getISO8601WithNanos()
	{
		return WITH_NANOS;
	}

	/**
	 * Formats and parses times since the epoch.
	 */
	public interface Format
	{
		/**
		 * @throws DateOverflowException if the time is outside the dates that can be written
		 */
		String formatNanos(long a_nanos);

		String format(long a_millis);

		long parseToMillis(String a_text) throws ParseException;

		/**
		 * @throws ParseException also when the time does not fit in a long of nanoseconds
		 */
		long parseToNanos(String a_text) throws ParseException;
	}

	private static final class IsoFormat implements Format
	{
		private final int m_fractionDigits;

		IsoFormat(int a_fractionDigits)
		{
			m_fractionDigits = a_fractionDigits;
		}

		@Override
		public String formatNanos(long a_nanos)
		{
			// floorDiv and floorMod keep the fraction non-negative before the epoch. -1 ns becomes
			// second -1 plus 999999999 ns, i.e. 1969-12-31T23:59:59.999999999.
			return format(Math.floorDiv(a_nanos, NANOS_PER_SECOND), (int) Math.floorMod(a_nanos, NANOS_PER_SECOND));
		}

		@Override
		public String format(long a_millis)
		{
			return format(Math.floorDiv(a_millis, 1000L), (int) (Math.floorMod(a_millis, 1000L) * NANOS_PER_MILLI));
		}

		private String format(long a_seconds, int a_nanos)
		{
			final String text;
			try
			{
				text = LocalDateTime.ofEpochSecond(a_seconds, a_nanos, ZoneOffset.UTC).format(SECONDS);
			}
			catch (DateTimeException e)
			{
				// Seconds outside the year range of LocalDateTime end up here.
				throw new DateOverflowException(a_seconds + " s since the epoch is not a date", e);
			}
			if (m_fractionDigits == 0)
			{
				return text;
			}
			// Adding 10^9 zero-pads the nanoseconds to nine digits behind a leading 1. 250000000
			// gives "1250000000", and three digits give "250". Extra digits are cut, not rounded.
			final String fraction = Long.toString(NANOS_PER_SECOND + a_nanos).substring(1, 1 + m_fractionDigits);
			return text + '.' + fraction;
		}

		@Override
		public long parseToMillis(String a_text) throws ParseException
		{
			final LocalDateTime time = parse(a_text);
			// The fraction below a millisecond is truncated, so ".2509" gives 250 ms.
			return time.toEpochSecond(ZoneOffset.UTC) * 1000L + time.getNano() / NANOS_PER_MILLI;
		}

		@Override
		public long parseToNanos(String a_text) throws ParseException
		{
			final LocalDateTime time = parse(a_text);
			try
			{
				// Exact arithmetic turns times past about the year 2262 into a ParseException
				// rather than a wrapped value.
				return Math.addExact(Math.multiplyExact(time.toEpochSecond(ZoneOffset.UTC), NANOS_PER_SECOND), time.getNano());
			}
			catch (ArithmeticException e)
			{
				throw new ParseException("Out of the nanosecond range: " + a_text, 0);
			}
		}

		private static LocalDateTime parse(String a_text) throws ParseException
		{
			// Null is treated like the empty string and so fails the match. Surrounding whitespace
			// is ignored.
			final Matcher matcher = ISO8601.matcher(a_text == null ? "" : a_text.trim());
			if (!matcher.matches())
			{
				throw new ParseException("Not an ISO 8601 time (yyyy-MM-ddThh:mm:ss): " + a_text, 0);
			}
			try
			{
				// The fraction is right-padded to nine digits, so ".25" becomes 250000000 ns.
				// Eight zeros are enough because the group always has at least one digit.
				final String fraction = matcher.group(7) == null ? "" : matcher.group(7);
				return LocalDateTime.of(number(matcher, 1), number(matcher, 2), number(matcher, 3),
						number(matcher, 4), number(matcher, 5), number(matcher, 6),
						fraction.isEmpty() ? 0 : Integer.parseInt((fraction + "00000000").substring(0, 9)));
			}
			catch (DateTimeException e)
			{
				// The regex checks only digit counts. Values such as month 13 or February 30 are
				// rejected here by LocalDateTime.
				throw new ParseException("Invalid date or time: " + a_text, 0);
			}
		}

		private static int number(Matcher a_matcher, int a_group)
		{
			// A missing hour, minute or second counts as zero, so a bare date parses as midnight.
			return a_matcher.group(a_group) == null ? 0 : Integer.parseInt(a_matcher.group(a_group));
		}
	}
}
