package ca.syberia.store;

import ca.syberia.field.PredefinedTokens;
import ca.syberia.io.IntRandomAccessFile;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class used for buffering and writing new packets. It consists of a Buffer to handle the in-memory packets and a
 * file object to flush them to.
 * Addresses are int offsets in the file. Each flush ends with a footer: the end-of-data id followed by the 8-byte write
 * sequence number of that flush, which is read back when the file is opened again.
 */
public abstract class AbstractPacketFlusher extends AbstractPacketFinder {
    public static final int ALIGNMENT = 4; // Packets/Payloads align on 4 byte boundaries
    /**
     * -4 is ...11111100 in two's complement, so ANDing clears the low two bits.
     */
    private static final int MASK_ALIGNMENT = ALIGNMENT * -1;
    /**
     * Value 3: the low bits that are zero on an aligned address.
     */
    private static final int MASK_OFF_ALIGNMENT = (ALIGNMENT -1);    // To align for element, AND with Value
    
    private static final int SIZE_OF_TIME = 8;  // in bytes

    private final IntRandomAccessFile m_file;
    /**
     * Set once from the file length; sizeLeft is measured against it.
     */
    private int m_fileSize;
    /**
     * Replaced, never cleared, by each flush, so a snapshot holding the previous buffer keeps seeing its packets.
     */
    private volatile MemoryPacketBuffer m_buffer;
    /**
     * Write sequence number of the last footer written or read; these numbers are flush times in milliseconds.
     */
    private long m_lastFlushTime;
    /**
     * Only read here, as the 0 to 3 padding bytes written after each packet.
     */
    private static byte[] m_alignmentPadding = new byte[ALIGNMENT];  // Assume initially zero
    
    protected abstract byte[] getEndOfDataIdBytes();

    protected abstract int getNextAddressToWrite();

    protected abstract void setNextAddressToWrite(int nextAddressToWrite);

    protected abstract int getOverheadSize();

    protected abstract String getFileId();

    /**
     * Creates a flusher on the given file. The size of the file is fixed at this point.
     */
    protected AbstractPacketFlusher(IntRandomAccessFile file) throws IOException {
        m_file = file;

        int size = m_file.getLength();
        setFileSize(size);

        // Map capacity guess of one entry per 100 bytes of file; the file size is fixed from here
        // on.
        m_buffer = new MemoryPacketBuffer(size / 100);
        // Stays -1 until a footer is written or read.
        setLastFlushTime(-1);
    }

    private MemoryPacketBuffer getBuffer() {
        return m_buffer;
    }

    /**
     * The packets buffered since the last flush; a later flush does not change what the returned buffer holds.
     */
    public MemoryPacketBuffer getMemoryBuffer() {
        return getBuffer();
    }

    public boolean isBufferedInMemory(int address) {
        // Looks at the current buffer only. After a flush, addresses that were written are no
        // longer reported as in memory.
        return getBuffer().contains(address);
    }

    /**
     * Returns null when no packet is buffered at that address.
     */
    public NPPacket getBufferedPacketFromMemory(int address) {
        return getBuffer().get(address);
    }

    /**
     * Stores the packet in the internal buffer for later flushing to the file and returns the address it will be
     * written at, or -1 if it could not be added (no more space left in file).
     */
    protected synchronized int putPacket(NPPacket packet) {
        // Reserves space in address order; the file is not touched until flush.
        if (willFit(packet) == false) {
            return -1;
        }

        // The willFit check and the address reservation both run under the flusher lock, so two
        // puts never get the same address.
        MemoryPacketBuffer buffer = getBuffer();
        int address = getNextAddressToWrite();
        int size = packet.getSize();

        // The entry is stored before the address moves, so readers find the packet at the address
        // returned.
        buffer.put(address, packet);
        // Next address advances by the aligned size, e.g. a 13-byte packet moves it by 16.
        setNextAddressToWrite(address + align(size));

        return address;
    }

    /**
     * Indicates if the given packet will fit in this current stream.
     * 
     */
    protected boolean willFit(NPPacket packet) {
        // Uses the aligned size because the next address moves by that much: a 13-byte packet
        // needs 16.
        long packetSpace = align(packet.getSize());
        long spaceLeft = sizeLeft();
        // Once sizeLeft is negative, every packet is refused.
        if (packetSpace > spaceLeft) {
            return false;
        }
        return true;
    }

    /**
     * Returns the amount of free space remaining in this stream.
     */
    protected long sizeLeft() {
        long overheadSize = getOverheadSize();

        // Reserves room for the end-of-data id plus 2 bytes and the 8-byte flush time, so a footer
        // always fits after the last packet.
        return getFileSize() - overheadSize - getNextAddressToWrite() - (getEndOfDataIdBytes().length + 2) - SIZE_OF_TIME;
    }

    /**
     * The buffered packets are flushed to the file, followed by a footer stamped with the given write sequence number.
     * 
     * @param alwaysWriteEndOfData write the footer even when no packet was buffered
     * @return Number of packets flushed
     */
    public synchronized int flush(boolean alwaysWriteEndOfData, long sequenceNumberOfWrite) throws IOException {
        int cnt = 0;
        // Stays 0 when nothing was buffered, which skips the reset below.
        int endAddress = 0;
        // LinkedHashMap keeps insertion order, so packets are written in ascending address order.
        for (Map.Entry<Integer, NPPacket> entry : getBuffer().entries()) {
            // Each write returns the aligned end, so the last one is the end of all the flushed
            // data.
            endAddress = writePacket(entry.getKey(), entry.getValue());
            cnt++;
        }
        // Swapped only after every write, so isBufferedInMemory keeps reporting these addresses
        // until they are in the file.
        m_buffer = new MemoryPacketBuffer(getFileSize() / 100);
        // Trusts the written end over the reserved next address when a packet's written length
        // differed.
        if (endAddress > 0 && getNextAddressToWrite() != endAddress) {
            if (Log.isDebug()) {
                Log.debug(this, 52, "End of flush is: " + endAddress + " Reseting nextAddress from: "
                        + getNextAddressToWrite());
            }
            setNextAddressToWrite(endAddress);
        }
        if (cnt > 0 || alwaysWriteEndOfData) {
            // Only writing end-of-data if packets written, or if asked to
            writeEndOfData(getNextAddressToWrite(), sequenceNumberOfWrite);
        }
        // The file is flushed even when nothing was written.
        getFile().flush();
        return cnt;
    }

    /**
     * Writes the packet to the given address
     * 
     * @return address of next available address to write
     */
    protected synchronized int writePacket(int address, NPPacket packet) throws IOException {
        // Seeks every packet, so gaps from alignment or resets are honored.
        getFile().seek(address);
        // write advances the file pointer, so getPointer then gives the end actually written.
        packet.write(getFile());
        int endAddress = getFile().getPointer();

        // warn if written bytes != packet size (requested to write)
        int actualPacketSize = endAddress - address;
        int packetSize = packet.getSize();
        // A packet writing fewer bytes than it reports is zero-padded so later addresses stay
        // valid; one writing more is only logged.
        if (actualPacketSize != packetSize) {
            // getting better diag messages
            int countOfPayloads = packet.getPayloads().size();
            // count the triples in the first BinaryRdfPayload
            int countOfTriples = -1;
            if (countOfPayloads > 0) {
                // Stays -1 when none of the payloads is a BRDF one.
                List payloadBinaryRdf = packet.getPayloadsByType(PredefinedTokens.MEDIA_TYPE_BRDF);
                if (!payloadBinaryRdf.isEmpty()) {
                    AbstractBinaryRdfPayload firstLink = (AbstractBinaryRdfPayload) payloadBinaryRdf.get(0);
                    countOfTriples = firstLink.getTriples().size();
                }
            }
            Log.warning(this, 400, "" + getFileId() + " Wrong Packet Size.  Reports " + packetSize
                    + "B, but is " + actualPacketSize + "B @" + address + " " + countOfPayloads + "payloads "
                    + countOfTriples + "triples");

            // pad the shorter packet with extra zero bytes
            int sizeDiff = packetSize - actualPacketSize;
            if (sizeDiff > 0) {
                for (int i = 0; i < sizeDiff; i++) {
                    getFile().writeByte(0);
                }
            }
        }

        /* write the alignment even if over the last byte in the stream */
        int alignmentDifference = align(packetSize) - packetSize;
        // A reported size of 13 writes 3 zero bytes and returns address + 16. Padding follows the
        // actual end, but the returned address uses the reported size.
        if (alignmentDifference > 0) {
            getFile().write(m_alignmentPadding, 0, alignmentDifference);
        }
        // return the address following the aligned packet
        return address + packetSize + alignmentDifference;
    }

    /**
     * Footer is the end-of-data id followed by the write sequence number of the flush.
     */
    protected synchronized void writeEndOfData(int address, long sequenceNumberOfWrite) throws IOException {
        // The footer sits at the next address to write, so the first packet of the next flush
        // overwrites it.
        getFile().seek(address);
        getFile().write(getEndOfDataIdBytes());
        getFile().writeLong(sequenceNumberOfWrite);
        // Recorded only after both writes succeed; an IOException leaves the previous number in
        // place.
        setLastFlushTime(sequenceNumberOfWrite);
    }

    protected int getFooterLength() {
        // The id plus the 8-byte number. sizeLeft reserves 2 more bytes than this.
        return getEndOfDataIdBytes().length + SIZE_OF_TIME;
    }

    /**
     * Checks if there is an end-of-data footer at the given address and returns boolean accordingly; if there is, its
     * write sequence number becomes the last one.
     */
    public synchronized boolean isEndOfDataId(int address) throws IOException {
        // Address equal to the file size is still attempted; the read then returns false on
        // EOFException.
        if (address < 0 || address > getFileSize()) {
            return false;
        }

        // An id that is not followed by its 8 bytes throws EOFException out of readLong instead of
        // returning false.
        byte[] id = getEndOfDataIdBytes();
        // On success, isId leaves the file pointer right after the id, which is where the number
        // is read.
        if (isId(address, id)) {
            // Reads the flush time that follows the id, leaving it as the last flush time.
            setLastFlushTime(getFile().readLong());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks for the end-of-data id at the given address of a buffer, without reading the number after it.
     */
    protected boolean isEndOfDataId(ByteArray ba, int address) {
        byte[] id = getEndOfDataIdBytes();
        // Bounds are checked here, as the static isId requires.
        return address >= 0 && address + id.length <= ba.getLength() && isId(ba, address, id);
    }

    protected synchronized boolean isId(int address, byte[] id) throws IOException {
        IntRandomAccessFile file = getFile();
        // Moves the file pointer. This method and the writers that seek all synchronize on the
        // flusher.
        file.seek(address);

        byte[] buf = new byte[id.length];

        try {
            // A short read at the end of the file means no id, not an error.
            file.readFully(buf);
        } catch (EOFException e) {
            return false;
        }

        return isId(id, buf);
    }

    /**
     * Caller must ensure offset + id.length is within the array.
     */
    protected static boolean isId(ByteArray ba, int offset, byte[] id) {
        for (int i = 0; i < id.length; i++) {
            if (id[i] != ba.get(offset + i)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isId(byte[] id, byte[] buf) {
        // buf is exactly as long as id, so both indexes stay in range.
        for (int i = 0; i < id.length; i++) {
            if (id[i] != buf[i]) {
                return false;
            }
        }
        return true;
    }

    protected int getFileSize() {
        return m_fileSize;
    }

    private void setFileSize(int fileSize) {
        m_fileSize = fileSize;
    }

    protected IntRandomAccessFile getFile() {
        return m_file;
    }

    /**
     * Returns the write sequence number of the footer last written or read, or -1 if none was found.
     */
    public long getLastWriteSequenceNumber() {
        return m_lastFlushTime;
    }

    void setLastFlushTime(long lastFlush) {
        m_lastFlushTime = lastFlush;
    }

    /**
     * A packet read from the buffer at the address. The given packet is reused only if it was read from this same
     * buffer, so a packet held in memory is never changed.
     */
    protected NPPacket loadPacket(NPPacket reuse, ByteArray buffer, int address) {
        // The buffer is compared by identity; a packet over any other buffer is never reset.
        if (reuse != null && reuse.getByteArray() == buffer) {
            return reuse.resetToSimilarPacket(buffer, address);
        }
        return NpPacketFactory.instance().create(buffer, address);
    }

    public int alignAddress(int writeOffset) {
        return align(writeOffset);
    }

    /**
     * Packets waiting to be written, by address in ascending order. Safe to read while packets are added.
     */
    static class MemoryPacketBuffer {
        private final Map<Integer, NPPacket> m_entries;

        MemoryPacketBuffer(int size) {
            // putPacket adds at increasing addresses, so insertion order is address order.
            m_entries = new LinkedHashMap<>(size);
        }

        synchronized void put(int address, NPPacket packet) {
            m_entries.put(address, packet);
        }

        synchronized NPPacket get(int address) {
            return m_entries.get(address);
        }

        synchronized boolean contains(int address) {
            return m_entries.containsKey(address);
        }

        /**
         * A copy, in address order.
         */
        synchronized Iterable<NPPacket> getPackets() {
            // Copied under the lock, so callers can iterate while packets are added.
            return new ArrayList<>(m_entries.values());
        }

        /**
         * Returns the address of the first buffered packet after the given address, or -1 if there is none.
         */
        synchronized int findNextValidNPPacket(int address) {
            // Returns the first larger key, which relies on address order; the cost is linear in
            // the number of buffered packets.
            for (int bufferedAddress : m_entries.keySet()) {
                if (bufferedAddress > address) {
                    return bufferedAddress;
                }
            }
            return -1;
        }

        /**
         * Only called by the flusher, which adds no packet while it iterates.
         */
        Iterable<Map.Entry<Integer, NPPacket>> entries() {
            // A live view, not a copy. flush holds the flusher lock, and putPacket needs that same
            // lock to add.
            return m_entries.entrySet();
        }
    }

    /**
     * Rounds up to a multiple of 4: 13 becomes 16, 16 stays 16.
     */
    static int align(int number) {
        // Adds 3 then clears the low two bits: 13 + 3 = 16 stays 16, 16 + 3 = 19 becomes 16.
        // Values within 3 of Integer.MAX_VALUE wrap to negative.
        return (number + MASK_OFF_ALIGNMENT) & MASK_ALIGNMENT;
    }
    /**
     * Bytes needed to reach the next boundary: 13 gives 3, 16 gives 0.
     */
    static int alignSkip(int packetBytesSkipped) {
        // 13 & 3 = 1, 4 - 1 = 3, 3 & 3 = 3. For 16: 4 - 0 = 4, 4 & 3 = 0.
        return (ALIGNMENT - (packetBytesSkipped & MASK_OFF_ALIGNMENT)) & MASK_OFF_ALIGNMENT;
    }
}
