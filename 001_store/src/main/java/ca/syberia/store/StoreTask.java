/*
 * Base for store maintenance jobs that run on their own thread. run creates a progress monitor if
 * none was set, pauses the store and calls the subclass's doTask. In every case it then marks the
 * monitor done, unpauses the store, clears the store's task monitor and calls taskComplete. The
 * optional time range and band ids narrow what the counting and reindex helpers cover, and null
 * band ids mean the whole store. A failure is recorded through taskError and the monitor, then
 * rethrown as a StoreException.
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

abstract class StoreTask extends Thread {

    //region members
    
    private ProgressMonitor m_monitor;
    /**
     * May be null; it is passed unchanged to the band manager's count and used-segment calls.
     */
    private TimeRange m_range;
    // optional - if not set entire store is used
    private Collection<BandId> m_bandIds;
    private final FileStore m_store;
    private boolean m_error = false;
    
    //endregion members
    
    //region construction/destruction

    public StoreTask(String name, FileStore store, TimeRange range, Collection<BandId> bandIds) {
        super(name);
        m_store = store;
        setRange(range);
        setBandIds(bandIds);
    }
    
    //endregion construction/destruction
    
    //region overrides
    
    protected abstract void doTask() throws Exception;
    
    protected void taskComplete() {
    }
    
    /**
     * Called if doTask fails.
     */
    protected void taskError() {
        m_error = true;
    }

    public boolean isSuccess() {
        return !m_error;
    }
    
    //endregion overrides

    //region Thread

    @Override
    public void run() {
        // A caller can set a monitor before start to follow progress; otherwise one named after
        // the thread is created, so the later calls on it have a target.
        if (getMonitor() == null)
            setMonitor(new ProgressMonitor(getName()));
        
        final long startTime = System.currentTimeMillis();
        
        Log.info(this, 1, "Starting Task: " + getName());
        
        // The pause is set while holding the store object's lock, so it cannot happen while
        // another thread holds that same lock.
        synchronized (getStore()) {
            getStore().getServices().setPaused(true);
        }
        try {
            doTask();
        } catch (Exception e) {
            // taskError runs before the exception is logged and rethrown, so isSuccess already
            // reports false when the finally block chooses which log line to write.
            taskError();
            getMonitor().setException(e);
            Log.error(this, 3, "Error in task: " + getName(), e);
            
            // run declares no checked exceptions, so StoreException must be unchecked; the
            // original exception is kept as its cause.
            throw new StoreException("Error in task: " + getName(), e);
        } finally {
            // Marks the monitor done only if doTask has not already finished it.
            if (!getMonitor().isDone())
                getMonitor().setDone(this);
            // Unpausing in the finally block means a failed task also releases the store.
            getStore().getServices().setPaused(false);
            getStore().setTaskMonitor(null);
            taskComplete();
            if (isSuccess())
                Log.info(this, 2, "Task complete in " + (System.currentTimeMillis() - startTime) + "ms");
            else
                Log.info(this, 5, "Task could not complete.");
        }
    }
    
    //endregion Thread
    
    //region accessors
    
    protected FileStore getStore() {
        return m_store;
    }
    
    protected Collection<BandId> getBandIds() {
        return m_bandIds;
    }
    
    private void setBandIds(Collection<BandId> bands) {
        m_bandIds = bands;
    }
    
    protected TimeRange getRange() {
        return m_range;
    }
    
    private void setRange(TimeRange range) {
        m_range = range;
    }
    
    protected ProgressMonitor getMonitor() {
        return m_monitor;
    }

    protected void setMonitor(ProgressMonitor monitor) {
        m_monitor = monitor;
    }
    
    //endregion accessors
    
    //region code reuse
    
    protected void assertEnoughSegments(int numSegments) {
        int numFreeSegments = getStore().getAllocator().getNumFreeSegments();
        // For example, 3 free segments against 5 needed throws, while equal counts pass.
        if (numFreeSegments < numSegments)
            throw new StoreException("Not enough free segments in destination: Have " + numFreeSegments + ", but need " + numSegments);
    }
    
    protected int getNumSegments(FileStore store) throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
        int numSegments = 0;
        
        if (getBandIds() == null) {
            // Null band ids count the whole store in one call; an empty collection instead gives
            // 0.
            numSegments = store.getManager().getNumUsedSegments(getRange());
        }
        
        else {
            for (BandId bandId : getBandIds())
                numSegments += store.getManager().getNumUsedSegments(bandId, getRange());
        }

        return numSegments;
    }
    
    protected static long getSegmentSize(FileStore store) {
        return store.getAllocator().getSegmentSize();
    }
    
    protected void reindexStore(FileStore store, int percentRange) {
        if (getBandIds() == null) {
            // A null band reindexes the whole store with the full percentage range.
            store.getManager().reindex(new ProgressMonitor(getMonitor(), percentRange), null);
        }
        
        else {
            // share the percent range evenly between the bands
            final float percentPerBand = (float) percentRange / getBandIds().size();
            // Each band gets an even share of the range; for example, 60 percent over four bands
            // gives each reindex 15 percent.
            for (BandId bandId : getBandIds()) {
                store.getManager().reindex(new ProgressMonitor(getMonitor(), percentPerBand), bandId);
            }
        }
    }
    
    //endregion code reuse
    
}
