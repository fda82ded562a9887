/*
 * Wraps another BandSpan and forwards the calls it implements, so a subclass can add state or
 * change a few methods while cluster, times, sequence numbers, record size and writing come from
 * the wrapped span. The wrapper holds no range of its own: setters and merges change the delegate,
 * and reads see those changes at once. merge is the one call that does more than forward, because
 * it routes completion through this object's mergeDone. Equality and hashing depend on the
 * delegate alone, and subclasses with extra state override them.
 */
package ca.syberia.store.spans;

import ca.syberia.geographic.positiontr.PositionTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeLoader;
import ca.syberia.range.TimeAndSequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.ids.ClusterId;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Defines a span in which all operations are delegated by default, so that concrete subclasses
 * are only required to override specific methods.
 */
public abstract class AbstractDelegatingBandSpan implements BandSpan{

    /**
     * Never null, because the constructor rejects null with IllegalArgumentException.
     */
    private final BandSpan m_delegate;

    AbstractDelegatingBandSpan(BandSpan delegate) {
        if (delegate==null){
            throw new IllegalArgumentException();
        }
        m_delegate=delegate;
    }

    /**
     * Package-private so subclasses can compare or format the wrapped span directly, as the
     * position spans do in equals, hashCode and toString.
     */
    final BandSpan getDelegate(){
        return m_delegate;
    }

    @Override
    public boolean contains(long timeNanos, int seqNo) {
        return m_delegate.contains(timeNanos,seqNo);
    }

    @Override
    public boolean contains(TimeAndSequenceRange range) {
        return m_delegate.contains(range);
    }

    @Override
    public boolean containsSequence(int first, int last) {
        return m_delegate.containsSequence(first,last);
    }

    @Override
    public boolean containsTime(long timeNanos) {
        return m_delegate.containsTime(timeNanos);
    }

    @Override
    public PacketRange createPacketRange(long start, long end, int firstSeqNo, int lastSeqNo) {
        return m_delegate.createPacketRange(start,end,firstSeqNo,lastSeqNo);
    }

    @Override
    public <P extends PacketRange> P createPacketRange(PacketRangeLoader<P> loader) {
        return m_delegate.createPacketRange(loader);
    }

    @Override
    public boolean doesOverlap(PacketRange range) {
        return m_delegate.doesOverlap(range);
    }

    @Override
    public boolean doesOverlapEndOf(PacketRange range) {
        return m_delegate.doesOverlapEndOf(range);
    }

    @Override
    public ClusterId getClusterId() {
        return m_delegate.getClusterId();
    }

    @Override
    public long getEndTime() {
        return m_delegate.getEndTime();
    }

    @Override
    public long getEnd() {
        return m_delegate.getEnd();
    }

    @Override
    public int getFirstSeqNo() {
        return m_delegate.getFirstSeqNo();
    }

    @Override
    public int getLastSeqNo() {
        return m_delegate.getLastSeqNo();
    }

    @Override
    public PacketRange getRange() {
        return m_delegate.getRange();
    }

    @Override
    public long getStartTime() {
        return m_delegate.getStartTime();
    }

    @Override
    public long getStart() {
        return m_delegate.getStart();
    }

    @Override
    public TimeRange getTime() {
        return m_delegate.getTime();
    }

    @Override
    public boolean isAdjoining(PacketRange range) {
        return m_delegate.isAdjoining(range);
    }

    @Override
    public boolean isAdjoiningAfter(PacketRange range) {
        return m_delegate.isAdjoiningAfter(range);
    }

    @Override
    public boolean isAfter(PacketRange range) {
        return m_delegate.isAfter(range);
    }

    @Override
    public boolean isInstantaneous() {
        return m_delegate.isInstantaneous();
    }

    @Override
    public boolean isMergeAllowed(PacketRange range) {
        // An AbstractBandSpan delegate casts range to BandSpan, so a wrapper can be passed in: its
        // getClusterId and getRange forward to its own delegate.
        return m_delegate.isMergeAllowed(range);
    }

    @Override
    public void mergeSeqNos(int firstSeqNo, int lastSeqNo) {
        m_delegate.mergeSeqNos(firstSeqNo,lastSeqNo);
    }

    @Override
    public void mergeTimes(long startTime, long endTime) {
        m_delegate.mergeTimes(startTime,endTime);
    }

    @Override
    public void mergeTimes(PacketRange node) {
        m_delegate.mergeTimes(node);
    }

    @Override
    public void setClusterId(ClusterId clusterId) {
        m_delegate.setClusterId(clusterId);
    }

    @Override
    public void setEndTime(long timeNanos) {
        m_delegate.setEndTime(timeNanos);
    }

    @Override
    public void setFirstSeqNo(int firstSeqNo) {
        m_delegate.setFirstSeqNo(firstSeqNo);
    }

    @Override
    public void setLastSeqNo(int lastSeqNo) {
        m_delegate.setLastSeqNo(lastSeqNo);
    }

    @Override
    public void setSeqNo(int firstSeqNo, int lastSeqNo) {
        m_delegate.setSeqNo(firstSeqNo,lastSeqNo);
    }

    @Override
    public void setStartTime(long timeNanos) {
        m_delegate.setStartTime(timeNanos);
    }

    @Override
    public void setTime(long startTime, long endTime) {
        m_delegate.setTime(startTime,endTime);
    }

    @Override
    public int getSize() {
        return m_delegate.getSize();
    }

    @Override
    public int write(byte[] bytes, int offset) {
        // Both the bytes written and the returned count come entirely from the delegate.
        return m_delegate.write(bytes,offset);
    }

    @Override
    public void write(DataOutput file) throws IOException {
        m_delegate.write(file);
    }

    @Override
    public int getTolerance() {
        return m_delegate.getTolerance();
    }

    @Override
    public boolean merge(PacketRange range) {
        // The delegate merges first, then mergeDone is called on this object rather than on the
        // delegate, so a subclass override runs. By default it forwards, and an AbstractBandSpan
        // delegate has already run its own mergeDone inside merge, so its cache is cleared a
        // second time, which changes nothing.
        boolean merged=m_delegate.merge(range);
        if (merged){
            mergeDone(range);
        }
        return merged;
    }

    @Override
    public PositionTimeRange getPositionTimeRange() {
        return m_delegate.getPositionTimeRange();
    }

    @Override
    public double getBoundingRadiusMetres() {
        return m_delegate.getBoundingRadiusMetres();
    }

    @Override
    public void mergeDone(PacketRange range){
        // Forwards by default; the read-only position spans replace this with a throw.
        m_delegate.mergeDone(range);
    }

    @Override
    public boolean equals(Object obj) {
        // Only another delegating span can be equal, judged by its delegate; an AbstractBandSpan
        // delegate and its wrapper are unequal in either direction, since AbstractBandSpan.equals
        // rejects anything not of its class.
        if (obj instanceof AbstractDelegatingBandSpan){
            AbstractDelegatingBandSpan that=(AbstractDelegatingBandSpan)obj;
            return m_delegate.equals(that.m_delegate);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return m_delegate.hashCode();
    }

    @Override
    public String toString(){
        return m_delegate.toString();
    }

}
