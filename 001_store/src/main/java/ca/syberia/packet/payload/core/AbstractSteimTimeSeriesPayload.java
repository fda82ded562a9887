package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.util.ByteArray;

/**
 * Time-series payload whose samples are Steim-compressed SEED data frames.
 */
public abstract class AbstractSteimTimeSeriesPayload extends AbstractTimeSeriesPayload
{
	public static final String TYPE_STRING = "http://nmx.ca/09/media/steim";
	/**
	 * Loaded once per class; every Steim payload reports this one type, whatever its name.
	 */
	private static final NmxField TYPE_FIELD = NmxFieldFactory.loadResource(TYPE_STRING);

	private final ByteArray m_steimData;

	protected AbstractSteimTimeSeriesPayload(final NmxField a_name, final NpHeader a_header, final SampleRate a_sampleRate,
			final int a_numSamples, final ByteArray a_steimData)
	{
		super(a_name, a_header, a_sampleRate, a_numSamples);
		m_steimData = a_steimData;
	}

	@Override
	public NmxField getType()
	{
		return TYPE_FIELD;
	}

	/**
	 * Time of the first sample, ns.
	 */
	public long getStartTime()
	{
		// Same value as getTime.
		return getTime();
	}

	/**
	 * The Steim data frames (64 bytes each).
	 */
	public ByteArray getSteimData()
	{
		return m_steimData;
	}
}
