/*
 * Declares how packets are found in the store: reading address ranges from disk, checking for
 * packets still buffered in memory, and seeking to the next valid packet. It also covers measuring
 * packet size and completeness at an address.
 */
package ca.syberia.store;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.ByteArray;

import java.io.IOException;

public interface PacketFinder {
	public ByteArray getDiskBuffer(ByteArray buffer) throws IOException;

	public AbstractPacketFlusher.MemoryPacketBuffer getMemoryBuffer();

	public ByteArray getDiskBuffer(int startAddress, int bufferSize) throws IOException;

	public boolean isEndOfDataId(int address) throws IOException;

	public boolean isBufferedInMemory(int address);

	public NPPacket getBufferedPacketFromMemory(int address);

	public int seekToNextValidNPPacket(ByteArray array, int start, int end, boolean doNotReseekCurrent)
			throws IOException;

	/**
	 * Returns nothing, so any result must reach the caller through the AddressInfo argument or an
	 * exception.
	 */
	public void isCompletePacket(ByteArray buffer, int address, int packetSize,
			AbstractPacketFinder.AddressInfo addressInfo);

	public int getPacketSize(ByteArray buffer, int address, AbstractPacketFinder.AddressInfo addressInfo);

	public void activity();

	public int alignAddress(int writeOffset);

}
