/*
 * A span between start and end times and first and last sequence numbers, tagged with its own
 * four-byte start id and building contiguous rather than instantaneous packet ranges. Field
 * storage and reading from a DataInput are left to BandSpan through the super constructors.
 */
package ca.syberia.store;

import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeLoader;
import ca.syberia.store.exception.InvalidSpanException;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

class ContiguousBandSpan extends BandSpan {
    static final byte[] START_ID_BYTES = { (byte) 'S', (byte) 'P', (byte) 'N', (byte) 'C' };

    ContiguousBandSpan(PacketRange range) {
        // The cluster id is -1 because this range carries none; the other range constructor takes
        // one.
        super(range.getStartTime(), range.getEndTime(), -1, range.getFirstSeqNo(), range.getLastSeqNo());
    }

    /**
     * A single-packet span, with first and last sequence numbers both set to seqNo.
     */
    ContiguousBandSpan(long startTime, long endTime, int clusterId, int seqNo) {
        super(startTime, endTime, clusterId, seqNo, seqNo);
    }

    ContiguousBandSpan(long startTime, long endTime, int clusterId, int startSeqNo, int endSeqNo) {
        super(startTime, endTime, clusterId, startSeqNo, endSeqNo);
    }

    ContiguousBandSpan(PacketRange range, int clusterId) {
        super(range, clusterId);
    }

    ContiguousBandSpan(DataInput file) throws InvalidSpanException, IOException {
        super(file);
    }

    ContiguousBandSpan(byte[] spanType, DataInput file) throws InvalidSpanException, IOException {
        super(spanType, file);
    }

    /**
     * Compares by content, not by reference, so an id read from input can match.
     */
    protected static boolean isSpanType(byte[] spanType) {
        return Arrays.equals(spanType, START_ID_BYTES);
    }

    protected byte[] getStartIdBytes() {
        return START_ID_BYTES;
    }

    protected PacketRange createEmptyRange() {
        return new ContiguousPacketRange();
    }

    public PacketRange createPacketRange(long startTime, long endTime, int startSeqNo, int endSeqNo) {
        return new ContiguousPacketRange(startTime, endTime, startSeqNo, endSeqNo);
    }

    public boolean isInstantaneous() {
        return false;
    }

    public PacketRange createPacketRange(PacketRangeLoader loader) {
        return loader.createContiguous(this);
    }

    /**
     * Builds a new span from the five getters, so the copy is always a ContiguousBandSpan.
     */
    public Object clone() {
        return new ContiguousBandSpan(getStartTime(), getEndTime(), getClusterId(), getFirstSeqNo(), getLastSeqNo());
    }
}
