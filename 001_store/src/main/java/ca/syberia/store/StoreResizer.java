package ca.syberia.store;

import ca.syberia.io.SegmentAllocationException;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.Collections;

/**
 * The StoreResizer changes the maximum size of the FileStore.
 * <p>
 * If the new store size is larger than the current store size the store can be grown simply by increasing its total file length.
 * </p>
 * <p>
 * But if the new store size is smaller than the current store size then segments may need to be freed and the store
 * defragmented before the size is reduced.
 * </p>
 */
public class StoreResizer extends StoreTask {
    
    private final long m_newSize;
    private final long m_volumeSize;
    
    /**
     * newSize and volumeSize are in bytes and passed unchanged to FileStore.setSize; the base task
     * gets no range and no band list.
     */
    public StoreResizer(FileStore store, long newSize, long volumeSize) {
        super("Resizer", store, null, null);
        m_newSize = newSize;
        m_volumeSize = volumeSize;
    }
    
    @Override
    protected void doTask() throws IOException, SegmentAllocationException, StoreException, CorruptedStoreException {
        // store must be flush so that exact number used segments
        getStore().flush();
        
        final long currentStoreSize = getStore().getSize();
        
        if (Log.isInfo())
            Log.info(this, 707, "Resizing store from " + currentStoreSize + " to " + getNewSize());
        
        // this probably shouldn't ever happen
        if (getNewSize() == currentStoreSize)
            return;
        
        if (getNewSize() < currentStoreSize)
            shrinkStore();
        else
            growStore();
        
        getStore().flush();
        
        // StoreTask.run also unpauses in its finally block; this earlier call lets the store
        // resume as soon as the resize work is done.
        getStore().getServices().setPaused(false);
    }
    
    /**
     * Growing the store can be done fairly simply, as the number of segments will just increase. The new store size must
     * be larger than the current store size.
     *
     * @throws IOException
     * @throws SegmentAllocationException
     */
    private void growStore() throws IOException, SegmentAllocationException {
        Log.info(this, 700, "Growing the Store...");
        if (Log.isDebug())
            Log.debug(this, 708, "Growing - segSize: " + getStore().getAllocator().getSegmentSize() + ", volSize: " + getVolumeSize() + ", maxSize: " + getStore().getAllocator().getMaximumSize());
        
        // make sure increasing the size of the file will not be too big
        if (getNewSize() > getStore().getAllocator().getMaximumSize())
            throw new IOException("New store size too big! (" + getNewSize() + " > " + getStore().getAllocator().getMaximumSize() + ")");
        
        getStore().setSize(getNewSize(), getVolumeSize());
        
        if (Log.isInfo())
            Log.info(this, 701, "Store is now " + getStore().getAllocator().getNumSegments() + " segments (" + getStore().getAllocator().getSegmentSize() + "B each)");
    }
    
    /**
     * To shrink the store, the new size must be smaller than the current store size. This is more difficult than simply
     * decreasing the size setting, because this will affect the number of segments. See the class description for how
     * this process will occur.
     *
     * @throws IOException
     * @throws SegmentAllocationException
     * @throws CorruptedStoreException
     * @throws StoreException
     */
    private void shrinkStore() throws IOException, SegmentAllocationException, StoreException, CorruptedStoreException {
        Log.info(this, 702, "Shrinking the Store...");
        
        // The new count comes from the allocator so it matches how setSize will later divide the
        // file; it is checked against the manager's minimum before anything is freed.
        int newNumSegments = getStore().getAllocator().calculateNumSegments(getNewSize());
        verifyNumSegmentsIsEnough(newNumSegments);
        
        // at this point, we know the total new number of segments is at least the minimum required
        
        final int numFreeSegments = getStore().getAllocator().getNumFreeSegments();
        final int numTotalSegments = getStore().getAllocator().getNumSegments();
        if (Log.isDebug())
            Log.debug(this, 708, "Shrinking: segSize: " + getStore().getAllocator().getSegmentSize() + ", numFree: " + numFreeSegments + ", totalNum: " + numTotalSegments);
        
        // how many used segments fall past the new end once the free ones are given up first: these
        // must be freed to avoid any wrapping
        final int numSegmentsToFree = numTotalSegments - newNumSegments - numFreeSegments;
        
        // free up the non-wrapping space, if needed
        if (numSegmentsToFree > 0) {
            if (Log.isVerbose())
                Log.verbose(this, 704, "Freeing " + numSegmentsToFree + " segments.");
            // The loop runs num times, one makeSpace call each, with no requesting band so any band
            // may give up space; this step takes 35 percent of the task's progress range.
            freeSegments(numSegmentsToFree, 35);
        }
        
        // re-index the used segments, reorganize the segments so that only the unused space is in one file location
        getStore().getManager().defragment(new ProgressMonitor(getMonitor(), 61.0f));
        
        // Progress is set to 98 after defragment's 61 percent slice, leaving the final setSize as
        // the last step.
        getMonitor().setPercentDone(this, 98);
        // The size is only cut after defragment has gathered the unused space in one place, so the
        // removed segments hold no live data.
        getStore().setSize(getNewSize(), getVolumeSize());
        
        Log.info(this, 703, "Store is now " + getStore().getAllocator().getNumSegments() + " segments (" + getStore().getAllocator().getSegmentSize() + "B each)");
    }
    
    /**
     * There must be at least the minimum number of segments required by the band manager, otherwise the shrinking
     * will not work.
     *
     * @param newNumSegments
     * @throws StoreException
     */
    private void verifyNumSegmentsIsEnough(int newNumSegments) throws StoreException {
        final int minNumSegments = getMinimumNumberSegments(getStore());
        
        if (newNumSegments < minNumSegments) {
            final long segmentSize = getSegmentSize(getStore());
            throw new StoreException("Must have at least " + (minNumSegments * segmentSize) + "bytes");
        }
    }
    
    protected static int getMinimumNumberSegments(FileStore store) {
        return store.getManager().getMinimumNumberSegments();
    }
    
    /**
     * Splits the given percentage of the monitor into num increments, advancing one per freed
     * segment.
     */
    private void freeSegments(int num, int taskPercentage) throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
        getMonitor().setNumIncrements(num, taskPercentage);
        for (int i = 0; i < num; i++) {
            getStore().getManager().makeSpace(null, Collections.emptySet());
            getMonitor().increment(this,true);
        }
    }

    private long getNewSize() {
        return m_newSize;
    }
    
    private long getVolumeSize() {
        return m_volumeSize;
    }
    
}
