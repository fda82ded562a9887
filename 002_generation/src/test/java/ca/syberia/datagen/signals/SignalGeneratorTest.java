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
		SignalGenerator sine = new SineWaveSignalGenerator(1000, 1.0, 20);
		assertEquals(20, sine.getValue(100, 0));
		assertEquals(1020, sine.getValue(100, 25));
		assertEquals(20, sine.getValue(100, 50));
		assertEquals(-980, sine.getValue(100, 75));
		assertEquals(705, sine.getValue(100, 12));
		assertEquals(5, new DcSignalGenerator(5).getValue(100, 7));
	}

	/**
	 * Random levels stay within offset +- amplitude and are held for a period of 1 / frequency;
	 * a compression of 1 keeps the first level for ever.
	 */
	@Test
	public void randomIsBoundedAndHeldPerPeriod()
	{
		RandomSignalGenerator random = new RandomSignalGenerator(100, 10.0, 1000);
		boolean changed = false;
		int previous = random.getValue(100, 0);
		for (int i = 1; i < 2000; i++)
		{
			int value = random.getValue(100, i);
			assertTrue(value >= 900 && value <= 1100);
			if (i % 10 != 0)
			{
				assertEquals(previous, value);
			}
			changed |= value != previous;
			previous = value;
		}
		assertTrue(changed);

		RandomSignalGenerator constant = new RandomSignalGenerator(100, 100.0, 0);
		constant.setCompression(1.0);
		int first = constant.getValue(100, 0);
		for (int i = 1; i < 100; i++)
		{
			assertEquals(first, constant.getValue(100, i));
		}
	}
}
