package ca.syberia.store.generation;

import ca.syberia.datagen.signals.DcSignalGenerator;
import ca.syberia.datagen.signals.RandomSignalGenerator;
import ca.syberia.datagen.signals.SignalGenerator;
import ca.syberia.datagen.signals.SineWaveSignalGenerator;
import ca.syberia.range.TimeRange;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;

/**
 * The settings rules the generator rests on: times and durations, sizes, signals and drop schemes,
 * with the errors of bad values.
 */
public class StoreGeneratorSettingsTest
{
	private static final long SECOND = 1000000000L;
	/**
	 * Epoch seconds times SECOND: the start that the -b arguments below parse to, in nanoseconds.
	 */
	private static final long START = 1167609600L * SECOND;

	private static StoreGeneratorSettings settings(String... a_args)
	{
		return new StoreGeneratorSettings(a_args);
	}

	/**
	 * Passes only if parsing or validate throws IllegalArgumentException with a message starting
	 * with a_message.
	 */
	private static void assertRefused(String a_message, String... a_args)
	{
		try
		{
			settings(a_args).validate();
			fail("accepted: " + String.join(" ", a_args));
		}
		catch (IllegalArgumentException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith(a_message));
		}
	}

	private static long duration(String a_duration)
	{
		TimeRange range = settings("-b", "2007-01-01", "00:00:00", "-d", a_duration).getTimeRange();
		assertEquals(START, range.getStart());
		// The length of the range in whole seconds.
		return (range.getEnd() - range.getStart()) / SECOND;
	}

	/**
	 * Durations are [days]-[hours]:[minutes]:seconds, filled from the right; a start time may come
	 * as a date and a time token, a duration goes before an end time, and an end before the start
	 * is refused, as are times and durations in other forms.
	 */
	@Test
	public void timesAndDurations()
	{
		assertEquals(30, duration("30"));
		assertEquals(5 * 60 + 30, duration("5:30"));
		assertEquals(3600, duration("1:00:00"));
		assertEquals(86400 + 2 * 3600 + 3 * 60 + 4, duration("1-2:03:04"));

		// When both -d and -e are given, the duration decides the end: 20 s, not the ten minutes
		// of -e. The date and time may also come as one token joined by T.
		TimeRange range = settings("-b", "2007-01-01T00:00:00", "-e", "2007-01-01", "00:10:00", "-d", "20").getTimeRange();
		assertEquals(START + 20 * SECOND, range.getEnd());
		range = settings("-b", "2007-01-01", "00:00:00", "-e", "2007-01-01", "00:10:00").getTimeRange();
		assertEquals(START + 600 * SECOND, range.getEnd());
		try
		{
			// getTimeRange refuses the reversed range itself, without validate.
			settings("-b", "2007-01-01", "00:10:00", "-e", "2007-01-01", "00:00:00").getTimeRange();
			fail("end before start accepted");
		}
		catch (IllegalArgumentException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("is before specified start time"));
		}

		assertRefused("Error: Invalid duration format: 1h", "-d", "1h");
		assertRefused("Error: Invalid time format: 2007-13-45 99:00:00", "-b", "2007-13-45", "99:00:00");
		assertRefused("Unknown option: -x", "-x");
		assertRefused("Unknown option: --bogus", "--bogus");
		// An option given without its value.
		assertRefused("Error! Missing parameters for option: -d", "-d");
	}

	/**
	 * Sizes take K[B], M[B] or G[B], a bare number being megabytes; stores count whole megabytes.
	 * The segment size must be one the allocator supports and fit 20 times in the store.
	 */
	@Test
	public void sizeSuffixes()
	{
		// 1536K becomes 1 MB, because stores count whole megabytes. "kb" is accepted in lower
		// case.
		StoreGeneratorSettings settings = settings("-S", "2G", "-V", "1536K", "-s", "64kb");
		assertEquals(2048, settings.getStoreSizeInMegabytes());
		assertEquals(1, settings.getVolumeSizeInMegabytes());
		assertEquals(64, settings.getSegmentSizeInKilobytes());
		settings.validate();

		// A bare 64 means 64 MB; a 1M segment is 1024 KB.
		settings = settings("--store-size", "64", "--segment-size", "1M");
		assertEquals(64, settings.getStoreSizeInMegabytes());
		assertEquals(1024, settings.getSegmentSizeInKilobytes());
		settings.validate();

		assertRefused("Unsupported suffix: 64Q (option -S)", "-S", "64Q");
		assertRefused("Segment size must be one of the following: 4096, ", "-S", "64M", "-s", "3M");
		// A 1 MB segment fits only 8 times in an 8 MB store, fewer than the 20 required.
		assertRefused("Segment size 1048576 is too big for store size 8388608", "-S", "8M", "-s", "1M");
		// 512K counts as 0 whole megabytes.
		assertRefused("Segment size 1048576 is larger than store size 0", "-S", "512K", "-s", "1M");
	}

	/**
	 * A signal takes amplitude (V), frequency (Hz) or period (s) and an offset in any order;
	 * compound sums several; square is made random; the default is a constant 1000.
	 */
	@Test
	public void signals()
	{
		List<SignalGenerator> signals = settings("-r", "50").getSignalGeneratorList();
		assertTrue(signals.get(0) instanceof DcSignalGenerator);
		assertEquals(1000, signals.get(0).getValue(50, 3));

		// "10" is the offset; the 4 s period is 0.25 Hz. Sample 100 at 100 sps is 1 s, a quarter
		// period, so 10 + 500 = 510.
		signals = settings("-t", "sine", "10", "500V", "4s").getSignalGeneratorList();
		assertEquals(1, signals.size());
		assertTrue(signals.get(0) instanceof SineWaveSignalGenerator);
		assertEquals(10, signals.get(0).getValue(100, 0));
		assertEquals(510, signals.get(0).getValue(100, 100));
		assertEquals(10, signals.get(0).getValue(100, 200));

		// Case does not matter. The defaults are amplitude 1000 and offset 0: 1000 sin(2 pi 2
		// 0.12) is about 998.
		assertEquals(998, settings("--time-series", "SINE", "2hz").getSignalGeneratorList().get(0).getValue(100, 12));

		// The -r after the signals ends the compound list.
		signals = settings("-t", "compound", "sine", "1Hz", "500V", "square", "100V", "20", "random", "-r", "50").getSignalGeneratorList();
		assertEquals(3, signals.size());
		assertTrue(signals.get(0) instanceof SineWaveSignalGenerator);
		assertTrue(signals.get(1) instanceof RandomSignalGenerator);
		assertTrue(signals.get(2) instanceof RandomSignalGenerator);
		int value = signals.get(1).getValue(50, 0);
		// square becomes random with amplitude 100 and offset 20, so -80 to 120.
		assertTrue(value >= -80 && value <= 120);

		assertRefused("Error: Invalid or unsupported signal: triangle", "-t", "triangle");
		assertRefused("Invalid signal parameter: 5x", "-t", "sine", "5x");
		assertRefused("Sample Compression must be between 1 and 4", "-c", "5");
	}

	/**
	 * Each call to isDropPacket advances the scheme by one packet; 'x' marks a drop.
	 */
	private static String drops(StoreGeneratorSettings a_settings, int a_count)
	{
		StringBuilder drops = new StringBuilder();
		for (int i = 0; i < a_count; i++)
		{
			drops.append(a_settings.isDropPacket() ? 'x' : '.');
		}
		return drops.toString();
	}

	/**
	 * A scheme send:drop sends that many packets, then drops that many, and starts again; a single
	 * number is the probability of dropping each packet; nothing is dropped without a scheme.
	 */
	@Test
	public void dropSchemes()
	{
		assertFalse(settings("-r", "100").isDropPacketsSchemeSet());
		assertEquals("..........", drops(settings("-r", "100"), 10));
		assertEquals(".....x.....x.", drops(settings("-D", "5:1"), 13));
		StoreGeneratorSettings twoThree = settings("--drop-packets", "2:3");
		assertEquals("send-to-drop ratio: 2:3", twoThree.getDropPacketsScheme());
		assertEquals("..xxx..xxx.", drops(twoThree, 11));
		// A single "1" is a probability of 1, not a ratio, so every packet is dropped.
		assertEquals("xxxxxxxxxx", drops(settings("-D", "1"), 10));
		assertEquals("..........", drops(settings("-D", "0.0"), 10));
		assertEquals("probablity: 0.25", settings("-D", "0.25").getDropPacketsScheme());

		assertRefused("Invalid send-to-drop ratio or probablity: 1:2:3", "-D", "1:2:3");
	}
}
