package ca.syberia.store;

import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;

import java.io.IOException;

/**
 * Finds NP packets in a disk buffer read from a segment. Packets start on aligned addresses, so a
 * packet is looked for only there.
 */
public abstract class AbstractPacketFinder implements PacketFinder
{
	/**
	 * Bytes needed to tell the NP version of a packet.
	 */
	private static final int SIZE_OF_VERSION = 2;

	/**
	 * Scanning for a valid packet registers activity once every this many bytes.
	 */
	private static final int ACTIVITY_INTERVAL_BYTES = 65536;

	/**
	 * True if an end-of-data id starts at the address of the buffer.
	 */
	protected abstract boolean isEndOfDataId(ByteArray buffer, int address);

	/**
	 * Returns the size of the packet at the address, or -1 if no known NP packet starts there or its
	 * header is cut off by the end of the buffer or cannot be read. Marks the packet as not yet known to be complete.
	 */
	public int getPacketSize(final ByteArray buffer, final int address, final AddressInfo addressInfo)
	{
		// Reset first, so a -1 result never carries over a true from an earlier packet.
		addressInfo.setPreviousCompletePacket(false);
		// getSize is only tried where both version bytes of a known NP packet are present.
		if (!isKnownNpAt(buffer, address))
		{
			return -1;
		}
		try
		{
			return NpPacketFactory.getSize(buffer, address);
		}
		catch (IndexOutOfBoundsException | NPException e)
		{
			// A header cut off by the end of the buffer, or one that cannot be read, means no
			// packet here rather than an error.
			return -1;
		}
	}

	/**
	 * Records in addressInfo whether the whole packet of the given size lies in the buffer.
	 */
	public void isCompletePacket(final ByteArray buffer, final int address, final int packetSize,
			final AddressInfo addressInfo)
	{
		// Address 8 with size 12 is complete in a 20-byte buffer but not in a 19-byte one.
		addressInfo.setPreviousCompletePacket(packetSize > 0 && address >= 0
				&& address + packetSize <= buffer.getLength());
	}

	/**
	 * Returns the first aligned address from start, and before end, where a packet is held in memory
	 * or a whole packet lies that is followed by another packet, a packet in memory, the end-of-data
	 * id or the end of the buffer; -1 if there is none. With doNotReseekCurrent, start itself is
	 * skipped.
	 */
	public int seekToNextValidNPPacket(final ByteArray array, final int start, final int end,
			final boolean doNotReseekCurrent) throws IOException
	{
		final AddressInfo info = new AddressInfo();
		// Never reads past the buffer, whatever end is given.
		final int limit = Math.min(end, array.getLength());
		// A negative start is clamped to 0 before aligning. Start 5 with doNotReseekCurrent looks
		// at 6, which aligns to 8.
		int address = alignAddress(Math.max(0, doNotReseekCurrent ? start + 1 : start));
		int nextActivity = address + ACTIVITY_INTERVAL_BYTES;
		while (address < limit)
		{
			if (isBufferedInMemory(address))
			{
				return address;
			}
			final int size = getPacketSize(array, address, info);
			// A size of 0 or -1 means nothing usable starts here.
			if (size > 0)
			{
				isCompletePacket(array, address, size, info);
				// A match is accepted only if something plausible starts at the next aligned
				// address. This rejects version bytes that turn up by chance inside packet data.
				if (info.isPreviousCompletePacket() && isFollowedByPacketOrEnd(array, alignAddress(address + size)))
				{
					return address;
				}
			}
			// Long scans register activity once per 65536 bytes rather than on every address.
			if (address >= nextActivity)
			{
				activity();
				nextActivity = address + ACTIVITY_INTERVAL_BYTES;
			}
			// Plus 1 then align moves to the next multiple of 4: 8 goes to 12.
			address = alignAddress(address + 1);
		}
		return -1;
	}

	private boolean isFollowedByPacketOrEnd(final ByteArray buffer, final int nextAddress)
	{
		// Fewer than 2 bytes left counts as the end of the buffer.
		return nextAddress + SIZE_OF_VERSION > buffer.getLength() || isBufferedInMemory(nextAddress)
				|| isKnownNpAt(buffer, nextAddress) || isEndOfDataId(buffer, nextAddress);
	}

	private static boolean isKnownNpAt(final ByteArray buffer, final int address)
	{
		// Both version bytes must be inside the buffer before they are read.
		return address >= 0 && address + SIZE_OF_VERSION <= buffer.getLength()
				&& NpPacketFactory.isKnownNp(buffer.get(address), buffer.get(address + 1));
	}

	/**
	 * What the finder learnt about the packet it last looked at.
	 */
	static class AddressInfo
	{
		private boolean m_previousCompletePacket;

		/**
		 * True if the packet last checked with isCompletePacket lies whole in the buffer.
		 */
		boolean isPreviousCompletePacket()
		{
			return m_previousCompletePacket;
		}

		void setPreviousCompletePacket(final boolean previousCompletePacket)
		{
			m_previousCompletePacket = previousCompletePacket;
		}
	}
}
