/*
 * Makes a position band span unchangeable through its own methods: every merge and setter override
 * throws UnsupportedOperationException, mergeDone included, while reads, comparisons, size and
 * writing still forward to the delegate. Every one of these overrides except mergeDone is final,
 * so subclasses cannot reopen them.
 */
package ca.syberia.store.spans;

import ca.syberia.range.PacketRange;
import ca.syberia.store.ids.ClusterId;

public abstract class AbstractReadOnlyPositionBandSpan extends AbstractPositionBandSpan{

    public AbstractReadOnlyPositionBandSpan(BandSpan delegate) {
        super(delegate);
    }

    @Override
    public final boolean merge(PacketRange range) {
        // Throws before any delegate call, so a rejected attempt leaves the wrapped span
        // unchanged.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void mergeSeqNos(int firstSeqNo, int lastSeqNo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void mergeTimes(long startTime, long endTime) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void mergeTimes(PacketRange node) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setClusterId(ClusterId clusterId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setStartTime(long timeNanos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setEndTime(long timeNanos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setTime(long startTime, long endTime) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setFirstSeqNo(int firstSeqNo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setLastSeqNo(int lastSeqNo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setSeqNo(int firstSeqNo, int lastSeqNo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void mergeDone(PacketRange range){
        // Not final, unlike the rest; since merge here always throws, this is reached only by a
        // direct call.
        throw new UnsupportedOperationException();
    }
}
