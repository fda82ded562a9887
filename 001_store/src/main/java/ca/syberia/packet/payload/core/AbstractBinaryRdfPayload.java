package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NpHeader;

import java.util.Collection;

/**
 * Payload of binary RDF triples (metadata, logs, state of health, configuration).
 */
public abstract class AbstractBinaryRdfPayload extends AbstractPayload
{
	/**
	 * One type for every binary-RDF payload; the name, not the type, tells them apart.
	 */
	public static final NmxField TYPE = PredefinedTokens.MEDIA_TYPE_BRDF;

	protected AbstractBinaryRdfPayload(final NmxField a_name, final NpHeader a_header)
	{
		super(a_name, a_header);
	}

	@Override
	public NmxField getType()
	{
		return TYPE;
	}

	/**
	 * The triples (ca.syberia.rdf.Triple).
	 */
	public abstract Collection<?> getTriples();

	/**
	 * The NpHeader of the packet.
	 */
	public Object getHeader()
	{
		return getPacketHeader();
	}

	public long getTime()
	{
		// Time and sequence number come from the packet header, so all payloads of one packet
		// report the same values.
		return getPacketHeader().getTime();
	}

	public int getSeqNo()
	{
		return getPacketHeader().getSeqNo();
	}
}
