/*
 * Task that merges a source file store into the destination. The constructor opens the source and
 * pauses its services. doTask requires equal segment sizes, grows the destination until its free
 * segments cover the source's segment count, then copies the segments within the task's time range
 * and bands. Copying takes the first half of progress and reindexing the second. The source is
 * unpaused after copying and closed even when a step fails.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.io.SegmentAllocationException;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.Collection;

class StoreMerger extends StoreTask {

    /**
     * Set by the constructor; doTask closes it in its finally block.
     */
    private FileStore m_source;

    StoreMerger(String sourceDir, String sourceFileId, FileStore destination, TimeRange range, Collection<BandId> bandIds) {
        super("Merge", destination, range, bandIds);
        openSourceStore(sourceDir, sourceFileId);
    }

    @Override
    protected void doTask() throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
        try {
            long segmentSize = getSegmentSize(getSource());
            long destSegmentSize = getSegmentSize(getStore());

            // Segments move as whole units, so differing sizes are rejected before anything is
            // copied.
            if (segmentSize != destSegmentSize) {
                throw new StoreException("Different segment sizes: src is " + segmentSize + " dest is " + destSegmentSize);
            }

            int numSegmentsToCopy = getNumSegments(getSource());

            // Space is added before copying so the destination can take every source segment.
            growToFitSegments(numSegmentsToCopy);

            getStore().getManager().copySegmentsFrom(new ProgressMonitor(getMonitor(), 50), getSource().getManager(), getRange(),
                getBandIds());
            getSource().getServices().setPaused(false);
            reindexStore(getStore(), 50);
        }
        finally {
            getSource().close();
        }
    }

    private void growToFitSegments(int numSegments) throws IOException, SegmentAllocationException {
        int numFreeSegments = getStore().getAllocator().getNumFreeSegments();
        // For example, 100 segments to copy with 30 free adds 70, growing the store by 70 times
        // the segment size.
        int neededSegments = numSegments - numFreeSegments;
        if (neededSegments > 0) {
            Log.info(this, 801, "Adding space for " + neededSegments + " segments.");
            long newSize = getStore().getSize() + neededSegments * getSegmentSize();
            getStore().setSize(newSize, getStore().getVolumeSize());
            Log.info(this, 802, "Store is now " + getStore().getSize() / (1024 * 1024) + "MB");
        }
    }

    private long getSegmentSize() {
        return getStore().getManager().getAllocator().getSegmentSize();
    }

    private FileStore getSource() {
        return m_source;
    }

    /**
     * A missing store throws directly. Any later failure, including a source that is not ready
     * (closed first), is wrapped in a StoreException naming the directory and file id.
     */
    private void openSourceStore(String dir, String fileId) {
        if (!FileStore.exists(dir, fileId)) {
            throw new StoreException("No Store exists in " + dir);
        }

        try {
            m_source = new FileStore(dir, fileId, true, getStore().getFileFactory());

            if (m_source.isReady()) {
                // The source stays paused until doTask unpauses it after the copy.
                m_source.getServices().setPaused(true);
            }
            else {
                m_source.close();
                throw new StoreException("Source store not ready");
            }
        }
        catch (Exception e) {
            throw new StoreException("Could not open source Store " + dir + ":" + fileId, e);
        }
    }

}
