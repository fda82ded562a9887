package ca.syberia.datagen.signals;

/**
 * Sine wave: offset + amplitude * sin(2 pi frequency t), rounded, where t is the sample's time in
 * seconds.
 */
public class SineWaveSignalGenerator extends SignalGenerator
{
	private final int m_amplitude;
	private final double m_frequency;
	private final int m_offset;

	public SineWaveSignalGenerator(int a_amplitude, double a_frequency, int a_offset)
	{
		m_amplitude = a_amplitude;
		m_frequency = a_frequency;
		m_offset = a_offset;
	}

	@Override
	public int getValue(int a_samplesPerSecond, int a_signalCount)
	{
		// The cast comes before the division; integer division would cut 25 / 100 down to 0
		// seconds.
		double seconds = (double) a_signalCount / a_samplesPerSecond;
		return m_offset + (int) Math.round(m_amplitude * Math.sin(2 * Math.PI * m_frequency * seconds));
	}
}
