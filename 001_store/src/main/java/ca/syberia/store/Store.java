/*
 * Adds to the put/get and local retrieval contracts the store's lifecycle (open, shutdown, close,
 * delete) and listener registration. It also covers per-band space, gap and time queries, and
 * reindexing. Long jobs such as streaming, substore, merge and resize each return a
 * ProgressMonitor to follow their progress. Statistics come back as named groups of string name
 * and value pairs.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.geographic.MapRegion;
import ca.syberia.io.VolumeFileOutputStream;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.listener.StoreListener;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface Store extends PutGetStore, LocalRetrievalStore
{
    long getCreationTime();

    void open() throws StoreException;
    
    void shutdown();
    
    void close();

    boolean isClosed();


    void registerStoreListener(StoreListener listener);

    void removeStoreListener(StoreListener listener);


    void delete() throws StoreException, IOException;


    MapRegion getAvailableMapRegion(BandId name) throws StoreException;

    int getNumDataGaps(BandId bandName) throws StoreException;
    
    int getNumTimeGaps(BandId bandName) throws StoreException;

    /**
     * @return the space used by the store.
     */
    long getSpaceUsed();

    long getSpaceUsed(BandId bandName) throws StoreException;

    long getUsedSpace();

    float percentUsed();

    float percentUsed(BandId bandId);

    long getAverageMinutesPerBand() throws StoreException;

    /**
     * Same average as the overload above, but limited to the bands accepted by the given filter.
     */
    long getAverageMinutesPerBand(BandFilter bandIdFilter) throws StoreException;

    long getEstimatedTimeRemaining() throws StoreException, IOException;


    void waitForTaskCompletion();

    boolean isReindexInProgress();

    /**
     * Starts a reindex and returns its monitor; getReindexMonitor gives the same kind of monitor
     * for a reindex that is already running.
     */
    ProgressMonitor startReindex() throws StoreException;

    ProgressMonitor getReindexMonitor();
    
    int getReindexCount();

    int getReindexPercentLeft();

    ProgressMonitor startStreamingStore(ProgressMonitor progress,
            VolumeFileOutputStream out);

    ProgressMonitor startSubstore(String destinationPath, String bands, TimeRange range, Collection<BandId> bandSpecs);

    ProgressMonitor startMerge(String destinationPath, String baseStoreDirectory, TimeRange excludeTimeRange, Collection<BandId> bandSpecs);

    ProgressMonitor startResize(long oldSize, long newSize);


    /**
     * The outer key names a group of statistics, and each inner map holds that group's values as
     * display strings.
     */
    Map<String, Map<String, String>> getStatistics();

    long getOldestCachedTime(BandId name);

    TimeRange getMostRecentTimeRange(BandId bandName, SequenceRange rangeSet);

    boolean isFull();

    boolean isWrapping();

    int getNumberOfPackets();

    ActivityMonitor getActivityMonitor();
}
