package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.io.Segment;
import ca.syberia.io.SegmentAllocationException;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.ids.ClusterId;
import ca.syberia.store.ids.StoreSegmentId;

import java.io.IOException;
import java.util.Set;

/**
 * Provides interface to manage space for bands on demand.
 */
public interface StoreSpaceManager {
    
    /**
     * Get a free segment to use.
     *
     * @param forBand The band that needs the segment.
     * @return segment available for use.
     * @throws IOException                   generally about IO on the store file.
     * @throws SegmentAllocationException    when a segment cannot be allocated
     * @throws StoreException                when other directives of the space manager prevent getting a new segment for the band.
     * @throws CorruptedStoreException       when there is a consistency/corruption problem with the store
     */
    Segment getSegment(BandId forBand)
            throws IOException, SegmentAllocationException, StoreException, CorruptedStoreException;
    
    /**
     * Get a free segment to use.
     *
     * @param forBand            The band that needs the segment.
     * @param clustersAvailable Available clusters.
     * @return segment available for use.
     * @throws IOException                   generally about IO on the store file.
     * @throws SegmentAllocationException    when a segment cannot be allocated
     * @throws StoreException                when other directives of the space manager prevent getting a new segment for the band.
     * @throws CorruptedStoreException       when there is a consistency/corruption problem with the store
     */
    Segment getSegment(BandId forBand, Set<ClusterId> clustersAvailable)
            throws IOException, SegmentAllocationException, StoreException, CorruptedStoreException;
    
    /**
     * Get the StoreSegment of the given Id.
     *
     * @param forBand   The band to get the segment from.
     * @param segmentId Identifies the segment, within the band, to return.
     * @return The segment available for use.
     * @throws IOException generally about IO on the store file.
     */
    Segment getSegment(BandId forBand, StoreSegmentId segmentId)
            throws IOException;
    
    /**
     * Get the StoreSegment of the given Id, checked to begin with the given start id.
     *
     * @param forBand            The band to get the segment from.
     * @param segmentId          Identifies the segment, within the band, to return.
     * @param startId            The bytes the segment must begin with.
     * @return The segment, or null if it cannot be found.
     * @throws IOException                   generally about IO on the store file.
     * @throws SegmentAllocationException    when a segment cannot be allocated
     * @throws CorruptedStoreException       when there is a consistency/corruption problem with the store
     */
    Segment getSegment(BandId forBand, StoreSegmentId segmentId, byte[] startId)
            throws IOException, SegmentAllocationException, CorruptedStoreException;
    
    /**
     * Get the StoreSegment of the given Id.
     *
     * @param forBand            The band to get the segment from.
     * @param segmentId Identifies the segment, within the band, to return.
     * @return The segment available for use.
     * @throws IOException                   generally about IO on the store file.
     * @throws SegmentAllocationException    when a segment cannot be allocated
     */
    Segment getSegmentForcibly(BandId forBand, StoreSegmentId segmentId)
            throws IOException, SegmentAllocationException;
    
    /**
     * Free the segment owned by the band.
     *
     * @param forBand    The band asking to free the segment.
     * @param nowAvailable the segment that was used/now free by the band.
     */
    void freeSegment(BandId forBand, Segment nowAvailable);
    
    /**
     * Informs the space manager that a band has been modified, typically giving the
     * space manager a chance to update itself with any changed state information
     * available in the band.
     *
     * @param forBand the band that was modified.
     * @throws CorruptedStoreException
     */
    void bandModified(BandId forBand)
            throws CorruptedStoreException;
    
    /**
     * @return true if there is at least one segment available.
     */
    boolean hasAvailableSegments();
    
    /**
     * @return true when the wrapping will occur with the NEXT segment.
     */
    boolean isWrapping();
    
    /**
     * True if a reindexing is in progress.
     */
    boolean isReindexInProgress();
}
