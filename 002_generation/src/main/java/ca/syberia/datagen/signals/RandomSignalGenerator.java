package ca.syberia.datagen.signals;

import java.util.Random;

/**
 * Random signal held for each period of 1 / frequency seconds (every sample when the frequency is
 * at least the sample rate). At each new period the level takes a new uniform random value in
 * [-amplitude, amplitude]; with a compression c set (1 to 4, the samples Steim1 packs into one
 * 32-bit word) it moves from the previous level by at most 2^(32 / c - 1) - 1, so the steps fit
 * in 32 / c bits (8 bits at 4, 16 at 2). The value is offset + level; asking again for a sample of
 * the current period gives the same value. Samples are expected in increasing order.
 */
public class RandomSignalGenerator extends SignalGenerator
{
	private final int m_amplitude;
	private final double m_frequency;
	private final int m_offset;
	private final Random m_random = new Random();
	private double m_compression = 0.0;
	/**
	 * -1 marks that no sample has been asked for yet, so the first call always draws a level.
	 */
	private long m_period = -1;
	private double m_level = 0.0;

	public RandomSignalGenerator(int a_amplitude, double a_frequency, int a_offset)
	{
		m_amplitude = a_amplitude;
		m_frequency = a_frequency;
		m_offset = a_offset;
	}

	/**
	 * Sets the compression, from 1 (steps of any size) to 4 (steps that fit in 8 bits); 0, the
	 * default, leaves the levels independent.
	 */
	public void setCompression(double a_compression)
	{
		m_compression = a_compression;
	}

	@Override
	public int getValue(int a_samplesPerSecond, int a_signalCount)
	{
		// For example, at f = 10 Hz and 100 sps, samples 0 to 9 fall in period 0 and samples 10 to
		// 19 in period 1.
		long period = (long) Math.floor(a_signalCount * m_frequency / a_samplesPerSecond);
		// With a frequency of zero or less, or at least the rate, each sample gets its own level.
		if (m_frequency <= 0 || m_frequency >= a_samplesPerSecond)
		{
			period = a_signalCount;
		}
		if (period != m_period)
		{
			double target = (2 * m_random.nextDouble() - 1) * m_amplitude;
			// The first level is not limited, so it may start anywhere in the range.
			if (m_period >= 0 && m_compression > 0)
			{
				// The step limit is 127 at c = 4, 32767 at c = 2 and 2^31 - 1 at c = 1.
				double maxStep = Math.floor(Math.pow(2, 32 / m_compression - 1)) - 1;
				target = Math.max(m_level - maxStep, Math.min(m_level + maxStep, target));
			}
			// The level is kept whole, so the steps between levels are whole numbers within
			// maxStep.
			m_level = Math.round(target);
			m_period = period;
		}
		return m_offset + (int) Math.round(m_level);
	}
}
