package ca.syberia.apollo.core.meta;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.one.PayloadOneFactory;

/**
 * Metadata packets made without the instrument's metadata model: they carry only what is known
 * from the band itself.
 */
public class MetadataSourceWithMissingModel
{
	/**
	 * Sequence number of the metadata packet; the generated data packets name it as their meta
	 * sequence number.
	 */
	private static final int METADATA_SEQ_NO = 1;

	/**
	 * Each field below is this prefix plus a local name.
	 */
	private static final String META = "http://nmx.ca/09/meta/";
	private static final NmxField METADATA = NmxFieldFactory.loadResource(META + "timeSeriesMetadata");
	private static final NmxField PAYLOAD_TYPE = NmxFieldFactory.loadResource(META + "payloadType");
	private static final NmxField META_BAND = NmxFieldFactory.loadResource(META + "metaBand");
	private static final NmxField VALID_FROM = NmxFieldFactory.loadResource(META + "validFrom");

	/**
	 * Holds only static methods, so there are no instances.
	 */
	private MetadataSourceWithMissingModel()
	{
	}

	/**
	 * A metadata packet in the meta band, numbered METADATA_SEQ_NO, with a binary-RDF payload
	 * saying of the time-series band that its payloads are time series, which its meta band is and
	 * from when (ns) the metadata holds. It has no location.
	 *
	 * @param a_timeNanos packet time
	 * @param a_bandId the time-series band described
	 * @param a_metaBandId the meta band the packet belongs to
	 */
	public static NPPacket fakeTimeSeriesMetadataPacket(final long a_timeNanos, final BandId a_bandId, final BandId a_metaBandId)
	{
		// Numbered METADATA_SEQ_NO, the meta sequence number the data packets name, so they find
		// this packet. The null leaves out the location.
		final NPPacket packet = NpPacketFactory.instance().create(METADATA_SEQ_NO, METADATA_SEQ_NO, a_timeNanos, null,
				a_metaBandId, a_metaBandId.getBandName());
		final NmxField band = a_bandId.toField();
		// After METADATA the fields come in threes: subject, predicate, object. That makes three
		// triples, all with the band as subject.
		packet.addPayload(PayloadOneFactory.instance().createBinaryRdf(packet.getHeader(), METADATA,
				band, PAYLOAD_TYPE, PredefinedTokens.PAYLOAD_TIME_SERIES,
				band, META_BAND, a_metaBandId.toField(),
				band, VALID_FROM, NmxNumber.get(a_timeNanos)));
		return packet;
	}
}
