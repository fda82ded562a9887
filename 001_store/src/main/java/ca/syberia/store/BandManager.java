/*
 * Keeps a table of per-band index entries in the allocator's first segment and routes stored
 * packets, queries and deletions to the BandIndex for each BandId, creating bands on demand. The
 * table starts with a 24-byte header: a four-byte start id, a version int whose top bit marks a
 * running reindex, then open and close times. After the header come size-prefixed BandIndexNode
 * entries, ended by a zero value. The class also hands segments to bands as their
 * StoreSpaceManager and calls a wrapping strategy to free clusters when allocation fails. When
 * corruption is found, most calls start a background reindex that rebuilds the indexes from every
 * cluster segment and then reloads the table.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.field.FieldException;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.MapRectangle;
import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.positiontr.PositionPacketRange;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerances;
import ca.syberia.io.Header;
import ca.syberia.io.HeaderSegmentValidator;
import ca.syberia.io.Segment;
import ca.syberia.io.SegmentAllocationException;
import ca.syberia.io.SegmentAllocator;
import ca.syberia.io.SegmentValidator;
import ca.syberia.io.UnavailableSegmentException;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.AvailabilitySummary;
import ca.syberia.range.EmptyTimeRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.IntRangeList;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.IncompatibleVersionStoreException;
import ca.syberia.store.exception.InvalidDataException;
import ca.syberia.store.exception.ReadOnlyStoreException;
import ca.syberia.store.exception.ReindexingStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.StoreOutOfResourcesException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.store.ids.ClusterId;
import ca.syberia.store.ids.StoreSegmentId;
import ca.syberia.store.ids.StoreSegmentIds;
import ca.syberia.store.listener.DataSourceDeletedNotification;
import ca.syberia.store.listener.NewDataSourceNotification;
import ca.syberia.store.listener.StoreNotifier;
import ca.syberia.util.BigEndian;
import ca.syberia.util.Counter;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;
import ca.syberia.util.collections.CopyOnAddMap;
import ca.syberia.util.collections.MultiValueMap;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Most public reads and writes look up a BandIndex through getBandIndex, which loads the table
 * lazily. Operations that hit a CorruptedStoreException start a reindex on a new thread and throw
 * ReindexingStoreException, so the caller learns the store is being rebuilt instead of receiving
 * partial data.
 */
public class BandManager implements StoreSpaceManager, CorruptedStoreReindexer
{

    /**
     * Written at offset 0 of the band table segment and checked by readRawVersion. It is also
     * entry 0 of SEGMENT_HEADERS, which is how processAllSegments recognises and skips the table
     * segment while it scans.
     */
    public static final byte[] START_ID = {'C', 'H', 'T', 'B'};
    /**
     * The order is load-bearing: processAllSegments switches on the index Header.whichID returns
     * (0 band table, 1 cluster, 2 span table, 3 free segment), so reordering the array changes how
     * each segment is treated during a reindex.
     */
    private static final byte[][] SEGMENT_HEADERS = {START_ID, ClusterHeader.START_ID, BandSpanTable.START_ID, SegmentAllocator.FREE_SEGMENT_ID};
    static final byte VERSION_1 = 1;
    static final byte VERSION_2 = 2;
    static final byte VERSION_3 = 3;
    static final byte VERSION_4 = 4;
    /**
     * New stores get this version only when the services report position support, otherwise
     * VERSION_3. Version 4 and above mean the store carries a position index (see
     * isPositionIndex).
     */
    public static final int CURRENT_VERSION = VERSION_4;
    /**
     * The stored version int keeps the version number in its low 16 bits. REINDEX_VERSION_FLAG
     * sets the top bit while a reindex runs. For example, version 4 written during a reindex is
     * 0x80000004; setCurrentVersion splits that back into version 4 and reindexingWhenOpened =
     * true.
     */
    private static final int VERSION_MASK = 0x0000FFFF;
    private static final int REINDEX_VERSION_FLAG = 0x80000000;
    /**
     * createBand keeps free at least this many segments for each band that uses fewer, plus this
     * many for the new band. getMinimumNumberSegments also multiplies by it.
     */
    private static final int MIN_NUM_SEGMENTS_PER_BAND = 2;
    /**
     * Header layout: bytes 0-3 start id, 4-7 version, 8-15 open time, 16-23 close time, which adds
     * up to BAND_TABLE_HEADER_LENGTH. The first node is written at offset 24.
     */
    static final int VERSION_ADDRESS = 4;
    static final int OPEN_TIME_ADDRESS = VERSION_ADDRESS + 4;
    static final int CLOSE_TIME_ADDRESS = OPEN_TIME_ADDRESS + 8;
    public static final int BAND_TABLE_HEADER_LENGTH = 24;
    private static final String LOG_FLUSHED = "Flushed ";
    private static final String LOG_ERASED = "Erased ";
    private static final String LOG_BAND_SPAN_TABLES = " Band Span Tables";
    private static final String REINDEX = "Reindex";
    private static final String LOG_IN = " in ";
    private static final String LOG_FOR = " for ";
    private static final String LOG_BAND = "Band ";
    private static final String LOG_BAND_MANAGER_TABLE_IS_CORRUPTED_REINDEXING = "BandManager Table is corrupted!  Reindexing...";
    /**
     * When true, writeHeader, flush and reindexDataFromCluster skip writing, and every reindex
     * entry point throws ReadOnlyStoreException through checkIfCanReindex.
     */
    private volatile boolean m_openToRead;
    /**
     * Obtained lazily from the allocator's first segment in getBandTableSegment and set back to
     * null by close.
     */
    private volatile Segment m_segment;
    /**
     * Holds -1 until the constructor sets a version or readHeader reads one. The stored value
     * never includes the reindex flag bit, because setCurrentVersion masks it off.
     */
    private volatile int m_currentVersion = -1;
    private volatile long m_openTime = 0;
    private volatile long m_closeTime = 0;
    private final SegmentAllocator m_allocator;
    /**
     * Null until initBandIndexes runs. loadBandIndexes and removeAllIndexes replace the whole map.
     * Each value pairs a BandIndex with the byte address of its node in the table segment.
     */
    private volatile Map<BandId, BandIndexNode> m_bandIndexes;
    /**
     * Groups the same nodes by the data source of their BandId. putBandIndex and removeBand keep
     * it in step with m_bandIndexes; delete(InstrumentId) and the new-data-source notification
     * depend on it.
     */
    final MultiValueMap<InstrumentId, BandIndexNode> m_dataSources = new MultiValueMap<>();
    private final StoreWrappingStrategy m_storeWrappingStrategy = new OldestClusterWithDataSourceStoreWrappingStrategy();
    /**
     * Byte offset in the table segment where the next node will be appended. It starts at the
     * header length, grows in addBandIndex, shrinks in shiftNodeAddresses, and is set from the
     * file pointer after a full rewrite or load.
     */
    private int m_nextNodeAddress;
    /**
     * Makes the test of isReindexInProgress and the setting of a new status one step in
     * startReindex, so a second caller gets ReindexingStoreException instead of starting another
     * reindexer thread.
     */
    private final Object m_reindexMutex = new Object();
    /**
     * Non-null exactly while a reindex runs. isReindexInProgress tests it, and getHeaderAsBytes
     * sets the version's flag bit whenever it is non-null.
     */
    private volatile ReindexStatus m_reindexStatus = null;
    /**
     * Incremented at the start of every reindex pass and used only in log messages and reindexer
     * thread names.
     */
    volatile int m_reindexCount = 0;
    /**
     * Taken from the header's flag bit when a version is set. If true, verifyClosure reports an
     * unclean close and reindex(BandId) builds its status with the inverse of this flag.
     */
    private volatile boolean m_reindexingWhenOpened = false;
    private final StoreServices m_services;
    /**
     * Seconds. addBandIndex copies it to every band index it adds, and setCacheTimeLimit updates
     * it along with the existing bands.
     */
    private volatile int m_cacheTimeLimit = 120;
    /**
     * Incremented once for each call to freeSegment, before the allocator deallocates the segment.
     */
    private final Counter m_deallocatedSegments = new Counter();
    /**
     * Sticky flag: once hasUsedAllSegments sees zero free segments it stays true, so isWrapping
     * keeps reporting true even after segments are freed again.
     */
    private volatile boolean m_usedAllSegments = false;

    /**
     * Opens or creates a writable manager with a default progress monitor.
     */
    BandManager(SegmentAllocator allocator, StoreServices services, boolean existing)
            throws IOException, SegmentAllocationException, StoreException
    {
        this(new ProgressMonitor("Create Band Manager"), allocator, services, existing, false);
    }

    public BandManager(final ProgressMonitor monitor, SegmentAllocator allocator,
                       StoreServices services, boolean existing, boolean forReadOnly)
            throws IOException, SegmentAllocationException, StoreException
    {
        // These three fields must be set before the branch below, because openExistingBandManager
        // reads the table through the allocator and uses m_openToRead to decide whether an old
        // version may be upgraded.
        m_openToRead = forReadOnly;
        m_services = services;
        m_allocator = allocator;
        if (existing) {
            openExistingBandManager(monitor);
        }
        else {
            // A new store gets version 4 only when the services support positions; otherwise
            // version 3, which has no position index.
            setCurrentVersion(services.hasPosition() ? CURRENT_VERSION : VERSION_3);
            // An empty table starts with its first node slot right after the 24-byte header.
            setNextNodeAddress(BAND_TABLE_HEADER_LENGTH);
            initBandIndexes();
            // Each time setter already writes both times to disk through writeOpenCloseTimes.
            // writeHeader then writes the full header with the start id and version, and the
            // segment flush makes the empty table durable.
            setOpenTime(System.currentTimeMillis());
            setCloseTime(System.currentTimeMillis());
            writeHeader();
            getBandTableSegment().flush();
        }
    }

    /**
     * Reads and checks the header, then loads every node in the stored version's format. It
     * returns false, without loading any band, when verifyClosure shows an unclean close or an
     * interrupted reindex.
     */
    private boolean openExistingBandManager(final ProgressMonitor monitor)
            throws IOException, StoreException, SegmentAllocationException
    {
        readHeader();

        if (!verifyClosure())
            return false;

        // The stored version is passed so each BandIndex parses its node in the format it was
        // written with, even though the store may be upgraded just below.
        loadBandIndexes(null, getCurrentVersion());
        Log.verbose(this, 1, "Opening existing Store - version " + getCurrentVersion());
        // Writable stores older than version 3 are upgraded in place by rewriting only the
        // header's version. Read-only stores keep their old version number.
        if (getCurrentVersion() < VERSION_3 && !m_openToRead) {
            setCurrentVersion(VERSION_3);
            writeHeader();
            flush();
        }
        Log.verbose(this, 1, "Existing Store opened with " + getNumBands() + " bands " + (
                isWrapping() ? "already" : "not") + " wrapping");
        return true;
    }

    int close() throws IOException, StoreException, SegmentAllocationException
    {
        // An active reindex is asked to stop, and close polls until its status clears, so the
        // final flush does not run alongside the reindexer thread.
        if (isReindexInProgress()) {
            getReindexStatus().stop();
            waitForReindexCompletion();
        }
        // flush(true) calls close rather than flush on each band index and returns the summed
        // count the indexes report.
        int numFlushed = flush(true);
        // Dropping the segment makes any later getBandTableSegment call fetch the allocator's
        // first segment again.
        m_segment = null;
        return numFlushed;
    }

    int getCurrentVersion()
    {
        return m_currentVersion;
    }

    private void setCurrentVersion(final int version)
    {
        // Splits a raw header value: the top bit becomes reindexingWhenOpened and the low 16 bits
        // become the version. A raw 0x80000003 therefore gives version 3 with the flag set.
        setReindexingWhenOpened((version & REINDEX_VERSION_FLAG) == REINDEX_VERSION_FLAG);
        m_currentVersion = version & VERSION_MASK;
    }

    boolean isPositionIndex()
    {
        return isPositionIndex(getCurrentVersion());
    }

    /**
     * Only versions 4 and above carry a position index; versions 1 to 3 do not.
     */
    private static boolean isPositionIndex(final int version)
    {
        return version >= VERSION_4;
    }

    long getCloseTime()
    {
        return m_closeTime;
    }

    /**
     * Each setter updates the field and immediately rewrites both times at offsets 8-23 of the
     * table segment.
     */
    private void setCloseTime(final long closeTime)
    {
        m_closeTime = closeTime;
        writeOpenCloseTimes();
    }

    long getOpenTime()
    {
        return m_openTime;
    }

    public void setOpenReadOnly(final boolean openToRead)
    {
        m_openToRead = openToRead;
    }

    private void setOpenTime(final long openTime)
    {
        m_openTime = openTime;
        writeOpenCloseTimes();
    }

    /**
     * Writes 16 bytes at OPEN_TIME_ADDRESS (CLOSE_TIME_ADDRESS + 8 - OPEN_TIME_ADDRESS = 16 + 8 -
     * 8) and flushes. I/O and allocation failures are rethrown as the unchecked StoreException.
     */
    private synchronized void writeOpenCloseTimes()
    {
        try {
            Segment file = getBandTableSegment();
            file.seek(OPEN_TIME_ADDRESS);
            byte[] buffer = new byte[CLOSE_TIME_ADDRESS + 8 - OPEN_TIME_ADDRESS];
            file.write(getOpenCloseTimeAsBytes(buffer, 0));
            file.flush();
        }
        catch (IOException e) {
            throwCouldNotWriteOpenClose(e);
        }
        catch (SegmentAllocationException e) {
            throwCouldNotWriteOpenClose(e);
        }
    }

    private void throwCouldNotWriteOpenClose(final Exception e)
    {
        throw new StoreException("Could not write open/close times: ", e);
    }

    private boolean isReindexingWhenOpened()
    {
        return m_reindexingWhenOpened;
    }

    private void setReindexingWhenOpened(final boolean wasReindexingWhenOpened)
    {
        m_reindexingWhenOpened = wasReindexingWhenOpened;
    }

    /**
     * Finds or creates the packet's band. createBand returns null when it cannot free enough
     * segments, which surfaces here as an out-of-resources StoreException. Corruption starts a
     * reindex and is reported as ReindexingStoreException.
     */
    synchronized boolean put(NPPacket packet)
            throws IOException, StoreException, SegmentAllocationException
    {
        try {
            BandIndex bandIndex = getBandIndex(packet.getBandId());
            final boolean newBand = bandIndex == null;
            if (newBand) bandIndex = createBand(packet.getBandId());
            if (bandIndex == null) {
                throw new StoreException("Out of resources!");
            }
            else {
                boolean put;
                // A new band gets its node added to the table only after its first packet is
                // stored successfully, while holding the new index's lock. A failed first put
                // therefore leaves no entry for the band.
                if (newBand) {
                    // Lock new bandIndex while writing to indexes...
                    synchronized (bandIndex) {
                        put = bandIndex.put(packet);
                        if (put) addBandIndex(bandIndex);
                    }
                }
                else {
                    put = bandIndex.put(packet);
                }
                return put;
            }
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 10);
            throw new ReindexingStoreException(e);
        }
    }

    /**
     * Remove all packets with a specific data source.
     *
     * @param dataSource data source to delete
     * @throws StoreException if it cannot be deleted
     * @throws IOException    if it cannot be deleted
     */
    void delete(InstrumentId dataSource) throws StoreException, IOException, SegmentAllocationException
    {
        // Each band of the source is deleted without the retry-after-reindex path, so corruption
        // there throws. The deleted notification goes out only after every band has been
        // processed.
        Log.info(this, 55, "Deleting all data for " + dataSource);
        for (BandIndexNode node : getBandIndexesFromDataSource(dataSource)) {
            delete(node.getIndex().getBandId(), false);
        }
        getNotifier().notifyListeners(new DataSourceDeletedNotification(dataSource));
    }

    /**
     * Remove all data for a specific band.
     *
     * @param band band to delete
     * @throws StoreException if it cannot be deleted
     * @throws IOException    if it cannot be deleted
     */
    void delete(BandId band) throws IOException, StoreException, SegmentAllocationException
    {
        // The public form allows one reindex-and-retry if corruption is found.
        delete(band, true);
    }

    /**
     * Remove all data for a specific band.
     *
     * @param band band to delete
     * @throws StoreException if it cannot be deleted
     * @throws IOException    if it cannot be deleted
     */
    private synchronized void delete(BandId band, boolean doReindexIfCorrupted)
            throws IOException, StoreException, SegmentAllocationException
    {
        // Deleting an unknown band only logs a warning. The overall time is read before
        // index.delete so the log line can still report it once the data is gone.
        try {
            BandIndex index = getBandIndex(band);
            if (index == null) {
                Log.warning(this, 417, band + " does not exist in this Store");
                return;
            }
            TimeRange overallTime = index.getOverallTime();
            index.delete();
            // removeBand drops the node, compacts the table and forgets the data source when this
            // was its last band.
            removeBand(band);
            Log.info(this, 5, "Deleted band: " + band + " (" + overallTime + ')');

        }
        catch (CorruptedStoreException e) {
            logCorruptionDiscovered(e);
            // On the retry path doReindexIfCorrupted is false, so corruption found a second time
            // throws instead of recursing again. The synchronous reindex re-enters this object's
            // lock, which the thread already holds.
            if (!doReindexIfCorrupted) {
                throw new StoreException("Corruption discovered, but could not be fixed!", e);
            }
            else {
                reindex(e.getBandId());
                delete(band, false); // try to delete again
            }
        }
    }

    int flush()
            throws IOException, StoreException, SegmentAllocationException
    {
        return flush(false);
    }

    /**
     * Writes every node in sorted order, then closes or flushes its index and sums the counts
     * returned. Returns 0 without writing for read-only stores or when no table has been loaded
     * yet. Corruption starts a reindex and returns the partial count instead of throwing.
     */
    private synchronized int flush(final boolean forClosing)
            throws IOException, StoreException, SegmentAllocationException
    {
        int numFlushed = 0;
        if (m_openToRead) return 0;
        try {
            Segment file = getBandTableSegment();

            if (!haveBandIndexes()) return 0;
            Iterator<BandIndexNode> it = getSortedNodeIterator();
            while (it.hasNext()) {
                BandIndexNode node = it.next();
                BandIndex index = node.getIndex();
                node.write(file);
                if (forClosing)
                    numFlushed += index.close();
                else
                    numFlushed += index.flush();
                activity();
            }
            // The zero written after the last node is the terminator: loadBandIndexes reads an int
            // there, and a size of 0 ends its loop.
            file.seek(getNextNodeAddress());
            file.writeLong(0L);
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 19);
        }
        return numFlushed;
    }

    /**
     * Rewrites the whole table. The open time is stamped before the nodes and the close time
     * after, so an interrupted rewrite leaves close < open and verifyClosure reports it on the
     * next open. writeHeader leaves the segment pointer at the end of the 24-byte header, where
     * the first node goes.
     */
    private synchronized void writeBandIndexNodes()
            throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException
    {
        setOpenTime(System.currentTimeMillis());
        writeHeader();
        final Segment file = getBandTableSegment();
        final Iterator<BandIndexNode> it = getSortedNodeIterator();
        while (it.hasNext()) {
            final BandIndexNode node = it.next();
            node.write(file);
        }
        // The pointer after the last node becomes the append position, and the terminator is
        // written there.
        setNextNodeAddress(file.getPointer());
        file.writeLong(0L);
        setCloseTime(System.currentTimeMillis());
        writeHeader();
    }

    /**
     * Returns an iterator over a sorted copy of the nodes, in BandIndexNode's own ordering, so the
     * writes follow that order and are not affected by later changes to the map.
     */
    private Iterator<BandIndexNode> getSortedNodeIterator()
            throws StoreException, IOException, SegmentAllocationException
    {
        final List<BandIndexNode> nodes = new ArrayList<>(getNumBands());
        nodes.addAll(getBandIndexes(null).values());
        Collections.sort(nodes);
        return nodes.iterator();
    }

    private int getNextNodeAddress()
    {
        return m_nextNodeAddress;
    }

    private void setNextNodeAddress(final int nextNodeAddress)
    {
        m_nextNodeAddress = nextNodeAddress;
    }

    /**
     * Returns null when the band has no index.
     */
    NPPacket getMostRecentPacket(BandId band)
            throws StoreException, IOException, SegmentAllocationException
    {
        try {
            BandIndex index = getBandIndex(band);
            if (index == null) return null;
            return index.getMostRecentPacket();
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 11);
            throw new ReindexingStoreException(e);
        }
    }

    /**
     * Walks the bands the handler asks for, feeding each BandIndex's matching packets to the
     * handler with one progress share per band. Integer division gives 3 bands 33% each, so
     * progress ends at 99 rather than 100. A null or empty band list returns at once, and the loop
     * stops after any band once the handler reports it is done.
     */
    void getUsingSequenceAndTime(NpPacketHandler handler, boolean cacheOnly)
            throws IOException, StoreException, SegmentAllocationException
    {
        try {
            final SequenceAndOrTimeRangeClusterPacketMatcher matcher = SequenceAndOrTimeRangeClusterPacketMatchers.create(handler);
            final Collection<BandId> bands = handler.getBandIds();
            if (bands == null || bands.isEmpty()) return;
            int percentPerBand = 100 / bands.size();
            int i = 0;
            for (BandId bandId : bands) {
                handler.startNextBand(bandId);
                final ProgressMonitor monitor = handler.getMonitor();
                BandIndex index = getBandIndex(monitor, bandId);
                // Unknown bands are skipped but still advance the handler's percentage.
                if (index != null) {
                    if (Log.isDebug()) {
                        Log.debug(this, 5,
                                "Getting data " + index.getBandId() + ' ' + handler.getRequest().toString());
                    }
                    ProgressMonitor bandMonitor = new ProgressMonitor(bandId.toString(),
                            monitor, percentPerBand, false);
                    index.getUsingSequenceAndTime(bandMonitor, handler, matcher, cacheOnly);
                }
                if (handler.isDone()) {
                    if (Log.isVerbose()) {
                        Log.verbose(this, 62, "Data request terminated");
                    }
                    return;
                }
                handler.setPercentDone((i + 1) * percentPerBand);
                i++;
            }
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 13);
            throw new ReindexingStoreException(e);
        }
    }

    /**
     * Sums the packet counts of all bands and returns -1 as soon as any band reports a negative
     * count.
     */
    int getNumberOfPackets() throws StoreException
    {
        int numPackets = 0;
        for (BandId band : getBandIds()) {
            final int num = getNumberOfPackets(band);
            if (num < 0) return -1;
            numPackets += num;
        }
        return numPackets;
    }

    /**
     * Returns the key set of the current index map, loading the table first if needed. Returns
     * null after logging if the load fails with I/O or allocation errors.
     */
    Set<BandId> getBandIds()
    {
        try {
            return getBandIndexes(null).keySet();
        }
        catch (IOException e) {
            logCouldNotGetBandIds(e);
            return null;
        }
        catch (SegmentAllocationException e) {
            logCouldNotGetBandIds(e);
            return null;
        }
    }

    private void logCouldNotGetBandIds(final Exception e)
    {
        Log.warning(this, 58, "Could not get BandIds", e);
    }

    Set<InstrumentId> getDataSources()
    {
        return m_dataSources.keySet();
    }

    /**
     * Each call to iterator() asks m_dataSources again, so every iteration sees the current nodes
     * of that data source.
     */
    Iterable<BandIndexNode> getBandIndexesFromDataSource(final InstrumentId dataSource)
    {
        return new Iterable<BandIndexNode>() {

            @Override
            public Iterator<BandIndexNode> iterator()
            {
                return m_dataSources.getValues(dataSource);
            }
        };
    }

    /**
     * Unlike most getters here, an unknown band throws StoreException instead of returning a
     * default.
     */
    long getOldestCachedTime(BandId band)
    {
        final BandIndex bandIndex = getBandIndex(band);
        if (bandIndex == null)
            throw new StoreException("No data for " + band);
        return bandIndex.getOldestCachedTime();
    }

    /**
     * Updates every existing band, and stores the value so addBandIndex applies it to bands added
     * later.
     */
    public void setCacheTimeLimit(int seconds)
    {
        for (BandId bandId : getBandIds()) {
            final BandIndex band = getBandIndex(bandId);
            band.setCacheTimeLimit(seconds);
        }
        m_cacheTimeLimit = seconds;
    }

    /**
     * Takes the smallest start and the largest end over all bands, and builds the result with the
     * last band's range so it has the same TimeRange type. With bands [10,20) and [5,15) the
     * result spans 5 to 20. With no bands it returns the empty range.
     */
    TimeRange getAvailableTime()
            throws StoreException
    {
        long startTime = Long.MAX_VALUE;
        long endTime = Long.MIN_VALUE;
        TimeRange time = null;
        for (BandId band : getBandIds()) {
            time = getAvailableTime(band);
            if (time.getStart() < startTime) startTime = time.getStart();
            if (time.getEnd() > endTime) endTime = time.getEnd();
        }
        if (time == null) {
            return EmptyTimeRange.instance();
        }
        return time.create(startTime, endTime);
    }

    TimeRange getAvailableTime(BandId band)
            throws StoreException
    {
        final BandIndex index = getBandIndex(band);
        if (index == null) return null;
        return index.getOverallTime();
    }

    /**
     * Merges every band's available times into one list, holding each band list's lock while
     * copying it.
     */
    TimeRangeList getAvailableTimes()
            throws IOException, StoreException, TooManyGapsInStoreException
    {
        TimeRangeList result = new TimeRangeList();
        for (BandId band : getBandIds()) {
            TimeRangeList availableTimes = getAvailableTimes(band);
            if (availableTimes != null) {
                synchronized (availableTimes) {
                    result.addAll(availableTimes);
                }
            }
        }
        return result;
    }

    /**
     * An unknown band yields an empty list instead of null.
     */
    List<PacketRange> getAvailableRanges(BandId band, final TimeRange time)
            throws IOException, StoreException, SegmentAllocationException, TooManyGapsInStoreException
    {
        try {
            BandIndex index = getBandIndex(band);
            if (index == null) return Collections.emptyList();
            return index.getAvailableRanges(time);
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 15);
            throw new ReindexingStoreException(e);
        }
    }

    PacketRangeList<PacketRange> getAvailableRanges(BandId band)
            throws IOException, StoreException, TooManyGapsInStoreException
    {
        try {
            BandIndex index = getBandIndex(band);
            if (index == null) return new PacketRangeList<>();
            return index.getAvailableRanges();
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 15);
            throw new ReindexingStoreException(e);
        }
    }

    TimeRangeList getAvailableTimes(BandId band)
            throws IOException, StoreException, TooManyGapsInStoreException
    {
        try {
            BandIndex index = getBandIndex(band);
            if (index == null) return new TimeRangeList(0);
            return index.getAvailableTimes();
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 16);
            throw new ReindexingStoreException(e);
        }
    }

    /**
     * Returns 0 for a band with no index.
     */
    long getOldestLivePacketTime(BandId band)
            throws StoreException, IOException, SegmentAllocationException
    {
        try {
            final BandIndex index = getBandIndex(band);
            if (index == null) return 0;
            return index.getOldestLivePacketTime();
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 20);
            throw new ReindexingStoreException(e);
        }
    }

    /**
     * An unknown band returns the shared empty summary.
     */
    AvailabilitySummary getAvailabilitySummary(final BandId bandId, final AvailabilitySummary.AvailabilitySummaryParameters parameters)
            throws StoreException, IOException
    {
        try {
            final BandIndex index = getBandIndex(bandId);
            if (index == null) return AvailabilitySummary.EMPTY_SUMMARY;
            return index.getAvailabilitySummary(parameters);
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 42);
            throw new ReindexingStoreException(e);
        }
    }


    /**
     * Stores below version 4 have no position index, so they return an empty map. Bands without an
     * index, or whose index returns null, are left out of the result.
     */
    final Map<BandId, PositionTimeRangeList> getAvailablePositions(Set<BandId> bands, TimeRangeList timeRangeList,
                                                                   PositionTimeRangeListTolerances tolerances)
                                                                throws IOException, StoreException, SegmentAllocationException
    {
        if (getCurrentVersion() < VERSION_4) {
            return Collections.emptyMap();
        }
        try {
            final Map<BandId, PositionTimeRangeList> result = new HashMap<>();
            for (BandId band : bands) {
                BandIndex index = getBandIndex(band);
                if (index != null) {
                    final PositionTimeRangeList available = index.getAvailablePositions(timeRangeList, tolerances);
                    if (available != null) {
                        result.put(band, available);
                    }
                }
            }
            return result;
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 43);
            throw new ReindexingStoreException(e);
        }
    }

    /**
     * Merges the sequence ranges of every band into one IntRangeList.
     */
    IntRangeList getAvailableSequences()
            throws IOException, StoreException, TooManyGapsInStoreException
    {
        IntRangeList result = new IntRangeList();
        for (BandId band : getBandIds()) {
            result.addAll(getAvailableSequences(band));
        }
        return result;
    }

    IntRangeList getAvailableSequences(BandId band)
            throws IOException, StoreException, TooManyGapsInStoreException
    {
        try {
            BandIndex index = getBandIndex(band);
            if (index == null) return new IntRangeList();
            return index.getAvailableSequences();
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 18);
            throw new ReindexingStoreException(e);
        }
    }

    /**
     * An unknown band counts as 0. Plain I/O failures become StoreException, while corruption
     * starts a reindex.
     */
    int getNumberOfPackets(BandId bandId) throws StoreException
    {
        final BandIndex index = getBandIndex(bandId);
        if (index == null) return 0;
        try {
            return index.getNumPackets();
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 19);
            throw new ReindexingStoreException(e);
        }
        catch (IOException e) {
            throw new StoreException("Could not get number of packets for " + bandId, e);
        }
    }

    /**
     * Unknown bands give the empty range instead of null, unlike getAvailableTime(BandId).
     */
    TimeRange getOverallAvailableTime(BandId band)
            throws StoreException
    {
        final BandIndex index = getBandIndex(band);
        if (index == null)
            return EmptyTimeRange.instance();
        return index.getOverallTime();
    }

    /**
     * Long.MAX_VALUE for an unknown band, so a caller taking the minimum over bands ignores it.
     */
    long getOverallAvailableStartTime(BandId band)
            throws StoreException
    {
        final BandIndex index = getBandIndex(band);
        if (index == null)
            return Long.MAX_VALUE;
        return index.getOverallStartTime();
    }

    /**
     * Starts from an empty MapRectangle and takes the union with each band's region.
     */
    MapRegion getAvailableRegion()
            throws StoreException
    {
        MapRegion result = new MapRectangle();
        for (BandId band : getBandIds()) {
            result = result.union(getAvailableRegion(band));
        }
        return result;
    }

    MapRegion getAvailableRegion(BandId band)
            throws StoreException
    {
        BandIndex index = getBandIndex(band);
        if (index == null) return null;
        return index.getAvailableRegion();
    }

    /**
     * Returns -1 for an unknown band.
     */
    long getTimeStored(BandId band)
            throws StoreException, IOException
    {
        try {
            BandIndex bandIndex = getBandIndex(band);
            return bandIndex == null ? -1 : bandIndex.getTimeStored();
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 20);
            throw new ReindexingStoreException(e);
        }
    }

    /**
     * Estimates the time until the store is full, in the units getTimeStored uses, and returns 0
     * once the store is wrapping. Free space counts free segments times the segment size plus each
     * band's allocated but unused data space. Bytes used count every band, but time stored is
     * averaged over time-series bands only.
     */
    long getEstimatedTimeRemaining()
            throws StoreException, IOException, SegmentAllocationException
    {
        if (isWrapping()) return 0;
        try {
            int numBandsInTimeStoredCalculation = 0;
            long totalBytesUsed = 0;
            long totalTimeStored = 0;
            long totalFreeBytes = getAllocator().getNumFreeSegments() *
                    getAllocator().getSegmentSize();
            Set<BandId> bandIds = new HashSet<>(getBandIds());
            for (BandId band : bandIds) {
                BandIndex index = getBandIndex(band);
                if (index != null) {
                    totalBytesUsed += index.getSpaceUsedForData();
                    totalFreeBytes += index.getUnusedAllocatedDataSpace();
                    if (band.isTimeSeries()) {
                        totalTimeStored += index.getTimeStored();
                        numBandsInTimeStoredCalculation++;
                    }
                }
            }
            // Example: two time-series bands storing 100 and 300 give an average of 200. With
            // 1,000,000 bytes used the fill rate is 5,000 bytes per unit, and 2,000,000 free bytes
            // give 400 units.
            float averageTimeStored = (float) totalTimeStored / numBandsInTimeStoredCalculation;
            float storeFillRate = totalBytesUsed / averageTimeStored;
            float timeTilFull = totalFreeBytes / storeFillRate;
            return (long) timeTilFull;
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 21);
            throw new ReindexingStoreException(e);
        }
    }

    /**
     * Ratio of total time stored to total bytes used over all bands.
     */
    float getAverageTimePerByte()
            throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException
    {
        long totalTime = 0;
        long totalSize = 0;
        for (BandId band : getBandIds()) {
            final BandIndex index = getBandIndex(band);
            if (index != null) {
                totalSize += index.getSpaceUsedForData();
                totalTime += index.getTimeStored();
            }
        }
        return (float) totalTime / totalSize;
    }

    /**
     * Per-band ratio of time stored to bytes used; returns 0 when the band has no index.
     */
    float getAverageTimePerByte(BandId band)
            throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException
    {
        final BandIndex index = getBandIndex(band);
        if (index != null) {
            long spaceUsed = index.getSpaceUsedForData();
            long time = index.getTimeStored();
            return (float) time / spaceUsed;
        }
        return 0;
    }

    /**
     * Skipped entirely for read-only stores. Otherwise writes all 24 header bytes at offset 0 and
     * flushes, leaving the pointer just past the header.
     */
    private synchronized void writeHeader()
            throws IOException, SegmentAllocationException
    {
        if (m_openToRead) return;
        final Segment file = getBandTableSegment();
        file.seek(0);
        file.write(getHeaderAsBytes());
        file.flush();
    }

    private byte[] getHeaderAsBytes()
    {
        final byte[] buffer = new byte[BAND_TABLE_HEADER_LENGTH];
        System.arraycopy(START_ID, 0, buffer, 0, START_ID.length);
        // The flag bit is set while any reindex status exists, so a crash mid-reindex is visible
        // in the header on the next open.
        final int version = isReindexInProgress() ? getCurrentVersion() | REINDEX_VERSION_FLAG : getCurrentVersion();
        BigEndian.writeInt(buffer, VERSION_ADDRESS, version);
        getOpenCloseTimeAsBytes(buffer, OPEN_TIME_ADDRESS);
        return buffer;
    }

    /**
     * Writes the open time big-endian at offset and the close time at offset + 8, and returns the
     * same buffer so callers can pass it straight to write.
     */
    private byte[] getOpenCloseTimeAsBytes(final byte[] buffer, final int offset)
    {
        BigEndian.writeLong(buffer, offset, getOpenTime());
        BigEndian.writeLong(buffer, offset + 8, getCloseTime());
        return buffer;
    }

    /**
     * Masks the flag off before the switch, so a header written during a reindex still passes the
     * version check. Any version other than 1 to 4 throws IncompatibleVersionStoreException
     * carrying the raw value. The times are then read from the pointer left just after the version
     * int.
     */
    private synchronized void readHeader()
            throws IOException, SegmentAllocationException
    {
        final Segment file = getBandTableSegment();
        int version = readRawVersion(file);
        setCurrentVersion(version);

        switch (getCurrentVersion()) {
            case VERSION_1:
            case VERSION_2:
            case VERSION_3:
            case VERSION_4:
                break;
            default:
                throw new IncompatibleVersionStoreException(Integer.toString(version));
        }
        readHeader(file);
    }

    /**
     * Checks the four start bytes and returns the version int unmasked. On a mismatch the message
     * includes the segment id, its address and the bytes actually read.
     */
    public final static int readRawVersion(final Segment file)
            throws IOException, StoreException
    {
        file.seek(0);
        byte[] buffer = new byte[START_ID.length];
        file.readFully(buffer);
        if (!Arrays.equals(START_ID, buffer)) {
            throw new StoreException("Invalid BandManager #" +
                                             file.getSegmentId() + " @" + file.getAddress() +
                                             " '" + Header.makeString(buffer) + '\'');
        }
        return file.readInt();
    }

    /**
     * Clears only the sign bit, which is REINDEX_VERSION_FLAG. Unlike VERSION_MASK, bits 16 to 30
     * are kept.
     */
    public final static int readVersionNumber(final Segment file)
            throws IOException, StoreException
    {
        final int raw = readRawVersion(file);
        return raw & Integer.MAX_VALUE;
    }

    private void readHeader(final Segment file)
            throws IOException
    {
        m_openTime = file.readLong();
        m_closeTime = file.readLong();
    }

    /**
     * Verify that the close (end) time is after the open (start) time
     * and that no reindex was in progress when the store was opened.
     *
     * @return true iff the store was properly closed
     */
    boolean verifyClosure()
    {
        // Equal times count as closed. The constructor sets open and then close from separate
        // clock reads, so a new store always passes.
        return getCloseTime() >= getOpenTime() && !isReindexingWhenOpened();
    }

    private void initBandIndexes()
    {
        // Starts an empty index map; both the constructor and each reload begin from this.
        m_bandIndexes = new CopyOnAddMap<BandId, BandIndexNode>(30);
    }

    private boolean haveBandIndexes()
    {
        return m_bandIndexes != null;
    }

    public void clearCache() throws StoreException, IOException, SegmentAllocationException
    {
        for (BandIndexNode node : getBandIndexes(null).values()) {
            node.getIndex().clearCache();
        }
    }

    /**
     * The first access loads the table using the version-4 node format.
     */
    private Map<BandId, BandIndexNode> getBandIndexes(final ProgressMonitor monitor)
            throws StoreException, IOException, SegmentAllocationException
    {
        if (m_bandIndexes == null) loadBandIndexes(monitor);

        return m_bandIndexes;
    }

    /**
     * Registers a node under its data source and band. A data source is new only when it has
     * neither several values nor a single one, and listeners are notified once per new source.
     * Returns the index previously held for the same BandId, or null; addBandIndex treats non-null
     * as an error.
     */
    private BandIndex putBandIndex(final BandIndex index, final BandIndexNode node)
    {
        final BandId bandId = index.getBandId();
        final InstrumentId dataSource = bandId.getDataSource();
        final boolean isNewDataSource = !m_dataSources.isMultiValue(dataSource)
                && m_dataSources.get(dataSource) == null;
        m_dataSources.put(dataSource, node);
        if (isNewDataSource) {
            getNotifier().notifyListeners(new NewDataSourceNotification(dataSource));
        }
        final BandIndexNode existing = m_bandIndexes.put(bandId, node);
        if (existing != null) {
            return existing.getIndex();
        }
        return null;
    }

    private synchronized void loadBandIndexes(final ProgressMonitor monitor)
            throws IOException, StoreException, SegmentAllocationException
    {
        loadBandIndexes(monitor, VERSION_4);
    }

    /**
     * Reads nodes from offset 24: each node starts with an int size, and a zero or negative size
     * ends the list. The BandIndex constructor reads the rest of the node from the current
     * pointer, and the node's address is recorded as the position of its size int.
     */
    private synchronized void loadBandIndexes(final ProgressMonitor monitor,
                                              final int fromVersion)
            throws IOException, StoreException, SegmentAllocationException
    {
        initBandIndexes();
        final Segment segment = getBandTableSegment();
        try {
            segment.seek(BAND_TABLE_HEADER_LENGTH);
            int address = BAND_TABLE_HEADER_LENGTH;
            // BANDTABLE_BANDINDEXNODE *
            // struct BANDTABLE_BANDINDEXENODE {int size; BandIndex.BANDINDEXNODE}
            int nodeSize = segment.readInt();
            while (nodeSize > 0) {
                BandIndex index;
                try {
                    activity();
                    if (monitor != null) monitor.touch();
                    // The services object carries this manager and the position flag into the
                    // BandIndex constructor, so both must be set before each node is parsed.
                    m_services.setSpace(this);
                    m_services.setPositionIndexSupported(isPositionIndex());
                    index = new BandIndex(m_services, segment, fromVersion, m_openToRead, this);
                }
                catch (InvalidDataException e) {
                    Log.error(this, 201, LOG_BAND_MANAGER_TABLE_IS_CORRUPTED_REINDEXING, e);
                    startReindex();
                    return;
                }
                catch (FieldException e) {
                    Log.warning(this, 202, LOG_BAND_MANAGER_TABLE_IS_CORRUPTED_REINDEXING, e);
                    startReindex();
                    return;
                }
                catch (StoreException e) {
                    Log.warning(this, 202, LOG_BAND_MANAGER_TABLE_IS_CORRUPTED_REINDEXING, e);
                    startReindex();
                    return;
                }
                BandId band = index.getBandId();
                if (m_bandIndexes.containsKey(band)) {
                    Log.error(this, 200,
                            "BandManager contains duplicate index entries for " + band + "!  Reindexing...");
                    startReindex();
                    return;
                }
                putBandIndex(index, new BandIndexNode(index, address));
                // The pointer after a node is both the next node's address and, once the loop
                // ends, the append position.
                address = segment.getPointer();
                nodeSize = segment.readInt();
            }
            setNextNodeAddress(address);
        }
        catch (EOFException e) {
            throw new StoreException("BandManager Table extends beyond its segment!", e);
        }
    }

    private void activity()
    {
        m_services.getActivity().activity();
    }

    StoreNotifier getNotifier()
    {
        return m_services.getNotifier();
    }

    SegmentAllocator getAllocator()
    {
        return m_allocator;
    }

    /**
     * Directory of the allocator's file, passed to every ReindexStatus created here.
     */
    private File getDirectory()
    {
        return new File(getAllocator().getFile().getDirectory());
    }

    /**
     * Reports 0 before the table is loaded, without triggering a load as getBandIds does.
     */
    protected int getNumBands()
    {
        if (m_bandIndexes == null)
            return 0;
        else
            return m_bandIndexes.size();
    }

    protected int getNumUsedSegments()
    {
        int numUsedSegments = 0;
        for (BandId band : getBandIds()) {
            numUsedSegments += getNumUsedSegments(band);
        }
        return numUsedSegments;
    }

    protected int getNumUsedSegments(BandId band)
    {
        final BandIndex bandIndex = getBandIndex(band);
        if (bandIndex == null) return 0;
        return bandIndex.getNumUsedSegments();
    }

    protected int getNumUsedSegments(TimeRange time)
            throws IOException, StoreException, SegmentAllocationException,
                   CorruptedStoreException
    {
        return getNumUsedSegments(getBandIds(), time);
    }

    /**
     * A null band counts as 0 segments.
     */
    protected int getNumUsedSegments(BandId bandName, TimeRange time)
            throws IOException, StoreException, SegmentAllocationException,
                   CorruptedStoreException
    {
        if (bandName == null) return 0;
        // No time range means all of the band, as in copySegmentsFrom.
        if (time == null) return getNumUsedSegments(bandName);
        final BandIndex bandIndex = getBandIndex(bandName);
        if (bandIndex == null) return 0;
        return bandIndex.getNumSegments(time);
    }

    /**
     * A null collection means every band in the table.
     */
    protected int getNumUsedSegments(Collection<BandId> bandIds, TimeRange time)
            throws IOException, StoreException, SegmentAllocationException,
                   CorruptedStoreException
    {
        if (bandIds == null) bandIds = getBandIds();
        int numSegments = 0;
        for (BandId bandId : bandIds) {
            numSegments += getNumUsedSegments(bandId, time);
        }
        return numSegments;
    }

    /**
     * Appends a node for a new index at the current append position. It throws if the node would
     * not fit in the table segment or if the BandId already has a node. The node is written, then
     * the append position advances by the node's size.
     */
    private void addBandIndex(final BandIndex index)
            throws IOException, SegmentAllocationException, CorruptedStoreException
    {
        index.setCacheTimeLimit(m_cacheTimeLimit);
        final BandIndexNode node =
                new BandIndexNode(index, getNextNodeAddress());

        if (!willFit(node))
            throw new StoreException("BandManager table is full - Cannot accept anymore bands");
        BandIndex prevIndex = putBandIndex(index, node);
        if (prevIndex != null)
            throw new StoreException("Band " + index.getBandId() + " already exists in table!");
        node.write(getBandTableSegment());
        setNextNodeAddress(getNextNodeAddress() + node.size());
    }

    protected BandIndex getBandIndex(BandId band)
            throws StoreException
    {
        return getBandIndex(null, band);
    }

    private BandIndex getBandIndex(final ProgressMonitor monitor, BandId band)
            throws StoreException
    {
        final BandIndexNode bandNode = getBandIndexNode(monitor, band);
        if (bandNode == null) return null;
        return bandNode.getIndex();
    }

    private BandIndexNode getBandIndexNode(final ProgressMonitor monitor, BandId band)
    {
        try {
            return getBandIndexes(monitor).get(band);
        }
        catch (IOException | SegmentAllocationException e) {
            throw new StoreException("Could not find BandIndexNode for " + band, e);
        }
    }

    /**
     * Removes the band's node and compacts the table through shiftNodeAddresses. The data source
     * mapping is dropped only if no remaining BandId shares it.
     */
    private void removeBand(BandId band)
            throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException
    {
        if (m_bandIndexes != null) {
            final BandIndexNode node = m_bandIndexes.remove(band);
            if (node != null) {
                shiftNodeAddresses(node.getAddress(), node.size());
            }
            boolean deleteDataSource = true;
            final InstrumentId dataSource = band.getDataSource();
            for (BandId bandId : getBandIds()) {
                if (bandId.getDataSource().equals(dataSource))
                    deleteDataSource = false;
            }
            if (deleteDataSource) {
                m_dataSources.remove(dataSource);
            }
        }
    }

    /**
     * The test is strict: with the next address at 1000, a node of size 200 and a 1200-byte
     * segment, 1200 < 1200 is false, so the node is rejected.
     */
    private boolean willFit(BandIndexNode node)
            throws IOException, SegmentAllocationException
    {
        int nodeSize = node.size();
        return (getNextNodeAddress() + nodeSize) < getBandTableSegment().getLength();
    }

    /**
     * Moves every node stored after the removed one down by its size, then rewrites the whole
     * table. Example: nodes at 24 (size 100), 124 and 224; removing the one at 124 moves the last
     * to 124 and the append position from 324 to 224.
     */
    private void shiftNodeAddresses(long address, int nodeSize)
            throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException
    {
        for (BandIndexNode node : getBandIndexes(null).values()) {
            if (node.getAddress() > address)
                node.setAddress(node.getAddress() - nodeSize);
        }
        setNextNodeAddress(getNextNodeAddress() - nodeSize);
        writeBandIndexNodes();
    }

    /**
     * Makes sure enough free segments exist before a band is created. It adds up each existing
     * band's shortfall below two used segments, then adds two for the new band. Existing bands
     * using 0, 1 and 5 segments need 2 + 1 + 0 + 2 = 5 free segments. It keeps calling makeSpace
     * until that many are free, and returns null if makeSpace throws StoreException.
     */
    private BandIndex createBand(BandId band)
            throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException
    {
        if (Log.isInfo()) {
            Log.info(this, 1, "New band being created in Store: " + band);
        }
        int neededUnallocatedSegments = 0;
        for (BandId nextBand : getBandIds()) {
            final int numUsedSegments = getNumUsedSegments(nextBand);
            if (numUsedSegments < MIN_NUM_SEGMENTS_PER_BAND)
                neededUnallocatedSegments += MIN_NUM_SEGMENTS_PER_BAND - numUsedSegments;
        }
        neededUnallocatedSegments += MIN_NUM_SEGMENTS_PER_BAND;
        while (getAllocator().getNumFreeSegments() < neededUnallocatedSegments) {
            try {
                makeSpace(band, Collections.<ClusterId>emptySet());
            }
            catch (StoreException e) {
                Log.warning(this, 75, "Cannot add new band to Store: Out of Resources!", e);
                return null;
            }
        }
        if (getAllocator().getNumFreeSegments() < neededUnallocatedSegments)
            return null;
        // The new index is not added to the table here; put does that after the first packet is
        // stored.
        return createBandIndex(band);
    }

    /**
     * Builds an in-memory BandIndex for the band without writing a table node.
     */
    private BandIndex createBandIndex(BandId band)
    {
        if (Log.isDebug()) {
            Log.debug(this, 70, "Creating BandIndex for: " + band);
        }
        BandIndex index = new BandIndex(m_services, band, m_openToRead, null);
        if (Log.isVerbose()) {
            Log.verbose(this, 71, "BandIndex created for: " + band);
        }
        return index;
    }

    protected int getMinimumNumberSegments()
    {
        int numBands = getBandIds().size();
        return getMinimumNumberSegments(numBands);
    }

    /**
     * One segment plus two per band, so 3 bands need 7 segments.
     */
    protected static int getMinimumNumberSegments(final int numBands)
    {
        return 1 + (numBands * MIN_NUM_SEGMENTS_PER_BAND);
    }

    /**
     * Picks the band whose overall time starts earliest, breaking ties by the earlier end. Returns
     * null when there are no bands.
     */
    protected BandIndex findOldestBand() throws StoreException
    {
        BandIndex result = null;
        for (BandId band : getBandIds()) {
            final BandIndex index = getBandIndex(band);
            TimeRange time = index.getOverallTime();
            TimeRange resultTime = result == null ? null : result.getOverallTime();
            if (resultTime == null || time.getStart() < resultTime.getStart() ||
                    (time.getStart() == resultTime.getStart() &&
                            time.getEnd() < resultTime.getEnd())) {
                result = index;
            }
        }
        return result;
    }

    /**
     * Lazily takes the allocator's first segment as the table. If the allocator returns none, this
     * throws IOException.
     */
    private Segment getBandTableSegment()
            throws IOException, SegmentAllocationException
    {
        if (m_segment == null) {
            m_segment = getAllocator().getFirstSegment();
            if (m_segment == null) {
                throw new IOException(
                        "SegmentAllocator has no free segments to give to BandManager!");
            }
            if (Log.isVerbose()) {
                Log.verbose(this, 51,
                        "Allocated Segment #" + m_segment.getSegmentId() + " for BandTable");
            }
        }
        return m_segment;
    }

    @Override
    public boolean hasAvailableSegments()
    {
        return getAllocator().hasAvailableSegments();
    }

    @Override
    public boolean isWrapping()
    {
        // Counts as wrapping once all segments have been used at some point, or when the allocator
        // reports it could not allocate.
        return hasUsedAllSegments() || !getAllocator().wasAbleToAllocate();
    }

    private boolean hasUsedAllSegments()
    {
        // The OR keeps the flag true once set, so the allocator's free count is checked only until
        // it first reaches zero.
        if (!m_usedAllSegments) m_usedAllSegments |= getAllocator().getNumFreeSegments() == 0;
        return m_usedAllSegments;
    }

    @Override
    public Segment getSegment(BandId bandRequestingSegment)
            throws IOException, SegmentAllocationException, StoreException, CorruptedStoreException
    {
        return getSegment(bandRequestingSegment, Collections.<ClusterId>emptySet());
    }

    /**
     * Tries a plain allocation. An UnavailableSegmentException is logged and treated like no
     * segment. It then asks the wrapping strategy to free space, sparing the clusters in
     * excludeFromDelete, and tries once more. The result can still be null.
     */
    @Override
    public Segment getSegment(BandId bandRequestingSegment, Set<ClusterId> excludeFromDelete)
            throws IOException, SegmentAllocationException, StoreException, CorruptedStoreException
    {
        if (Log.isDebug()) {
            Log.debug(this, 1708, "Getting segment for " + bandRequestingSegment);
        }
        Segment segment = null;
        try {
            segment = getAllocator().allocate();
        }
        catch (UnavailableSegmentException e) {
            Log.warning(this, 1717, "Could not allocate new segment: " + e.getMessage());
        }
        // if null, we should use oldest cluster
        if (segment == null) {
            makeSpace(bandRequestingSegment, excludeFromDelete);
            segment = getAllocator().allocate();
        }
        return segment;
    }

    /**
     * Looks up the segment, and falls back to forcing its allocation if it is missing. It then
     * checks that the first bytes equal startId. A mismatch throws CorruptedStoreException, which
     * callers turn into a reindex.
     */
    @Override
    public Segment getSegment(BandId bandId, StoreSegmentId segmentId, byte[] startId)
            throws IOException, SegmentAllocationException, CorruptedStoreException
    {
        Segment segment = getSegment(bandId, segmentId);
        if (segment == null) {
            String label = bandId + ": Segment #" + segmentId;
            Log.error(this, 75, label + " could not be found.  Trying forcibly...");
            segment = getSegmentForcibly(bandId, segmentId);
            if (segment == null) {
                Log.error(this, 76, label + " still could not be found!");
                return null;
            }
        }
        // The seek and read happen under the segment's lock, so other users of the same segment do
        // not move its pointer between them.
        synchronized (segment) {
            segment.seek(0);
            byte[] buffer = new byte[startId.length];
            segment.readFully(buffer);
            if (!Arrays.equals(startId, buffer)) {
                StringBuilder message = new StringBuilder(bandId.toString());
                message.append(": Invalid Segment #");
                message.append(segmentId);
                message.append(". Expected '");
                message.append(Header.makeString(startId));
                message.append("', but got '");
                message.append(Header.makeString(buffer));
                message.append('\'');
                final String messageString = message.toString();
                Log.error(this, 77, messageString);
                throw new CorruptedStoreException(messageString);
            }
        }
        return segment;
    }

    /**
     * Maps the store segment id to the allocator's numeric id; the band is used only for logging.
     */
    @Override
    public Segment getSegment(BandId band, StoreSegmentId segmentId)
    {
        if (Log.isDebug()) {
            Log.debug(this, 60, "Getting Segment for " + segmentId + " for " + band);
        }
        return getAllocator().getSegment(segmentId.getSegmentId());
    }

    @Override
    public Segment getSegmentForcibly(BandId band, StoreSegmentId segmentId)
            throws SegmentAllocationException
    {
        if (Log.isVerbose()) {
            Log.verbose(this, 21,
                    "Allocating Segment #" + segmentId + " for " + band + " forcibly!");
        }
        return getAllocator().getSegmentForcibly(segmentId.getSegmentId());
    }

    /**
     * Any failure while deallocating, checked or not, is rethrown as StoreException naming the
     * segment.
     */
    @Override
    public void freeSegment(final BandId band, final Segment segment)
    {
        try {
            if (Log.isDebug()) {
                Log.debug(this, 61, "Freeing segment #" + segment.getSegmentId() + " for " + band);
            }
            m_deallocatedSegments.increment();
            getAllocator().deallocate(segment);
        }
        catch (final Exception e) {
            throw new StoreException("Cannot free segment #" + segment.getSegmentId(), e);
        }
    }

    /**
     * Rewrites only this band's node, at its existing address, between fresh open and close
     * stamps. Unknown bands are ignored.
     */
    @Override
    public void bandModified(BandId band)
            throws CorruptedStoreException
    {
        try {
            BandIndexNode node = getBandIndexNode(null, band);
            if (node != null) {
                setOpenTime(System.currentTimeMillis());
                writeHeader();
                node.write(getBandTableSegment());
                setCloseTime(System.currentTimeMillis());
                writeHeader();
            }
        }
        catch (IOException e) {
            throwCouldNotUpdateBandManagerTable(band, e);
        }
        catch (SegmentAllocationException e) {
            throwCouldNotUpdateBandManagerTable(band, e);
        }
    }

    private void throwCouldNotUpdateBandManagerTable(final BandId band, final Exception e)
    {
        throw new StoreException("Could not update BandManager table for " + band, e);
    }

    /**
     * ReindexingStoreException passes through unchanged. Any other StoreException from the
     * strategy becomes CorruptedStoreException, so callers treat a failure to free space like
     * corruption.
     */
    void makeSpace(BandId bandIdRequestingSpace, final Set<ClusterId> excludeFromDelete)
            throws IOException, SegmentAllocationException, CorruptedStoreException
    {
        try {
            m_storeWrappingStrategy.makeSpace(this, bandIdRequestingSpace, excludeFromDelete);
        }
        catch (ReindexingStoreException e) {
            throw e;
        }
        catch (StoreException e) {
            throw new CorruptedStoreException("Could not make space for " + bandIdRequestingSpace, e);
        }
    }

    StoreStatistics getStatistics()
    {
        return m_services.getStatistics();
    }

    void logCorruptionDiscovered(CorruptedStoreException e)
    {
        Log.warning(this, 80, "Corruption discovered", e);
    }


    /**
     * Copies the raw cluster segments of the chosen bands and time range from another manager into
     * newly allocated segments here. Null bands means every source band, and a null range means
     * all time. Only segments are copied; no BandIndex or table node is created here.
     */
    void copySegmentsFrom(final ProgressMonitor monitor, final BandManager source, final TimeRange range,
                                 Collection<BandId> bandsToCopy)
            throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException
    {
        final Set<BandId> availableBands = source.getBandIds();
        if (bandsToCopy == null) bandsToCopy = availableBands;
        TimeRange copyRange;
        if (range == null)
            copyRange = new InclusiveExclusiveTimeRange(Long.MIN_VALUE, Long.MAX_VALUE);
        else
            copyRange = range;
        final int numBands = bandsToCopy.size();
        // Integer division: 3 bands give 33% each, which is then split evenly among that band's
        // clusters.
        final float percentPerBand = 100 / (numBands > 0 ? numBands : 1);
        float percentDone = 0;
        for (BandId bandId : bandsToCopy) {
            // A band missing from the source only logs a warning here; the null index check below
            // then skips it.
            if (!availableBands.contains(bandId)) {
                Log.warning(this, 403, LOG_BAND + bandId + " does not exist in source");
            }
            if (Log.isDebug()) {
                Log.debug(this, 400, "Copying Segments for " + bandId);
            }
            BandIndex band = source.getBandIndex(bandId);
            if (band == null) {
                Log.warning(this, 406, bandId + " not available");
                continue;
            }
            final ClusterId[] clusterIds = band.getClusterIds(copyRange);
            if (clusterIds == null || clusterIds.length == 0) {
                Log.debug(this, 402, "No segments in " + bandId + " in " + copyRange);
                monitor.setDone(this);
                continue;
            }
            final float percentPerCluster = percentPerBand / clusterIds.length;
            for (ClusterId clusterId : clusterIds) {
                Segment srcSegment = source.getSegment(bandId, clusterId);
                // Allocating the target may call makeSpace and free older clusters in this store.
                Segment newSegment = getSegment(bandId);
                Log.debug(this, 401,
                        "Copying Segment #" + srcSegment.getSegmentId() + " to new Segment #" +
                                newSegment.getSegmentId());
                newSegment.copyFrom(srcSegment);
                newSegment.flush();
                // After a raw copy the header still holds the source's cluster id, so it is
                // rewritten to match the new segment.
                setClusterIdInSegment(newSegment);

                percentDone += percentPerCluster;
                monitor.setPercentDone(this, (int) percentDone);
            }
        }
        if (!monitor.isDone())
            monitor.setDone(this);
        getAllocator().flush();
    }

    ReindexStatus startReindex()
            throws StoreException
    {
        return startReindex(null, null);
    }

    ReindexStatus startReindex(final ProgressMonitor monitor)
            throws StoreException
    {
        return startReindex(null, monitor);
    }

    /**
     * Logs the corruption and starts a background reindex limited to the band the exception names;
     * a null band means all bands. It throws ReadOnlyStoreException for read-only stores, and
     * ReindexingStoreException if a reindex is already running.
     */
    @Override
    public void startReindex(CorruptedStoreException e, int logNum) throws ReindexingStoreException
    {
        checkIfCanReindex();
        Log.error(this, logNum, "Corruption - " +
                (e.getBandId() == null ? "" : " in " + e.getBandId().toString()) +
                ". Reindexing Store...", e);
        startReindex(e.getBandId(), null);
    }

    private void checkIfCanReindex()
    {
        if (m_openToRead) {
            throw new ReadOnlyStoreException("Cannot reindex a read-only Store", "Cannot reindex");
        }
    }

    /**
     * The status is set before the thread starts, so isReindexInProgress is true at once and any
     * header written meanwhile carries the flag. A caller's monitor gets a child monitor worth
     * 99%.
     */
    ReindexStatus startReindex(BandId band, final ProgressMonitor monitor) throws StoreException
    {
        checkIfCanReindex();
        synchronized (m_reindexMutex) {
            if (isReindexInProgress()) throw new ReindexingStoreException();
            final ProgressMonitor reindexMonitor;
            if (monitor == null) {
                reindexMonitor = new ProgressMonitor(REINDEX);
            }
            else {
                reindexMonitor = new ProgressMonitor(REINDEX, monitor, 99, false);
            }
            setReindexStatus(new ReindexStatus(getDirectory(), reindexMonitor));
            new ReindexerThread(band).start();
            return getReindexStatus();
        }

    }

    /**
     * Polls once a second. Interrupts are swallowed, so the wait ends only when the status is
     * cleared.
     */
    void waitForReindexCompletion()
    {
        while (isReindexInProgress()) {
            try {
                //noinspection BusyWait
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                // ignored
            }
        }
    }

    /**
     * Runs a reindex on the calling thread, reusing the status that startReindex set or creating
     * one. The ReindexerThread and delete use this entry point.
     */
    synchronized void reindex(BandId band) throws StoreException
    {
        checkIfCanReindex();
        if (getReindexStatus() == null) {
            final ReindexStatus status = new ReindexStatus(getDirectory(), !isReindexingWhenOpened());
            setReindexStatus(status);
        }
        reindex(getReindexStatus(), band);
    }


    /**
     * The overloads fill in defaults: a monitor alone means target version 4, and a status alone
     * keeps the current version.
     */
    void reindex(final ProgressMonitor monitor, final BandId band) throws StoreException
    {
        reindex(monitor, band, VERSION_4);
    }

    void reindex(final ProgressMonitor monitor, final BandId band, final int toVersion) throws StoreException
    {
        reindex(new ReindexStatus(getDirectory(), monitor, true), band, toVersion);
    }

    void reindex(final ReindexStatus status, final BandId band) throws StoreException
    {
        reindex(status, band, getCurrentVersion());
    }


    /**
     * A single-band reindex is possible only when a band is named, the status is still in its
     * initial state and the store has a position index; otherwise all bands are rebuilt. Caches
     * and store ids are cleared and the allocator reopened first. If reopening fails, the status
     * is closed and StoreException thrown.
     */
    synchronized void reindex(final ReindexStatus status,
                              final BandId band,
                              final int toVersion) throws StoreException
    {
        ++m_reindexCount;
        checkIfCanReindex();
        boolean reindexAll = (band == null) || !status.isInitState() || !isPositionIndex();
        setReindexStatus(status);
        getStoreIds().clear();
        m_services.getClusterCache().clear();
        m_services.getSpanTableChunkCache().clear();
        activity();
        try {
            getAllocator().reopen();
        }
        catch (IOException | SegmentAllocationException e) {
            status.setError(e);
            status.setDone();
            setReindexStatus(null);
            final String message = "Error trying to reopen file before reindex";
            Log.warning(this, 42, message, e);
            throw new StoreException(message, e);
        }
        // add or drop the position index according to the target version
        if (!isPositionIndex() && isPositionIndex(toVersion)) {
            Log.info(this, 1, "Adding position index to Store during Reindex");
            m_services.setPositionIndexSupported(true);
        }
        if (isPositionIndex() && !isPositionIndex(toVersion)) {
            Log.info(this, 1, "Removing position index from Store during Reindex");
            m_services.setPositionIndexSupported(false);
        }
        // toVersion has no flag bit, so setting it also clears reindexingWhenOpened.
        setCurrentVersion(toVersion);
        reindex(status, band, reindexAll);
    }

    /**
     * Runs the rebuild. It writes the flagged header, flushes open clusters, and then either frees
     * every span table and empties the table or clears just one band's index. It reindexes each
     * cluster segment, closes the indexes and flushes, then reloads the table from disk. Errors
     * are recorded in the status rather than thrown.
     */
    private void reindex(final ReindexStatus status,
                         BandId band,
                         final boolean reindexAll)
    {
        long startMark = MonotonicTime.mark();
        try {
            try {
                writeHeader();
                if (reindexAll) {
                    Log.info(this, 100, "Start Reindexing all bands (" + m_reindexCount + ')');
                    band = null; // prevent mistake
                }
                else {
                    Log.info(this, 101, "Reindexing " + band + '(' + m_reindexCount + ')');
                }
                List<Segment> clusterSegments = new ArrayList<>();

                // A resumed status can skip steps it already finished: flushing open clusters
                // here, and freeing span tables below.
                if (!status.isFlushingOpenClustersDone()) {
                    flushAllOpenClusters(status.setFlushingOpenClusters());
                }
                if (reindexAll) {
                    // When span tables were already freed on an earlier run, only cluster segments
                    // are gathered again. The table is reloaded first if the map is empty.
                    if (status.isFreeSpanTablesDone()) {
                        if (m_bandIndexes == null || m_bandIndexes.isEmpty()) {
                            loadBandIndexes(null);
                        }
                        clusterSegments = getClusterSegments(status.setGettingClusters());
                    }
                    else {
                        int numSpanTables = freeAllSpanTablesAndGetClusterSegments(status.setFreeSpanTables(), clusterSegments);
                        Log.info(this, 102, LOG_ERASED + numSpanTables + LOG_BAND_SPAN_TABLES);
                        // Empties the table so every band is recreated from its clusters by
                        // reindexDataFromCluster.
                        removeAllIndexes();
                    }
                }
                else {
                    try {
                        final BandIndex index = getBandIndex(band);
                        if (index == null) {
                            Log.verbose(this, 114, "No band " + band + " to reindex");
                        }
                        else {
                            index.clearIndex();
                        }
                    }
                    catch (CorruptedStoreException e) {
                        Log.error(this, 109, "Error caught while reindex for " + band, e);
                        // Corruption in the single band's index falls back to a full reindex
                        // through the current-version path, then returns.
                        reindex(status, null);
                        return;
                    }
                    clusterSegments = getClusterSegments(status.setGettingClusters());
                }

                // A stop request returns here, but the outer finally still clears the status and
                // rewrites the header without the flag.
                if (status.isStopped()) return;
                if (!clusterSegments.isEmpty()) {
                    if (Log.isDebug()) {
                        Log.debug(this, 103, clusterSegments.size() + " Segments queued for processing...");
                    }
                    final long clustersStartMark = MonotonicTime.mark();
                    final int numClusters = reindexClusters(status, clusterSegments, band, reindexAll);
                    final long clusterTime = MonotonicTime.elapsedMillis(clustersStartMark);
                    Log.info(this, 104, "Restored " + numClusters +
                            " Clusters of data" + (reindexAll ? "." : LOG_FOR + band) + " in " +
                            clusterTime + "ms (" + (numClusters > 0 ? Long.toString(clusterTime / numClusters) : "unknown") +
                            "ms/Cluster)");

                    // A full reindex closes every rebuilt index. A single-band pass closes only
                    // that band and rewrites the table, since its node may have changed.
                    if (reindexAll) {
                        flush();
                        status.setFinalizing();
                        for (BandId bandId : getBandIndexes(null).keySet()) {
                            final BandIndex bandIndex = getBandIndex(bandId);
                            bandIndex.close();
                        }
                    }
                    else {
                        final BandIndex bandIndex = getBandIndex(band);
                        if (bandIndex != null) {
                            bandIndex.close();
                        }
                        writeBandIndexNodes();
                    }
                    getAllocator().flush();
                    flush();
                }
                else {
                    // No cluster segments left for a single band means it has no data, so its
                    // index and node are removed.
                    if (!reindexAll) {
                        final BandIndex index = getBandIndex(band);
                        if (index != null) {
                            index.delete();
                            removeBand(band);
                        }
                    }
                }
            }
            catch (Exception e) {
                Log.error(this, 106, "Error during Reindex: ", e);
                status.setError(e);
            }
            if (status.isStopped()) return;

            // Reloading from disk replaces the in-memory map with what was just written. It then
            // warms each band's cluster end times with 98% of this stage's progress.
            final ProgressMonitor reloadMonitor = status.setReloadingIndex();
            try {
                loadBandIndexes(null);
                reloadMonitor.incrementPercentDone(this, 1, false);
                writeHeader();
                loadClusterEndTimes(new ProgressMonitor(reloadMonitor, 98, false));
            }
            catch (Exception e) {
                Log.error(this, 107, "Error finishing Reindex", e);
                status.setError(e);
            }
            finally {
                reloadMonitor.setDone(this);
            }
        }
        finally {
            // Always runs, even after a stop or an error: the span-table cache is cleared and the
            // status closed and dropped. The header is then rewritten without the reindex flag.
            try {
                m_services.getSpanTableChunkCache().clear();
                status.setDone();
                setReindexStatus(null);
                writeHeader();
            }
            catch (IOException e) {
                logErrorAfterReindex(e);
            }
            catch (SegmentAllocationException e) {
                logErrorAfterReindex(e);
            }
            Log.info(this, 105,
                    REINDEX + (reindexAll ? "" : LOG_FOR + band) + " Complete in " +
                            Time.millisToSeconds(MonotonicTime.elapsedMillis(startMark)) + " seconds");
        }

    }

    /**
     * Calls getClustersEndTimes on every band and discards the result, with one progress increment
     * per band. The monitor is marked done even on failure.
     */
    private void loadClusterEndTimes(final ProgressMonitor monitor)
            throws StoreException, CorruptedStoreException, IOException
    {
        final Set<BandId> availableBands = getBandIds();
        if (monitor != null) monitor.setNumIncrements(availableBands.size());
        try {
            for (BandId band : availableBands) {
                try {
                    final BandIndex bandIndex = getBandIndex(band);
                    bandIndex.getClustersEndTimes();
                }
                finally {
                    if (monitor != null)
                        monitor.increment(this, false);
                }
            }
        }
        finally {
            if (monitor != null)
                monitor.setDone(this);
        }
    }

    private void logErrorAfterReindex(final Exception e)
    {
        Log.error(this, 106, "Error after Reindex", e);
    }

    /**
     * Flushes the current cluster of each band so its packets are on disk before segments are
     * scanned. Failures for one band are logged and the rest continue. Only the total packet count
     * is logged.
     */
    private void flushAllOpenClusters(final ProgressMonitor monitor)
    {
        long totalPackets = 0;
        try {
            if (getBandIndexes(null).isEmpty()) return;
            final ProgressMonitor subMonitor = new ProgressMonitor(monitor, 100);
            subMonitor.setNumIncrements(getBandIndexes(null).size());
            Log.info(this, 200, "Flushing all open Clusters");
            for (BandId bandId : getBandIndexes(null).keySet()) {
                try {
                    final BandIndex bandIndex = getBandIndex(bandId);
                    final Cluster cluster = bandIndex.getCurrentCluster(false);
                    if (cluster != null) {
                        int numPackets = cluster.flush(false, 0L);
                        if (Log.isVerbose()) {
                            Log.verbose(this, 202,
                                    LOG_FLUSHED + numPackets + " packets in " + cluster.getClusterId() + LOG_FOR + bandId);
                        }
                        totalPackets += numPackets;
                    }
                }
                catch (Exception e) {
                    Log.warning(this, 201, "Could not flush current cluster for " + bandId, e);
                }
                finally {
                    subMonitor.increment(this, false);
                }
            }
        }
        catch (Exception e) {
            Log.warning(this, 203, "Could not flush current clusters", e);
        }
        Log.info(this, 204, LOG_FLUSHED + totalPackets + " for current Clusters");
    }

    /**
     * Callbacks for processAllSegments, one per segment type that needs handling.
     */
    private interface SegmentProcessor
    {
        void processClusterSegment(int segmentId)
                throws IOException;

        void processSpanTableSegment(int segmentId)
                throws SegmentAllocationException;
    }

    /**
     * Reads the header of every segment from id 1 up to the allocator's count, in ascending order.
     * Table and free segments are skipped, clusters and span tables go to the processor, and
     * segments with an unknown header are deallocated. An I/O or allocation failure is logged,
     * stored on the monitor and rethrown, ending the scan. Segments whose header reads as null are
     * passed over.
     */
    private void processAllSegments(final ProgressMonitor monitor, final SegmentProcessor processor)
            throws IOException, SegmentAllocationException
    {
        int numSegments = getAllocator().getNumSegments();
        monitor.setNumIncrements(numSegments);
        try {
            for (int segmentId = 1; segmentId <
                    numSegments; ++segmentId) {
                try {
                    byte[] segmentHeader = getAllocator().readSegmentHeader(segmentId);
                    if (segmentHeader != null) {
                        // index of the matching entry in SEGMENT_HEADERS
                        int segmentType = Header.whichID(segmentHeader, SEGMENT_HEADERS);
                        switch (segmentType) {
                            case 0: // band table
                            case 3: // free segment
                                break;
                            case 1: // cluster
                                processor.processClusterSegment(segmentId);
                                break;
                            case 2: // band span table
                                processor.processSpanTableSegment(segmentId);
                                break;
                            default:
                                String readString = Header.makeString(segmentHeader);
                                Log.warning(this, 130,
                                        "Unknown header for Segment #" + segmentId + ": '" +
                                                readString + '\'');
                                final Segment segment = getAllocator().getSegment(segmentId);
                                getAllocator().deallocate(segment);
                                break;
                        }
                        // In verbose mode, progress is reported every 1024 segments.
                        if (Log.isVerbose() && segmentId % 1024 == 0) {
                            monitor.reportProgress(this, Log.VERBOSE, "Inspected " + segmentId + " of " +
                                    numSegments + " segments so far...");
                        }
                    }
                }
                catch (IOException e) {
                    logErrorAnalyzingSegment(monitor, segmentId, e);
                    throw e;
                }
                catch (SegmentAllocationException e) {
                    logErrorAnalyzingSegment(monitor, segmentId, e);
                    throw e;
                }
                finally {
                    monitor.increment(this, false);
                }
            }
        }
        finally {
            monitor.setDone(this);
        }
    }

    private void logErrorAnalyzingSegment(final ProgressMonitor monitor, final int segmentId, final Exception e)
    {
        Log.error(this, 19, "Error analyzing Segment #" + segmentId, e);
        monitor.setException(e);
    }

    /**
     * Collects cluster segments in ascending id order and leaves span tables alone.
     * reindexClusters relies on that order to resume.
     */
    private List<Segment> getClusterSegments(final ProgressMonitor monitor)
            throws IOException, SegmentAllocationException
    {
        final List<Segment> clusters = new ArrayList<>();
        processAllSegments(monitor, new SegmentProcessor() {

            @Override
            public void processClusterSegment(final int segmentId)
            {
                final Segment segment = getAllocator().getSegment(segmentId);
                clusters.add(segment);
            }

            @Override
            public void processSpanTableSegment(final int ignore)
            {
                // ignored;
            }
        });
        return clusters;
    }

    /**
     * Reads the cluster header at offset 0. If its cluster id names a different segment, as after
     * a raw copy or move, the header is rewritten with the id for this segment and flushed.
     */
    private void setClusterIdInSegment(Segment segment)
            throws IOException
    {
        segment.seek(0);
        final ClusterHeader clusterHeader = new ClusterHeader(getStoreIds(), segment);
        if (clusterHeader.getClusterId().getSegmentId() != segment.getSegmentId()) {
            clusterHeader.setClusterId(getStoreIds().getClusterId(segment.getSegmentId()));
            segment.seek(0);
            clusterHeader.write(segment, true);
            segment.flush();
        }
    }

    private StoreSegmentIds getStoreIds()
    {
        return m_services.getStoreIds();
    }

    /**
     * Accepts segments starting with the table, cluster or span table id; free segments are not in
     * this list.
     */
    public static SegmentValidator getSegmentValidator()
    {
        return new HeaderSegmentValidator(new byte[][]{START_ID, ClusterHeader.START_ID,
                BandSpanTable.START_ID});
    }


    /**
     * Deallocates every span table segment and collects the cluster segments in one scan. The read
     * cache drops to 32 during the scan and is restored afterwards. Returns the number of span
     * tables freed.
     */
    private int freeAllSpanTablesAndGetClusterSegments(final ProgressMonitor monitor, final List<Segment> clusterSegments)
            throws IOException, SegmentAllocationException
    {
        int readCacheSize = getAllocator().getReadCacheSize();
        getAllocator().setBufferSizes(getAllocator().getWriteBufferSize(), 32);
        final Counter numSpanTables = new Counter();
        processAllSegments(monitor, new SegmentProcessor() {
            @Override
            public void processClusterSegment(final int segmentId)
            {
                Segment segment = getAllocator().getSegment(segmentId);
                clusterSegments.add(segment);
            }

            @Override
            public void processSpanTableSegment(final int segmentId) throws SegmentAllocationException
            {
                Segment segment = getAllocator().getSegment(segmentId);
                getAllocator().deallocate(segment);
                numSpanTables.increment();
            }
        });
        try {
            return numSpanTables.get();
        }
        finally {
            getAllocator().setBufferSizes(getAllocator().getWriteBufferSize(), readCacheSize);
        }
    }

    /**
     * Leaves a table holding only the header and the zero terminator, with the append position
     * back at offset 24.
     */
    private void removeAllIndexes()
            throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException
    {
        initBandIndexes();
        setNextNodeAddress(BAND_TABLE_HEADER_LENGTH);
        writeBandIndexNodes();
    }

    /**
     * Rebuilds indexes from each cluster segment and returns the number of segments handled. A
     * cluster with no band is freed, and clusters of other bands are skipped unless every band is
     * being rebuilt. These continue statements sit inside the try, so they still count as restored
     * and are marked done.
     */
    private int reindexClusters(final ReindexStatus status,
                                final List<Segment> segments,
                                final BandId band,
                                final boolean reindexAll)
    {
        status.setReindexClusters(segments.size());
        int numClustersRestored = 0;
        long totalPackets = 0;
        long startMark = MonotonicTime.mark();
        for (Iterator<Segment> it = segments.iterator(); it.hasNext(); ) {
            Segment segment = it.next();
            // Segments up to the last completed id are skipped, so a resumed reindex continues
            // after it. This relies on the list being in ascending segment order, as
            // processAllSegments produces it.
            if (segment.getSegmentId() <= status.getCompletedSegmentId())
                continue;
            try {
                Cluster cluster = new Cluster(null, segment, m_services.getActivity(), m_services.getStoreIds());
                BandId clusterBandName = cluster.getBandId();
                if (clusterBandName == null) {
                    Log.warning(this, 158, cluster.getClusterId().toString() + " has no data to reindex");
                    freeSegment(null, getSegment(null, cluster.getClusterId()));
                    continue;
                }
                if (!(reindexAll ||
                        band == null ||
                        clusterBandName.equals(band))) {
                    continue;
                }

                if (Log.isDebug()) {
                    Log.debug(this, 141, "Reindex " + status.getPercentDone() + "% complete...");
                }
                try {
                    // When the store runs out of space, the next queued segment is freed (losing
                    // its data) and this cluster is tried once more. The freed segment is taken
                    // off the iterator, so it is never processed.
                    totalPackets += reindexDataFromCluster(cluster);
                }
                catch (StoreOutOfResourcesException e) {
                    // make sure there are available segments to continue
                    if (it.hasNext()) {
                        Segment segmentToFree = it.next();
                        Log.warning(this, 142,
                                "Deleting Cluster #" + segmentToFree.getSegmentId() +
                                        " because we cannot determine which segment to free.  Unknown data lost.");
                        freeSegment(null, segmentToFree);
                        totalPackets += reindexDataFromCluster(cluster);
                    }
                }
            }
            catch (Exception e) {
                Log.error(this, 113, "Error while recovering Cluster #" +
                        segment.getSegmentId() + ".  Data lost.", e);
            }
            finally {
                // Progress is logged every 500 clusters. Each finished segment id is recorded in
                // the status so a resumed reindex can skip it.
                if (++numClustersRestored % 500 == 0) {
                    logReindexedClusters(numClustersRestored, totalPackets, startMark);
                }
                status.setClusterDone(segment.getSegmentId());
                activity();
                if (status.isStopped()) break;
            }
        }
        logReindexedClusters(numClustersRestored, totalPackets, startMark);
        return numClustersRestored;
    }

    private void logReindexedClusters(final int numClustersRestored,
                                      final long totalPackets,
                                      final long startMark)
    {
        final long elapsedMillis = MonotonicTime.elapsedMillis(startMark);
        // numClustersRestored is zero when a resumed reindex skips every segment.
        final long avgMillisPerCluster = numClustersRestored > 0 ? elapsedMillis / numClustersRestored : 0;
        Log.info(this, 156, "Reindexed " + numClustersRestored + " Clusters so far (" +
                NumberFormat.getIntegerInstance().format(totalPackets) +
                " packets) " + avgMillisPerCluster + " ms/Cluster");
    }

    /**
     * Adds one cluster's packet ranges to its band's index, creating the band with a table node
     * and a new span table if none exists. Empty clusters are freed and count 0.
     * StoreOutOfResourcesException is rethrown for reindexClusters to handle; any other failure is
     * logged and counts 0 packets.
     */
    private int reindexDataFromCluster(Cluster cluster)
    {
        if (m_openToRead) return 0;
        if (Log.isDebug()) {
            Log.debug(this, 150, "Reading data from " + cluster.getLabel());
        }
        try {
            BandId band = cluster.getBandId();
            PacketRangeList<PositionPacketRange> availableRanges = cluster.getAvailableRangesWithPosition();
            if (band == null || availableRanges == null || availableRanges.size() < 1) {
                // empty cluster with no data - Free for later
                Log.info(this, 157, cluster.getLabel() + ": is empty - freeing it for future use");
                freeSegment(null, getSegment(null, cluster.getClusterId()));
                return 0;
            }
            BandIndex index = getBandIndex(band);
            if (index == null) {
                index = createBandIndex(band);
                if (index == null) {
                    Log.error(this, 160, "Cannot create index for band: " + band + ". Out of Resources!");
                    return 0;
                }
                addBandIndex(index);
                // The table is rewritten as soon as a band is added, so the new node is on disk
                // before the band's data is indexed.
                writeBandIndexNodes();
                index.createAndSetNewCurrentSpanTable(Collections.<ClusterId>emptySet());
            }
            index.setCurrentCluster(cluster);
            int numPackets = cluster.getNumPackets();
            index.addIndexForCluster(availableRanges, cluster.getClusterId(), numPackets);
            index.flush();
            if (Log.isVerbose()) {
                Log.verbose(this, 155, cluster.getLabel() + ": Reindexed " + numPackets + " packets");
            }
            return numPackets;
        }
        catch (StoreOutOfResourcesException e) {
            throw e;
        }
        catch (Exception e) {
            Log.error(this, 153, "Could not reindex " + cluster.getLabel(), e);
            return 0;
        }
    }

    @Override
    public boolean isReindexInProgress()
    {
        return getReindexStatus() != null;
    }

    /**
     * Returns -1 when no reindex is running; otherwise 100 minus the status's percentage.
     */
    public int getReindexPercentLeft()
    {
        return getReindexStatus() == null ? -1 : 100 - getReindexStatus().getPercentDone();
    }

    /**
     * Clearing the status closes the previous one first; setting a new one does not close the old.
     */
    void setReindexStatus(final ReindexStatus status)
    {
        if (status == null && m_reindexStatus != null)
            m_reindexStatus.close();
        m_reindexStatus = status;
    }

    ReindexStatus getReindexStatus()
    {
        return m_reindexStatus;
    }

    ProgressMonitor getReindexMonitor()
    {
        return m_reindexStatus == null ? null : m_reindexStatus.getProgressMonitor();
    }

    public int getReindexCount()
    {
        return m_reindexCount;
    }

    /**
     * Starts a thread that waits for any reindex to finish, then calls makeSpace if no free
     * segment remains. Exceptions end that thread and do not reach the caller.
     */
    void waitForReindexCompletionThenFreeSegment(final BandId bandIdRequestingSpace)
    {
        Thread thread = new Thread("WaitForReindex") {
            @Override
            public void run()
            {
                waitForReindexCompletion();
                try {
                    if (getAllocator().getNumFreeSegments() < 1) {
                        makeSpace(bandIdRequestingSpace, Collections.<ClusterId>emptySet());
                    }
                }
                catch (final StoreException e) {
                    throw e;
                }
                catch (Exception e) {
                    throw new StoreException(e);
                }
            }
        };
        thread.start();
    }

    /**
     * Runs reindex(BandId) on its own thread. The name uses the reindex count before this run
     * increments it.
     */
    private class ReindexerThread extends Thread
    {
        private final BandId m_band;

        public ReindexerThread(BandId band)
        {
            super("Reindexer-" + m_reindexCount);
            m_band = band;
        }

        @Override
        public void run()
        {
            super.run();
            reindex(m_band);
        }
    }

    /**
     * Packs cluster segments into the lowest free slots, then rebuilds all indexes. The steps are:
     * flush open clusters (5%), free span tables and collect clusters (10%), move clusters (40%),
     * full reindex (45%). It returns at once when the allocator is not fragmented.
     */
    void defragment(final ProgressMonitor monitor)
            throws IOException, SegmentAllocationException, StoreException
    {
        if (!getAllocator().isFragmented()) {
            Log.verbose(this, 698, "Not fragmented");
            monitor.setDone(this);
            return;
        }
        Log.info(this, 600, "Defragmenting...");
        flushAllOpenClusters(new ProgressMonitor(monitor, 5));
        List<Segment> clusters = new ArrayList<>();

        int numSpanTables = freeAllSpanTablesAndGetClusterSegments(new ProgressMonitor(monitor, 10), clusters);
        if (Log.isDebug()) {
            Log.debug(this, 601, "Erased " + numSpanTables + " Band Span Tables");
        }
        // notify that we are 15% done so far...
        monitor.setPercentDone(this, 15);

        // Free slots are read after the span tables were freed, so those segments can receive
        // clusters too.
        final int[] freeSegments = getAllocator().getFreeSegments();
        int nextFreeSegmentIndex = 0;
        final ProgressMonitor perClusterMonitor = new ProgressMonitor(monitor, 40);
        perClusterMonitor.setNumIncrements(clusters.size());
        int numSegmentsMoved = 0;
        // Moves clusters from the highest id down into free slots from the lowest up, while the
        // cluster sits at or above the slot. Example: clusters 2, 5 and 9 with free slots 3 and 4
        // move 9 to 3 and 5 to 4, then stop.
        for (int i = clusters.size() - 1; i > -1; --i) {
            Segment segment = clusters.get(i);
            // It also stops once every free slot is taken; the slots the moved clusters left are
            // then all above the rest.
            if (nextFreeSegmentIndex < freeSegments.length &&
                    segment.getSegmentId() >= freeSegments[nextFreeSegmentIndex]) {
                Segment newSegment = getAllocator().allocate(freeSegments[nextFreeSegmentIndex++]);
                if (Log.isDebug()) {
                    Log.debug(this, 602, "Moving Cluster #" + segment.getSegmentId() + " to #" +
                            newSegment.getSegmentId());
                }
                newSegment.copyFrom(segment);
                getAllocator().deallocate(segment);
                setClusterIdInSegment(newSegment);
                ++numSegmentsMoved;
                perClusterMonitor.increment(this, false);
            }
            else {
                if (Log.isDebug()) {
                    Log.debug(this, 603, "Cluster #" + segment.getSegmentId() + " to #" +
                            clusters.get(0).getSegmentId() +
                            " not being moved");
                }
                break;
            }
        }
        // After the moves, allocation restarts from the beginning. The reindex rebuilds span
        // tables and the band table from the clusters' new locations.
        getAllocator().resetNextAllocation();
        final ReindexStatus status = new ReindexStatus(getDirectory(),
                new ProgressMonitor(monitor, 45), true);
        reindex(status, null);
        if (!monitor.isDone())
            monitor.setDone(this);
        Log.info(this, 699, "Defragment complete: " + numSegmentsMoved + " clusters moved");
    }
}
