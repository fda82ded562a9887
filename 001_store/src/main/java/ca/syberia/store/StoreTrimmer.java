/*
 * Builds a resizer whose target is the smallest volume that still holds the store's used segments,
 * at least the store's minimum segment count, plus the allocator's overhead segments, down from
 * the current volume size.
 */
package ca.syberia.store;

import ca.syberia.io.SegmentAllocator;

public class StoreTrimmer extends StoreResizer {

	public StoreTrimmer(FileStore store) {
		super(store, calculateSmallestSize(store), store.getVolumeSize());
	}
	
	private static long calculateSmallestSize(FileStore store) {
		long segmentSize = store.getManager().getAllocator().getSegmentSize();
		
		int numSegments = store.getNumUsedSegments();
		int minimumNumberSegments = getMinimumNumberSegments(store);
		if(numSegments < minimumNumberSegments)
			numSegments = minimumNumberSegments;
		
		int numSegmentAllocatorOverheadSegments = SegmentAllocator.getNumOverheadSegments((int)segmentSize, numSegments);
		numSegments += numSegmentAllocatorOverheadSegments;
		
		// The int count is widened to long before multiplying. For example, 10 segments plus 1
		// overhead segment at 4096 bytes gives 45056.
		return numSegments * segmentSize;
	}
}
