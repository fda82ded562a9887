/*
 * Returns the same value for every sample, whatever the sample rate or index.
 */
package ca.syberia.datagen.signals;

/**
 * Constant signal.
 */
public class DcSignalGenerator extends SignalGenerator
{
	private final int m_value;

	public DcSignalGenerator(int a_value)
	{
		m_value = a_value;
	}

	@Override
	public int getValue(int a_samplesPerSecond, int a_signalCount)
	{
		return m_value;
	}
}
