/*
 * Checks the zone-less ISO 8601 formats of DateFormats. They parse to milliseconds or nanoseconds
 * since the epoch in UTC, reject malformed or out-of-range times, and format to whole seconds,
 * milliseconds or nanoseconds, including a lossless round trip.
 */
package ca.syberia.util;

import org.junit.Test;

import java.text.ParseException;

import static org.junit.Assert.*;

public class DateFormatsTest
{
	/**
	 * Times are UTC; a space may stand for the 'T' (command lines) and fractional seconds are
	 * optional, down to nanoseconds.
	 */
	@Test
	public void parsesIso8601WithoutZone() throws ParseException
	{
		final DateFormats.Format format = DateFormats.getISO8601NoZone();
		assertEquals(1170244800000L, format.parseToMillis("2007-01-31T12:00:00"));
		assertEquals(1170244800000L, format.parseToMillis("2007-01-31 12:00:00"));
		assertEquals(1170244800250L, format.parseToMillis("2007-01-31T12:00:00.25"));
		assertEquals(1170244800000000000L + 123456789L, format.parseToNanos("2007-01-31T12:00:00.123456789"));
		// One second before the epoch parses to -1,000,000,000 ns, so times before 1970 come back
		// negative.
		assertEquals(-1000000000L, format.parseToNanos("1969-12-31T23:59:59"));
		// A date without a time parses as midnight UTC.
		assertEquals(1577836800000L, format.parseToMillis("2020-01-01"));
	}

	@Test
	public void rejectsInvalidTimes()
	{
		for (String text : new String[] {"2007-01-31X12:00:00", "2007-02-30T12:00:00", "2007-01-31T24:00:00", "12:00:00", "3000-01-01T00:00:00"})
		{
			try
			{
				DateFormats.getISO8601NoZone().parseToNanos(text);
				fail(text);
			}
			catch (ParseException e)
			{
				// expected (year 3000 overflows the nanosecond range)
			}
		}
	}

	@Test
	public void formatsWithSecondsMillisOrNanos() throws ParseException
	{
		final long nanos = 1170244800000000000L + 123456789L;
		assertEquals("2007-01-31T12:00:00", DateFormats.getISO8601NoZone().formatNanos(nanos));
		assertEquals("2007-01-31T12:00:00.123", DateFormats.getISO8601WithMillis().formatNanos(nanos));
		assertEquals("2007-01-31T12:00:00.123456789", DateFormats.getISO8601WithNanos().formatNanos(nanos));
		assertEquals("2007-01-31T12:00:00.123", DateFormats.getISO8601WithMillis().format(1170244800123L));
		// -1,000,000 ns is one millisecond before the epoch, so formatting moves to the earlier
		// second and gives 23:59:59.999 rather than a negative fraction.
		assertEquals("1969-12-31T23:59:59.999", DateFormats.getISO8601WithMillis().formatNanos(-1000000L));
		assertEquals(nanos, DateFormats.getISO8601WithNanos().parseToNanos(DateFormats.getISO8601WithNanos().formatNanos(nanos)));
	}
}
