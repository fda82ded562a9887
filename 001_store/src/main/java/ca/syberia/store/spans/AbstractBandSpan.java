/*
 * Holds a span of packets as a mutable time and sequence range tied to a cluster, and converts it
 * to and from a fixed 32-byte big-endian record. A record is read either from a DataInput or from
 * a byte buffer at an address. The cluster is resolved from its stored segment id through
 * StoreSegmentIds, and the leading start id is checked against the subclass's getStartIdBytes.
 * Writes go through a lazily built byte array cache, which every setter and merge that changes the
 * range or cluster clears so that the next write rebuilds it. Comparisons, merges and overlap
 * checks forward to the held PacketRange, and most span-to-span checks also require the very same
 * ClusterId instance.
 */
package ca.syberia.store.spans;

import ca.syberia.geographic.positiontr.PositionTimeRange;
import ca.syberia.io.Header;
import ca.syberia.range.PacketRange;
import ca.syberia.range.TimeAndSequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.InvalidSpanException;
import ca.syberia.store.ids.ClusterId;
import ca.syberia.store.ids.StoreSegmentIds;
import ca.syberia.util.BigEndian;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.StringHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

abstract class AbstractBandSpan implements BandSpan, Cloneable{

    /**
     * Returned by getBoundingRadiusMetres because a plain band span carries no position; a
     * negative value cannot be a real radius.
     */
    static final double UNKNOWN_BOUNDING_RADIUS = -1.0;

    /**
     * The record is a 4-byte start id, an 8-byte start time, an 8-byte end time, a 4-byte cluster
     * segment id and two 4-byte sequence numbers, 32 bytes in all; the read offsets 4, 12, 20, 24
     * and 28 follow from this layout.
     */
    static final int BAND_SPAN_SIZE = 4+8+8+4+4+4;

    /**
     * Compared by reference with == in equals, merge and the overlap checks, so two spans only
     * match when they hold the same ClusterId object.
     */
    private volatile ClusterId m_clusterId;
    private volatile PacketRange m_range;

    // bytes for the external representation
    private volatile byte[] m_bytes;

    /**
     * Text form of the start id, used in this class only by toString.
     */
    protected abstract String getStartId();
    /**
     * The first 4 of these bytes head each record built by getBytes, and all of them must match
     * the input in isValidStartId when reading.
     */
    protected abstract byte[] getStartIdBytes();

    protected abstract PacketRange createEmptyRange();


    /**
     * Single-packet span: the first and last sequence numbers are both seqNo.
     */
    AbstractBandSpan(long start, long end, ClusterId clusterId, int seqNo){
        this(start,end,clusterId,seqNo,seqNo);
    }

    /**
     * Builds the range with createPacketRange from the raw bounds; no ordering of start against
     * end, or of first against last, is checked here.
     */
    AbstractBandSpan(long start, long end, ClusterId clusterId, int firstSeqNo, int lastSeqNo){
        setRange(start,end,firstSeqNo,lastSeqNo);
        setClusterId(clusterId);
    }

    /**
     * Keeps a copy of range rather than the argument, because the setters below change the held
     * range in place.
     */
    AbstractBandSpan(PacketRange range, ClusterId clusterId){
        setRange(range.copy());
        setClusterId(clusterId);
    }

    /**
     * Reads the 4-byte span type from the stream first, then the remaining 28 bytes; throws
     * InvalidSpanException if the type does not match this class's start id.
     */
    AbstractBandSpan(StoreSegmentIds storeIds, DataInput file) throws InvalidSpanException, IOException{
        read(storeIds, file);
    }

    /**
     * For callers that have already consumed the start id from the stream; only the 28 bytes after
     * it are read.
     */
    AbstractBandSpan(StoreSegmentIds storeIds, byte[] startId, DataInput file) throws InvalidSpanException, IOException{
        read(storeIds, startId, file);
    }

    /**
     * Decodes the 32-byte record at buffer[address], so the buffer must hold BAND_SPAN_SIZE bytes
     * from there.
     */
    public AbstractBandSpan(StoreSegmentIds storeIds, byte[] buffer, int address) throws InvalidSpanException{
        read(storeIds, buffer, address);
    }

    private void read(StoreSegmentIds storeIds,  DataInput in) throws InvalidSpanException, IOException{
        byte[] spanType=BandSpanFactory.readSpanType(in);
        read(storeIds,spanType, in);
    }

    /**
     * The stream must be positioned just after the start id: spanType is checked from its index 0,
     * while the fields are read straight from in, consuming 8+8+4+4+4 = 28 bytes.
     */
    protected final void read(StoreSegmentIds storeIds, byte[] spanType, DataInput in) throws IOException, InvalidSpanException{
        isValidStartId(spanType,0);
        long startTime=in.readLong();
        long endTime=in.readLong();
        // The stored int is a segment id; StoreSegmentIds maps it back to a ClusterId object.
        ClusterId clusterId=storeIds.getClusterId(in.readInt());
        int firstSeqNo=in.readInt();
        int lastSeqNo=in.readInt();
        PacketRange range=createPacketRange(startTime,endTime,firstSeqNo,lastSeqNo);
        setRange(range);
        setClusterId(clusterId);
    }

    /**
     * The cache array is only ever replaced, never written into after being filled, so dropping
     * the reference is enough to force getBytes to rebuild it.
     */
    private void clearBytes(){
        m_bytes=null;
    }

    private void read(StoreSegmentIds storeIds, byte[] buffer, int address) throws InvalidSpanException{

        // The start id is checked before any field is decoded, so a mismatched record throws
        // without setting range or cluster.
        isValidStartId(buffer,address);

        // read the start and end times
        long startTime = BigEndian.readLong(buffer, address+4);
        long endTime = BigEndian.readLong(buffer, address+12);

        // read the cluster id through the store's segment ids
        ClusterId clusterId = storeIds.getClusterId(BigEndian.readInt(buffer, address+20));
        // Offsets 24 and 28 hold the first and last sequence numbers; for example, a record for
        // packets 5 to 9 carries 5 at address+24 and 9 at address+28.
        int firstSeqNo=BigEndian.readInt(buffer, address+24);

        int lastSeqNo=BigEndian.readInt(buffer, address+28);

        PacketRange range=createPacketRange(startTime,endTime,firstSeqNo,lastSeqNo);

        setRange(range);
        setClusterId(clusterId);

    }

    /**
     *
     * @param buffer bytes to test for a valid start id
     * @param address address of the first byte to test
     * @throws InvalidSpanException if not a valid start id
     */
    protected void isValidStartId(byte[] buffer, int address) throws InvalidSpanException {
        // Compares every start id byte, so the input needs startIdBytes.length bytes from address;
        // on a mismatch those bytes become the exception message.
        byte[] startIdBytes = getStartIdBytes();
        if (!EqualsHelper.equals(startIdBytes, 0, buffer, address, startIdBytes.length)){
            throw new InvalidSpanException(Header.makeString(buffer, address, startIdBytes.length));
        }
    }

    @Override
    public void write(DataOutput out) throws IOException{
        // Writes the whole cached record, BAND_SPAN_SIZE bytes.
        out.write(getBytes());
    }

    @Override
    public int write(byte[] out, int offset) {
        // out must have room for 32 bytes at offset; the returned count equals BAND_SPAN_SIZE
        // because getBytes always allocates exactly that size.
        byte[] bytes=getBytes();
        System.arraycopy(bytes,0,out,offset,BAND_SPAN_SIZE);
        return bytes.length;
    }

    /**
     * Fills the cache on the first call after construction or a change, using the same offsets
     * that read expects; only 4 start id bytes are copied, so getStartIdBytes must supply at least
     * 4.
     */
    private byte[] getBytes(){
        if (m_bytes==null){
            m_bytes=new byte[BAND_SPAN_SIZE];
            System.arraycopy(getStartIdBytes(),0,m_bytes,0,4);
            BigEndian.writeLong(m_bytes,4,getStartTime());
            BigEndian.writeLong(m_bytes,4+8,getEndTime());
            // Stores the cluster's segment id rather than the object, so reading the record back
            // needs the same StoreSegmentIds mapping.
            BigEndian.writeInt(m_bytes,4+8+8,getClusterId().getSegmentId());
            BigEndian.writeInt(m_bytes,4+8+8+4,getFirstSeqNo());
            BigEndian.writeInt(m_bytes,4+8+8+4+4,getLastSeqNo());
        }
        return m_bytes;

    }

    public int getSize(){
        return BAND_SPAN_SIZE;
    }

    @Override
    public final PacketRange getRange(){
        return m_range;
    }

    /**
     * Does not clear the cache; each caller in this class either follows it with setClusterId or,
     * in copy, installs a copy of the range the cache was built from.
     */
    protected final void setRange(PacketRange range){
        m_range=range;
    }

    private void setRange(long start, long end, int firstSeqNo, int lastSeqNo){
        setRange(createPacketRange(start,end,firstSeqNo,lastSeqNo));
    }

    @Override
    public final long getStartTime() {
        return getRange().getStartTime();
    }

    @Override
    public final long getStart() {
        return getStartTime();
    }


    @Override
    public final long getEndTime() {
        return getRange().getEndTime();
    }

    @Override
    public final long getEnd() {
        return getEndTime();
    }


    @Override
    public final TimeRange getTime() {
        return getRange().getTime();
    }

    /**
     * A plain band span carries no position, so there is none to report.
     */
    @Override
    public PositionTimeRange getPositionTimeRange() {
        return null;
    }

    @Override
    public double getBoundingRadiusMetres() {
        return UNKNOWN_BOUNDING_RADIUS;
    }

    @Override
    public final int getFirstSeqNo() {
        return getRange().getFirstSeqNo();
    }

    @Override
    public final int getLastSeqNo() {
        return getRange().getLastSeqNo();
    }

    @Override
    public final ClusterId getClusterId(){
        return m_clusterId;
    }

    /**
     * The segment id is part of the record, so the cache must be rebuilt.
     */
    @Override
    public final void setClusterId(ClusterId clusterId){
        m_clusterId=clusterId;

        // force the byte[] to regenerate next time they are read
        clearBytes();
    }


    @Override
    public boolean isMergeAllowed(PacketRange range) {
        // range must be a BandSpan, or the cast throws ClassCastException; a merge needs the same
        // ClusterId instance and a range that the held PacketRange accepts.
        return getClusterId()==((BandSpan)range).getClusterId() && getRange().isMergeAllowed(range);
    }

    public boolean isMergeAllowed(BandSpan span){
        return getClusterId()==span.getClusterId() && getRange().isMergeAllowed(span.getRange());
    }


    /**
     * Changes this span's range in place; mergeDone runs only when the range reports a merge, and
     * it clears the cache, so a subclass overriding mergeDone must still call it or writes return
     * the pre-merge record.
     */
    public boolean merge(PacketRange range){
        BandSpan span=((BandSpan)range);
        if (isMergeAllowed(span)) {
            boolean merged = getRange().merge(span.getRange());
            if (merged){
                mergeDone(range);
            }
            return merged;
        } else {
            return false;
        }
    }

    /**
     * Called when a merge has been completed
     * @param range the range that was merged in
     * @pre isMergeAllowed(range)==true;
     */
    @Override
    public void mergeDone(PacketRange range) {

        // need to regenerate the byte array next time it is requested
        clearBytes();
    }

    @Override
    public void mergeSeqNos(int firstSeqNo, int lastSeqNo){
        // Widens to cover both: a current 10-20 merged with 5-15 gives 5-20, and setSeqNo clears
        // the cache.
        setSeqNo(Math.min(getFirstSeqNo(),firstSeqNo),Math.max(getLastSeqNo(),lastSeqNo));
    }

    @Override
    public void mergeTimes(PacketRange range){
        // Takes only the argument's times; its sequence numbers and cluster are ignored.
        getRange().mergeTimes(range.getStartTime(),range.getEndTime());
        clearBytes();
    }

    @Override
    public boolean doesOverlapEndOf(PacketRange span) {
        return ((BandSpan)span).getClusterId() == getClusterId() && getRange().doesOverlapEndOf(((BandSpan)span).getRange());
    }

    @Override
    public boolean doesOverlap(PacketRange span){
        return ((BandSpan)span).getClusterId() == getClusterId() && getRange().doesOverlap(((BandSpan)span).getRange());
    }

    public boolean isAdjoiningAfter(PacketRange span){
        return ((BandSpan)span).getClusterId() == getClusterId() && getRange().isAdjoiningAfter(((BandSpan)span).getRange());
    }

    @Override
    public boolean contains(TimeAndSequenceRange range) {
        // The tested span must be a BandSpan with the same ClusterId instance as well as lie
        // inside this range.
        return ((BandSpan)range).getClusterId() == getClusterId() && getRange().contains(((BandSpan)range).getRange());

    }

    @Override
    public boolean contains(long timeNanos, int seqNo) {
        // Point checks take no span, so the cluster is not consulted.
        return getRange().contains(timeNanos, seqNo);
    }

    @Override
    public boolean containsSequence(int first, int last){
        return getRange().containsSequence(first,last);
    }

    @Override
    public boolean containsTime(long timeNanos){
        return getRange().containsTime(timeNanos);
    }

    @Override
    public boolean isAdjoining(PacketRange span) {
        // Unlike the overlap and containment checks above, adjacency and ordering compare ranges
        // only, with no cluster check.
        return getRange().isAdjoining(((BandSpan)span).getRange());
    }

    @Override
    public boolean isAfter(PacketRange span) {
        return getRange().isAfter(((BandSpan)span).getRange());
    }


    @Override
    public boolean equals(Object o){

        // Any AbstractBandSpan subclass can equal another that has the same cluster object and an
        // equal range; a delegating span never equals one, since it does not extend this class.
        if (!(o instanceof AbstractBandSpan)){
            return false;
        }

        BandSpan span=(BandSpan)o;
        return span.getClusterId()==getClusterId() && getRange().equals(span.getRange());
    }

    @Override
    public int hashCode(){
        // Consistent with equals: equal spans share the ClusterId object and therefore its segment
        // id.
        return getRange().hashCode()+getClusterId().getSegmentId();
    }

    @Override
    public String toString(){
        // For example, first 5 and last 9 format as "5-9" padded to 17 characters, followed by the
        // cluster text padded to 13.
        return  getStartId() + ' ' + getStartTime() + '-' + getEndTime() + " #" + StringHelper.padStartToLength(Integer.toString(getFirstSeqNo()) + '-' + getLastSeqNo(), 17, ' ') + ' ' + StringHelper.padStartToLength(getClusterId().toString(),13,' ');
    }

    @Override
    public void mergeTimes(long startTime, long endTime){
        getRange().mergeTimes(startTime,endTime);
        clearBytes();
    }

    @Override
    public void setTime(long startTime, long endTime){
        getRange().setTime(startTime,endTime);
        clearBytes();
    }

    @Override
    public void setStartTime(long startTime) {
        getRange().setTime(startTime,getEndTime());
        clearBytes();

    }

    @Override
    public void setEndTime(long endTime) {
        getRange().setTime(getStartTime(),endTime);
        clearBytes();
    }


    @Override
    public void setSeqNo(int firstSeqNo, int lastSeqNo){
        getRange().setSeqNo(firstSeqNo,lastSeqNo);
        clearBytes();
    }


    @Override
    public void setFirstSeqNo(int seqNo) {
        getRange().setFirstSeqNo(seqNo);
        clearBytes();
    }

    @Override
    public void setLastSeqNo(int seqNo){
        getRange().setLastSeqNo(seqNo);
        clearBytes();
    }

    @Override
    public int getTolerance(){
        return getRange().getTolerance();
    }


    @Override
    public BandSpan copy() {
        try {
            // The clone shares the ClusterId object, which equals relies on, and the cached array,
            // which is never written into once filled; only the range is replaced, so the two
            // spans can change independently.
            AbstractBandSpan clone = (AbstractBandSpan) super.clone();
            clone.setRange(getRange().copy());
            return clone;
        } catch (CloneNotSupportedException e){
            throw new UnsupportedOperationException(e);
        }

    }

}
