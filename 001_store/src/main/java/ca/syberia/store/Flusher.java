package ca.syberia.store;

import ca.syberia.field.PredefinedTokens;
import ca.syberia.io.RandomAccessIF;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class used for buffering and writing new packets. It consists of a Buffer to handle the in-memory packets and a
 * file object to flush them to.
 * 
 */
public abstract class Flusher {
    public static final int ALIGNMENT = 4; // Packets/Payloads align on 4 byte boundaries
    /**
     * -4 is ...11111100 in two's complement, so ANDing clears the low two bits.
     */
    private static final long MASK_ALIGNMENT_LONG = ALIGNMENT * -1;
    private static final int MASK_ALIGNMENT = (int)MASK_ALIGNMENT_LONG;
    private static final int MASK_OFF_ALIGNMENT = (ALIGNMENT -1);    // To align for element, AND with Value
    
    private static final int SIZE_OF_TIME = 8;  // in bytes

    private final RandomAccessIF m_file;
    private long m_fileSize;
    private final Buffer m_buffer;
    private long m_firstBufferedAddress;
    private long m_lastFlushTime;
    private static byte[] m_alignmentPadding = new byte[ALIGNMENT];  // Assume initially zero
    
    protected abstract byte[] getEndOfDataIdBytes();

    protected abstract long getNextAddressToWrite();

    protected abstract void setNextAddressToWrite(long nextAddressToWrite);

    protected abstract NPPacket loadPacket(RandomAccessIF file) throws IOException;

    protected abstract long getOverheadSize();

    protected abstract String getId();

    /**
     * Creates a Flusher on the given file. The size of the file is fixed at this point.
     */
    protected Flusher(RandomAccessIF file) throws IOException {
        m_file = file;

        long size = m_file.getSize();
        setFileSize(size);

        // Map capacity guess of one entry per 100 bytes of file; the file size is fixed from here
        // on.
        m_buffer = new Buffer((int) (size / 100));
        setFirstBufferedAddress(-1);
        setLastFlushTime(-1);
    }

    private Buffer getBuffer() {
        return m_buffer;
    }

    /**
     * Returns null when no packet is buffered at that address only if Buffer.get is not reached
     * with a missing key; Buffer.get throws NullPointerException on an unknown address.
     */
    protected synchronized NPPacket getBufferedPacket(long address) {
        NPPacket packet = (NPPacket) getBuffer().get(address);
        return packet;
    }

    /**
     * Stores the packet in the internal buffer for later flushing to the file. Returns false if packet could not be
     * added (no more space left in file).
     * 
     */
    public boolean put(NPPacket packet) {
        long address = 0;

        // Negative address means the packet did not fit; nothing is buffered then.
        address = buffer(packet);
        if (address >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Similar to put(), but returns the address rather than true or false.
     */
    protected synchronized long buffer(NPPacket packet) {
        // Reserves space in address order; the file is not touched until flush.
        if (willFit(packet) == false) {
            return -1;
        }

        Buffer buffer = getBuffer();
        long address = getNextAddressToWrite();
        long size = packet.getSize();

        buffer.put(address, packet);
        // First entry since the last flush marks where unflushed data begins, used by
        // isBufferedAddress.
        if (buffer.size() == 1) {
            setFirstBufferedAddress(address);
        }
        // Next address advances by the aligned size, e.g. a 13-byte packet moves it by 16.
        setNextAddressToWrite(address + align(size));

        return address;
    }

    /**
     * Indicates if the given packet will fit in this current stream.
     * 
     */
    protected boolean willFit(NPPacket packet) {
        long packetSpace = align(packet.getSize());
        long spaceLeft = sizeLeft();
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
     * The buffered packets are flushed to the file.
     * 
     * @return Number of packets flushed
     */
    public synchronized int flush() throws IOException {
        Buffer buffer = getBuffer();
        NPPacket packet;
        long pktAddress;
        int cnt = 0;
        long endAddress = 0;
        // LinkedHashMap keeps insertion order, so packets are written in ascending address order.
        for (Iterator iter = buffer.iterator(); iter.hasNext();) {
            BufferEntry entry = (BufferEntry) iter.next();
            pktAddress = entry.address;
            packet = (NPPacket) entry.packet;

            endAddress = writePacket(pktAddress, packet);
            cnt++;
        }
        buffer.clear();
        setFirstBufferedAddress(-1);
        // Trusts the written end over the reserved next address when a packet's written length
        // differed.
        if (endAddress > 0 && getNextAddressToWrite() != endAddress) {
            if (Log.isDebug()) {
                Log.debug(this, 52, "End of flush is: " + endAddress + " Reseting nextAddress from: "
                        + getNextAddressToWrite());
            }
            setNextAddressToWrite(endAddress);
        }
        if (cnt > 0) {
            // Only writing end-of-data if packets written
            writeEndOfData(endAddress);
        }
        getFile().flush();
        return cnt;
    }

    /**
     * Writes the packet to the given address
     * 
     * @return address of next available address to write
     */
    protected synchronized long writePacket(long address, NPPacket packet) throws IOException {
        // Seeks every packet, so gaps from alignment or resets are honored.
        getFile().seek(address);
        packet.write(getFile());
        long endAddress = getFile().getPointer();

        // warn if written bytes != packet size (requested to write)
        long actualPacketSize = endAddress - address;
        int packetSize = packet.getSize();
        // A packet writing fewer bytes than it reports is zero-padded so later addresses stay
        // valid; one writing more is only logged.
        if (actualPacketSize != packetSize) {
            // getting better diag messages
            int countOfPayloads = packet.getPayloads().size();
            // count the triples in the first BinaryRdfPayload
            int countOfTriples = -1;
            if (countOfPayloads > 0) {
                // Assumes at least one BRDF payload when any payloads exist; get(0) fails
                // otherwise.
                List payloadBinaryRdf = packet.getPayloadsByType(PredefinedTokens.MEDIA_TYPE_BRDF);
                AbstractBinaryRdfPayload firstLink = (AbstractBinaryRdfPayload) payloadBinaryRdf.get(0);
                countOfTriples = firstLink.getTriples().size();
            }
            Log.warning(this, 400, "" + getId() + " Wrong Packet Size.  Reports " + packetSize
                    + "B, but is " + actualPacketSize + "B @" + address + " " + countOfPayloads + "payloads "
                    + countOfTriples + "triples");

            // pad the shorter packet with extra zero bytes
            long sizeDiff = packetSize - actualPacketSize;
            if (sizeDiff > 0) {
                for (int i = 0; i < sizeDiff; i++) {
                    getFile().writeByte(0);
                }
            }
        }

        /* write the alignment even if over the last byte in the stream */
        int alignmentDifference = align(packetSize) - packetSize;
        if (alignmentDifference > 0) {
            getFile().write(m_alignmentPadding, 0, alignmentDifference);
        }
        // return the address following the aligned packet
        return address + packetSize + alignmentDifference;
    }

    /**
     * Footer is the end-of-data id followed by the current time in milliseconds.
     */
    protected synchronized void writeEndOfData(long address) throws IOException {
        getFile().seek(address);
        getFile().write(getEndOfDataIdBytes());
        long time = System.currentTimeMillis();
        getFile().writeLong(time);
        setLastFlushTime(time);
    }

    protected int getFooterLength() {
        return getEndOfDataIdBytes().length + 8; // +8 for long time of flush
    }

    /**
     * Checks if there is an end-of-data footer at the given address and returns boolean accordingly.
     */
    protected synchronized boolean isEndOfDataId(long address) throws IOException {
        // Address equal to the file size is still attempted; the read then returns false on
        // EOFException.
        if (address > getFileSize()) {
            return false;
        }

        byte[] id = getEndOfDataIdBytes();
        if (isId(address, id)) {
            // Reads the flush time that follows the id, leaving it as the last flush time.
            long endOfDataId = getFile().readLong();
            setLastFlushTime(endOfDataId);
            return true;
        } else {
            return false;
        }
    }

    protected synchronized boolean isEndOfDataId(ByteArray ba, int address) {
        if (address > ba.getLength()) {
            return false;
        }

        byte[] id = getEndOfDataIdBytes();
        if (isId(ba, address, id)) {
            // Reads the time directly after the id within the byte array.
            long endOfDataId = BigEndian.readLong(ba, address + getEndOfDataIdBytes().length);
            setLastFlushTime(endOfDataId);
            return true;
        } else {
            return false;
        }
    }

    protected synchronized boolean isId(long address, byte[] id) throws IOException {
        RandomAccessIF file = getFile();
        file.seek(address);

        byte[] buf = new byte[id.length];

        try {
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
        for (int i = 0; i < id.length; i++) {
            if (id[i] != buf[i]) {
                return false;
            }
        }
        return true;
    }

    protected long getFileSize() {
        return m_fileSize;
    }

    private void setFileSize(long fileSize) {
        m_fileSize = fileSize;
    }

    protected RandomAccessIF getFile() {
        return m_file;
    }

    private long getFirstBufferedAddress() {
        return m_firstBufferedAddress;
    }

    private void setFirstBufferedAddress(long firstBufferedAddress) {
        m_firstBufferedAddress = firstBufferedAddress;
    }

    /**
     * Addresses at or past the first unflushed packet are served from memory, not the file.
     */
    protected boolean isBufferedAddress(long address) {
        long firstBufferedAddress = getFirstBufferedAddress();
        return firstBufferedAddress > -1 && address >= firstBufferedAddress;
    }

    /**
     * Returns time this stream was last flushed to disk.
     */
    public long getLastFlushTime() {
        return m_lastFlushTime;
    }

    void setLastFlushTime(long lastFlush) {
        m_lastFlushTime = lastFlush;
    }

    /**
     * Buffer used for writing packets to the file.
     */
    private class Buffer {
        private final Map m_entries;

        Buffer(int size) {
            m_entries = new LinkedHashMap(size);
        }

        int size() {
            return m_entries.size();
        }

        void put(long address, Object packet) {
            m_entries.put(new Long(address), new BufferEntry(address, packet));
        }

        Object get(long address) {
            return ((BufferEntry) m_entries.get(new Long(address))).packet;
        }

        Iterator iterator() {
            return m_entries.values().iterator();
        }

        void clear() {
            m_entries.clear();
        }
    }

    private class BufferEntry {
        long address;
        Object packet;

        BufferEntry(long a, Object p) {
            address = a;
            packet = p;
        }

        public String toString() {
            return "@" + address + " " + packet.toString();
        }
    }

    /**
     * Rounds up to a multiple of 4: 13 becomes 16, 16 stays 16.
     */
    static int align(int number) {
        return (number + MASK_OFF_ALIGNMENT) & MASK_ALIGNMENT;
    }
    static long align(long number) {
        return (number + MASK_OFF_ALIGNMENT) & MASK_ALIGNMENT_LONG;
    }
    /**
     * Bytes needed to reach the next boundary: 13 gives 3, 16 gives 0.
     */
    static int alignSkip(int packetBytesSkipped) {
        return (ALIGNMENT - (packetBytesSkipped & MASK_OFF_ALIGNMENT)) & MASK_OFF_ALIGNMENT;
    }
}
