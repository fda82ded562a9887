package ca.syberia.packet.payload.two;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.SampleRate;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Creates and decodes the Steim-1 time-series payloads. Body: sample rate factor and multiplier
 * (shorts), number of samples (int), then the Steim-1 data frames.
 */
public class PayloadTwoFactory
{
	/**
	 * Kind byte of Steim-1 payloads in an encoded packet.
	 */
	public static final int STEIM_ONE = 2;

	/**
	 * Rate factor (2) + multiplier (2) + sample count (4) before the frames.
	 */
	private static final int BODY_HEADER_SIZE = 8;
	private static final PayloadTwoFactory INSTANCE = new PayloadTwoFactory();

	private PayloadTwoFactory()
	{
	}

	public static PayloadTwoFactory instance()
	{
		return INSTANCE;
	}

	/**
	 * A Steim-1 time-series payload (named PredefinedTokens.PAYLOAD_TIME_SERIES) whose first
	 * sample is at the time in the header.
	 *
	 * @param a_header header of the packet the payload goes in
	 * @param a_steimData the Steim-1 frames
	 * @param a_samplesPerSecond sample rate
	 * @param a_numSamples number of samples in the frames
	 */
	public Payload createSteimOne(final NpHeader a_header, final ByteArray a_steimData, final short a_samplesPerSecond, final int a_numSamples)
	{
		// Multiplier 1, so the factor alone is the rate; a negative factor means a period in
		// seconds.
		return new SteimOnePayload(PredefinedTokens.PAYLOAD_TIME_SERIES, a_header,
				new SampleRate(a_samplesPerSecond, (short) 1), a_numSamples, a_steimData);
	}

	/**
	 * Decodes the body of a Steim-1 payload of the packet with this header.
	 */
	public Payload read(final NpHeader a_header, final NmxField a_name, final byte[] a_body) throws IOException
	{
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(a_body));
		// Arguments evaluate left to right, so the factor is read before the multiplier, matching
		// writeBody.
		final SampleRate rate = new SampleRate(in.readShort(), in.readShort());
		final int numSamples = in.readInt();
		return new SteimOnePayload(a_name, a_header, rate, numSamples,
				new ByteArray(Arrays.copyOfRange(a_body, BODY_HEADER_SIZE, a_body.length)));
	}

	private static final class SteimOnePayload extends AbstractSteimTimeSeriesPayload
	{
		SteimOnePayload(final NmxField a_name, final NpHeader a_header, final SampleRate a_rate, final int a_numSamples, final ByteArray a_data)
		{
			super(a_name, a_header, a_rate, a_numSamples, a_data);
		}

		@Override
		protected int getKind()
		{
			return STEIM_ONE;
		}

		@Override
		protected int getBodySize()
		{
			return BODY_HEADER_SIZE + getSteimData().getLength();
		}

		@Override
		protected void writeBody(final DataOutput a_out) throws IOException
		{
			a_out.writeShort(getSampleRate().getFactor());
			a_out.writeShort(getSampleRate().getMultiplier());
			a_out.writeInt(getNumSamples());
			a_out.write(getSteimData().get(0, getSteimData().getLength()));
		}
	}
}
