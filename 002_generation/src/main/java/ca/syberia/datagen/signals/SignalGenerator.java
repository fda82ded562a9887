package ca.syberia.datagen.signals;

/**
 * Source of synthetic samples; the samples of several generators are summed.
 */
public abstract class SignalGenerator
{
	/**
	 * The value of sample number signalCount at samplesPerSecond, so the sample's time is
	 * signalCount / samplesPerSecond seconds.
	 */
	public abstract int getValue(int a_samplesPerSecond, int a_signalCount);
}
