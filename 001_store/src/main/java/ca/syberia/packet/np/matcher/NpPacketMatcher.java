package ca.syberia.packet.np.matcher;

import ca.syberia.packet.np.core.NPPacket;

/**
 * Decides which packets a search or retrieval keeps.
 */
public interface NpPacketMatcher
{
	/**
	 * Keeps every packet.
	 */
	NpPacketMatcher ALWAYS_MATCHER = a_packet -> true;

	/**
	 * Called once per packet; false leaves the packet out.
	 */
	boolean matches(NPPacket a_packet);
}
