package ca.syberia.store;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over a set of packets within a Store.
 */
public class PacketIterator implements Iterator<NPPacket>, Iterable<NPPacket> {

	private static final int TRUE = 1;
	private static final int FALSE = 0;
	private static final int UNKNOWN = -1;

	private final int m_diskBufferSize;
	private Snapshot m_snapshot;
	private int m_endOfDataAddress;
	private int m_nextPacketAddress;
	private int m_packetAddress = -1;
	private int m_prevPacketAddress = -1;
	private boolean m_prevPacketBuffered = false;
	private NPPacket m_packet = null;
	private int m_hasNext = UNKNOWN;
	private int m_packetSize = -1;

	/**
	 * Create an iterator with the specified disk read buffer size.
	 *
	 * @param diskBufferSize the size of the disk buffer used
	 */
	public PacketIterator(int diskBufferSize) {
		m_diskBufferSize = diskBufferSize;
	}

	PacketIterator(int endOfDataAddress, Snapshot snapshot) {
		m_snapshot = snapshot;
		m_diskBufferSize = snapshot.getBufferSize();
		m_endOfDataAddress = endOfDataAddress;
		// the first packet of a cluster is at address 32
		setNextPacketAddress(ClusterHeader.CLUSTER_HEADER_SIZE);
	}

	PacketIterator(PacketFinder packetFinder, int endOfDataAddress, int bufferSize) throws IOException {
		this(endOfDataAddress, new Snapshot(packetFinder, bufferSize));
	}

	/**
	 * Get an iterator.
	 * 
	 * @return this iterator.
	 */
	@Override
	public Iterator<NPPacket> iterator() {
		return this;
	}

	/**
	 * Start the next cluster of packets.
	 *
	 * @param cluster      the next cluster
	 * @param endOfDataAddress address where the data in the cluster ends.
	 * @throws IOException
	 */
	public void startNextCluster(PacketFinder cluster, int endOfDataAddress) throws IOException {
		m_snapshot = new Snapshot(cluster, getReusableDiskBuffer());
		m_endOfDataAddress = endOfDataAddress;
		// the first packet of a cluster is at address 32
		setNextPacketAddress(ClusterHeader.CLUSTER_HEADER_SIZE);
		m_prevPacketAddress = -1;
		m_packetAddress = -1;
		m_hasNext = UNKNOWN;
	}

	private ByteArray getReusableDiskBuffer() {
		if (m_snapshot == null) {
			return new ByteArray(new byte[m_diskBufferSize]);
		}
		return m_snapshot.getDiskBuffer();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasNext() {
		// The answer is cached until the next address changes, because setNextPacketAddress resets
		// m_hasNext to UNKNOWN; repeated calls do not re-read the disk.
		if (m_hasNext == UNKNOWN) {
			m_packetSize = -1;
			if (getNextPacketAddress() < getEndOfDataAddress()) {
				if (isBufferedInMemory(getNextPacketAddress())) {
					m_hasNext = TRUE;
				} else if ((m_packetSize = getPacketSizeForNextPacket()) > -1 && isNextPacketComplete(m_packetSize)) {
					m_hasNext = TRUE;
				} else if (hasAnotherValidNPPacket()) {
					m_hasNext = TRUE;
				} else {
					m_hasNext = FALSE;
				}
			} else {
				m_hasNext = FALSE;
			}
		}
		return m_hasNext == TRUE;
	}

	/**
	 * An unparsable header gives -1 instead of an exception, which lets hasNext fall back to
	 * scanning for the next valid packet.
	 */
	private int getPacketSizeForNextPacket() {
		try {
			return getSnapshot().getPacketSize(getNextPacketAddress());
		} catch (NPException e) {
			return -1;
		}
	}

	private boolean isNextPacketComplete(int packetSize) {
		try {
			return getSnapshot().isCompletePacket(getNextPacketAddress(), packetSize);
		} catch (NPException e) {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NPPacket next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		// On a read error the iterator skips ahead to the next valid packet once; if none exists
		// before the end of data, the error becomes NoSuchElementException and the iteration ends.
		try {
			readNextPacket();
		} catch (NPException e) {
			Log.warning(this, 1, "Error reading next packet", e);
			int nextValidPacketAddress = findNextValidNPPacket();
			if (nextValidPacketAddress > 0) {
				setNextPacketAddress(nextValidPacketAddress);
				readNextPacket();
			} else {
				m_hasNext = FALSE;
				throw new NoSuchElementException(e.toString());
			}
		}

		// The order matters: the current address becomes previous before the next address is moved
		// past the packet, rounded by align to the finder's alignment.
		setPrevPacketAddress(getPacketAddress());
		setPacketAddress(getNextPacketAddress());
		incrementNextPacketAddress(getSnapshot().align(m_packet.getSize()));
		return m_packet;
	}

	/**
	 * @return the previous packet in the iteraton.
	 */
	public NPPacket prev() {
		// Only one step back is kept; prev() does not update the previous address, so a second
		// call rereads the same packet.
		if (getPrevPacketAddress() < 0) {
			throw new NoSuchElementException();
		}

		// reset next packet address
		m_packetSize = -1;
		setNextPacketAddress(getPrevPacketAddress());

		// Dropping the current packet forces a new object from the disk or memory buffer, so an
		// NPPacket already handed to the caller is not overwritten by resetPacket.
		m_packet = null; // read a fresh packet instead of resetting the current one
		readNextPacket();

		incrementNextPacketAddress(getSnapshot().align(m_packet.getSize()));
		return m_packet;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * A packet from disk is reused in place only when the last one also came from disk, since a
	 * memory-buffered packet must not be modified.
	 */
	private void readNextPacket() {
		if (isBufferedInMemory(getNextPacketAddress())) {
			readNextBufferedPacket();
			setPrevPacketBuffered(true);
		} else {
			if (m_packet != null && m_packet.getByteArray() != null && !isPrevPacketBuffered()) {
				m_packet = getSnapshot().resetPacket(m_packet, getNextPacketAddress(), m_packetSize);
			} else {
				m_packet = getSnapshot().getPacketFromDisk(getNextPacketAddress());
			}
			setPrevPacketBuffered(false);
		}
	}

	// either moves the next packet address to the next
	// valid packet or returns false
	protected boolean hasAnotherValidNPPacket() {
		int nextAddress = findNextValidNPPacket();
		if (nextAddress == -1) {
			return false;
		}
		setNextPacketAddress(nextAddress);
		return true;
	}

	private int findNextValidNPPacket() {
		return getSnapshot().findNextValidNPPacket(getNextPacketAddress(), getEndOfDataAddress(),
				false);
	}

	private void readNextBufferedPacket() {
		m_packet = getSnapshot().getBufferedPacketFromMemory(getNextPacketAddress());
		if (m_packet == null) {
			throw new StoreException("Packet @" + getNextPacketAddress() + " should be buffered!");
		}
	}

	/**
	 * Get address of next packet to read.
	 *
	 * @return the packet address relative to the cluster start address
	 */
	protected final int getNextPacketAddress() {
		return m_nextPacketAddress;
	}

	private void setNextPacketAddress(int address) {
		m_nextPacketAddress = address;
		m_hasNext = UNKNOWN;
		m_packetSize = -1;
	}

	private void incrementNextPacketAddress(int bytes) {
		setNextPacketAddress(m_nextPacketAddress + bytes);
	}

	private int getPrevPacketAddress() {
		return m_prevPacketAddress;
	}

	private void setPrevPacketAddress(int prevPacketAddress) {
		m_prevPacketAddress = prevPacketAddress;
	}

	private boolean isPrevPacketBuffered() {
		return m_prevPacketBuffered;
	}

	private void setPrevPacketBuffered(boolean b) {
		m_prevPacketBuffered = b;
	}

	/**
	 * Get the address of the current packet.
	 *
	 * @return the packet address relative to the cluster start address
	 */
	public int getPacketAddress() {
		return m_packetAddress;
	}

	private void setPacketAddress(int packetAddress) {
		m_packetAddress = packetAddress;
	}

	private int getEndOfDataAddress() {
		return m_endOfDataAddress;
	}

	/**
	 * Null before startNextCluster when the public constructor is used, so iteration must not
	 * start until a cluster has been set.
	 */
	final Snapshot getSnapshot() {
		return m_snapshot;
	}

	/**
	 * Memory-buffered packets take priority over disk contents at the same address.
	 */
	private boolean isBufferedInMemory(int address) {
		return m_snapshot.isBufferedInMemory(address);
	}

	/**
	 * Caching Disk buffer, memory buffer and address info to optimize some use cases. If memory buffer, it should not be modified. Disk buffer is
	 * not flushed. Additional parameters passing is also removed on series of calls.
	 */
	static class Snapshot {
		private final PacketFinder m_packetFinder;
		private final AbstractPacketFlusher.MemoryPacketBuffer m_memory;
		private final AbstractPacketFinder.AddressInfo m_addressInfo = new AbstractPacketFinder.AddressInfo();
		private final ByteArray m_disk;

		Snapshot(PacketFinder packetFinder, int bufferSize) throws IOException {
			m_packetFinder = packetFinder;
			m_memory = packetFinder.getMemoryBuffer();
			m_disk = packetFinder.getDiskBuffer(0, bufferSize);
		}

		Snapshot(PacketFinder packetFinder, ByteArray buffer) throws IOException {
			m_packetFinder = packetFinder;
			m_memory = packetFinder.getMemoryBuffer();
			m_disk = packetFinder.getDiskBuffer(buffer);
		}

		final ByteArray getDiskBuffer() {
			return m_disk;
		}

		final int getBufferSize() {
			return m_disk.getLength();
		}

		final NPPacket getBufferedPacketFromMemory(int address) {
			return m_memory == null ? null : m_memory.get(address);
		}

		final boolean isBufferedInMemory(int address) {
			return m_memory == null ? false : m_memory.contains(address);
		}

		final Iterable<NPPacket> getBufferedPacketsFromMemory() {
			return m_memory.getPackets();
		}

		final int getPacketSize(int address) {
			return m_packetFinder.getPacketSize(m_disk, address, m_addressInfo);
		}
		/**
		 * The finder reports completeness through the shared AddressInfo instead of a return
		 * value, so this instance must not be shared across threads.
		 */
		final boolean isCompletePacket(int address, int packetSize){
			m_packetFinder.isCompletePacket(m_disk, address, packetSize, m_addressInfo);
			return m_addressInfo.isPreviousCompletePacket();
		}
		
		final int seekToNextValidNPPacket(ByteArray buffer, int address, int checkDataToAddress, boolean reverseLookup) throws IOException {
			return m_packetFinder.seekToNextValidNPPacket(buffer, address, checkDataToAddress, reverseLookup);
		}
		
		final int align(int address) {
			return m_packetFinder.alignAddress(address);
		}

		/**
		 * Returns -1 when the start is already at or past the limit, when no valid packet is
		 * found, or on an IOException.
		 */
		final int findNextValidNPPacket(int nextPacketAddress, int checkDataToAddress, boolean reverseLookup) {
			if (nextPacketAddress >= checkDataToAddress) {
				return -1;
			}
			
			if (isBufferedInMemory(nextPacketAddress)) {
				return m_memory.findNextValidNPPacket(nextPacketAddress);
			}

			// The search starts one byte past the current address so the packet that failed to
			// read is not found again.
			try {
				return seekToNextValidNPPacket(m_disk, nextPacketAddress + 1, checkDataToAddress, reverseLookup);

			} catch (IOException e) {
				return -1;
			}
		}

		final NPPacket readPacket(int address) {
			if (isBufferedInMemory(address)) {
				return getBufferedPacketFromMemory(address);
			}
			return getPacketFromDisk(address);
		}
		
		final NPPacket getPacketFromDisk(int address) {
			return NpPacketFactory.instance().create(m_disk, address);
		}

		/**
		 * With a size of -1 the packet works out its own size from the buffer.
		 */
		final NPPacket resetPacket(NPPacket packet, int address, int packetSize) {
			if (packetSize != -1) {
				return packet.resetToSimilarPacket(m_disk, address, packetSize);
			}
			return packet.resetToSimilarPacket(m_disk, address);
		}
	}
}
