/*
 * Implements space management by passing each request straight to a SegmentAllocator, adding log
 * lines and no per-band bookkeeping. Segments can be newly allocated, looked up by id, or fetched
 * forcibly. The lookup that takes a start id also checks the segment's leading bytes and treats a
 * mismatch as store corruption. Wrapping and reindexing are always reported as false, and
 * bandModified only logs.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.io.Header;
import ca.syberia.io.Segment;
import ca.syberia.io.SegmentAllocationException;
import ca.syberia.io.SegmentAllocator;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.ids.ClusterId;
import ca.syberia.store.ids.StoreSegmentId;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public class SimpleStoreSpaceManager implements StoreSpaceManager
{
    private static final String FOR = " for ";
    private static final String GETTING_SEGMENT = "Getting segment for ";
    private final SegmentAllocator m_allocator;
    
    public SimpleStoreSpaceManager(final SegmentAllocator allocator)
    {
        m_allocator = allocator;
        // One segment is allocated at construction and the result is not kept; any exception is
        // printed and swallowed, so the constructor returns normally even if the allocator fails.
        try
        {
            m_allocator.allocate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean hasAvailableSegments()
    {
        return m_allocator.hasAvailableSegments();
    }

    @Override
    public Segment getSegment(final BandId bandName) throws SegmentAllocationException, StoreException, CorruptedStoreException, IOException
    {
        return getSegment(bandName, Collections.emptySet());
    }

    @Override
    public Segment getSegment(final BandId bandName, Set<ClusterId> excludeFromDelete) throws SegmentAllocationException, StoreException, CorruptedStoreException, IOException
    {
        Log.info(this, 1, GETTING_SEGMENT + bandName);
        // The band id is used only for the log line and excludeFromDelete is ignored; each call
        // takes a fresh segment from the allocator.
        return m_allocator.allocate();
    }

    @Override
    public Segment getSegment(final BandId bandName, final StoreSegmentId segmentId)
    {
        Log.info(this, 1, GETTING_SEGMENT + segmentId + FOR + bandName);
        // The start-id overload below treats a null result from this lookup as not found.
        return m_allocator.getSegment(segmentId.getSegmentId());
    }

    @Override
    public Segment getSegment(final BandId bandId, final StoreSegmentId segmentId,
            final byte[] startId) throws IOException, SegmentAllocationException, CorruptedStoreException
    {
        // Lookup is tried normally, then forcibly; null is returned, with no exception, only when
        // both give null.
        Segment segment = getSegment(bandId, segmentId);
        if (segment == null)
        {
            final String label = bandId + ": Segment #" + segmentId;
            Log.error(this, 75, label + " could not be found.  Trying forcibly...");
            segment = getSegmentForcibly(bandId, segmentId);
            if (segment == null)
            {
                Log.error(this, 76, label + " still could not be found!");
                return null;
            }
        }

        // Seek and read happen while holding the segment's monitor, so other code that locks the
        // same Segment cannot move its position between the two steps.
        synchronized (segment) //don't allow other class to get and lock it in with our positions
        {
            segment.seek(0);
            final byte[] buffer = new byte[startId.length];
            segment.readFully(buffer);
            // The first startId.length bytes at position 0 must equal startId exactly; for
            // example, a 4-byte start id is compared with bytes 0 to 3, and any difference is
            // logged and thrown as CorruptedStoreException.
            if (!Arrays.equals(startId, buffer))
            {
                final StringBuilder message = new StringBuilder(bandId.toString());
                message.append(": Invalid Segment #");
                message.append(segmentId);
                message.append(". Expected '");
                message.append(Header.makeString(startId));
                message.append("', " + "but got '");
                message.append(Header.makeString(buffer));
                message.append('\'');
                final String messageString = message.toString();
                
                Log.error(this, 77, messageString);
                throw new CorruptedStoreException(messageString);
            }
        }

        return segment;

        
    }

    @Override
    public Segment getSegmentForcibly(final BandId bandName,
            final StoreSegmentId segmentId) throws SegmentAllocationException
    {
        Log.info(this, 1, GETTING_SEGMENT + segmentId + " forcibly for " + bandName);
        return m_allocator.getSegmentForcibly(segmentId.getSegmentId());
    }

    @Override
    public void freeSegment(final BandId bandName, final Segment segment)
    {
        Log.info(this, 1, "Freeing segment #" + segment.getSegmentId() + FOR + bandName);
        // A failed deallocation is thrown to the caller, as BandManager does.
        try
        {
            // StoreException is thrown here without being declared, so it is unchecked; the
            // segment id goes into the message and the allocator's exception is kept as the cause.
            m_allocator.deallocate(segment);
        }
        catch (SegmentAllocationException e)
        {
            throw new StoreException("Cannot free segment #" + segment.getSegmentId(), e);
        }
    }


    @Override
    public void bandModified(final BandId bandName)
    {
        Log.info(this, 1, bandName + " modified");
    }

    @Override
    public boolean isWrapping()
    {
        // Neither state can arise in this manager, so callers that branch on these flags always
        // take the non-wrapping, non-reindexing path.
        return false;
    }

    @Override
    public boolean isReindexInProgress()
    {
        return false;
    }
}
