/*
 * Defines the contiguous band span: its "SPNC" tag, constructors from times, sequence numbers,
 * ranges or stored data, and how it turns itself into a ContiguousPacketRange. The
 * PacketRangeLoader overload uses double dispatch, so a loader builds its contiguous result from
 * this span.
 */
package ca.syberia.store.spans;

import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeLoader;
import ca.syberia.store.exception.InvalidSpanException;
import ca.syberia.store.ids.ClusterId;
import ca.syberia.store.ids.StoreSegmentIds;

import java.io.DataInput;
import java.io.IOException;

public class ContiguousBandSpan 
extends AbstractBandSpan 
{
    private static final String START_ID = "SPNC";

    /**
     * Compared against the first four bytes of a record in BandSpanFactory.isContiguousSpanType,
     * so it has to match the tag that gets written for this span type.
     */
    static final byte [] START_ID_BYTES = {'S','P','N','C'};

    /**
     * Copies times and sequence numbers from the range but leaves the cluster id null; the
     * two-argument constructor carries one.
     */
    ContiguousBandSpan(
            PacketRange range)
        {
            super(range.getStartTime(), range.getEndTime(),
            		null,
            		range.getFirstSeqNo(), range.getLastSeqNo());
        }

    /**
     * A single sequence number is stored as both the first and last, so the span covers exactly
     * one packet.
     */
    ContiguousBandSpan(
        long startTime, 
        long endTime, 
        ClusterId clusterId,
    	int seqNo)
    {
        super(startTime, endTime, clusterId, seqNo, seqNo);
    }

    ContiguousBandSpan(
            long startTime, 
            long endTime, 
            ClusterId clusterId,
        	int firstSeqNo,
        	int lastSeqNo)
        {
            super(startTime, endTime, clusterId, firstSeqNo, lastSeqNo);
        }
    
    ContiguousBandSpan(
            PacketRange range,
            ClusterId clusterId)
        {
            super(range, clusterId);
        }

    ContiguousBandSpan(StoreSegmentIds storeIds, DataInput file)
        throws InvalidSpanException, IOException
    {
        super(storeIds, file);
    }

    /**
     * header is the four-byte tag already read by the caller, so the stream is positioned at the
     * fields after it.
     */
    ContiguousBandSpan(StoreSegmentIds storeIds, byte[] header, DataInput file)
        throws InvalidSpanException, IOException
    {
        super(storeIds, header, file);
    }

    public ContiguousBandSpan(StoreSegmentIds storeIds, byte[] buf, int offset) throws InvalidSpanException
    {
        super(storeIds, buf, offset);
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
    
    public ContiguousPacketRange createPacketRange(
    	long startTime,
    	long endTime,
    	int firstSeqNo,
    	int lastSeqNo)
    {
    	return new ContiguousPacketRange(
        		startTime, endTime, firstSeqNo, lastSeqNo);
    }

    /**
     * Contiguous spans always report a time interval rather than a single instant, and subclasses
     * cannot change that.
     */
    public final boolean isInstantaneous()
    {
    	return false;
    }

	@Override
	public <P extends PacketRange> P createPacketRange(PacketRangeLoader<P> loader) 
	{
		return loader.createContiguous(this);
    }
}
