package ca.syberia.packet.payload.core;

/**
 * A sample rate in SEED form: a factor and a multiplier, each positive for a rate in samples per
 * second or negative for its inverse (a period in seconds); e.g. 100,1 is 100 sps and -10,1 is
 * one sample every 10 seconds.
 */
public class SampleRate
{
	private final short m_factor;
	private final short m_multiplier;

	public SampleRate(final short a_factor, final short a_multiplier)
	{
		m_factor = a_factor;
		m_multiplier = a_multiplier;
	}

	public short getFactor()
	{
		return m_factor;
	}

	public short getMultiplier()
	{
		return m_multiplier;
	}

	/**
	 * Samples per second; 0 if the factor or multiplier is 0.
	 */
	private double getSamplesPerSecond()
	{
		if (m_factor == 0 || m_multiplier == 0)
		{
			return 0;
		}
		// A negative value is a period, so its inverse is taken: -10 gives 0.1.
		final double factor = m_factor > 0 ? m_factor : -1.0 / m_factor;
		final double multiplier = m_multiplier > 0 ? m_multiplier : -1.0 / m_multiplier;
		// E.g. 100,1 gives 100 sps; -10,1 gives 0.1 sps; 20,-2 gives 10 sps.
		return factor * multiplier;
	}

	/**
	 * Time taken by that many samples, ns (0 without a rate).
	 */
	long getDurationNanos(final int a_numSamples)
	{
		final double rate = getSamplesPerSecond();
		// Rounded to the nearest nanosecond; 1 sample at 3 sps gives 333,333,333.
		return rate == 0 ? 0 : Math.round(a_numSamples * 1e9 / rate);
	}

	@Override
	public String toString()
	{
		final double rate = getSamplesPerSecond();
		// Whole rates print without a decimal point, e.g. 100 rather than 100.0.
		return rate == Math.rint(rate) ? Long.toString((long) rate) : Double.toString(rate);
	}
}
