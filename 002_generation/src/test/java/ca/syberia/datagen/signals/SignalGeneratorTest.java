package ca.syberia.datagen.signals;

import org.junit.Test;

import static org.junit.Assert.*;

public class SignalGeneratorTest
{
	/**
	 * At 100 samples per second a 1 Hz sine peaks at sample 25 and crosses the offset at sample 50.
	 */
	@Test
	public void sineFollowsSampleTime()
	{
		// With amplitude 1000 and offset 20, the peak is 1020 and the trough is -980.
		SignalGenerator sine = new SineWaveSignalGenerator(1000, 1.0, 20);
		assertEquals(1020, sine.getValue(100, 25));
		// sin(pi) is not exactly 0 in double, but it rounds to 0, leaving the offset.
		assertEquals(20, sine.getValue(100, 50));
		assertEquals(-980, sine.getValue(100, 75));
	}

	/**
	 * Random levels stay within offset +- amplitude and are held for a period of 1 / frequency;
	 * a compression of 4 keeps the steps within 8 bits, where uncompressed ones are larger.
	 */
	@Test
	public void randomIsBoundedAndHeldPerPeriod()
	{
		RandomSignalGenerator random = new RandomSignalGenerator(100, 10.0, 1000);
		boolean changed = false;
		// At 100 sps and 10 Hz a level is held for 10 samples.
		int previous = random.getValue(100, 0);
		for (int i = 1; i < 2000; i++)
		{
			int value = random.getValue(100, i);
			assertTrue(value >= 900 && value <= 1100);
			// At a multiple of 10 a new draw may equal the old level, so no difference is asserted
			// there.
			if (i % 10 != 0)
			{
				assertEquals(previous, value);
			}
			changed |= value != previous;
			previous = value;
		}
		assertTrue(changed);

		// At 100 Hz and 100 sps every sample draws anew. Unclamped draws over +-100000 step far
		// beyond 127.
		RandomSignalGenerator compressed = new RandomSignalGenerator(100000, 100.0, 0);
		compressed.setCompression(4.0);
		RandomSignalGenerator free = new RandomSignalGenerator(100000, 100.0, 0);
		int last = compressed.getValue(100, 0);
		int lastFree = free.getValue(100, 0);
		int maxStep = 0;
		int maxFreeStep = 0;
		for (int i = 1; i < 100; i++)
		{
			int value = compressed.getValue(100, i);
			int valueFree = free.getValue(100, i);
			maxStep = Math.max(maxStep, Math.abs(value - last));
			maxFreeStep = Math.max(maxFreeStep, Math.abs(valueFree - lastFree));
			last = value;
			lastFree = valueFree;
		}
		// 127 = 2^(32 / 4 - 1) - 1.
		assertTrue(maxStep > 0 && maxStep <= 127);
		assertTrue(maxFreeStep > 127);
	}
}
