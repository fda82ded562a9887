/*
 * Builds band spans, either decoded from a stream or a byte buffer or created from packet ranges,
 * times and sequence numbers, and passes each one through a load hook that the subclass
 * implements. Decoding reads a four-byte type tag, picks the contiguous, separate or
 * contiguous-tolerance span class from it, and lets that class read its own fields. The matching
 * load hook then lets a position-aware subclass read the position record that follows. Every
 * create method builds the base span first and then calls load. Instances come from get, which
 * picks the positional or non-positional subclass.
 */
package ca.syberia.store.spans;

import ca.syberia.geographic.Position;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeLoader;
import ca.syberia.store.StoreServices;
import ca.syberia.store.exception.InvalidSpanException;
import ca.syberia.store.ids.ClusterId;
import ca.syberia.store.ids.StoreSegmentIds;
import ca.syberia.util.EqualsHelper;

import java.io.DataInput;
import java.io.IOException;

public abstract class BandSpanFactory 
implements PacketRangeLoader<BandSpan>
{
    /**
     * Same as the two-argument form with no observer supplier; the positional factory then uses
     * its own supplier that returns null observers.
     */
    public static BandSpanFactory get(boolean hasPosition)
    {
    		return get(hasPosition, null);
    }

    public static BandSpanFactory get(boolean hasPosition, StoreServices.WindowCompleteObserverSupplier supplier)
    {
        // Each call with hasPosition true builds a new positional factory bound to the given
        // supplier, while the non-positional factory is one shared instance.
        return hasPosition ? new PositionBandSpanFactory(supplier) : NoPositionBandSpanFactory.INSTANCE;
    }
    
    protected BandSpanFactory()
    {
    }
    
    public abstract boolean hasPosition();
    
    /**
     * Return the size, in bytes, of band spans created by this factory's
     * load methods.
     * 
     * @return size in bytes
     */
    public abstract int getSpanSize();

    public BandSpan loadBandSpan(StoreSegmentIds storeIds, DataInput stream)
        throws IOException, InvalidSpanException
    {
        // The tag is the first four bytes of every span record and must be consumed before the
        // span's own fields are read.
        byte[] spanType = new byte[4];
        stream.readFully(spanType);
        return loadBandSpan(storeIds, spanType, stream);
    }
    
    /**
     * The caller has already read the four-byte tag, for example through readSpanType; the span
     * constructors take it as the header instead of reading it again.
     */
    public BandSpan loadBandSpan(StoreSegmentIds storeIds, byte[] spanType, DataInput stream)
    		throws IOException, InvalidSpanException
    {
        AbstractBandSpan result;
        if (isContiguousSpanType(spanType))
        {
            result = new ContiguousBandSpan(storeIds, spanType, stream);
        }
        else if (SeparateBandSpan.isSpanType(spanType))
        {
            result = new SeparateBandSpan(storeIds, spanType, stream);
        }
        else if (ContiguousToleranceBandSpan.isSpanType(spanType))
        {
            result = new ContiguousToleranceBandSpan(storeIds, spanType, stream);
        }
        else
        {
            // An unknown tag gives null rather than an exception, and nothing after the tag is
            // read, so the caller must check for null.
            return null;
        }

        // Only runs after the base fields are read, so the stream is positioned at any position
        // record that follows them.
        return load(stream, result);
    }
    
    protected abstract BandSpan load(DataInput stream, BandSpan result) throws IOException;

    /**
     * Buffer form of the decoder: the tag is matched in place at offset, and the selected
     * constructor parses the span starting there.
     */
    public BandSpan loadBandSpan(StoreSegmentIds storeIds, byte[] buf, int offset)
        throws InvalidSpanException
    {
        BandSpan result;

        if (isContiguousSpanType(buf, offset))
        {
            result = new ContiguousBandSpan(storeIds, buf, offset);
        }
        else if (SeparateBandSpan.isSpanType(buf, offset))
        {
            result = new SeparateBandSpan(storeIds, buf, offset);
        }
        else if (ContiguousToleranceBandSpan.isSpanType(buf, offset))
        {
            result = new ContiguousToleranceBandSpan(storeIds, buf, offset);
        }
        else
        {
            return null;
        }

        // Any position data follows directly after the base span record, so the hook gets the
        // offset just past it. For example, a span at offset 40 whose size is S is followed by
        // position bytes starting at 40 + S.
        return load(buf, offset + result.getSize(), result);
    }
    
    protected abstract BandSpan load(byte[] buf, int off, BandSpan result);

    public BandSpan createSeparate(PacketRange range)
    {
        SeparateBandSpan span = new SeparateBandSpan(range);
        return load(span);
    }
    
    protected abstract BandSpan load(BandSpan span);

    public BandSpan createSeparate(
        long startTime,
        long endTime, 
        ClusterId clusterId, 
        int firstSeqNo, 
        int lastSeqNo)
    {
        SeparateBandSpan span = new SeparateBandSpan(startTime, endTime, clusterId, firstSeqNo, lastSeqNo);
        return load(span);    	
    }

    public BandSpan createContiguous(PacketRange range)
    {
        ContiguousBandSpan span = new ContiguousBandSpan(range);
        return load(span);
    }

    public BandSpan createContiguous(
        long startTime,
        long endTime, 
        ClusterId clusterId, 
        int firstSeqNo, 
        int lastSeqNo)
    {
        ContiguousBandSpan span = new ContiguousBandSpan(startTime, endTime, clusterId, firstSeqNo, lastSeqNo);
        return load(span);    	
    }

    public BandSpan createContiguousTolerance(
            long startTime,
            long endTime, 
            ClusterId clusterId, 
            int firstSeqNo, 
            int lastSeqNo)
        {
            ContiguousToleranceBandSpan span = new ContiguousToleranceBandSpan(startTime, endTime, clusterId, firstSeqNo, lastSeqNo);
            return load(span);    	
        }

    public BandSpan createContiguousTolerance(PacketRange range)
    {
        ContiguousToleranceBandSpan span = new ContiguousToleranceBandSpan(range);
        return load(span);    	
    }

    /**
     * Reads exactly four bytes and fails with an IOException if the stream ends before then.
     */
    public static byte[] readSpanType(DataInput in)
        throws IOException
    {
        byte[] spanType = new byte[4];
        in.readFully(spanType);
        return spanType;
    }
    
    /**
     * Builds a span of the chosen kind with an explicit cluster id and hands the position to the
     * subclass hook, which may ignore it.
     */
    public BandSpan createBandSpan(
    		PacketRange range,
            Position position,
            ClusterId clusterId, 
            boolean contiguous)
    {
    	BandSpan result;
        if (contiguous)
        {
        	// When contiguous is true, range must be a ContiguousPacketRange or this cast throws
        	// ClassCastException; a more tolerant range gives a tolerance span.
        	if (((ContiguousPacketRange) range).isMoreTolerant())
        		result = new ContiguousToleranceBandSpan(range, clusterId);
        	else
        		result = new ContiguousBandSpan(range, clusterId);
        }
        else
        {
            result = new SeparateBandSpan(range, clusterId);
        }
        return load(position, result);
    }
    
    protected abstract BandSpan load(Position position, BandSpan result);

    /**
     * Compares the four tag bytes at offset against the contiguous tag without copying them out of
     * the buffer.
     */
    public static boolean isContiguousSpanType(byte[] buf, int offset)
    {
    	return EqualsHelper.equals(
    			ContiguousBandSpan.START_ID_BYTES, 0,
    			buf, offset, ContiguousBandSpan.START_ID_BYTES.length);
    }
    
    /**
     * Only the first four bytes are compared, so a longer array whose first four bytes match also
     * counts.
     */
    public static boolean isContiguousSpanType(byte[] spanType)
    {
    	return EqualsHelper.equals(
    			ContiguousBandSpan.START_ID_BYTES, 0,
    			spanType, 0, ContiguousBandSpan.START_ID_BYTES.length);
    }
    
    public static boolean isSeparateSpanType(byte[] spanType)
    {
        return SeparateBandSpan.isSpanType(spanType);
    }
}
