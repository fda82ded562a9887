package ca.syberia.datagen.signals;

import java.util.Random;

/**
 * Random signal held for each period of 1 / frequency seconds (every sample when the frequency is
 * at least the sample rate). At each new period the level moves from the previous level towards a
 * new uniform random target in [-amplitude, amplitude] by (1 - compression) of the distance, so a
 * compression of 0 gives independent levels and values nearer 1 give smaller steps, which encode
 * into fewer bits. The value is offset + level; asking again for a sample of the current period
 * gives the same value. Samples are expected in increasing order.
 */
public class RandomSignalGenerator extends SignalGenerator
{
	private final int m_amplitude;
	private final double m_frequency;
	private final int m_offset;
	private final Random m_random = new Random();
	private double m_compression = 0.0;
	private long m_period = -1;
	private double m_level = 0.0;

	public RandomSignalGenerator(int a_amplitude, double a_frequency, int a_offset)
	{
		m_amplitude = a_amplitude;
		m_frequency = a_frequency;
		m_offset = a_offset;
	}

	/**
	 * Sets the compression, clamped to [0, 1].
	 */
	public void setCompression(double a_compression)
	{
		m_compression = Math.max(0.0, Math.min(1.0, a_compression));
	}

	@Override
	public int getValue(int a_samplesPerSecond, int a_signalCount)
	{
		long period = (long) Math.floor(a_signalCount * m_frequency / a_samplesPerSecond);
		if (m_frequency <= 0 || m_frequency >= a_samplesPerSecond)
		{
			period = a_signalCount;
		}
		if (period != m_period)
		{
			double target = (2 * m_random.nextDouble() - 1) * m_amplitude;
			m_level = m_period < 0 ? target : m_level + (1 - m_compression) * (target - m_level);
			m_period = period;
		}
		return m_offset + (int) Math.round(m_level);
	}
}
