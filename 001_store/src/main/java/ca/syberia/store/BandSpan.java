/*
 * Stores one band span as a packet range paired with a cluster id, and encodes it as a fixed
 * 32-byte big-endian record whose first four bytes are a type tag supplied by the subclass.
 * Reading checks that tag against getStartIdBytes before filling a fresh range from
 * createEmptyRange. The write method builds the record once and reuses it until a setter or merge
 * calls clearBytes. The PacketRange operations delegate to the wrapped range. Those comparing two
 * spans cast the argument to BandSpan, and most of them also require equal cluster ids, so spans
 * of different clusters do not overlap, contain or merge.
 */
package ca.syberia.store;

import ca.syberia.io.Header;
import ca.syberia.range.PacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.InvalidSpanException;
import ca.syberia.util.BigEndian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * This class represents a cluster of concurrent packet time ranges in the band
 */
abstract class BandSpan implements PacketRange
{

    /**
     * Record length: a 4-byte tag, two 8-byte times and three 4-byte ints (cluster id, first and
     * last sequence number), so 4 + 16 + 12 = 32.
     */
    public static final int BAND_SPAN_SIZE = 32;
    
    private int m_clusterId;
    private PacketRange m_range;
    private String m_startId;
    /**
     * Cached encoding built lazily by write; null means it must be rebuilt from the current
     * fields.
     */
    private byte[] m_bytes = null;
    
    /**
     * constructor for contiguous by seqNo range
     */
    BandSpan(long startTime, long endTime, int clusterId, int seqNo)
    {
        // The single sequence number becomes both first and last, so the range starts as one
        // packet, e.g. seqNo 9 gives 9-9.
        setRange(startTime, endTime, seqNo);
        setClusterId(clusterId);
    }  
    
    /**
     * constructor for seperate by seqNo range
     */
    BandSpan(long startTime, long endTime, int clusterId, int firstSeqNo, int lastSeqNo)
    {
        setRange(startTime, endTime, firstSeqNo, lastSeqNo);
        setClusterId(clusterId);
    }  
    
    
    BandSpan(PacketRange range, int clusterId)
    {
        // we make a copy here, because this object sometimes mutates the object it is 
        //   constructed with, but we don't want to actually mutate the object passed in
        setRange((PacketRange)range.clone());
        setClusterId(clusterId);
    } 
    
    /**
     * Reads a whole record, tag included, from the stream; throws InvalidSpanException if the tag
     * is not this subclass's.
     */
    BandSpan(DataInput file) throws InvalidSpanException, IOException
    {
        read(file);
    }  

    /**
     * For callers that have already consumed the 4-byte tag, as BandSpanFactory does to choose the
     * subclass; only the remaining 28 bytes are read from the stream.
     */
    BandSpan(byte[] startId, DataInput file) throws InvalidSpanException, IOException
    {
        read(startId, file);
    }  
    
    protected String getStartId()
    {
        if (m_startId == null)
        {
            // converting the startId byte array to a string is moderately expensive
            //   since the startId never changes, the string can and should be cached
            String result = makeString(getStartIdBytes());
            m_startId = result;
        }
        return m_startId;
    }
    
    /**
     * Returns the tag identifying the subclass; write copies its first 4 bytes into the record and
     * read compares the whole array with the tag from the stream, so it must be exactly 4 bytes
     * long for a read to match.
     */
    protected abstract byte[] getStartIdBytes();
    
    /**
     * Supplies the range instance that read fills with the time and sequence numbers taken from
     * the stream.
     */
    protected abstract PacketRange createEmptyRange();
    
    
    protected static byte[] readSpanType(DataInput in) throws IOException
    { 
        // Exactly four bytes; readFully throws EOFException if the stream ends first.
        byte[] spanType = new byte[4];
        in.readFully(spanType);
        return spanType;
    }
    
    
    /**
     * Reads the span type, then the fields common to all band spans
     */
    private void read(DataInput in) throws InvalidSpanException, IOException
    {
        byte[] spanType = readSpanType(in);
        read(spanType, in);
    }
    
    
    protected void read(byte[] spanType, DataInput in) throws IOException
    {
        // Arrays.equals compares length and content, so a tag belonging to another subclass or a
        // corrupt stream is rejected before any field is read.
        if (!Arrays.equals(spanType, getStartIdBytes()))
        {
            throw new InvalidSpanException(Header.makeString(spanType));
        }
        
        PacketRange range = createEmptyRange();
        // Field order must match write: start time, end time, cluster id, first sequence number,
        // last sequence number. Java evaluates arguments left to right, so the first readLong is
        // the start time.
        range.setTime(in.readLong(), in.readLong());
        setClusterId(in.readInt());
        range.setSeqNo(in.readInt(), in.readInt());
        setRange(range);
    }
    
    
    /** 
     * Any field change clears the byte array cache, which is lazy loaded in write
     */
    private void clearBytes()
    {
        m_bytes = null;
    }
    
    void write(DataOutput out) throws IOException
    {
        if (m_bytes == null)
        {
            // Offsets: tag 0-3, start time 4-11, end time 12-19, cluster id 20-23, first sequence
            // number 24-27, last sequence number 28-31.
            m_bytes = new byte[BAND_SPAN_SIZE];
            System.arraycopy(getStartIdBytes(), 0, m_bytes, 0, 4);
            BigEndian.writeLong(m_bytes, 4, getStartTime());
            BigEndian.writeLong(m_bytes, 12, getEndTime());
            BigEndian.writeInt(m_bytes, 20, getClusterId());
            BigEndian.writeInt(m_bytes, 24, getFirstSeqNo());
            BigEndian.writeInt(m_bytes, 28, getLastSeqNo());
        }
        // Every write emits exactly BAND_SPAN_SIZE bytes, which read consumes in the same order.
        out.write(m_bytes);
    }

    int getSize()
    {
        return BandSpan.BAND_SPAN_SIZE;
    }

    public PacketRange getRange()
    {
        return m_range;
    }

    protected void setRange(PacketRange range)
    {
        m_range = range;
    }
    
    private void setRange(long startTime, long endTime, int SeqNo)
    {
        setRange(createPacketRange(startTime, endTime, SeqNo, SeqNo));
    }

    private void setRange(long startTime, long endTime, int firstSeqNo, int endSeqNo)
    {
        setRange(createPacketRange(startTime, endTime, firstSeqNo, endSeqNo));
    }

    public long getStartTime()
    {
        return getRange().getStartTime();
    }

    public long getEndTime()
    {
        return getRange().getEndTime();
    }
    
    /** 
     * user might modify the returned TimeRange
     */
    public TimeRange getTime()
    {
        return getRange().getTime();
    }   
    
    public int getFirstSeqNo()
    {
        return getRange().getFirstSeqNo();
    }

    public int getLastSeqNo()
    {
        return getRange().getLastSeqNo();
    }

    /** getter for the cluster id
     *  @return the clusterId
     */
    protected int getClusterId()
    {
        return m_clusterId;
    }


    /** 
     * setter for the cluster id
     *  @param clusterId clusterId to set
     */
    protected void setClusterId(int clusterId)
    {
        m_clusterId = clusterId;
        clearBytes();
    }
    

    /*******************************************************************************
     * PacketRange pass through functions
     *******************************************************************************/

    
    // spans of different clusters are never merged
    public boolean isMergeAllowed(PacketRange range)
    {
        // The argument must be a BandSpan or the cast throws ClassCastException; the cluster check
        // runs first, so the wrapped range is consulted only for same-cluster spans.
        return (   this.getClusterId() == (((BandSpan)range).getClusterId())
                && getRange().isMergeAllowed(range));
    }
    
    
    public boolean merge(PacketRange range)
    {
        if ((isMergeAllowed(range)) && (((BandSpan)range).getClusterId() == getClusterId()))
        {
            // The other span's wrapped range is merged into this one's; the cache is cleared
            // whether or not the merge reported a change.
            boolean merged = getRange().merge(((BandSpan)range).getRange());
            clearBytes();
            return merged;
        }
        else
        {
            return false;
        }
    }

    public void mergeSeqNos(int firstSeqNo, int lastSeqNo)
    {
        // Widens the sequence numbers to cover both ranges, e.g. 5-7 merged with 3-6 gives 3-7;
        // going through setSeqNo clears the cache.
        setSeqNo(Math.min(getFirstSeqNo(), firstSeqNo), Math.max(getLastSeqNo(), lastSeqNo));
    }

    public void mergeTimes(PacketRange range)
    {
        // Only the times are merged; the sequence numbers and cluster id stay as they are.
        getRange().mergeTimes(range.getStartTime(), range.getEndTime());
        clearBytes();
    }

    // these checks only succeed for spans of the same cluster
    public boolean doesOverlapEndOf(PacketRange span)
    {   
        return ((((BandSpan)span).getClusterId()) == getClusterId())
               && getRange().doesOverlapEndOf(((BandSpan)span).getRange());
    }

    @Override
    public boolean doesOverlap(PacketRange span)
    {
        return ((((BandSpan)span).getClusterId()) == getClusterId())
        && getRange().doesOverlap(((BandSpan)span).getRange());
    }

    @Override
    public boolean isAdjoiningAfter(PacketRange span)
    {
        return ( (((BandSpan)span).getClusterId()) == getClusterId()
                && getRange().isAdjoiningAfter(((BandSpan)span).getRange()));
    }

    public boolean contains(PacketRange range)
    {
        return ((((BandSpan)range).getClusterId()) == getClusterId())
            && getRange().contains(((BandSpan)range).getRange());
    }

    public boolean contains(long t, int seqNo)
    {
        // No cluster check here: a single time and sequence number are tested against the wrapped
        // range.
        return getRange().contains(t, seqNo);
    }
    
    public boolean isAdjoining(PacketRange span)
    {
        // Unlike the checks above, isAdjoining and isAfter ignore the cluster id and compare only
        // the wrapped ranges; the argument must still be a BandSpan.
        return getRange().isAdjoining(((BandSpan)span).getRange());
    }


    public boolean isAfter(PacketRange span)
    {
        return getRange().isAfter(((BandSpan)span).getRange());
    }
    

    public abstract Object clone();
    
    
    public boolean equals(Object o)
    {
        if (!(o instanceof BandSpan))
        {
            return false;
        }

        BandSpan s = (BandSpan)o;
        // Two spans are equal when their cluster ids match and their wrapped ranges are equal.
        return (s.getClusterId() == getClusterId()) 
                && (getRange().equals(s.getRange()));
    }


    public int hashCode()
    {
        // Consistent with equals, since equal spans share the same cluster id and range.
        return getRange().hashCode() + getClusterId();
    }

    
    public String toString()
    {
        // For start time 100, end time 200, sequence numbers 5-7 and cluster 3, the text after the
        // tag is "100-200 #5-7 Cluster #3".
        return new StringBuffer().append(getStartId()).append(" ")
            .append(getStartTime()).append("-")
            .append(getEndTime()).append(" #")
            .append(getFirstSeqNo()).append("-")
            .append(getLastSeqNo()).append(" Cluster #")
            .append(getClusterId())
            .toString();
    }
             
    public void mergeTimes(long startTime, long endTime)
    {
        getRange().mergeTimes(startTime, endTime);
        clearBytes();
    }

    public void setTime(long startTime, long endTime)
    {
        getRange().setTime(startTime, endTime);
        clearBytes();
    }
    
    public void setStartTime(long startTime)
    {
        // Keeps the current end time and replaces only the start time.
        getRange().setTime(startTime, getEndTime());
        clearBytes();
    }

    public void setEndTime(long endTime)
    {
        // Keeps the current start time and replaces only the end time.
        getRange().setTime(getStartTime(), endTime);
        clearBytes();
    }
    
    
    public void setSeqNo(int firstSeqNo, int lastSeqNo)
    {
        getRange().setSeqNo(firstSeqNo, lastSeqNo);
        clearBytes();
    }
    
    public void setFirstSeqNo(int SeqNo)
    {
        getRange().setFirstSeqNo(SeqNo);
        clearBytes();
    }
    public void setLastSeqNo(int SeqNo)
    {
        getRange().setLastSeqNo(SeqNo);
        clearBytes();
    }
    
    private static String makeString(byte[] bytes)
    {
        try
        {
            // Decodes the tag as UTF-8; "UNKN" is returned only if the charset lookup throws.
            return new String(bytes, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            return "UNKN";
        }
    }

}
