package ca.syberia.store;

import ca.syberia.io.SegmentAllocator;
import ca.syberia.io.ThreadedMultiMappedFile;
import ca.syberia.io.ThreadedRandomAccessFile;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

/**
 * Copies the data of an existing store into a new store in its own directory, either whole or
 * restricted to a time range and set of bands.
 */
class SubStorer extends StoreTask {

    private final String m_directory;
    private String m_fileId;


    /**
     * A null fileId makes the new store reuse the source store's file id.
     */
    SubStorer(FileStore store, String directory, String fileId,
            TimeRange range, Collection bandIds) {
        super("SubStore", store, range, bandIds);
        m_directory = directory;
        if (fileId == null) {
            m_fileId = store.getFilePrefix();
        }
        else {
            m_fileId =  fileId;
        }
    }

    protected void doTask() throws Exception {
        new File(m_directory).mkdirs();
        long startTime = System.currentTimeMillis();
        long segmentSize = getSegmentSize(getStore());
        // One is added to the source store's segment count before sizing.
        int numStoreSegments = 1 + getNumSegments(getStore());
        // figure out how many segments are required...
        int numSegments = numStoreSegments;
        // With no band list, the minimum is based on every band the source manager knows about.
        int minimumNumberSegments = BandManager.getMinimumNumberSegments(
                getBandIds() == null ?
                        (getStore().getManager().getBandIds().size()) : getBandIds().size());
        if (numSegments < minimumNumberSegments)
            numSegments = minimumNumberSegments;
        // Overhead is computed from the source store's segment count, not the raised minimum.
        int numOverheadSegments = SegmentAllocator.getNumOverheadSegments(
                (int)segmentSize, numStoreSegments);
        numSegments += numOverheadSegments;

        Log.verbose(this, 402, "Substore needs " + numSegments + " segments.");
        // Example: 10 segments of 1048576 bytes give a 10485760-byte store, smaller than 1GB, so
        // one volume holds it all.
        long storeSize = numSegments * segmentSize;
        long volumeSize = 1024L * 1024L * 1024L; // 1GB
        if (storeSize < volumeSize)
            volumeSize = storeSize;
        FileStore newStore = new FileStore(m_directory, m_fileId, storeSize,
                volumeSize, segmentSize);
        Log.info(this, 403, "Copying " + numStoreSegments +
                " segments from old Store to new Store (" +
                newStore.getAllocator().getNumSegments() + ')');
        // A raw byte copy is used only when no band list is given, no range is given or the range
        // covers all available data, and the used segments lie together at the start; otherwise
        // segments are copied selectively and reindexed.
        if (getBandIds() == null && !getStore().getAllocator().isFragmented()
                && (getRange() == null || getRange().contains(getOverallAvailableTime())))
            copyEntireStore(newStore, numStoreSegments, segmentSize);
        else
            copyPartialStore(startTime, numStoreSegments, newStore);
    }

    private TimeRange getOverallAvailableTime() {
        return getStore().getManager().getAvailableTime();
    }

    private void copyEntireStore(FileStore newStore, int numStoreSegments,
            long segmentSize) throws IOException {
        // Allocating here reserves the same segment count as the source so the byte copy lands in
        // allocated space; segment 0, the band table, is already held by the new store.
        for (int i = 1; i < numStoreSegments; i++)
            newStore.getManager().getAllocator().allocate(); // get enough segments for the overall data
        // Flushing before close records the allocations in the new store's file before it is
        // reopened.
        newStore.flush();
        getStore().getFile().flush();  // the read handle below sees only what reached the file
        // close the new store's own connection now and reopen the file after.
        ThreadedMultiMappedFile oldStoreFile = reopenFile(getStore().getFile());  // for READ
        // This assumes that the allocation is consecutive!!
        long segmentZeroSourceAddress = getStore().getManager()
                .getAllocator().getSegment(0).getAddress();
        long segmentZeroDestAddress = newStore.getManager()
                .getAllocator().getSegment(0).getAddress();
        // The new store is closed so the copy goes through a fresh file handle instead of the
        // store's own connection.
        newStore.close();
        ThreadedMultiMappedFile newStoreFile = reopenFile(newStore.getFile());

        long startTime = System.currentTimeMillis();
        // Example: 10 segments of 1048576 bytes copy 10485760 bytes in one transfer.
        long numBytesToCopy = numStoreSegments * segmentSize;
        Log.info(this, 405, "Copying " + numBytesToCopy + "bytes...");
        long bytesCopied;
        try {
            bytesCopied = newStoreFile.transferFrom(oldStoreFile,
                    segmentZeroSourceAddress,
                    segmentZeroDestAddress,
                    numBytesToCopy);
        }
        finally {
            newStoreFile.close();
            oldStoreFile.close();
        }
        // Whole seconds only; a copy under one second reports 0, and the rate is then shown as 0
        // to avoid dividing by zero.
        long copyTime = (System.currentTimeMillis() - startTime)/1000; // seconds
        Log.info(this, 406, "Copied " + bytesCopied + "bytes in " +
                copyTime + "s (" +
                (copyTime == 0 ? 0 : (bytesCopied / copyTime)) + "bytes/second)");
    }

    /**
     * Opens a new file handle on the same directory and file id with the ".store" suffix; the
     * passed handle is only read for those names.
     */
    private ThreadedMultiMappedFile reopenFile(ThreadedRandomAccessFile storeFile)  throws
            FileNotFoundException, IOException {
        return new ThreadedMultiMappedFile(storeFile.getDirectory(),
                storeFile.getFileId(),
                ".store");
    }

    private void copyPartialStore(long startTime, int numStoreSegments,
            FileStore newStore) throws IOException, CorruptedStoreException {
        try {
            // Progress for the copy fills the first half, 0 to 50, of the monitor.
            newStore.getManager().copySegmentsFrom(
                    new ProgressMonitor(getMonitor(), 50),
                    getStore().getManager(), getRange(), getBandIds());
            Log.info(this, 404, "Finished copying " + numStoreSegments +
                    " segments in " + (System.currentTimeMillis() - startTime) +
                    "ms");
            // The source store is unpaused before reindexing, which only touches the new store.
            getStore().getServices().setPaused(false);
            // update the contents of the new store...
            reindexStore(newStore, 50);
        }
        finally {
            newStore.close();
        }
    }

    /**
     * On failure the partly built substore is deleted from disk after the base class handles the
     * error.
     */
    protected void taskError() {
        super.taskError();
        deleteSubstore();
    }


    private void deleteSubstore() {
        FileStore.deleteStore(m_directory, m_fileId);
    }

}
