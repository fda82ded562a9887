/*
 * Task that flushes a file store and writes the allocator's used segments to a caller-supplied
 * stream. It records the byte count both as a monitor result under RESULT_NUM_BYTES_WRITTEN and in
 * a field read after completion.
 */
package ca.syberia.store;

import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public class StoreDownloader extends StoreTask {

    public static final String RESULT_NUM_BYTES_WRITTEN = "numBytes";
    private final OutputStream m_stream;
    private long m_numBytesWritten;

    public StoreDownloader(FileStore store, OutputStream stream) {
        super("Downloader", store, null, null);
        m_stream = stream;
    }

    @Override
    protected void doTask() throws IOException {
        // Flushing first makes pending writes part of the segments copied out.
        getStore().flush();
        // Reports 1% before the long write so progress shows the task has started.
        getMonitor().setPercentDone(this, 1);

        if (Log.isDebug() && getStore().getAllocator().isFragmented()) {
            Log.debug(this, 41, "Store is fragmented!");
        }

        m_numBytesWritten = getStore().getAllocator().writeUsedSegments(m_stream);
        getMonitor().addResult(RESULT_NUM_BYTES_WRITTEN, m_numBytesWritten);
        getMonitor().setDone(this);
    }

    @Override
    protected void taskComplete() {
    }

    /**
     * Stays zero until doTask has written the segments.
     */
    public long getNumBytesWritten() {
        return m_numBytesWritten;
    }
}
