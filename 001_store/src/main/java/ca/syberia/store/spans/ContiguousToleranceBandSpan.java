/*
 * Defines the contiguous-tolerance band span, tagged "SPCT", with the same construction paths as
 * the contiguous span. It converts itself to a ContiguousTolerancePacketRange. The static
 * isSpanType checks let BandSpanFactory recognise its tag in either a tag array or a buffer.
 */
package ca.syberia.store.spans;

import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.ContiguousTolerancePacketRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeLoader;
import ca.syberia.store.exception.InvalidSpanException;
import ca.syberia.store.ids.ClusterId;
import ca.syberia.store.ids.StoreSegmentIds;
import ca.syberia.util.EqualsHelper;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

class ContiguousToleranceBandSpan 
extends AbstractBandSpan 
{
    private static final String START_ID = "SPCT";

    /**
     * Kept private, so BandSpanFactory recognises this type through isSpanType instead of reading
     * the bytes directly.
     */
    private static final byte [] START_ID_BYTES= {'S','P','C','T'};
    
    /**
     * header is the tag already read from the stream; the remaining fields are read from file.
     */
    ContiguousToleranceBandSpan(StoreSegmentIds storeIds, byte[] header, DataInput file)
        throws InvalidSpanException, IOException 
    {
            super(storeIds, header, file);
    }

    ContiguousToleranceBandSpan(StoreSegmentIds storeIds, byte[] buf, int offset) 
    	throws InvalidSpanException 
    {
        super(storeIds, buf, offset);
    }

    ContiguousToleranceBandSpan(StoreSegmentIds storeIds, DataInput file) 
    	throws InvalidSpanException, IOException 
    {
         super(storeIds, file);
    }
    
    ContiguousToleranceBandSpan(long startTime, long endTime, ClusterId clusterID, int firstSeqNo, int lastSeqNo)
	{
		super(startTime, endTime, clusterID, firstSeqNo, lastSeqNo);
	}
    
    ContiguousToleranceBandSpan(long startTime, long endTime, ClusterId clusterID, int seqNo)
	{
		super(startTime, endTime, clusterID, seqNo);
	}
    
    ContiguousToleranceBandSpan(PacketRange range, ClusterId clusterID)
	{
		super(range, clusterID);
	}
    
    /**
     * Takes only times and sequence numbers from the range and leaves the cluster id null.
     */
    ContiguousToleranceBandSpan(PacketRange range)
      {
          super(range.getStartTime(), range.getEndTime(),
          		null,
          		range.getFirstSeqNo(), range.getLastSeqNo());
      }

    public final boolean isInstantaneous()
    {
    	return false;
    }

    /**
     * Arrays.equals also compares lengths, so this is true only for an array of exactly four bytes
     * equal to the tag; the four-byte array from loadBandSpan meets that.
     */
    protected static boolean isSpanType(byte[] spanType)
    {
    	return Arrays.equals(spanType, START_ID_BYTES);
    }
    
    /**
     * Checks the four bytes at offset in place; the buffer must hold at least offset + 4 bytes.
     */
    protected static boolean isSpanType(byte[] buf, int offset)
    {
    	return EqualsHelper.equals(START_ID_BYTES, 0, buf, offset, START_ID_BYTES.length);
    }

    protected byte [] getStartIdBytes()
    {
        return START_ID_BYTES;
    }

    protected String getStartId()
    {
        return START_ID;
    }

    protected PacketRange createEmptyRange()
    {
        return new ContiguousPacketRange();
    }

	/**
	 * The times and sequence numbers become a tolerance range, not a plain contiguous range.
	 */
	@Override
	public ContiguousTolerancePacketRange createPacketRange(
			long startTime, long endTime, int firstSeqNo, int lastSeqNo) 
	{
		return new ContiguousTolerancePacketRange(startTime, endTime, firstSeqNo, lastSeqNo);
	}
	
	@Override
	public <P extends PacketRange> P createPacketRange(PacketRangeLoader<P> loader) 
	{
		return loader.createContiguousTolerance(this);
    }
}
