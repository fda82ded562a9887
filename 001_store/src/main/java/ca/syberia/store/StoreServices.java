/*
 * Holds the helpers a store shares (notifier, activity monitor, segment ids, cluster cache,
 * statistics, and the caches built from them), along with the position-index mode and the closed
 * and paused flags. The position flag decides which span factories and which tracker factory are
 * handed out, and setPositionIndexSupported keeps the flag and the tracker factory in step. The
 * space manager is supplied after construction through setSpace. verifyReady needs it once the
 * store is open, and checks closed, then reindexing, then paused.
 */
package ca.syberia.store;

import ca.syberia.packet.np.core.one.NpStructureCache;
import ca.syberia.store.exception.ClosedStoreException;
import ca.syberia.store.exception.PausedStoreException;
import ca.syberia.store.exception.ReindexingStoreException;
import ca.syberia.store.ids.StoreSegmentIds;
import ca.syberia.store.listener.StoreNotifier;
import ca.syberia.store.spans.BandSpanFactory;
import ca.syberia.store.spans.ExcludedPositionBandSpanFactory;
import ca.syberia.store.spans.NoPositionBandSpanFactory;
import ca.syberia.store.spans.PositionBandSpan;
import ca.syberia.store.spans.ReadOnlyPositionBandSpanFactory;

/**
 * This class is a bundle of support classes used by the store, and cluster.
 */
public class StoreServices {
    
    //region: members
    
    private final NpStructureCache m_npStructureCache;
    
    private final StoreSegmentIds m_storeIds;

    private final StoreNotifier m_notifier;
    private final ActivityMonitor m_activity;
    private final ClusterCache m_clusterCache;
    
    private StoreSpaceManager m_space;
    
    private boolean m_hasPosition = true;
    /**
     * Starts as the position-enabled tracker factory, so the defaults match m_hasPosition being
     * true, the same pair that setPositionIndexSupported(true) produces.
     */
    private BandPositionTrackerFactory m_trackerFactory = new TrimmedMeanPositionFactory();


    private final StoreStatistics m_statistics;
    private final SpanTableChunkCache m_spanTableChunkCache;

    /**
     * Volatile so that a flag set by one thread, such as a store task pausing the store, is seen
     * by threads calling verifyReady without a lock.
     */
    private volatile boolean m_closed = false;
    private volatile boolean m_paused = false;
    
    //endregion
    
    //region: construction
    
    public StoreServices(StoreStatistics storeStatistics) {
        // Builds a fresh notifier, activity monitor, segment ids and cluster cache; only the
        // statistics come from the caller.
        this(new StoreNotifier(), new ActivityMonitor(),
                new StoreSegmentIds(), ClusterCache.create(), storeStatistics);
    }
    
    StoreServices(StoreNotifier notifier, ActivityMonitor activity,
                  StoreSegmentIds storeIds, ClusterCache cache) {
        // The statistics object here has no store, so its report leaves out the Misc and file
        // sections and maps the cache sections to null.
        this(notifier, activity, storeIds, cache, new StoreStatistics(null));
    }
    
    StoreServices(StoreNotifier notifier, ActivityMonitor activity,
                  StoreSegmentIds storeIds, ClusterCache cache,
                  StoreStatistics statistics) {
        m_notifier = notifier;
        m_activity = activity;
        m_storeIds = storeIds;
        m_clusterCache = cache;
        m_statistics = statistics;
        m_npStructureCache = new NpStructureCache();
        // The chunk cache is given the same statistics object, so its figures appear in the same
        // report.
        m_spanTableChunkCache = new SpanTableChunkCache(m_statistics);
    }
    
    //endregion;
    
    //region: accessors
    
    ClusterCache getClusterCache() {
        return m_clusterCache;
    }
    
    /**
     * Get the CONCRETE implementation of the StoreIds for the specific to the filestore
     * @return Returns the identifiers unique to the filestore.
     */
    public StoreSegmentIds getStoreIds() {
        return m_storeIds;
    }

    public void setSpace(StoreSpaceManager space) {
        m_space = space;
    }
    
    StoreSpaceManager getSpace() {
        return m_space;
    }
    
    public boolean hasPosition() {
        return m_hasPosition;
    }

    public BandSpanFactory createSpanFactory(final WindowCompleteObserverSupplier supplier) {
        // The factory follows the position flag at the moment of the call; changing the flag later
        // does not alter factories already returned.
        return BandSpanFactory.get(hasPosition(), supplier);
    }

    public BandSpanFactory getExcludedPositionSpanFactory() {
        // Returns a shared instance: the excluded-position variant when positions are indexed,
        // otherwise the no-position one.
        return hasPosition() ?
                ExcludedPositionBandSpanFactory.INSTANCE :
                NoPositionBandSpanFactory.INSTANCE;
    }

    public BandSpanFactory getSpanFactoryForNonCurrentClusters() {
        return hasPosition() ?
                ReadOnlyPositionBandSpanFactory.INSTANCE :
                NoPositionBandSpanFactory.INSTANCE;
    }

    public BandPositionTrackerFactory getPositionTrackerFactory() {
        return m_trackerFactory;
    }

    public void setPositionIndexSupported(boolean enabled) {
        m_hasPosition = enabled;
        // Creates a new tracker factory instance on every call, even when the flag does not
        // change.
        m_trackerFactory = enabled ?
                new TrimmedMeanPositionFactory() :
                new GeoRegionBandTrackerFactory();
    }

    StoreNotifier getNotifier() {
        return m_notifier;
    }
    
    ActivityMonitor getActivity() {
        return m_activity;
    }
    
    public NpStructureCache getNpStructureCache() {
        return m_npStructureCache;
    }

    @SuppressWarnings("unused")
    public StoreStatistics getStatistics() {
        return m_statistics;
    }

    public SpanTableChunkCache getSpanTableChunkCache() {
        return m_spanTableChunkCache;
    }

    //endregion
    
    //region: states
    
    /**
     * Closed prevents unwanted access to the store before it is ready.
     * @return True if the store is closed, false if it is open.
     */
    public boolean isClosed() {
        return m_closed;
    }
    
    final void setClosed(boolean closed) {
        m_closed = closed;
    }
    
    /**
     * Paused is toggled during {@link StoreTask}s to prevent unwanted changes to existing data.
     * @return True if paused, else false if the data is ready for normal operations.
     */
    public boolean isPaused() {
        return m_paused;
    }
    
    final void setPaused(boolean paused) {
        m_paused = paused;
    }
    
    public void verifyReady() {
        if (isClosed())
            throw new ClosedStoreException();
        
        // Requires setSpace to have been called. The closed check runs first, so a closed store
        // reports closed without consulting the space manager.
        if (getSpace().isReindexInProgress())
            throw new ReindexingStoreException();
        
        if (isPaused())
            throw new PausedStoreException();
    }
    
    //endregion

    public interface WindowCompleteObserverSupplier {
        PositionBandSpan.WindowCompleteAndTimeObserver getObserver();
    }
}
