package ca.syberia.meta;

import ca.syberia.packet.np.core.NPPacket;

import java.io.IOException;

/**
 * Source of the metadata packets that describe data packets.
 */
public interface MetadataSource
{
	/**
	 * The metadata packet in the packet's meta band that describes it (the one whose sequence
	 * number is the packet's meta sequence number), or null if there is none.
	 */
	NPPacket getMetadataPacket(NPPacket a_packet) throws IOException;
}
