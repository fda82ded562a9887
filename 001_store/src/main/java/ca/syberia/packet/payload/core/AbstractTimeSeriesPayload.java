package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NpHeader;

/**
 * Payload of time-series samples; the first sample is at the packet time.
 */
public abstract class AbstractTimeSeriesPayload extends AbstractPayload
{
	private final SampleRate m_sampleRate;
	private final int m_numSamples;

	protected AbstractTimeSeriesPayload(final NmxField a_name, final NpHeader a_header, final SampleRate a_sampleRate, final int a_numSamples)
	{
		super(a_name, a_header);
		m_sampleRate = a_sampleRate;
		m_numSamples = a_numSamples;
	}

	public int getNumSamples()
	{
		return m_numSamples;
	}

	public SampleRate getSampleRate()
	{
		return m_sampleRate;
	}

	/**
	 * Time of the first sample, ns.
	 */
	public long getTime()
	{
		return getPacketHeader().getTime();
	}

	/**
	 * Time just after the last sample (where the next packet's data starts), ns.
	 */
	public long getEndTime()
	{
		// E.g. 100 samples at 100 sps end 1,000,000,000 ns after the start; without a rate the end
		// equals the start.
		return getTime() + m_sampleRate.getDurationNanos(m_numSamples);
	}
}
