package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.BoundedPosition;
import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.positiontr.PositionPacketRange;
import ca.syberia.geographic.positiontr.PositionTimeRange;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListBuilder;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerances;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.io.Header;
import ca.syberia.io.Segment;
import ca.syberia.io.SegmentAllocationException;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.matcher.NpPacketMatcher;
import ca.syberia.range.AvailabilitySummary;
import ca.syberia.range.CheckedPacketRangeHandler;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.EmptyTimeRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.InconsistentPacketRangeException;
import ca.syberia.range.IntRangeList;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeHandler;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SeparatePacketRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.ClusterDeletedException;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.InvalidDataException;
import ca.syberia.store.exception.InvalidSpanException;
import ca.syberia.store.exception.ReadOnlyStoreException;
import ca.syberia.store.exception.StoreBusyException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.handler.MatchingPacketFinder;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.store.handler.availability.TimeStoredInSpansBuilder;
import ca.syberia.store.ids.ClusterId;
import ca.syberia.store.ids.SpanTableId;
import ca.syberia.store.ids.StoreSegmentId;
import ca.syberia.store.ids.StoreSegmentIds;
import ca.syberia.store.listener.DuplicateRetxPacketReceivedNotification;
import ca.syberia.store.listener.PacketRangesDeletedNotification;
import ca.syberia.store.listener.PacketsDeletedFromBandNotification;
import ca.syberia.store.listener.PacketsDeletedNotification;
import ca.syberia.store.listener.PositionWindowCompleteNotification;
import ca.syberia.store.listener.StoreNotifier;
import ca.syberia.store.spans.BandSpan;
import ca.syberia.store.spans.BandSpanFactory;
import ca.syberia.store.spans.PositionBandSpan;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Counter;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.LongCounter;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.PlatformHelper;
import ca.syberia.util.StringHelper;
import ca.syberia.util.Time;
import ca.syberia.util.TimingBreakdown;
import ca.syberia.util.logging.LogMessageThrottle;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.util.statistics.StatisticsHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class BandIndex {

  /**
   * Message used where a TooManyGapsInStoreException reaching getNumSegments, getClusterIds or
   * getUsingSequenceAndTime is rewrapped as a StoreException.
   */
  private static final String IMPOSSIBLY_GOT_TOO_MANY_GAPS_EXCEPTION = "Impossibly got TooManyGapsException";
  /**
   * Milliseconds put may wait for the band lock before it logs a warning; the wait is measured
   * from just before the synchronized block, so it covers only the time spent acquiring the lock.
   */
  static final int THRESHOLD_GET_LOCK = 5000;
  /**
   * Upper bound on how far the span table's last write sequence number may run ahead of the
   * Cluster's in verifyLastWrites; positive numbers are logged there through a date format, and a
   * gap of 300000 or more marks the pair as out of sync.
   */
  private static final long MAXIMUM_FLUSH_TIME_ALLOWED = 300000L;
  /**
   * Bytes taken by the short that prefixes the band id in write; it is added to the id length
   * before the alignment padding is computed, and it is counted again in getSize.
   */
  private static final int SIZE_OF_BAND_ID_LENGTH = 2;
  /**
   * Largest sequence span (last minus first) of a request that still gets an on-demand Cluster
   * index in shouldCreateClusterIndex: a request for 100..109 gives 9 and qualifies, while
   * 100..110 gives 10 and does not.
   */
  private static final int CLUSTER_INDEX_CREATION_SEQUENCE_THRESHOLD = 10;

  /**
   * Fixed part of the header that write produces: 4-byte marker, 4-byte packet count, two 8-byte
   * times, two reserved 4-byte zeros, then used segments, span table id and Cluster id at 4 bytes
   * each, which is 4+4+16+8+12 = 44.
   */
  private static final int BAND_INDEX_HEADER_BASE_LENGTH = 44;

  static final short SIZE_OF_BANDID_LENGTH = 2;
  /**
   * Zero bytes that write copies as alignment padding after the band id; at most these four bytes
   * can be written, so the padding returned by alignSkip has to fit in them.
   */
  static final byte[] PADDING = new byte[]{0, 0, 0, 0};

  /**
   * Kind of packet ranges this band holds, fixed by the first packet or range that is indexed;
   * each value carries the four-byte marker that write puts at the start of the band header and
   * that read uses to pick the type back out.
   */
  enum RangeType {
    UNKNOWN(new byte[]{'C', 'H', 'I', 'X'}),
    CONTIGUOUS(new byte[]{'B', 'I', 'X', 'C'}),
    SEPARATE(new byte[]{'B', 'I', 'X', 'S'}),;

    private byte[] m_startId;

    RangeType(byte[] startId) {
      m_startId = startId;
    }

    byte[] getStartId() {
      return m_startId;
    }
  }

  /**
   * Number of marker bytes read back in read; it matches the four-byte arrays held by RangeType.
   */
  private static final int START_ID_LENGTH = 4;

  /**
   * When exactly this many segments are in use, isOnlyOneClusterLeft answers true without
   * inspecting any span table.
   */
  private static final int NUM_SEGMENTS_TO_GUARANTEE_LAST_CLUSTER = 2;
  /**
   * When more segments than this are in use, isOnlyOneClusterLeft answers false; with fewer
   * segments, other than exactly the guarantee count, it inspects the span tables.
   */
  private static final int NUM_SEGMENTS_TO_POSSIBLY_BE_LAST_CLUSTER = 3;
  /**
   * Milliseconds a deleteCluster may take before its timing breakdown is reported; the limit is
   * higher when PlatformHelper reports Gcj.
   */
  private static final int LOG_THRESHOLD_DELETE_CLUSTER_MS = PlatformHelper.isGcj() ? 20000 : 5000;
  /**
   * Marker for an unset sequence number, segment id or packet count; write stores it when there is
   * no current span table or Cluster, and m_numPackets holds it until the count is summed from
   * disk.
   */
  static final int NULL_INT = -1;
  private static final String LOG_LAST_FLUSH_ID = " last flush ID: ";
  private static final String LOG_LAST_FLUSHED_AT = " last flushed at: ";
  /**
   * When verbose logging is on, a duplicate report is logged whenever the duplicate counter's
   * value is a multiple of this, such as 100 or 200.
   */
  private static final int LOG_DUPLICATE_PACKETS_FREQUENCY = 100;
  final StoreServices m_services;
  private final BandCache m_cache;
  /**
   * Segments held by this band, Clusters and span tables together; getNewSegment and
   * addIndexForCluster add one, deleteSegment removes one, and delete expects the count to reach
   * zero.
   */
  private volatile int m_numUsedSegments;
  private final BandId m_bandId;
  /**
   * Serialized band id, computed once so that write and getSize agree on its length.
   */
  private final byte[] m_bandIdBytes;
  private final BandPositionTracker m_positionTracker;
  /**
   * Earliest start and latest end over every indexed packet, held in the range class that matches
   * m_rangeType; a Long.MAX_VALUE start with a Long.MIN_VALUE end marks an empty band, which
   * getOverallTime reports as EmptyTimeRange.
   */
  private volatile PacketRange m_overallRange;

  /**
   * Stays UNKNOWN until the first packet or range is indexed; read restores it from the header
   * marker.
   */
  private volatile RangeType m_rangeType = RangeType.UNKNOWN;

  /**
   * Time-to-chunk lookup over span tables, filled lazily by getMetaIndex(true) and handed to every
   * BandSpanTable that this class creates or opens.
   */
  private final MetaBandIndex m_metaBandIndex = new MetaBandIndex();
  /**
   * Open current Cluster, loaded lazily from m_currentClusterId by getCurrentCluster; null until
   * it is loaded and again after deleteCluster removes it.
   */
  private volatile Cluster m_currentCluster;
  /**
   * Id of the Cluster receiving new packets; write persists it, so changes go through
   * setCurrentClusterId, which tells the space manager that the band changed.
   */
  private volatile ClusterId m_currentClusterId;
  /**
   * Cluster of the last span put by updateIndex or addIndexForCluster.
   */
  private volatile ClusterId m_prevPacketClusterId;
  /**
   * Loaded current span table at the head of the backward chain; it is loaded lazily from
   * m_currentSpanTableId and is never placed in m_spanTableCache.
   */
  private volatile BandSpanTable m_currentSpanTable;
  private volatile SpanTableId m_currentSpanTableId;
  /**
   * Iterable view of the band's span tables, used wherever every table must be visited;
   * deleteUnusedSpanTables relinks the chain in its iteration order.
   */
  private final SpanTableCollection m_spanTables;
  /**
   * Cache of opened non-current span tables; openAndCacheSpanTable fills it and
   * deleteUnusedSpanTables evicts the tables it deletes.
   */
  private final SpanTableCache m_spanTableCache = new SpanTableCache();
  /**
   * Total packet count, or NULL_INT when unknown; getNumPackets sums it from disk on demand, and
   * incremental changes are skipped while it is unknown so a later sum starts clean.
   */
  private volatile int m_numPackets = NULL_INT;
  /**
   * With m_prevLivePacketTime, the sequence number and time of the last live packet that put
   * handled without finding a duplicate; shouldCheckLivePacketDuplication compares each new live
   * packet with them.
   */
  private volatile int m_prevLivePacketSequenceNumber = NULL_INT;
  private volatile long m_prevLivePacketTime = -1;
  /**
   * When set, reconstructSpansForCluster refuses to rebuild and throws ReadOnlyStoreException.
   */
  private volatile boolean m_readOnly;
  /**
   * Starts true so the first flush writes; every change sets it, and only a flush that completes
   * clears it.
   */
  private volatile boolean m_needsFlush = true;
  /**
   * Cluster end times used to find the oldest Cluster; cleared whenever an index rebuild may have
   * left it stale.
   */
  private final ClusterEndTimes m_clusterEndTimesCache = new ClusterEndTimes();
  private final DuplicateRetxPacketReceivedNotification m_duplicatePacketReceivedNotification;
  /**
   * Issues the number stamped on a Cluster and its span table during the same flush;
   * verifyLastWrites seeds it from the numbers found on disk.
   */
  private final WriteSequenceNumberGenerator m_writeSequenceNumberGenerator = new WriteSequenceNumberGenerator();
  /**
   * Step timings of a single putPacketNoMatterWhat call; reset when the call starts and checked
   * against 30000 ms when it ends.
   */
  private final TimingBreakdown m_putTimings = new TimingBreakdown("BandIndex.put");
  /**
   * Sum of span durations in non-current Clusters, or -1 until getTimeStored first computes it;
   * while it is known, deleteCluster subtracts from it and setCurrentCluster adds to it.
   */
  private long m_timeStoredInNonCurrentClusters = -1;
  /**
   * Duplicate checks run processAvailability over this band's own spans through this supplier,
   * which also reports how many chunks its last lookup touched; put records that count with each
   * check.
   */
  private final BandIndexAvailabilitySupplierForDuplicatePacketChecks m_supplierForDuplicateChecks = new BandIndexAvailabilitySupplierForDuplicatePacketChecks(this);
  private final ProcessAvailability<BandSpan> m_duplicatePacketChecker = new ProcessAvailability<BandSpan>(m_supplierForDuplicateChecks);
  /**
   * Span-table-full strategies: normal puts move on to a fresh span table, while rebuilds treat a
   * full table as corruption.
   */
  final SpanTableFullStrategy m_defaultSpanTableFullStrategy = new CreateNewCurrentSpanTableFullStrategy();
  final SpanTableFullStrategy m_reconstructingSpanTableFullStrategy = new CorruptionWhenSpanTableFullStrategy();
  private final BandSpanFactory m_spanFactory;
  /**
   * Forwards completed position windows from PositionBandSpan to the store notifier; the supplier
   * below hands it out only while that notification is enabled.
   */
  final PositionWindowCompleteNotifier m_positionWindowCompleteNotifier = new PositionWindowCompleteNotifier();
  private final StoreServices.WindowCompleteObserverSupplier m_windowCompleteSupplier = new PositionWindowCompleteNotifierSupplier();
  /**
   * Duplicates found by put; with m_totalPackets it forms the duplicates statistic.
   */
  private final LongCounter m_duplicatePackets = new LongCounter(0);
  /**
   * Counts every put call in a finally block, whether the packet was stored, dropped as a
   * duplicate or failed.
   */
  private volatile long m_totalPackets = 0;
  /**
   * Throttles the no-matching-packets warning in checkAndFixPreviouslyUndetectedSequenceReset on a
   * 30-second window.
   */
  private final LogMessageThrottle m_noMatchingPackets = new LogMessageThrottle(Time.secondsToMillis(30));

  /**
   * Creates an empty index for a new band, with no current Cluster or span table and no used
   * segments.
   */
  protected BandIndex(StoreServices services, BandId bandId, boolean readOnly, CorruptedStoreReindexer reindexer)
          throws StoreException {
    m_services = services;
    m_spanTables = new SpanTableCollection(this, reindexer);
    m_readOnly = readOnly;
    m_cache = new BandCache();
    // m_rangeType is still UNKNOWN here, so this builds a SeparatePacketRange holding the empty
    // MAX/MIN sentinels.
    initOverallRange();
    m_bandId = bandId;
    m_bandIdBytes = getBandIdBytes(m_bandId);
    m_spanFactory = services.createSpanFactory(m_windowCompleteSupplier);
    m_positionTracker = services.getPositionTrackerFactory().createTracker();
    setNumUsedSegments(0);
    m_duplicatePacketReceivedNotification = new DuplicateRetxPacketReceivedNotification(getBandId());
  }

  /**
   * Restores an index from a band header written by write. read fills in the range type, packet
   * count, overall range, position tracker, used-segment count and current ids. The Cluster and
   * span table themselves load lazily on first use.
   */
  public BandIndex(StoreServices services, DataInput in, int fromVersion, boolean readOnly,
                   CorruptedStoreReindexer reindexer) throws IOException, StoreException {
    m_services = services;
    m_spanTables = new SpanTableCollection(this, reindexer);
    m_readOnly = readOnly;
    m_cache = new BandCache();
    m_spanFactory = services.createSpanFactory(m_windowCompleteSupplier);
    // The tracker has to exist before read runs, because read loads its state from the stream.
    m_positionTracker = services.getPositionTrackerFactory().createTracker();
    m_bandId = read(in, fromVersion);
    m_bandIdBytes = getBandIdBytes(m_bandId);
    m_duplicatePacketReceivedNotification = new DuplicateRetxPacketReceivedNotification(getBandId());
  }

  /**
   * Same as the full constructor, with no CorruptedStoreReindexer handed to the span table
   * collection.
   */
  BandIndex(StoreServices services, BandId bandId, boolean readOnly) {
    this(services, bandId, readOnly, null);
  }

  public BandIndex(StoreServices services, DataInput in, int fromVersion, boolean readOnly) throws StoreException,
                                                                                                   IOException {
    this(services, in, fromVersion, readOnly, null);
  }

  /**
   * @param packet
   * @return true once the packet has been handled (stored or recognized as a duplicate)
   * @throws java.io.IOException
   * @throws StoreException
   * @throws SegmentAllocationException
   * @throws CorruptedStoreException
   */
  protected boolean put(NPPacket packet)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    // The lock wait is timed from before the synchronized block, so slow acquisition shows up in
    // the warning even when the put itself is fast.
    long beforeSyncMark = MonotonicTime.mark();
    synchronized (this) {
      long elapsedToGetSyncMillis = MonotonicTime.elapsedMillis(beforeSyncMark);
      if (elapsedToGetSyncMillis > THRESHOLD_GET_LOCK) {
        Log.warning(this,
                    313,
                    getLabel() + " took " + elapsedToGetSyncMillis + "ms to get lock for " + packet);
      }
      try {
        try {
          // Marked dirty before anything else, so a put that fails part-way is still flushed
          // later.
          setNeedsFlush(true);
          BandId bandId = packet.getBandId();
          // A packet for another band raises StoreException, and the StoreException catch below
          // turns it into CorruptedStoreException.
          if (!bandId.equals(getBandId())) {
            throw new StoreException("Expected band " + getBandId() + ", but got " + bandId);
          }
          boolean isRetx = packet.isRetx();
          // Retransmissions are always checked against stored data; live packets are checked only
          // when shouldCheckLivePacketDuplication sees their sequence number or time going
          // backwards.
          if (isRetx || shouldCheckLivePacketDuplication(packet)) {
            long startMark = MonotonicTime.mark();
            IsPacketAlreadyStoredProcessor processor = new IsPacketAlreadyStoredProcessor(this, packet);
            IsPacketAlreadyStoredProcessor.PacketExisted packetExisted = m_duplicatePacketChecker
                .processAvailability(getBandId(),
                                     packet.getTimeRange(),
                                     processor);
            // Read immediately after processAvailability because the supplier keeps only the count
            // from its latest lookup.
            int numChunksProcessed = m_supplierForDuplicateChecks.getNumChunksProcessedOnLastGet();
            m_services.getStatistics()
                      .duplicatePacketCheckComplete(MonotonicTime.elapsedMillis(startMark),
                                                    packet,
                                                    packetExisted,
                                                    numChunksProcessed);
            switch (packetExisted) {
              // A duplicate returns early without moving the live sequence number and time, so the
              // next live packet is still judged against the last live packet that was accepted.
              case ALREADY_EXISTED:
                m_duplicatePackets.increment();
                if (Log.isVerbose() && m_duplicatePackets.peek() % LOG_DUPLICATE_PACKETS_FREQUENCY == 0) {
                  Log.verbose(this,
                              322,
                              getLabel() + " has received " + m_duplicatePackets.get() + " duplicate packets (" + m_duplicatePackets
                                      .reset() + " since last report)");
                }
                return true;
              case DID_NOT_EXIST:
                putPacketNoMatterWhat(packet);
                break;
              // Other results, such as the ADDED that checkAndFixPreviouslyUndetectedSequenceReset
              // returns after storing the packet itself, fall through without storing again.
              default:
                break;
            }
          } else {
            putPacketNoMatterWhat(packet);
          }
          // Retransmissions never change the ordering baseline, so a retransmitted packet cannot
          // make later live packets look out of order.
          if (!isRetx) {
            m_prevLivePacketSequenceNumber = packet.getSeqNo();
            m_prevLivePacketTime = packet.getTime();
          }
          return true;
        } catch (InconsistentPacketRangeException e) {
          PacketRange packetRange = packet.getPacketRange();
          throw new StoreException("Error processing " + packet + " " + packetRange +
                                   (packetRange.isInstantaneous() ? " (instantaneous)" : " (contiguous)"), e);
        } catch (StoreBusyException e) {
          throw e;
        } catch (StoreException e) {
          throw new CorruptedStoreException(getLabel() + "Failed to put " + packet, getBandId(), e);
        } catch (CorruptedStoreException e) {
          e.setBandId(getBandId());
          throw e;
        }
      } finally {
        // Counted even for duplicates and failures, so the duplicate ratio is taken over every put
        // attempt.
        m_totalPackets++;
      }
    }
  }

  /**
   * True only when a previous live packet exists, the sequence number is not the next one, and
   * either the sequence number or the time has not advanced. Example with previous seq 100 at time
   * T: seq 101 gives false, seq 150 after T gives false (a forward gap), seq 50 gives true, and
   * seq 150 at or before T gives true.
   */
  private boolean shouldCheckLivePacketDuplication(NPPacket packet) {
    if (packet.getSeqNo() != m_prevLivePacketSequenceNumber + 1 && m_prevLivePacketSequenceNumber != NULL_INT &&
        (packet.getSeqNo() <= m_prevLivePacketSequenceNumber || packet.getTime() <= m_prevLivePacketTime)) {
      return true;
    }
    return false;
  }

  /**
   * Stores a packet with no duplicate check: first the cache, then the current Cluster, then its
   * span in the current span table. A Cluster that rejects the packet is closed and a fresh
   * Cluster gets one more try; a second rejection ends in StoreException.
   */
  private void putPacketNoMatterWhat(NPPacket packet)
          throws IOException, SegmentAllocationException, StoreException, CorruptedStoreException {
    m_putTimings.reset();
    boolean doFlush = false;
    try {
      // The packet enters the BandCache before the Cluster write, so it is cached even if the
      // Cluster write then fails.
      getCache().add(packet);
      m_putTimings.recordStepCompletion("getCache.add");
      // Opens the current Cluster from its id when needed; null when the band has no current
      // Cluster yet or it cannot be found.
      Cluster cluster = getCurrentCluster();
      if (cluster == null) {
        if (Log.isDebug()) {
          Log.debug(this,
                    80,
                    getLabel() + "Creating current Cluster");
        }
        // A new Cluster changes the band's current ids, so this put ends with a flush.
        doFlush = true;
        // Do not return unless successful!
        cluster = createCluster();
        setCurrentCluster(cluster);
        m_putTimings.recordStepCompletion("createCluster");
      }
      boolean success = cluster.put(packet);
      m_putTimings.recordStepCompletion("cluster.put");
      if (!success) {
        if (Log.isDebug()) {
          Log.debug(this,
                    82,
                    getLabel() + "Packet rejected from " + cluster.getClusterId() + " - Flushing and creating new Cluster...");
        }
        // Closing writes out the full Cluster before its replacement becomes current.
        int num = cluster.close();
        if (Log.isVerbose()) {
          Log.verbose(this,
                      83,
                      getLabel() + "Flushed " + num + " packets in " + cluster.getClusterId());
        }
        // Do not return unless successful!
        cluster = createCluster();
        doFlush = true;
        setCurrentCluster(cluster);
        success = cluster.put(packet);
        m_putTimings.recordStepCompletion("retry in new cluster");
      }
      if (!success) {
        throw new StoreException(getLabel() + "Store is out of resources for Band");
      }
      // Gap notifications are requested only for live packets, and the default strategy moves to a
      // new span table if the current one is full.
      updateIndex(getCurrentSpanTable(), packet, cluster.getClusterId(), !packet.isRetx(), m_defaultSpanTableFullStrategy);
      m_putTimings.recordStepCompletion("updateIndex");
      // Flushes only after a Cluster switch; ordinary puts leave the data dirty for the next
      // flush.
      if (doFlush) {
        long start = MonotonicTime.mark();
        flush();
        long elapsedMillis = MonotonicTime.elapsedMillis(start);
        m_services.getStatistics().completedInternalFlush(elapsedMillis);
      }
    } finally {
      m_putTimings.checkTotalTime(30000);
    }
  }

  final DuplicateRetxPacketReceivedNotification getDuplicateRetxPacketReceivedNotification() {
    return m_duplicatePacketReceivedNotification;
  }

  /**
   * Updates every index structure for one stored packet: range type on first use, packet count,
   * overall time, the end-time cache, the position tracker and finally a span in spanTable.
   */
  private synchronized void updateIndex(BandSpanTable spanTable,
                                        NPPacket packet,
                                        ClusterId clusterId,
                                        boolean issueGapNotifications,
                                        SpanTableFullStrategy strategy)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    // The first indexed packet fixes the range type: an instantaneous range makes the band
    // SEPARATE and any other range CONTIGUOUS, and the overall range is rebuilt in that type with
    // its times kept.
    if (m_rangeType == RangeType.UNKNOWN) {
      setRangeType(packet.getPacketRange());
      updateOverallRangeToNewRangeType();
    }
    // Counts only while the total is known; see addNumPackets.
    incrementNumPackets();
    long startTime = packet.getTime();
    long endTime = packet.getEndTime();
    updateOverallTime(startTime, endTime);
    // Records the packet's end time against its Cluster in the end-times cache.
    getClusterEndTimesCache().update(endTime, clusterId);
    m_positionTracker.update(packet.getPosition());
    if (m_prevPacketClusterId != clusterId) {
      startTime = packet.getTime();
    }
    BandSpan span = createBandSpan(packet, clusterId);
    putSpan(spanTable, span, issueGapNotifications, strategy);
    // Set after the span is put, so it names the Cluster of the last span written.
    m_prevPacketClusterId = clusterId;
  }

  /**
   * Builds the span for one packet from its range, position, Cluster and contiguity, using the
   * band's span factory.
   */
  private BandSpan createBandSpan(NPPacket packet, ClusterId clusterId) {
    return getSpanFactory().createBandSpan(packet.getPacketRange(),
                                           packet.getPosition(),
                                           clusterId,
                                           packet.isContiguous());
  }

  /**
   * An instantaneous range selects SEPARATE, any other CONTIGUOUS; callers invoke this only while
   * the type is UNKNOWN.
   */
  private void setRangeType(PacketRange range) {
    if (range.isInstantaneous()) {
      m_rangeType = RangeType.SEPARATE;
    } else {
      m_rangeType = RangeType.CONTIGUOUS;
    }
  }

  /**
   * Rebuilds index entries for a Cluster with the default strategy, so a full span table is
   * replaced by a new one.
   */
  protected void addIndexForCluster(PacketRangeList<PositionPacketRange> ranges,
                                    final ClusterId clusterId,
                                    int numPackets)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    addIndexForCluster(ranges, clusterId, numPackets, m_defaultSpanTableFullStrategy);
  }

  /**
   * Rebuilds a Cluster's spans, overall time and end times, then adds numPackets to the packet
   * count and counts one more used segment. strategy decides what happens if the span table
   * fills.
   */
  protected synchronized void addIndexForCluster(PacketRangeList<PositionPacketRange> ranges,
                                                 final ClusterId clusterId,
                                                 int numPackets,
                                                 final SpanTableFullStrategy strategy)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    // Marked dirty first so the rebuilt spans reach disk on the next flush.
    setNeedsFlush(true);
    if (ranges.size() > 0) {
      // The overall range is created only when it is missing and there is at least one range to
      // index; the type comes from the first range if it is still UNKNOWN.
      if (m_overallRange == null) { // in case it's the first time (e.g. we're resetting index)
        if (m_rangeType == RangeType.UNKNOWN) {
          setRangeType(ranges.getFirstRange());
        }
        initOverallRange();
      }
    }
    try {
      ranges.processRanges(new CheckedPacketRangeHandler<PositionPacketRange>() {
                             // Each range is indexed like a put: overall time, then the end-time
                             // cache, then a span tagged with this Cluster and put into the
                             // current span table without gap notifications.
                             public int handle(PositionPacketRange range)
                                     throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException {
                               updateOverallTime(range.getStartTime(), range.getEndTime());
                               getClusterEndTimesCache().update(range.getEndTime(), clusterId);
                               BandSpan span = range.createPacketRange(getSpanFactory());
                               // Only a position-aware factory produces PositionBandSpan, so the
                               // cast is guarded by hasPosition.
                               if (getSpanFactory().hasPosition()) {
                                 ((PositionBandSpan) span).setPosition(range.getPosition());
                               }
                               span.setClusterId(clusterId);
                               putSpan(getCurrentSpanTable(), span, false, strategy);
                               setPrevClusterId(clusterId);
                               // Pings the store's activity tracker once for every range.
                               activity();
                               return 0;
                             }
                           });
    }
    catch (IOException e) {
      // pass it on without wrapping it
      throw e;
    }
    catch (StoreException e) {
      throw e;
    }
    catch (SegmentAllocationException e) {
      // pass it on without wrapping it
      throw e;
    }
    catch (CorruptedStoreException e) {
      e.setBandId(getBandId());
      throw e;
    }
    catch (Exception e) {
      Log.warning(this,
                  29,
                  getLabel() + "Unexpected exception while reseting index with " + clusterId, e);
      throw new StoreException(getLabel() + "Could not reset index with " + clusterId, e);
    }
    // Counts change only after every range succeeded: numPackets is added while the total is
    // known, and one used segment is counted for the Cluster.
    addNumPackets(numPackets);
    incrementNumUsedSegments();
  }

  void setPrevClusterId(ClusterId id) {
    m_prevPacketClusterId = id;
  }

  protected void activity() {
    m_services.getActivity().activity();
  }

  StoreServices getServices() {
    return m_services;
  }

  /**
   * Puts one span into the given table, creating a first span table when there is none; that
   * table's segment is requested with the span's Cluster excluded from deletion. A false return
   * from put means the table is full and the strategy decides what follows, while an
   * InvalidSpanException triggers reconstructIndex and the span is not put again here.
   */
  protected void putSpan(BandSpanTable aSpanTable, BandSpan span, boolean issueGapNotifications,
                         SpanTableFullStrategy strategy)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    BandSpanTable spanTable = aSpanTable;
    if (spanTable == null) {
      spanTable = createAndSetNewCurrentSpanTable(Collections.singleton(span.getClusterId()));
    }
    try {
      boolean success = spanTable.put(span, getBandId(), issueGapNotifications);
      if (!success) {
        strategy.onSpanTableFull(spanTable, span, issueGapNotifications);
      }
    } catch (InvalidSpanException e) {
      reconstructIndex(e);
    } catch (CorruptedStoreException e) {
      e.setBandId(getBandId());
      throw e;
    }
  }

  /**
   * Forces a closing flush whether or not anything is dirty, then empties the Cluster cache and
   * this band's span table cache.
   */
  protected synchronized int close()
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    int numFlushed = flush(true);
    clearCachedClusters();
    clearCachedSpanTables();
    return numFlushed;
  }

  public boolean isLocal() {
    return true;
  }

  private boolean isNeedsFlush() {
    return m_needsFlush;
  }

  private void setNeedsFlush(boolean b) {
    m_needsFlush = b;
  }

  /**
   * @return number of packets flushed
   * @throws java.io.IOException
   * @throws StoreException
   * @throws SegmentAllocationException
   * @throws CorruptedStoreException
   */
  protected synchronized int flush()
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    // Ordinary flush; it returns 0 at once when nothing changed since the last completed flush.
    return flush(false);
  }

  private int flush(boolean forClosing)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    // A closing flush runs even when nothing is dirty, so the Cluster and the span table still get
    // closed.
    if (!isNeedsFlush() && !forClosing) {
      return 0;
    }

    try {
      long startMark = MonotonicTime.mark();
      // Does not open the Cluster; when none is loaded this returns 0 and m_needsFlush stays set.
      Cluster cluster = getCurrentCluster(false);
      if (cluster == null) {
        return 0;
      }
      ClusterId clusterId = cluster.getClusterId();
      // One sequence number covers both writes; verifyLastWrites later requires the span table's
      // number to be at least the Cluster's.
      long sequenceNumberOfWrite = m_writeSequenceNumberGenerator.getNext();
      int num;
      if (forClosing) {
        num = cluster.close(true, sequenceNumberOfWrite);
      } else {
        num = cluster.flush(true, sequenceNumberOfWrite);
      }
      activity();

      BandSpanTable currentSpanTable = getCurrentSpanTable();
      SpanTableId spanTableId = null;
      int spansFlushed = 0;
      if (currentSpanTable != null) {
        spanTableId = currentSpanTable.getSpanTableId();
        try {
          if (forClosing) {
            // for BandCollection.flush(boolean), we do not want to mark the span tables
            // as closed properly unless Cluster was also closed properly
            //
            // otherwise, corruption checking fails
            spansFlushed = currentSpanTable.close(false, sequenceNumberOfWrite);
          } else {
            spansFlushed = currentSpanTable.flush(sequenceNumberOfWrite, false);
          }
        } catch (IOException e) {
          Log.error(this, 26, spanTableId + " Error flushing ", e);
          throw e;
        }
        //	in case it's getting confused
        if (currentSpanTable.getCurrentClusterId() != clusterId) {
          Log.warning(this,
                      6,
                      getLabel() +
                      "Current " + clusterId + ", but SpanTable has " + currentSpanTable
                              .getCurrentClusterId() + " --  Changing it");
          currentSpanTable.setCurrentClusterId(clusterId);
        }
      }
      if (Log.isDebug()) {
        Log.debug(this,
                  5,
                  getLabel() +
                  "Flushed " + num + " packets in " + clusterId +
                  " (" + spansFlushed + " spans in " + spanTableId + ") in " +
                  MonotonicTime.elapsedMillis(startMark) + "ms");
      }
      // Cleared only after both writes succeeded; any exception above leaves the band dirty.
      setNeedsFlush(false);
      activity();
      return num;
    } catch (InvalidSpanException e) {
      // After the index is rebuilt, the whole flush is retried with the same mode.
      reconstructIndex(e);
      return flush(forClosing);
    }
  }

  private synchronized Cluster createCluster()
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    // New Clusters take a segment with no Cluster excluded from deletion.
    Segment newSegment = getNewSegment(Collections.<ClusterId>emptySet());
    return createCluster(newSegment);
  }

  /**
   * A segment id of zero or below cannot hold a Cluster and raises StoreException.
   */
  private synchronized Cluster createCluster(Segment segment)
          throws IOException {
    int segmentId = segment.getSegmentId();
    if (segmentId <= 0) {
      throw new StoreException(getLabelWithSegmentId(segmentId) + " is not allowed for a Cluster");
    }
    Cluster cluster = new Cluster(getBandId(), segment, getStoreIds().createClusterId(segmentId),
                                  m_services.getActivity());
    if (Log.isVerbose()) {
      Log.verbose(this,
                  9,
                  getLabel() + "Created " + cluster.getClusterId());
    }
    return cluster;
  }

  /**
   * Opens an existing Cluster from its segment. If opening had to reconstruct the Cluster, its
   * spans in the current span table no longer match and are rebuilt; without a current span table
   * only an error is logged.
   */
  private synchronized Cluster openCluster(Segment segment)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    Cluster cluster = new Cluster(getBandId(), segment, m_services.getActivity(), m_services.getStoreIds());
    if (Log.isVerbose()) {
      Log.verbose(this,
                  6,
                  getLabel() + "Opened " + cluster.getClusterId());
    }
    if (cluster.wasReconstructed()) {
      Log.warning(this,
                  7,
                  getLabel() + cluster.getClusterId() + " requires index to be rebuilt");
      // if Cluster was reconstructed that meant that there was an error
      // in the Cluster being written and needs 'fixing'
      // So SpanTable is invalid for this Cluster.
      BandSpanTable currentSpanTable = getCurrentSpanTable();
      if (currentSpanTable == null) {
        Log.error(this,
                  8,
                  getLabel() + getCurrentClusterId() + " was not closed -- Could not fix because " + getCurrentSpanTableId() + " not found");
      } else {
        reconstructSpansForCluster(currentSpanTable, cluster);
      }
    }
    activity();
    return cluster;
  }

  /**
   * @param exclude cluster ids that should not yet get deleted
   * @return
   * @throws java.io.IOException
   * @throws StoreException
   * @throws SegmentAllocationException
   * @throws CorruptedStoreException
   */
  synchronized BandSpanTable createAndSetNewCurrentSpanTable(Set<ClusterId> exclude)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    // The old table is closed before the new segment is requested, and its id becomes the new
    // table's previous link, extending the backward chain; the new table is then registered with
    // the meta index through createSpanTableIndexIfNotEmpty.
    if (Log.isDebug()) {
      Log.debug(this,
                11,
                getLabel() + "Creating new BandSpanTable...");
    }

    BandSpanTable currentSpanTable = getCurrentSpanTable();
    SpanTableId prevFileId = null;

    if (currentSpanTable != null) {
      currentSpanTable.close(true, 0);
      prevFileId = currentSpanTable.getSpanTableId();
    }

    Segment newSegment = getNewSegment(exclude);
    BandSpanTable newSpanTable = createSpanTable(newSegment, prevFileId);
    setCurrentSpanTable(newSpanTable);
    newSpanTable.createSpanTableIndexIfNotEmpty(m_metaBandIndex);
    return newSpanTable;
  }

  /**
   * Creates a span table on a fresh segment, linked back to prevFileId; as with Clusters, segment
   * ids of zero or below are refused.
   */
  private synchronized BandSpanTable createSpanTable(Segment segment, SpanTableId prevFileId)
          throws IOException {
    int segmentId = segment.getSegmentId();
    if (segmentId <= 0) {
      throw new StoreException(getLabelWithSegmentId(segmentId) + " is not allowed for a SpanTable");
    }
    SpanTableId spanTableId = getStoreIds().createSpanTableId(segmentId);
    BandSpanTable spanTable = BandSpanTable.create(getBandId(), getSpanTableLabel(spanTableId), segment,
                                                   spanTableId,
                                                   prevFileId,
                                                   m_services,
                                                   m_metaBandIndex,
                                                   getSpanFactory());
    if (Log.isVerbose()) {
      Log.verbose(this,
                  12,
                  getLabel() + spanTable.getSpanTableId() + " created");
    }
    return spanTable;
  }

  /**
   * Wraps an existing segment as a span table; openAndCacheSpanTable then loads it and checks it.
   */
  BandSpanTable openSpanTable(Segment segment)
          throws StoreException {
    int segmentId = segment.getSegmentId();
    SpanTableId spanTableId = getStoreIds().getSpanTableId(segmentId);
    return BandSpanTable.open(getBandId(), getSpanTableLabel(spanTableId), segment, spanTableId,
                              m_services, m_metaBandIndex, getSpanFactory());
  }

  private String getSpanTableLabel(SpanTableId spanTableId) {
    return getBandId() + " " + spanTableId + " ";
  }

  /**
   * Returns an empty array when there is no current id, just the current id when the current table
   * is not loaded or has no previous table, and otherwise the id of every table in m_spanTables.
   */
  protected synchronized SpanTableId[] getSpanTableIds()
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    final BandSpanTable currentSpanTable = getCurrentSpanTable();
    final SpanTableId currentSpanTableId = getCurrentSpanTableId();
    if (currentSpanTable == null) {
      if (currentSpanTableId != null) {
        return new SpanTableId[]{currentSpanTableId};
      }
      return new SpanTableId[0];
    }
    SpanTableId prevFileId = currentSpanTable.getPrevFileId();
    if (prevFileId == null) {
      return new SpanTableId[]{currentSpanTableId};
    }
    List<SpanTableId> ids = new ArrayList<SpanTableId>();
    for (BandSpanTable spanTable : m_spanTables) {
      ids.add(spanTable.getSpanTableId());
    }
    return ids.toArray(new SpanTableId[ids.size()]);
  }

  /**
   * Asks the space manager for a segment for this band, passing the Clusters to leave undeleted; a
   * null answer is treated as corruption, and each segment obtained counts as used.
   */
  private synchronized Segment getNewSegment(Set<ClusterId> excludeFromDelete)
          throws IOException, SegmentAllocationException, CorruptedStoreException {
    Segment segment = getStoreSpaceManager().getSegment(getBandId(), excludeFromDelete);
    if (segment == null) {
      throw new CorruptedStoreException(getLabel() + "Cannot find a new segment!");
    }
    incrementNumUsedSegments();
    return segment;
  }

  /**
   * NOTE:  This method is a 'best guess' estimate, as ALL packets from a Cluster may be retransmissions
   * for earlier packets that are already stored elsewhere, so a packet from the Cluster has NO live time stamp.
   *
   * @return '0' if there is no data in the BandIndex
   * @throws StoreException
   * @throws java.io.IOException
   * @throws SegmentAllocationException
   * @throws CorruptedStoreException
   */
  synchronized long getOldestLivePacketTime()
          throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException {
    // Clusters found to hold no live packets are skipped on later rounds, and because the set
    // lives outside the retry loop it also survives retries after ClusterDeletedException.
    Set<ClusterId> clustersWithNoLivePackets = new HashSet<ClusterId>();
    Counter numIterations = new Counter();

    ClusterId oldestClusterId = null;
    //	need to 'retry' if Cluster has been deleted from underneath us
    while (true) {
      TimingBreakdown breakdown = new TimingBreakdown("Oldest Live Packet Time for " + getBandId());
      try {
        do {
          ClusterIdAndTime oldestClusterEntry = getClusterWithOldestEndTime(clustersWithNoLivePackets);
          breakdown.recordStepCompletion("get cluster with oldest end time");
          // Returns 0 when no Cluster remains, or when the lookup returns the Cluster just
          // examined, so the same Cluster is never examined twice in a row.
          if (oldestClusterEntry == null || (oldestClusterId != null && oldestClusterId
                  .equals(oldestClusterEntry.getClusterId()))) {
            return 0;
          }
          oldestClusterId = oldestClusterEntry.getClusterId();
          Cluster cluster = getCluster(oldestClusterId);
          if (cluster == null) {
            Log.error(this,
                      90,
                      getLabel() + "Internal logic error in getOldestLivePacketTime()");
            return 0;
          }
          long oldestLiveTime = cluster.getLikelyOldestLiveTime(breakdown, numIterations);
          breakdown.recordStepCompletion("get likely oldest live time from " + cluster.getClusterId());
          // A live time later than the Cluster's end time is only logged; the value is still used.
          if (oldestLiveTime > oldestClusterEntry.getTime()) {
            Log.error(this,
                      92,
                      getLabel() + "Oldest live time of " +
                      DateFormats.getISO8601WithNanos().formatNanos(oldestLiveTime) +
                      " is greater than the cluster end time of " +
                      DateFormats.getISO8601WithNanos().formatNanos(oldestClusterEntry.getTime()));
          }
          // 0 means no live packet was found in this Cluster, so the next oldest Cluster is tried.
          if (oldestLiveTime != 0) {
            return oldestLiveTime;
          }
          clustersWithNoLivePackets.add(oldestClusterId);
          activity();
        } while (true);
      } catch (ClusterDeletedException e) {
        // retry, up until we run out of clusters
        Log.verbose(this,
                    91,
                    getLabel() + oldestClusterId + " deleted while trying to get oldest live packet time.  Trying again...");
      } catch (CorruptedStoreException e) {
        e.setBandId(getBandId());
        throw e;
      } finally {
        // Statistics are recorded for every attempt, including attempts cut short by a deleted
        // Cluster.
        getServices().getStatistics()
                     .completedOldestLivePacketTime(breakdown.getTotalTimeInMillis(),
                                                    numIterations.get());
        breakdown.checkTotalTime(1000, 100);
      }
    }
  }

  /**
   * Builds an availability summary from the ranges within [start, end). When that range holds too
   * many gaps, it is split at an interval boundary and the two halves are summarised recursively
   * and combined.
   */
  AvailabilitySummary getAvailabilitySummary(AvailabilitySummary.AvailabilitySummaryParameters parameters)
          throws StoreException, IOException, CorruptedStoreException {
    try {
      long startNanos = parameters.getSummaryStartNanos();
      long endNanos = parameters.getSummaryEndNanos();
      long intervalWidth = parameters.getIntervalWidth();
      try {
        List<PacketRange> list = getAvailableRanges(new InclusiveExclusiveTimeRange(startNanos, endNanos));
        PacketRangeList<PacketRange> availableRanges = new PacketRangeList<PacketRange>(list);
        return availableRanges.getAvailabilitySummary(getOverallTime(), parameters);
      } catch (TooManyGapsInStoreException e) {
        Log.warning(this,
                    958,
                    getLabel() + "Found too many gaps for summary -- bisecting the range");
        // The interval count is rounded up and mid falls on an interval boundary. A range of one
        // interval or less cannot be split, so it fails instead of recursing again.
        long numIntervals = (endNanos - startNanos + intervalWidth - 1) / intervalWidth;
        // Example: start 0, end 1000, width 100 gives (1000 + 99) / 100 = 10 intervals and mid = 0
        // + 100 * 5 = 500; end 150 gives 2 intervals and mid 100; end 100 gives 1 interval, mid
        // equals start, and StoreException follows.
        long mid = startNanos + intervalWidth * (numIntervals / 2);
        if (mid == startNanos) {
          throw new StoreException(getLabel() + "Too many gaps for summary in one interval", e);
        }
        AvailabilitySummary summary1 = getAvailabilitySummary(new AvailabilitySummary.AvailabilitySummaryParameters(
                startNanos,
                mid,
                intervalWidth,
                parameters
                        .isIgnoreTimeTears()));
        AvailabilitySummary summary2 = getAvailabilitySummary(new AvailabilitySummary.AvailabilitySummaryParameters(
                mid,
                endNanos,
                intervalWidth,
                parameters
                        .isIgnoreTimeTears()));
        return AvailabilitySummary.combine(parameters.isIgnoreTimeTears(),
                                           summary1,
                                           summary2);
      }
    } catch (SegmentAllocationException e) {
      throw new StoreException(getLabel() + "Error getting availability summary", e);
    } catch (RuntimeException e) {
      throw new StoreException(getLabel() + "Error getting availability summary: " + parameters, e);
    }
  }

  /**
   * Positions held over the given times, compressed to the tolerances, or null when they cannot be
   * determined.
   */
  PositionTimeRangeList getAvailablePositions(TimeRangeList timeRanges,
                                              PositionTimeRangeListTolerances tolerances)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    return getAvailablePositionsFromSpansOrPackets(timeRanges, tolerances);
  }

  /**
   * Tries the span tables first and falls back to reading packets when a span table cannot answer
   * within the position tolerance, then records in the statistics which method answered.
   */
  private PositionTimeRangeList getAvailablePositionsFromSpansOrPackets(TimeRangeList timeRanges,
                                                                        PositionTimeRangeListTolerances tolerances)
          throws IOException, SegmentAllocationException, CorruptedStoreException {
    PositionTimeRangeList result = null;
    try {
      result = getAvailablePositionsFromSpans(timeRanges, tolerances);
      if (result == null) {
        result = getAvailablePositionsFromPackets(timeRanges, tolerances);
        m_services.getStatistics().completedAvailablePositions(StoreStatistics.PositionsMethod.BY_PACKET);
      } else {
        m_services.getStatistics().completedAvailablePositions(StoreStatistics.PositionsMethod.BY_INDEX);
      }
    } catch (InvalidSpanException e) {
      reconstructIndex(e);
    } catch (CorruptedStoreException e) {
      e.setBandId(getBandId());
      throw e;
    }
    if (result == null) {
      return null;
    }
    // Adjacent results are merged according to the tolerances before returning.
    return result.compress(tolerances);
  }

  /**
   * Walks from the current span table back along previous-file links. Any table that cannot answer
   * within the position tolerance makes the whole answer null, and a missing table ends the walk
   * with whatever has been gathered so far.
   */
  private PositionTimeRangeList getAvailablePositionsFromSpans(TimeRangeList timeRanges,
                                                               PositionTimeRangeListTolerances tolerances)
          throws IOException, SegmentAllocationException, InvalidSpanException, CorruptedStoreException {
    List<PositionTimeRange> result = new ArrayList<PositionTimeRange>();
    //	get most recent span table, and work backwards to grab available positions
    BandSpanTable spanTable = getCurrentSpanTable();
    if (spanTable != null) {
      SpanTableId spanTableId = spanTable.getSpanTableId();
      while (spanTableId != null) {
        //	the current span table is already loaded
        if (spanTable.getSpanTableId() != spanTableId) {
          spanTable = getSpanTable(spanTableId);
          if (spanTable == null) {
            Log.error(this,
                      25,
                      getLabel() + spanTableId + " could not be found");
            break;
          }
        }
        boolean withinTolerance =
                spanTable.getAvailablePositionsWithinTolerance(result, timeRanges, tolerances.getPositionToleranceMetres());
        if (!withinTolerance) {
          return null;
        }
        spanTableId = spanTable.getPrevFileId();
      }

    }
    //	span tables are visited newest first, so the results need sorting
    Collections.sort(result);
    PositionTimeRangeList list = new PositionTimeRangeList(result.size());
    for (PositionTimeRange range : result) {
      list.add(range);
    }
    return list;
  }

  private PositionTimeRangeList getAvailablePositionsFromPackets(TimeRangeList timeRanges,
                                                                 PositionTimeRangeListTolerances tolerances)
          throws StoreException, CorruptedStoreException, IOException, SegmentAllocationException {
    PositionTimeRangeListBuilder<BandId> builder =
            new PositionTimeRangeListBuilder<BandId>(new BandIndexPositionAtTimeSupplier(this), tolerances);
    ProgressMonitor monitor = new ProgressMonitor("Get Available Positions from Packets");
    try {
      TimeRangeList availability = new TimeRangeList();
      // The requested times are first narrowed to times the band actually holds, so the builder
      // samples only stored data.
      for (TimeRange timeRange : timeRanges) {
        addAvailability(availability, timeRange);
      }
      return builder.getPositionTimesForKeyDuringTimeRanges(monitor, getBandId(), availability, true);
    } catch (PositionTimeRangesException e) {
      Log.warning(this, 55, "Could not determine available positions", e);
      return null;
    }
  }

  /**
   * Adds the stored times within timeRange to availability, halving the range on too many gaps.
   * Example: a range starting at 0 with a span of 1000 splits at 500 into 0..500 and 501..end, and
   * each part is split again if it still has too many gaps.
   */
  private void addAvailability(TimeRangeList availability, TimeRange timeRange)
          throws IOException, SegmentAllocationException, CorruptedStoreException {
    try {
      for (PacketRange range : getAvailableRanges(timeRange)) {
        availability.add(range.getTime());
      }
    } catch (TooManyGapsInStoreException e) {
      // too many gaps, so split the range in half and try each part
      long midPoint = timeRange.getStart() + timeRange.getSpan() / 2;
      addAvailability(availability, timeRange.create(timeRange.getStart(), midPoint));
      addAvailability(availability, timeRange.create(midPoint + 1, timeRange.getEnd()));
    }
  }

  /**
   * Frees every segment that the span tables list: each table's Clusters, then the table's own
   * segment. It then checks that the used-segment count has reached zero.
   */
  protected synchronized void delete()
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    try {
      setNeedsFlush(true);
      if (!hasCurrentSpanTable()) {
        return;
      }
      // while we have more SpanTables, get Clusters in them and delete here
      for (BandSpanTable spanTable : m_spanTables) {
        TimeRange range = spanTable.getOverallTime();
        // Cluster ids referenced anywhere within this table's overall time.
        Collection<ClusterId> clusterIds = spanTable.getClusterIds(null, null, null, range);
        for (ClusterId clusterId : clusterIds) {
          deleteSegment(clusterId);
          activity();
        }
        deleteSegment(spanTable.getSpanTableId());
      }
      // A count above zero means some used segment was not freed through the span tables.
      if (getNumUsedSegments() > 0) {
        throw new StoreException(getLabel() +
                                 "Could not delete all used segments (" + getNumUsedSegments() + " segments left)");
      }
    } catch (CorruptedStoreException e) {
      e.setBandId(getBandId());
      throw e;
    }
  }

  /**
   * @param clusterIdToDelete
   * @return the id of the deleted Cluster
   * @throws java.io.IOException
   * @throws StoreException
   * @throws SegmentAllocationException
   * @throws CorruptedStoreException
   */
  ClusterId deleteCluster(ClusterId clusterIdToDelete)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    try {
      TimingBreakdown breakdown = new TimingBreakdown(getBandId() + " deleting " + clusterIdToDelete);
      setNeedsFlush(true);
      Cluster clusterToDelete = getCluster(clusterIdToDelete);
      breakdown.recordStepCompletion("get cluster");
      if (clusterToDelete == null) {
        throw new StoreException(getLabel() + "Oldest " + clusterIdToDelete + " could not be found");
      }
      // Estimate used only as the list's starting capacity: with a Cluster size of 1,000,032 and a
      // largest packet of 1000 bytes, (1,000,032 - 32) / 1000 + 1 = 1001.
      int estimatedNumDeletedPackets =
              (int) ((clusterToDelete.getSize() - 32L) /
                     clusterToDelete
                             .getLikelyLargestPacketSize()) +
              1; // add 1 because it will round down
      breakdown.recordStepCompletion("get number of packets");
      List<NPPacket> deletedPackets = null;
      // Packets are read out only when someone listens for deleted packets, and this happens
      // before the segment is freed.
      if (getNotifier().isDeletedPacketListeningEnabled()) {
        deletedPackets = new ArrayList<NPPacket>(estimatedNumDeletedPackets);
        Iterator<NPPacket> packets = clusterToDelete.getPacketIterator();
        while (packets.hasNext()) {
          deletedPackets.add(packets.next());
        }
        breakdown.recordStepCompletion("get deleted packets");
      }
      // From here on, getCluster rejects this id with ClusterDeletedException.
      synchronized (clusterIdToDelete) {
        clusterIdToDelete.setDeleted();
      }
      breakdown.recordStepCompletion("set ClusterId deleted");
      getClusterEndTimesCache().removeClusterEndTime(clusterIdToDelete);
      breakdown.recordStepCompletion("remove cluster end time");
      Set<BandSpan> deletedSpans = new LinkedHashSet<BandSpan>();
      // Spans are removed before the segment is freed; the collected spans supply the deleted
      // ranges and the time to subtract.
      int numDeletedPackets = deleteSpansForCluster(clusterIdToDelete, deletedSpans, breakdown);
      // Everything after this requires the segment to have been freed; if it was already free, the
      // id stays marked deleted and the method ends in StoreException.
      if (deleteSegment(clusterIdToDelete)) {
        List<PacketRange> deletedRanges = null;
        if (getNotifier().isDeletedRangeListeningEnabled()) {
          deletedRanges = new ArrayList<PacketRange>(deletedSpans.size());
          for (BandSpan span : deletedSpans) {
            // Each range is copied before it is handed to listeners.
            deletedRanges.add(span.getRange().copy());
          }
        }
        removeCachedCluster(clusterIdToDelete);
        decrementNumPackets(numDeletedPackets);
        decrementTimeStored(deletedSpans);
        notifyListeners(deletedPackets, deletedRanges);
        // Deleting the current Cluster leaves the band with no current Cluster, and the next put
        // creates one.
        boolean isCurrentCluster = isCurrentCluster(clusterIdToDelete);
        if (isCurrentCluster) {
          setCurrentClusterId(null);
          m_currentCluster = null;
        }
        // The overall time is recomputed from the remaining span tables.
        resetOverallRange(); // need to reset overall time
        if (Log.isVerbose()) {
          Log.verbose(this,
                      42,
                      getLabel() + "Deleted " + (isCurrentCluster ? "Current " : "") + clusterIdToDelete);
        }
        breakdown.checkTotalTime(LOG_THRESHOLD_DELETE_CLUSTER_MS);
        return clusterIdToDelete;
      }
    } catch (CorruptedStoreException e) {
      e.setBandId(getBandId());
      throw e;
    }
    throw new StoreException("Could not delete " + clusterIdToDelete);
  }

  /**
   * Sends a band-level deletion notice, then the deleted ranges and the deleted packets when they
   * were collected.
   */
  private void notifyListeners(List<NPPacket> deletedPackets, List<PacketRange> deletedPacketRanges) {
    if (m_bandId != null) {
      getNotifier().notifyListeners(new PacketsDeletedFromBandNotification(m_bandId));
    }
    if (deletedPacketRanges != null) {
      getNotifier().notifyListeners(new PacketRangesDeletedNotification(m_bandId, deletedPacketRanges));
    }
    if (deletedPackets != null) {
      getNotifier().notifyListeners(new PacketsDeletedNotification(deletedPackets));
    }
  }

  /**
   * Removes a Cluster's spans from the span tables in reverse order, counting the packets they
   * covered, and deletes any table left empty.
   */
  private int deleteSpansForCluster(ClusterId clusterId, Set<BandSpan> deletedSpans, TimingBreakdown breakdown)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    long startMark = MonotonicTime.mark();
    boolean aSpanTableIsEmpty = false;
    // Non-current tables are closed after processing; the current table stays open.
    final SpanTableId currentSpanTableId = getCurrentSpanTable().getSpanTableId();
    // we want to stop after this one if this one has deleted spans
    // but make sure we call delete on ALL span tables that may have spans
    // from the cluster
    boolean doneAfterNext = false;
    int spanTablesProcessed = 0;
    Counter numPacketsDeleted = new Counter();
    int totalSpansDeleted = 0;
    for (Iterator<BandSpanTable> it = m_spanTables.reverseIterator(); it.hasNext(); ) {
      BandSpanTable spanTable = it.next();
      SpanTableId spanTableId = spanTable.getSpanTableId();
      spanTablesProcessed++;
      int numDeleted = spanTable.deleteSpansForCluster(clusterId, deletedSpans, numPacketsDeleted);
      breakdown.recordStepCompletion("delete spans for cluster from " + spanTableId);
      if (spanTable.isEmpty()) {
        if (Log.isVerbose()) {
          Log.verbose(this,
                      358,
                      getLabel() + "Found empty " + spanTable.getSpanTableId() + " after deleting spans for " + clusterId);
        }
        aSpanTableIsEmpty = true;
      }
      if (spanTable.getSpanTableId() != currentSpanTableId) {
        spanTable.close(false, 0);
        breakdown.recordStepCompletion("close " + spanTableId);
      }
      totalSpansDeleted += numDeleted;
      // Example: if the first table visited deletes nothing and the second deletes 3 spans,
      // doneAfterNext is set, the third table is still processed, and the loop stops before any
      // fourth table.
      if (doneAfterNext) {
        break;
      }
      if (numDeleted > 0) {
        doneAfterNext = true;
      }

    }
    if (Log.isDebug()) {
      long elapsedMillis = MonotonicTime.elapsedMillis(startMark);
      Log.debug(this,
                1318,
                getLabel() + "deleted " + clusterId + " from " + spanTablesProcessed + " span tables (" + totalSpansDeleted +
                " spans)" +
                " in " + elapsedMillis + "ms (" + (elapsedMillis / spanTablesProcessed) + " ms/table)");
    }
    // Emptied tables are removed, and the chain relinked, once after the loop rather than per
    // table.
    if (aSpanTableIsEmpty) {
      deleteUnusedSpanTables();
    }
    // Returns the number of packets removed, as counted by the span tables through
    // numPacketsDeleted.
    return numPacketsDeleted.get();
  }

  /**
   * Does NOT include current Cluster in result
   *
   * @return
   * @throws StoreException
   * @throws java.io.IOException
   * @throws CorruptedStoreException
   * @throws SegmentAllocationException
   */
  ClusterIdAndTime getClusterWithOldestEndTimeExcludingCurrent()
          throws StoreException, IOException, CorruptedStoreException, SegmentAllocationException {
    // Excludes the current Cluster by passing its id as the only excluded id.
    try {
      return getClusterWithOldestEndTime(Collections.singleton(getCurrentClusterId()));
    } catch (CorruptedStoreException e) {
      e.setBandId(getBandId());
      throw e;
    }
  }

  /**
   * Returns the first non-excluded entry of the sorted end-time set, unless the loaded current
   * Cluster is not excluded and has an earlier end time or there is no other result.
   */
  public ClusterIdAndTime getClusterWithOldestEndTime(Set<ClusterId> excluding)
          throws StoreException, IOException, CorruptedStoreException, SegmentAllocationException {
    SortedSet<ClusterIdAndTime> endTimes = getClustersEndTimes();
    ClusterIdAndTime result = null;
    if (!endTimes.isEmpty()) {
      if (!excluding.isEmpty()) {
        // iterate through until one that isn't excluded
        for (ClusterIdAndTime clusterIdAndTime : endTimes) {
          if (excluding.contains(clusterIdAndTime.getClusterId())) {
            continue;
          }
          result = clusterIdAndTime;
          break;
        }
      } else {
        // With nothing excluded, the first entry of the sorted set is the answer.
        result = endTimes.first();
      }
    }
    Cluster currentCluster = getCurrentCluster(false);
    if (currentCluster != null && !excluding.contains(currentCluster.getClusterId())) {
      if (result == null) {
        return new ClusterIdAndTime(currentCluster.getClusterId(),
                                    currentCluster.getEndTime());
      }
      // The current Cluster's end time is read from the Cluster itself; on a tie the entry from
      // the set is kept.
      long endTime = currentCluster.getEndTime();
      if (result.getTime() > endTime) {
        return new ClusterIdAndTime(currentCluster.getClusterId(), endTime);
      }
    }
    return result;
  }

  ClusterEndTimes getClusterEndTimesCache() {
    return m_clusterEndTimesCache;
  }

  /**
   * Sorted end times come from the end-times cache, which is given this index as its source.
   */
  final SortedSet<ClusterIdAndTime> getClustersEndTimes()
          throws StoreException, IOException, CorruptedStoreException {
    return getClusterEndTimesCache().getClustersEndTimes(this);
  }

  /**
   * Collects every span table's Cluster end times into one map; BandSpanTable.getClusterEndTimes
   * decides what is stored for a Cluster that appears in several tables.
   */
  final Map<ClusterId, Long> getClusterEndTimesMap()
          throws StoreException, IOException, CorruptedStoreException {
    Map<ClusterId, Long> endTimes = new HashMap<ClusterId, Long>();
    for (BandSpanTable spanTable : m_spanTables) {
      spanTable.getClusterEndTimes(endTimes);
    }
    return endTimes;
  }

  /**
   * Frees one segment and decrements the used count; a segment that is already free is logged and
   * reported as false, and the count is left alone.
   */
  private boolean deleteSegment(StoreSegmentId segmentId)
          throws IOException {
    Segment segment = getStoreSpaceManager().getSegment(getBandId(), segmentId);
    if (segment == null) {
      Log.error(this,
                70,
                getLabelWithSegmentId(segmentId) + " already free");
      return false;
    }
    getStoreSpaceManager().freeSegment(getBandId(), segment);
    if (Log.isDebug()) {
      Log.debug(this,
                71,
                getLabelWithSegmentId(segmentId) + " deallocated");
    }
    decrementNumUsedSegments();
    return true;
  }

  /**
   * Deletes every empty non-current span table and relinks the rest, so that each kept table
   * points to the previous kept table in m_spanTables order.
   */
  private int deleteUnusedSpanTables()
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    int numDeleted = 0;
    if (Log.isVerbose()) {
      Log.verbose(this,
                  515,
                  getLabel() + "Deleting unused BandSpanTable segments...");
    }

    // go through each one and check for unused and relink band
    final BandSpanTable spanTable = getCurrentSpanTable();
    // A single-table chain has nothing deletable, so being called in that state is treated as
    // corruption.
    if (spanTable.getPrevFileId() == null) {
      throw new CorruptedStoreException(getLabel() + " has only one span table, but marked one to be deleted");
    }
    {
      BandSpanTable prevTable = null;
      for (BandSpanTable table : m_spanTables) {
        if (table.getSpanTableId() != getCurrentSpanTableId() && table.isEmpty()) {
          // we want to delete the file - don't relink anything
          SpanTableId spanTableIdToDelete = table.getSpanTableId();
          Log.info(this,
                   550,
                   getLabel() + spanTableIdToDelete + " is empty and is being deleted");
          // Marked deleted under the id's own lock, the same lock processSpanTablesByChunks takes
          // when it skips deleted ids.
          synchronized (spanTableIdToDelete) {
            spanTableIdToDelete.setDeleted();
          }
          removeCachedSpanTable(spanTableIdToDelete);
          // The table is closed and its segment freed after it leaves the cache, and only then is
          // the meta index told through deleted.
          table.close(true, 0);
          deleteSegment(spanTableIdToDelete);
          table.deleted(getMetaIndex(false));
          if (Log.isVerbose()) {
            Log.verbose(this,
                        32,
                        getLabel() + spanTableIdToDelete + " deleted");
          }
          numDeleted++;
        } else {
          SpanTableId prevFileId;
          // The first kept table in iteration order gets no previous link; each later kept table
          // points at the kept table before it, and its header is rewritten only when the link
          // changed.
          if (prevTable == null) {
            prevFileId = null;
          } else {
            prevFileId = prevTable.getSpanTableId();
          }
          if (table.setPrevFileId(prevFileId)) {
            // need to force because we are moving band
            table.writeHeader(true);
          }
          prevTable = table;
        }
      }
      if (Log.isVerbose()) {
        Log.verbose(this,
                    32,
                    getLabel() + "Deleted " + numDeleted + " unused BandSpanTable segments");
      }
    }
    return numDeleted;
  }

  /**
   * Counts every used segment except two as a full Cluster file plus the filled part of the
   * current one. Example: 10 used segments, a file size of 1,000,000 and a next write address of
   * 250,000 give 8 * 1,000,000 + 250,000 = 8,250,000.
   */
  protected long getSpaceUsedForData()
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    Cluster cluster = getCurrentCluster();
    if (cluster == null) {
      return 0;
    }
		        /*
						Ignore the disk usage of the open band segment headers, as their cost is so trivial
						once there are even a few segments it is essentially negligible and it makes
						the numbers assume that we have less free space than we really do
						*/
    long result = (getNumUsedSegments() - 2) * cluster.getFileSize();
    result += cluster.getNextAddressToWrite();
    return result;
  }

  /**
   * Room left in the current Cluster, its file size minus the next write address, for example
   * 1,000,000 - 250,000 = 750,000; 0 without a current Cluster.
   */
  protected long getUnusedAllocatedDataSpace()
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    Cluster cluster = getCurrentCluster();
    if (cluster == null) {
      return 0;
    }
    return cluster.getFileSize() - cluster.getNextAddressToWrite();
  }

  /**
   * For corner case when there is only one segment used by a band, we want to 'guarantee' that it is
   * always open for store growth -- therefore, don't open up the band for any other purpose if it only
   * has one used segment
   *
   * @return
   */
  public boolean isOnlyOneClusterLeft()
          throws InvalidSpanException, CorruptedStoreException, IOException {
    if (getNumUsedSegments() == NUM_SEGMENTS_TO_GUARANTEE_LAST_CLUSTER) {
      return true;
    }
    if (getNumUsedSegments() > NUM_SEGMENTS_TO_POSSIBLY_BE_LAST_CLUSTER) {
      return false;
    }
    // if any SpanTable refers to a Cluster other than the current one, then
    // return false
    final ClusterId lastClusterId = getCurrentClusterId();
    // With two or three segments, a span table that refers to more than one Cluster, or to a
    // Cluster other than the current one, shows that another Cluster exists.
    for (BandSpanTable spanTable : m_spanTables) {
      ClusterId[] clusters = spanTable.getClusterIds();
      if (clusters.length > 1 || !clusters[0].equals(lastClusterId)) {
        return false;
      }
    }
    return true;
  }

  protected int getNumUsedSegments() {
    return m_numUsedSegments;
  }

  protected final void setNumUsedSegments(int numUsedSegments) {
    m_numUsedSegments = numUsedSegments;
  }

  protected void incrementNumUsedSegments() {
    m_numUsedSegments++;
  }

  protected void decrementNumUsedSegments() {
    m_numUsedSegments--;
  }

  private StoreSpaceManager getStoreSpaceManager() {
    return m_services.getSpace();
  }

  BandSpanFactory getSpanFactory() {
    return m_spanFactory;
  }

  StoreSegmentIds getStoreIds() {
    return m_services.getStoreIds();
  }

  protected StoreNotifier getNotifier() {
    return m_services.getNotifier();
  }

  protected BandCache getCache() {
    return m_cache;
  }

  public void clearCache() {
    getCache().clear();
  }

  protected BandSpanTable getCurrentSpanTable()
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    return getCurrentSpanTable(false);
  }

  boolean hasCurrentSpanTable()
          throws IOException, SegmentAllocationException, StoreException, CorruptedStoreException {
    return getCurrentSpanTable() != null;
  }

  /**
   * Loads the current span table lazily by id, as a current table; ignoreInvalidSpan lets
   * clearIndex and reconstructIndex load a table whose spans fail validation.
   */
  private synchronized BandSpanTable getCurrentSpanTable(boolean ignoreInvalidSpan)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    SpanTableId currentSpanTableId = getCurrentSpanTableId();
    if (m_currentSpanTable == null && currentSpanTableId != null) {
      m_currentSpanTable = getSpanTable(currentSpanTableId, ignoreInvalidSpan, true);
    }
    return m_currentSpanTable;
  }

  /**
   * A null table leaves the current id unchanged.
   */
  private void setCurrentSpanTable(BandSpanTable currentSpanTable)
          throws CorruptedStoreException {
    m_currentSpanTable = currentSpanTable;
    if (currentSpanTable != null) {
      setCurrentSpanTableId(currentSpanTable.getSpanTableId());
    }
  }

  public SpanTableId getCurrentSpanTableId() {
    return m_currentSpanTableId;
  }

  /**
   * Compared by reference; a new id changes the band header that write produces, so the space
   * manager is told.
   */
  protected void setCurrentSpanTableId(SpanTableId id)
          throws CorruptedStoreException {
    if (id != m_currentSpanTableId) {
      m_currentSpanTableId = id;
      // bands file has changed
      getStoreSpaceManager().bandModified(getBandId());
    }
  }

  /**
   * If the Cluster is not open, this method will open it.
   *
   * @return
   * @throws StoreException
   * @throws java.io.IOException
   * @throws SegmentAllocationException
   * @throws CorruptedStoreException
   */
  protected Cluster getCurrentCluster()
          throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException {
    return getCurrentCluster(true);
  }

  /**
   * Opens the current Cluster only when asked and not yet loaded. A current id already marked
   * deleted is corruption, and a Cluster that cannot be found gives null.
   */
  protected synchronized Cluster getCurrentCluster(boolean doOpen)
          throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException {
    ClusterId currentClusterId = getCurrentClusterId();
    if (doOpen && m_currentCluster == null && currentClusterId != null) {
      if (currentClusterId.isDeleted()) {
        throw new CorruptedStoreException(getLabel() + "Current " + currentClusterId.toString() + " is already deleted!");
      }
      m_currentCluster = getCluster(currentClusterId);
      if (m_currentCluster == null) { // not found
        return null;
      }
      // Runs only when the Cluster is first loaded, so the closure checks and any repair happen
      // once per load.
      verifyClusterAndSpanTableClosures();
    }
    return m_currentCluster;
  }

  /**
   * A Cluster that was not closed gets its spans rebuilt; a closed Cluster whose last write number
   * does not match the span table's is rebuilt as well. An empty current Cluster is then checked
   * in either case.
   */
  private synchronized void verifyClusterAndSpanTableClosures()
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    BandSpanTable currentSpanTable = getCurrentSpanTable();
    if (!m_currentCluster.wasClosed()) {
      clusterNotClosed(currentSpanTable);
    } else if (!verifyLastWrites(m_currentCluster, currentSpanTable)) {
      invalidLastWrites(currentSpanTable);
    }
    checkCurrentCluster(currentSpanTable);
  }

  /**
   * Rebuilds the current Cluster's spans when the span table is available; otherwise the mismatch
   * can only be logged.
   */
  private void invalidLastWrites(BandSpanTable currentSpanTable)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    if (currentSpanTable != null) {
      Log.warning(this,
                  40,
                  getLabel() + "Current " + m_currentCluster.getClusterId() + " and " + currentSpanTable.getSpanTableId() +
                  " are out of sync.  Fixing...");
      reconstructSpansForCluster(currentSpanTable, m_currentCluster);
      Log.warning(this,
                  41,
                  getLabel() + "Current Cluster and SpanTable resync complete");
    } else {
      Log.error(this,
                45,
                getLabel() + "Corruption of " + getCurrentClusterId() + " and " + getCurrentSpanTableId() + " cannot be fixed");
    }
  }

  /**
   * A Cluster that was not closed is assumed to have an incomplete index, which is rebuilt when
   * the span table is available.
   */
  private void clusterNotClosed(BandSpanTable currentSpanTable)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    if (currentSpanTable != null) {
      Log.warning(this,
                  43,
                  getLabel() + m_currentCluster.getClusterId() + " was not closed -- assuming incomplete index");
      reconstructSpansForCluster(currentSpanTable, m_currentCluster);
      Log.warning(this,
                  44,
                  getLabel() + "Index for current Cluster reconstructed");
    } else {
      Log.error(this,
                47,
                getLabel() + getCurrentClusterId() + " was not closed.  Could not fix because " + getCurrentSpanTableId() +
                " not found");
    }
  }

  /**
   * An empty current Cluster becomes the span table's current Cluster, so its first spans are
   * recorded against it.
   */
  private void checkCurrentCluster(BandSpanTable currentSpanTable) {
    if (m_currentCluster.isEmpty()) { // and this is actually the most recent Cluster
      if (currentSpanTable != null) {
        Log.warning(this,
                    50,
                    getLabel() + getCurrentClusterId() + " is empty.  Setting current cluster " + getCurrentSpanTableId());
        currentSpanTable.setCurrentClusterId(m_currentCluster.getClusterId());
      } else { // shouldn't ever get here
        Log.warning(this,
                    49,
                    getLabel() + getCurrentClusterId() + " is empty, and " + getCurrentSpanTableId() + " not found");
      }
    }
  }

  /**
   * A null Cluster is ignored. Otherwise the new Cluster becomes current, the span table is moved
   * over to it, and the outgoing Cluster goes to the Cluster cache.
   */
  protected void setCurrentCluster(Cluster cluster)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    if (cluster != null) {
      final Cluster prevCluster = m_currentCluster;
      m_currentCluster = cluster;
      // Runs before the span table is moved to the new Cluster, so the spans it sums are the ones
      // the span table still treats as current.
      incrementTimeStoredForCurrentCluster();
      BandSpanTable spanTable = getCurrentSpanTable();
      ClusterId clusterId = cluster.getClusterId();
      // If the span table still points at another Cluster, its current spans are closed for the
      // switch.
      if (spanTable != null && clusterId != null && !clusterId.equals(spanTable.getCurrentClusterId())) {
        spanTable.closeCurrentSpans(clusterId);
      }
      setCurrentClusterId(clusterId);
      if (prevCluster != null) {
        addCachedCluster(prevCluster);
      }
    }
  }

  ClusterId getCurrentClusterId() {
    return m_currentClusterId;
  }

  /**
   * Compared with equals and false when there is no current id.
   */
  boolean isCurrentCluster(StoreSegmentId clusterId) {
    return m_currentClusterId != null && m_currentClusterId.equals(clusterId);
  }

  private boolean isCurrentSpanTable(SpanTableId spanTableId) {
    return m_currentSpanTable != null && m_currentSpanTable.getSpanTableId().equals(spanTableId);
  }

  /**
   * Only an actual change updates the id and tells the space manager, because write records this
   * id in the band header.
   */
  private void setCurrentClusterId(ClusterId id)
          throws CorruptedStoreException {
    if (!isCurrentCluster(id)) {
      ClusterId old = m_currentClusterId;
      m_currentClusterId = id;
      // bands file has changed
      getStoreSpaceManager().bandModified(getBandId());
      if (Log.isDebug()) {
        Log.debug(this,
                  770,
                  getLabel() + "Current cluster changed from " + old + " to " + id);
      }
    }
  }

  public final BandId getBandId() {
    return m_bandId;
  }

  /**
   * Serializes the band id through its field form into an exactly sized buffer.
   */
  private static byte[] getBandIdBytes(BandId bandId) {
    NmxField field = bandId.toField();
    int size = field.getByteSize();
    byte[] buffer = new byte[size];
    field.write(new ByteArray(buffer), 0);
    return buffer;
  }

  /**
   * Headers older than BandManager.VERSION_3 hold the id as UTF-8 text, which is trimmed and loses
   * one trailing slash, so "x/" becomes "x"; newer headers hold a binary field.
   */
  private BandId readBandId(byte[] bytes, int fromVersion)
          throws UnsupportedEncodingException {
    if (fromVersion < BandManager.VERSION_3) {
      //	older version
      String string = new String(bytes, "UTF-8").trim();
      int lastIndex = string.length() - 1;
      if (string.charAt(lastIndex) == '/') {
        string = string.substring(0, lastIndex);
      }
      return BandId.get(string);
    }
    NmxField field = BinaryRdfFieldLoader.get().load(bytes, 0);
    return BandId.get(field);
  }

  /**
   * Null or still holding the MAX/MIN sentinels means no data, reported as EmptyTimeRange.
   */
  protected TimeRange getOverallTime() {
    if (m_overallRange == null ||
        (m_overallRange.getStartTime() == Long.MAX_VALUE
         && m_overallRange.getEnd() == Long.MIN_VALUE)
            ) {
      return EmptyTimeRange.instance();
    }
    return m_overallRange.getTime();
  }

  /**
   * Long.MAX_VALUE when there is no range, matching the empty sentinel.
   */
  protected long getOverallStartTime() {
    return m_overallRange == null ? Long.MAX_VALUE : m_overallRange.getStartTime();
  }

  /**
   * Keeps the times but rebuilds the range object to match the current m_rangeType.
   */
  protected void updateOverallRangeToNewRangeType() {
    PacketRange range = m_overallRange;
    if (range != null) {
      initOverallRange(range.getStartTime(), range.getEndTime());
    }
  }

  /**
   * UNKNOWN uses the same range class as SEPARATE; the sequence numbers are left unset in both
   * kinds.
   */
  private void initOverallRange(long startTime, long endTime) {
    switch (m_rangeType) {
      case CONTIGUOUS:
        m_overallRange = new ContiguousPacketRange(startTime, endTime, NULL_INT, NULL_INT);
        break;
      case SEPARATE:
        // fall through
      case UNKNOWN:
        m_overallRange = new SeparatePacketRange(startTime, endTime, NULL_INT, NULL_INT);
        break;
      default:
        break;
    }
  }

  private void initOverallRange() {
    initOverallRange(Long.MAX_VALUE, Long.MIN_VALUE);
  }

  /**
   * Recomputes the overall range as the minimum start and maximum end over all span tables; when
   * no table supplies a time, the empty MAX/MIN sentinels are installed again.
   */
  private void resetOverallRange()
          throws StoreException, InvalidSpanException, CorruptedStoreException, IOException {
    long startTime = Long.MAX_VALUE;
    long endTime = Long.MIN_VALUE;
    for (BandSpanTable table : m_spanTables) {
      TimeRange range = table.getOverallTime();
      startTime = Math.min(range.getStart(), startTime);
      endTime = Math.max(range.getEnd(), endTime);
    }
    if (endTime == Long.MIN_VALUE || startTime == Long.MAX_VALUE) {
      // maybe there is only one span table and it is empty
      Log.warning(this,
                  1922,
                  getLabel() + "Found no span tables while trying to set overall range");
    } else {
      if (Log.isVerbose()) {
        Log.verbose(this,
                    963,
                    getLabel() + "resetting overall range to [" +
                    DateFormats.getISO8601WithMillis().formatNanos(startTime) + ", " + DateFormats.getISO8601WithMillis()
                            .formatNanos(endTime) + ')');
      }
    }
    initOverallRange(startTime, endTime);
  }

  /**
   * Merges only when the new times extend the range: with a range of 100 to 200, a packet from 150
   * to 180 is skipped and one from 150 to 250 widens the end to 250.
   */
  protected void updateOverallTime(long start, long end) {
    if (m_overallRange.getStartTime() <= start && m_overallRange.getEndTime() >= end) {
      return;
    }
    m_overallRange.mergeTimes(start, end);
  }

  /**
   * The Cluster cache comes from the store services and may be null, in which case nothing is
   * cached.
   */
  protected Cluster getCachedCluster(ClusterId id) {
    if (getClusterCache() == null) {
      return null;
    }
    return getClusterCache().get(id);
  }

  protected void addCachedCluster(Cluster cluster) {
    getClusterCache().add(cluster);
  }

  /**
   * The current Cluster is matched by reference, while other Clusters are looked up in the Cluster
   * cache.
   */
  boolean isCachedCluster(ClusterId clusterId) {
    return m_currentCluster != null && m_currentCluster.getClusterId() == clusterId ||
           getClusterCache().contains(clusterId);
  }

  protected void removeCachedCluster(ClusterId clusterId) {
    getClusterCache().remove(clusterId);
  }

  protected void clearCachedClusters() {
    getClusterCache().clear();
  }

  protected BandSpanTable getCachedSpanTable(SpanTableId spanTableId) {
    if (m_spanTableCache == null) {
      return null;
    }
    return m_spanTableCache.get(spanTableId);
  }

  /**
   * Null tables, tables already cached and the current table are not added.
   */
  private void addCachedSpanTable(BandSpanTable spanTable) {
    if (spanTable == null) {
      return;
    }
    SpanTableId spanTableId = spanTable.getSpanTableId();
    if (m_spanTableCache.contains(spanTableId) ||
        isCurrentSpanTable(spanTableId)) {
      return;
    }
    m_spanTableCache.add(spanTable);
  }

  protected void removeCachedSpanTable(SpanTableId spanTableId) {
    m_spanTableCache.remove(spanTableId);
  }

  protected void clearCachedSpanTables() {
    m_spanTableCache.clear();
  }

  /**
   * @param clusterId
   * @return null if no Cluster with an Id of 'clusterId' is found
   * @throws StoreException
   * @throws java.io.IOException
   * @throws SegmentAllocationException
   */
  protected synchronized Cluster getCluster(ClusterId clusterId)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    // A deleted id throws ClusterDeletedException, which getOldestLivePacketTime treats as a
    // reason to retry. Otherwise the current Cluster, then the cache, then the segment on disk is
    // tried; a Cluster opened from disk is cached.
    if (clusterId.isDeleted()) {
      throw new ClusterDeletedException(getLabel() + clusterId);
    }

    Cluster cluster = m_currentCluster;
    if (cluster != null && clusterId == cluster.getClusterId()) {
      return cluster;
    }
    cluster = getCachedCluster(clusterId);
    if (cluster == null) {
      // The segment must start with the Cluster header's start id, or getSegment throws.
      Segment segment = getSegment(clusterId, ClusterHeader.START_ID);
      if (segment == null) {
        Log.error(this,
                  72,
                  getLabel() + clusterId + " could not be found");
        return null;
      }
      cluster = openCluster(segment);
      addCachedCluster(cluster);
    }
    return cluster;
  }

  /**
   * @param spanTableId
   * @return null if no SpanTable with an Id of 'spanTableId' is found
   * @throws StoreException
   * @throws java.io.IOException
   * @throws SegmentAllocationException
   */
  protected synchronized BandSpanTable getSpanTable(SpanTableId spanTableId)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    // Warns with a stack trace when no current id is set yet, then loads the table, treating it as
    // current when its id equals the current id.
    if (getCurrentSpanTableId() == null) {
      Log.warning(this,
                  56,
                  getLabel() + "Current SpanTable is not set yet, but trying to get " + spanTableId,
                  new IllegalStateException());
    }
    return getSpanTable(spanTableId, false, spanTableId.equals(getCurrentSpanTableId()));
  }

  /**
   * @param spanTableId
   * @return null if no SpanTable with an Id of 'spanTableId' is found
   * @throws StoreException
   * @throws java.io.IOException
   * @throws SegmentAllocationException
   */
  protected synchronized BandSpanTable getSpanTable(SpanTableId spanTableId, boolean ignoreInvalidSpan,
                                                    boolean current)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    // Looks in the loaded current table, then the span table cache, then opens the segment; a
    // Cluster segment or other wrong start id becomes corruption.
    BandSpanTable spanTable = m_currentSpanTable;
    if (spanTable != null && spanTableId.equals(spanTable.getSpanTableId())) {
      return spanTable;
    }
    spanTable = getCachedSpanTable(spanTableId);
    if (spanTable == null) {
      Segment segment;
      try {
        segment = getSegment(spanTableId, BandSpanTable.START_ID);
      } catch (StoreException e) {
        String message = getLabel() + spanTableId + " invalid";
        Log.error(this, 53, message, e);
        throw new CorruptedStoreException(message, getBandId(), e);
      }
      if (segment == null) {
        Log.error(this,
                  74,
                  getLabel() + spanTableId + " could not be found");
        return null;
      }
      try {
        spanTable = openAndCacheSpanTable(spanTableId, segment, ignoreInvalidSpan, current);
      } catch (InvalidSpanException e) {
        e.setBandId(getBandId());
        reconstructIndex(e);
      }
    }
    return spanTable;
  }

  /**
   * Finds a band segment by id, trying a forced lookup when the normal lookup fails, and checks
   * that the segment begins with startId.
   */
  private Segment getSegment(StoreSegmentId segmentId, byte[] startId)
          throws IOException, SegmentAllocationException, CorruptedStoreException {
    Segment segment = getStoreSpaceManager().getSegment(getBandId(), segmentId);
    if (segment == null) {
      Log.error(this,
                75,
                getLabelWithSegmentId(segmentId) + " could not be found.  Trying forcibly...");
      segment = getStoreSpaceManager().getSegmentForcibly(getBandId(), segmentId);
      if (segment == null) {
        Log.error(this,
                  76,
                  getLabelWithSegmentId(segmentId) + " still could not be found!");
        return null;
      }
    }
    // Seek and read share the segment's position, so both happen under the segment's lock.
    synchronized (segment) {
      segment.seek(0);
      byte[] buffer = new byte[startId.length];
      segment.readFully(buffer);
      if (Arrays.equals(startId, buffer) == false) {
        StringBuilder message = new StringBuilder(getLabel());
        message.append("Invalid ");
        message.append(segmentId);
        message.append(". Expected '");
        message.append(Header.makeString(startId));
        message.append("', but got '");
        message.append(Header.makeString(buffer));
        message.append('\'');
        String messageString = message.toString();
        Log.error(this,
                  77,
                  messageString);
        throw new CorruptedStoreException(messageString);
      }
    }
    return segment;
  }

  /**
   * Opens and loads a span table. A non-current table must be closed properly and load cleanly,
   * while a current table may be repaired by rebuilding its current Cluster's spans. Tables that
   * open successfully are cached unless current.
   */
  private BandSpanTable openAndCacheSpanTable(SpanTableId spanTableId, Segment segment,
                                              boolean ignoreInvalidSpan, boolean current)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    BandSpanTable spanTable = null;
    try {
      spanTable = openSpanTable(segment);
      boolean spansSegmentOkay = spanTable.load(!current);
      if (Log.isDebug()) {
        Log.debug(this,
                  13,
                  getLabelWithSpanTableId(spanTable.getSpanTableId()) + " opened - " +
                  "Previous: " + spanTable.getPrevFileId() + " " +
                  spanTable.getNumSpans() + " spans - last @" + spanTable.getLastAddressWritten() +
                  " Current " + spanTable.getCurrentClusterId());
      }
      // Non-current tables are never repaired here: improper closing or a failed load is
      // corruption, handled by the catch below.
      if (!current && (!spanTable.isClosedProperly() || !spansSegmentOkay)) {
        throw new CorruptedStoreException(getLabel() + "Corruption found in non-current " + spanTableId);
      }
      // A current table that was not closed properly is accepted only if it knows its current
      // Cluster.
      if (!spanTable.isClosedProperly()) {
        // force band segment usage, and do it here in case we return
        // on a CorruptedStoreException below
        activity();
        StoreSegmentId spanTableCurrentClusterId = spanTable.getCurrentClusterId();
        String message = getLabelWithSpanTableId(spanTable.getSpanTableId()) +
                         " was not closed before opening";
        if (spanTableCurrentClusterId == null) {
          throw new CorruptedStoreException(message);
        }
        Log.warning(this,
                    14,
                    message);
      }
      // A failed load is repaired by rebuilding the spans of the table's current Cluster from that
      // Cluster's data.
      if (!spansSegmentOkay) {
        Log.info(this,
                 30,
                 getLabel() + spanTableId + " is corrupted.  Fixing it...");
        ClusterId clusterIdToFix = spanTable.getCurrentClusterId();
        if (clusterIdToFix == null) {
          throw new CorruptedStoreException(getLabel() + spanTableId + " has an unknown current ClusterId", getBandId());
        }
        Cluster clusterToFix = getCluster(clusterIdToFix);
        reconstructSpansForCluster(spanTable, clusterToFix);
      }
      // the current SpanTable is not added to the cache
      addCachedSpanTable(spanTable);
    }
    catch (InvalidSpanException e) {
      // With ignoreInvalidSpan the table is returned as far as it was opened, which may be null.
      if (ignoreInvalidSpan) {
        return spanTable;
      }
      throw e;
    }
    catch (CorruptedStoreException e) {
      // Corruption, including the case thrown above, first tries to rebuild the current Cluster's
      // spans into this table; the exception is rethrown whether or not the rebuild succeeds.
      try {
        reconstructSpansForCluster(spanTable, getCurrentCluster());
      } catch (CorruptedStoreException e2) {
        e2.setBandId(getBandId());
        String message = getLabel() + spanTableId + " is corrupted, and could not be fixed locally";
        throw new CorruptedStoreException(message, getBandId(), e2);
      }
      e.setBandId(getBandId());
      throw new CorruptedStoreException(getLabel() + spanTableId + " is corrupted", getBandId(), e);
    }
    return spanTable;
  }

  /**
   * Sums the count from disk once when it is unknown, adding last minus first plus one for each
   * span; for example, spans 10..14 and 20..20 give 5 + 1 = 6. Incremental updates keep the cached
   * count afterwards.
   */
  public int getNumPackets()
          throws IOException, StoreException, CorruptedStoreException {
    try {
      //	sum up span table old-school style
      if (m_numPackets < 0) {
        final Counter count = new Counter();
        for (BandSpanTable spanTable : m_spanTables) {
          spanTable.processSpansFromDisk(new PacketRangeHandler<BandSpan>() {
            public int handle(BandSpan range) {
              count.increment(range.getLastSeqNo() - range.getFirstSeqNo() + 1);
              return 0;
            }
          }, m_services.getExcludedPositionSpanFactory());
        }
        m_numPackets = count.get();
      }
      return m_numPackets;
    } catch (CorruptedStoreException e) {
      e.setBandId(getBandId());
      throw e;
    }
  }

  private void setNumPackets(int numPackets) {
    m_numPackets = numPackets;
  }

  private void incrementNumPackets() {
    addNumPackets(1);
  }

  /**
   * Skipped while the count is NULL_INT, so an unknown total stays unknown until getNumPackets
   * sums it.
   */
  private void addNumPackets(int numPackets) {
    if (m_numPackets >= 0) {
      m_numPackets += numPackets;
    }
  }

  private void decrementNumPackets(int numDeletedObjects) {
    if (m_numPackets >= 0) {
      m_numPackets -= numDeletedObjects;
    }
  }

  /**
   * @param time range to get number of segments
   * @return number of segments in 'time' range
   * @throws java.io.IOException
   * @throws StoreException
   * @throws SegmentAllocationException
   * @throws CorruptedStoreException
   */
  protected int getNumSegments(final TimeRange time)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    // Estimates the segments covering a time range as the Cluster ids each span table lists for
    // that time, plus getNumSpanTables of the spans found.
    try {
      if (!hasCurrentSpanTable()) {
        return 0;
      }
      final Counter numSegments = new Counter(0);
      final Counter numSpans = new Counter(0);
      processSpanTablesByChunks(time, new SpanTableChunkFunction() {
        public void evaluate(BandSpanTable spanTable, List<MetaBandIndex.SpanTableChunk> chunks)
                throws IOException, SegmentAllocationException, StoreException, TooManyGapsInStoreException, CorruptedStoreException {
          List<ClusterId> clusterIds = spanTable.getClusterIds(null, chunks, null, time);
          numSegments.increment(clusterIds.size());
          numSpans.increment(spanTable.getNumSpans(time));
        }
      });
      //correction for the number of spantable to represent the numSpans          
      numSegments.increment(getNumSpanTables(numSpans.get()));
      return numSegments.get();
    } catch (TooManyGapsInStoreException e) {
      // this can never happen
      throw new StoreException(IMPOSSIBLY_GOT_TOO_MANY_GAPS_EXCEPTION, e);
    } catch (CorruptedStoreException e) {
      e.setBandId(getBandId());
      throw e;
    }
  }

  /**
   * Estimated number of span table segments for numSpans spans: 1 when they fit in one table, and
   * one more for each further table's worth of spans.
   */
  int getNumSpanTables(final int numSpans)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    //	correction for the number of spantable to represent the numSpans
    final int numPossibleSpans = getCurrentSpanTable().getNumPossibleSpans();
    // Example with room for 1000 spans per table: 999 spans give 1 table, 1000 give 1 + 1 = 2, and
    // 2500 give 1 + 2 = 3.
    if (numSpans < numPossibleSpans) {
      return 1;
    }
    return 1 + (numSpans / numPossibleSpans);
  }

  protected ClusterId[] getClusterIds(TimeRange timeRange)
          throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException {
    return getClusterIds(null, timeRange);
  }

  /**
   * Null without a current span table; otherwise the ids are gathered in a LinkedHashSet, so a
   * Cluster listed by several tables appears once, in first-seen order.
   */
  protected ClusterId[] getClusterIds(final SequenceRange seq, final TimeRange timeRange)
          throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException {
    try {
      if (!hasCurrentSpanTable()) {
        return null;
      }
      final Set<ClusterId> clusterIds = new LinkedHashSet<ClusterId>();
      processSpanTablesByChunks(timeRange, new SpanTableChunkFunction() {
        public void evaluate(BandSpanTable spanTable, List<MetaBandIndex.SpanTableChunk> chunks)
                throws IOException, SegmentAllocationException, StoreException, TooManyGapsInStoreException, CorruptedStoreException {
          clusterIds.addAll(spanTable.getClusterIds(null, chunks, seq, timeRange));
        }
      });
      return clusterIds.toArray(new ClusterId[clusterIds.size()]);
    } catch (TooManyGapsInStoreException e) {
      // this can never happen
      throw new StoreException(IMPOSSIBLY_GOT_TOO_MANY_GAPS_EXCEPTION, e);
    } catch (CorruptedStoreException e) {
      e.setBandId(getBandId());
      throw e;
    }
  }

  /**
   * Gathers every table's ranges, checking the gap threshold after each table, so
   * TooManyGapsInStoreException can stop the walk before all tables are read.
   */
  protected PacketRangeList<PacketRange> getAvailableRanges()
          throws IOException, StoreException, TooManyGapsInStoreException, CorruptedStoreException {
    PacketRangeList<PacketRange> result = new PacketRangeList<PacketRange>();
    List<PacketRange> ranges = new ArrayList<PacketRange>();
    for (BandSpanTable spanTable : m_spanTables) {
      ranges.addAll(spanTable.getAvailableRangesAsCollection());
      TooManyGapsInStoreException.checkThreshold(getLabel(), ranges.size(), ranges);
    }
    result.addAll(ranges);
    return result;
  }

  /**
   * With populateIfEmpty the meta index is filled from the span tables first; an
   * InvalidSpanException there leads to an index rebuild, and the index is returned afterwards.
   */
  private MetaBandIndex getMetaIndex(boolean populateIfEmpty)
          throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException {
    if (populateIfEmpty) {
      try {
        m_metaBandIndex.populateIfEmpty(m_spanTables, getServices().getActivity());
      } catch (InvalidSpanException e) {
        reconstructIndex(e);
      } catch (CorruptedStoreException e) {
        e.setBandId(getBandId());
        throw e;
      }
    }
    return m_metaBandIndex;
  }

  /**
   * Collects ranges from the chunks covering time, checking the gap threshold after each table,
   * then trims the merged list to time.
   */
  protected List<PacketRange> getAvailableRanges(final TimeRange time)
          throws IOException, StoreException, SegmentAllocationException, TooManyGapsInStoreException, CorruptedStoreException {
    final List<PacketRange> ranges = new ArrayList<PacketRange>();
    processSpanTablesByChunks(time, new SpanTableChunkFunction() {
      public void evaluate(BandSpanTable spanTable, List<MetaBandIndex.SpanTableChunk> chunks)
              throws IOException, SegmentAllocationException, StoreException, TooManyGapsInStoreException, CorruptedStoreException {
        spanTable.addAvailableRanges(ranges, chunks, time);
        TooManyGapsInStoreException.checkThreshold(getLabel(), ranges.size(), ranges);
      }
    });
    PacketRangeList<PacketRange> result = new PacketRangeList<PacketRange>();
    result.addAll(ranges);
    return result.sublist(time);
  }

  /**
   * Without a time limit every table is evaluated with an empty chunk list. With one, the meta
   * index maps tables to the chunks that overlap the time, and deleted tables are skipped.
   */
  final void processSpanTablesByChunks(TimeRange timeRange, SpanTableChunkFunction function)
          throws StoreException, IOException, SegmentAllocationException, TooManyGapsInStoreException, CorruptedStoreException {
    if (timeRange == null) { // no time limit, so evaluate every span table
      for (BandSpanTable spanTable : m_spanTables) {
        function.evaluate(spanTable, Collections.<MetaBandIndex.SpanTableChunk>emptyList());
      }
    } else {
      Map<SpanTableId, List<MetaBandIndex.SpanTableChunk>> chunks = getMetaIndex(true).getChunks(timeRange);
      // The current table is evaluated even when the meta index lists no chunks for it.
      if (hasCurrentSpanTable() && !chunks.containsKey(getCurrentSpanTableId())) {
        chunks.put(getCurrentSpanTableId(), Collections.<MetaBandIndex.SpanTableChunk>emptyList());
      }
      for (Map.Entry<SpanTableId, List<MetaBandIndex.SpanTableChunk>> entry : chunks.entrySet()) {
        final SpanTableId key = entry.getKey();
        // Checked under the id's lock, the lock that deleteUnusedSpanTables holds while marking a
        // table deleted.
        synchronized (key) {
          if (key.isDeleted()) {
            continue;
          }
        }
        BandSpanTable spanTable = getSpanTable(key);

        function.evaluate(spanTable, entry.getValue());
      }
    }
  }

  /**
   * Time ranges of every stored range across all span tables.
   */
  protected synchronized TimeRangeList getAvailableTimes()
          throws IOException, StoreException, TooManyGapsInStoreException, CorruptedStoreException {
    PacketRangeList<PacketRange> ranges = getAvailableRanges();
    if (ranges == null) {
      return null;
    }
    return ranges.getTimeRanges();
  }

  /**
   * We do not care about protecting against double calls here, as non-current Clusters' data will not
   * change
   *
   * @return time stored in nanoseconds
   * @throws StoreException
   * @throws java.io.IOException
   * @throws CorruptedStoreException
   */
  protected long getTimeStored()
          throws StoreException, IOException, CorruptedStoreException {
    // The non-current sum is computed once from the span tables, while the current Cluster's spans
    // are summed on every call, because they are still growing.
    if (m_timeStoredInNonCurrentClusters == -1) {
      long result = 0;
      for (BandSpanTable spanTable : m_spanTables) {
        result += spanTable.getTimeStoredInNonCurrentClusters();
      }
      m_timeStoredInNonCurrentClusters = result;
    }
    TimeStoredInSpansBuilder timeStored = new TimeStoredInSpansBuilder();
    try {
      getCurrentSpanTable().processCurrentClusterSpans(timeStored);
    } catch (SegmentAllocationException e) {
      throw new StoreException(getLabel() + "Could not calculate time stored", e);
    }
    return m_timeStoredInNonCurrentClusters + timeStored.getTimeStored();
  }

  /**
   * Subtracts each deleted span's duration while the total is known; a span from 100 to 250
   * removes 150.
   */
  private void decrementTimeStored(Collection<BandSpan> deletedSpans) {
    if (m_timeStoredInNonCurrentClusters != -1) {
      for (BandSpan span : deletedSpans) {
        m_timeStoredInNonCurrentClusters -= span.getEndTime() - span.getStartTime();
      }
    }
  }

  /**
   * Folds the spans of the outgoing current Cluster into the non-current total when a new Cluster
   * becomes current.
   */
  private void incrementTimeStoredForCurrentCluster()
          throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException {
    if (m_timeStoredInNonCurrentClusters != -1) {
      TimeStoredInSpansBuilder handler = new TimeStoredInSpansBuilder();
      getCurrentSpanTable().processCurrentClusterSpans(handler);
      m_timeStoredInNonCurrentClusters += handler.getTimeStored();
    }
  }

  protected long getOldestCachedTime() {
    return getCache().getOldestTime();
  }

  protected void setCacheTimeLimit(int seconds) {
    getCache().setTimeLimit(seconds);
  }

  /**
   * NOTE: this could return weird ranges if there are time tears!
   *
   * @return
   * @throws StoreException
   * @throws java.io.IOException
   * @throws CorruptedStoreException
   */
  public IntRangeList getAvailableSequences()
          throws IOException, StoreException, TooManyGapsInStoreException, CorruptedStoreException {
    // Sequence ranges of every stored range across all span tables.
    PacketRangeList<PacketRange> ranges = getAvailableRanges();
    if (ranges == null) {
      return null;
    }
    return ranges.getSequenceRanges();
  }

  /**
   * Region covered by the positions fed to the tracker by updateIndex.
   */
  protected MapRegion getAvailableRegion() {
    return m_positionTracker.getGeoRegion();
  }

  /**
   * Reads the newest packet from the Cluster with the latest span end time, bounded by that
   * Cluster's most recent time in the current span table, and prefers the cache's newest packet
   * when the cache holds a later time.
   */
  protected NPPacket getMostRecentPacket()
          throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException {
    Cluster cluster = getMostRecentCluster();
    if (cluster == null) {
      return null;
    }

    // to make sure we do not get a Cluster/Segment that is now deleted, default to most recent data time
    // to ensure we get most recent packet (e.g. for vitals)
    // possibly not thread safe!
    long mostRecentTime = getCurrentSpanTable().getMostRecentTime(cluster.getClusterId());
    NPPacket mostRecentPacket = cluster.getMostRecentPacket(mostRecentTime);

    long mostRecentCacheTime = getCache().getMostRecentTime();
    // Compared by time: a newer cached packet replaces the one read from the Cluster.
    if (mostRecentCacheTime > mostRecentPacket.getTime()) {
      mostRecentPacket = getCache().getMostRecentPacket();
    }
    return mostRecentPacket;
  }

  protected Cluster getMostRecentCluster()
          throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException {
    ClusterId mostRecentClusterId = findMostRecentCluster();
    if (mostRecentClusterId == null) {
      return null;
    }
    return getCluster(mostRecentClusterId);
  }

  /**
   * NOTE: This method *could* return a different ClusterId than the current Cluster, so that is
   * important to take in account (and the current Cluster could really *not* be the most recent Cluster
   * based on its end time, if the cluster has had no data added to it for a long time).
   *
   * @return
   * @throws StoreException
   * @throws java.io.IOException
   * @throws SegmentAllocationException
   * @throws CorruptedStoreException
   */
  private ClusterId findMostRecentCluster()
          throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException {
    // Walks the whole chain from the current span table back through previous links and keeps the
    // span with the latest end time; on a tie the span found first is kept. A missing table raises
    // StoreException.
    try {
      long mostRecentTime = Long.MIN_VALUE;
      SpanTableId spanTableId = getCurrentSpanTableId();
      ClusterId mostRecentClusterId = null;
      while (spanTableId != null) {
        BandSpanTable spanTable = getSpanTable(spanTableId);
        if (spanTable == null) {
          throw new StoreException(spanTableId + " could not be found");
        }
        spanTableId = spanTable.getPrevFileId();
        BandSpan mostRecentSpan = spanTable.getMostRecentBandSpan();
        if (mostRecentSpan != null && mostRecentSpan.getEndTime() > mostRecentTime) {
          mostRecentTime = mostRecentSpan.getEndTime();
          mostRecentClusterId = mostRecentSpan.getClusterId();
        }
      }
      return mostRecentClusterId;
    } catch (CorruptedStoreException e) {
      e.setBandId(getBandId());
      throw e;
    }
  }

  /**
   * Serves a data request from the cache when the cache covers it, and otherwise reads the
   * Clusters that the span tables list for the sequence and time. The progress monitor is marked
   * done either way.
   */
  void getUsingSequenceAndTime(final ProgressMonitor monitor, final NpPacketHandler handler,
                               SequenceAndOrTimeRangeClusterPacketMatcher matcher,
                               boolean cacheOnly)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    final SequenceRange sequence = handler.getSequence();
    final TimeRange time = handler.getTime();
    // The cache is consulted when cacheOnly is set, or when each of sequence and time is absent,
    // undefined or cached.
    if (cacheOnly || ((sequence == null ||
                       getCache().isCached(sequence))
                      &&
                      (time == null || time.isUndefined() || getCache().isCached(time)))
            ) {
      List<NPPacket> data = getCache().getUsingSequenceAndTime(sequence, time);
      // With cacheOnly the cache answer is final even if incomplete; otherwise it is used only
      // when it holds everything requested.
      if (cacheOnly || containsAllData(data, sequence, time)) {
        handler.setMessage(getLabel() + "Filling request from cached data");
        processData(monitor, handler, data);
        return;
      }
    }
    try {
      if (!hasCurrentSpanTable()) {
        return;
      }
      handler.setMessage(getLabel() + "Filling data request from stored data");
      // check SpanTables for where that packet is
      processSpanTablesByChunks(time, new SpanTableChunkFunction() {
        public void evaluate(BandSpanTable spanTable, List<MetaBandIndex.SpanTableChunk> chunks)
                throws IOException, SegmentAllocationException, StoreException, TooManyGapsInStoreException, CorruptedStoreException {
          m_services.verifyReady();
          handler.setMessage(getLabel() + "Evaluating data request in " + chunks.size() + " chunks");
          Collection<ClusterId> clusterIds = spanTable.getClusterIds(monitor, chunks, sequence, time);
          if (!clusterIds.isEmpty()) {
            // Each Cluster's share of progress in fixed point; for example, 4 Clusters get 25
            // percent each.
            int percentPerCluster = ProgressMonitor.toFixedPoint(100f / clusterIds.size());
            // one iterator is shared by all clusters
            PacketIterator iterator = null;
            for (ClusterId clusterId : clusterIds) {
              // A finished handler ends this table's evaluation; later tables check isDone again
              // before reading any Cluster.
              if (handler.isDone()) {
                if (Log.isVerbose()) {
                  Log.verbose(this,
                              64,
                              getLabel() + "Data request terminated");
                }
                return;
              }
              handler.setMessage(getLabel() + "Filling data request in " + clusterId);
              Cluster cluster = getCluster(clusterId);
              // Sized from the first Cluster's file size and reused for every later Cluster of
              // this table.
              if (iterator == null) {
                // created once, sized for a whole cluster
                iterator = new PacketIterator(cluster.getFileSize());
              }
              if (shouldCreateClusterIndex(clusterId, handler)) {
                handler.setMessage(getLabel() + "Creating index for " + clusterId);
                cluster.createClusterIndexIfNecessary(monitor, iterator);
                handler.setMessage(getLabel() + "Done creating index for " + clusterId);
              }
              ProgressMonitor clusterMonitor = new ProgressMonitor(monitor, 1f, false);
              clusterMonitor.setParentMonitorRangeFixedPoint(percentPerCluster);
              cluster.getData(clusterMonitor, iterator, handler, matcher);
              handler.setMessage(getLabel() + "Done filling data request in " + clusterId);
            }
          }
        }
      });
    } catch (TooManyGapsInStoreException e) {
      // this can never happen
      throw new StoreException(IMPOSSIBLY_GOT_TOO_MANY_GAPS_EXCEPTION, e);
    } catch (CorruptedStoreException e) {
      e.setBandId(getBandId());
      throw e;
    } finally {
      // The monitor is marked done even when the request fails.
      monitor.setDone(this);
    }
  }

  /**
   * The current Cluster is always indexed; other Clusters only for a short sequence request. For
   * example, 100..105 gives 5, below 10, so it is indexed, while 100..110 gives 10 and is not.
   */
  final boolean shouldCreateClusterIndex(StoreSegmentId clusterId, NpPacketHandler handler) {
    if (isCurrentCluster(clusterId)) {
      // the current Cluster should always have its index available
      return true;
    }
    final SequenceRange sequence = handler.getSequence();
    if (sequence == null) {
      // don't have enough information, don't index
      return false;
    }
    int first = sequence.getStart();
    int last = sequence.getEnd();
    if (first == NULL_INT || last == NULL_INT) {
      return false;
    }
    // only index for requests of a few sequence numbers
    return last - first < CLUSTER_INDEX_CREATION_SEQUENCE_THRESHOLD;
  }

  /**
   * No sequence and no defined time means no constraint, so the data counts as complete; otherwise
   * every constraint given must be covered, sequences by containsAllSequences and times by
   * containsAllTime.
   */
  protected boolean containsAllData(List<NPPacket> data, SequenceRange seq, TimeRange time) {
    boolean containsAllSeq = seq != null && containsAllData(data, seq);
    boolean containsAllTime = time != null && containsAllData(data, time);
    return seq == null && (time == null || time.isUndefined()) ||
           (seq != null && time != null && containsAllSeq && containsAllTime) ||
           (seq != null && (time == null || time.isUndefined())) && containsAllSeq ||
           seq == null && time != null && containsAllTime;
  }

  /**
   * Builds a range list from the packets' ranges and asks whether it covers the whole time range.
   */
  protected boolean containsAllData(List<NPPacket> data, TimeRange range) {
    PacketRangeList<PacketRange> ranges = new PacketRangeList<PacketRange>();
    for (NPPacket packet : data) {
      ranges.add(packet.getPacketRange());
    }
    return ranges.containsAllTime(range);
  }

  /**
   * Builds a range list from the packets' ranges and asks whether it covers every sequence number
   * in the range.
   */
  protected boolean containsAllData(List<NPPacket> data, SequenceRange range) {
    PacketRangeList<PacketRange> ranges = new PacketRangeList<PacketRange>();
    for (NPPacket packet : data) {
      ranges.add(packet.getPacketRange());
    }
    return ranges.containsAllSequences(range);
  }

  /**
   * Hands each cached packet to the handler in list order, stepping the monitor once per packet.
   */
  private void processData(ProgressMonitor monitor, NpPacketHandler handler, List<NPPacket> data) {
    int numPackets = data.size();
    if (numPackets > 0) {
      monitor.setNumIncrements(numPackets);
      for (NPPacket packet : data) {
        handler.process(packet);
        monitor.increment(this, false);
      }
    }
    monitor.setDone(this);
  }

  /**
   * Writes the band header: range-type marker, length-prefixed band id, packet count, overall
   * time, two reserved zero ints, position tracker, used segments, current span table and Cluster
   * segment ids, and alignment padding; read expects this order.
   */
  public void write(DataOutput out)
          throws java.io.IOException, CorruptedStoreException {
    writeStartId(out);
    byte[] bandIdBytes = m_bandIdBytes;
    out.writeShort(bandIdBytes.length);
    out.write(bandIdBytes);
    try {
      // getNumPackets may sum the span tables from disk when the count is unknown; its
      // StoreException is wrapped in an IOException with the cause kept.
      out.writeInt(getNumPackets());
    } catch (StoreException e) {
      IOException ioException = new IOException(getLabel());
      ioException.initCause(e);
      throw ioException;
    }
    getOverallTime().write(out);
    // Two reserved zero ints, which read skips.
    out.writeInt(0);
    out.writeInt(0);
    m_positionTracker.write(out);
    out.writeInt(getNumUsedSegments());
    // NULL_INT stands for a missing current span table or Cluster.
    out.writeInt(getCurrentSpanTableId() == null ? NULL_INT : getCurrentSpanTableId().getSegmentId());
    out.writeInt(getCurrentClusterId() == null ? NULL_INT : getCurrentClusterId().getSegmentId());
    // last is String for band Id String (to allow padding)
    out.write(PADDING, 0, AbstractPacketFlusher.alignSkip(bandIdBytes.length + SIZE_OF_BAND_ID_LENGTH));
  }

  /**
   * The marker reflects the current range type, so a band whose type was still UNKNOWN at write
   * time reads back as UNKNOWN.
   */
  void writeStartId(DataOutput out) throws IOException {
    out.write(m_rangeType.getStartId());
  }

  /**
   * Reads the header in write's order and sets the range type, packet count, overall range,
   * tracker, used segments and current ids; an unknown marker raises InvalidDataException.
   */
  private BandId read(DataInput input, int fromVersion)
          throws IOException {
    byte[] startId = new byte[START_ID_LENGTH];
    input.readFully(startId);
    // The index returned follows the order of this array: 0 UNKNOWN, 1 CONTIGUOUS, 2 SEPARATE.
    int id = Header.whichID(startId, new byte[][]{
            RangeType.UNKNOWN.getStartId(),
            RangeType.CONTIGUOUS.getStartId(),
            RangeType.SEPARATE.getStartId()
    });
    switch (id) {
      case 0:
        m_rangeType = RangeType.UNKNOWN;
        break;
      case 1:
        m_rangeType = RangeType.CONTIGUOUS;
        break;
      case 2:
        m_rangeType = RangeType.SEPARATE;
        break;
      default:
        throw new InvalidDataException("Invalid BandIndex: '" + Header.makeString(startId) + '\'');
    }
    short bandIdLength = input.readShort();
    byte[] buffer = new byte[bandIdLength];
    input.readFully(buffer);
    BandId bandId = readBandId(buffer, fromVersion);
    setNumPackets(input.readInt());
    long startTime = input.readLong();
    long endTime = input.readLong();
    input.readInt();
    input.readInt();
    if (startTime == 0 && endTime == 0) { // old files initialized time to 0
      startTime = Long.MAX_VALUE;
      endTime = Long.MIN_VALUE;
    } else if (startTime == endTime) {
      // avoid a range with no duration
      endTime++;
    }
    // Example: a stored range of 500 to 500 becomes 500 to 501, while 0 to 0 becomes the empty
    // MAX/MIN pair.
    initOverallRange(startTime, endTime);
    m_positionTracker.set(input);
    setNumUsedSegments(input.readInt());
    // Stored segment numbers are turned back into ids through the store's id registry.
    m_currentSpanTableId = getStoreIds().getSpanTableId(input.readInt());
    m_currentClusterId = getStoreIds().getClusterId(input.readInt());
    // Skips the same padding that write added after the band id.
    input.skipBytes(AbstractPacketFlusher.alignSkip(bandIdLength + SIZE_OF_BAND_ID_LENGTH));
    return bandId;
  }

  /**
   * Band id bytes, their 2-byte length, alignment padding, the 44-byte fixed part and the
   * tracker's size.
   */
  public int getSize() {
    byte[] bandIdBytes = m_bandIdBytes;
    return bandIdBytes.length +
           AbstractPacketFlusher.alignSkip(bandIdBytes.length + SIZE_OF_BAND_ID_LENGTH) +
           SIZE_OF_BAND_ID_LENGTH +
           BAND_INDEX_HEADER_BASE_LENGTH +
           m_positionTracker.getSize();
  }

  /**
   * getNumPackets may fail; the failure is logged and the text built so far is returned.
   */
  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();
    try {
      str.append(getLabel());
      str.append("Current ");
      str.append(getCurrentClusterId());
      str.append(" ");
      str.append("Current ");
      str.append(getCurrentSpanTableId());
      str.append(" ");
      str.append(getNumUsedSegments());
      str.append(" segments used");
      str.append(" for " + getNumPackets() + " packets");
    } catch (Exception e) {
      Log.error(this,
                5,
                getBandId().toString(),
                e);
    }
    return str.toString();
  }

  /**
   * Fixed-width columns for listings; a failure is logged and the partial text returned.
   */
  public String toFormattedString() {
    StringBuilder str = new StringBuilder();
    try {
      str.append(StringHelper.padToFixedLength(getLabel(), 50, ' '));
      str.append(StringHelper.padToFixedLength("Current " + getCurrentClusterId(), 25, ' '));
      str.append(' ');
      str.append(StringHelper.padToFixedLength("Current " + getCurrentSpanTableId(), 25, ' '));
      str.append(' ');
      str.append(
              StringHelper.padToFixedLength(getNumUsedSegments() + " segments used" +
                                            " for " + getNumPackets() + " packets", 40, ' '));
      str.append(" Overall Time: ");
      str.append(getOverallTime());
      str.append(" Position: ");
      str.append(m_positionTracker.getGeoRegion());
    } catch (Exception e) {
      Log.error(this,
                5,
                getBandId().toString(),
                e);
    }
    return str.toString();
  }

  private String getLabelWithSpanTableId(SpanTableId spanTableId) {
    return getBandId().toString() + ": " + spanTableId.toString();
  }

  private String getLabelWithSegmentId(StoreSegmentId segmentId) {
    return getBandId().toString() + ": " + segmentId;
  }

  private String getLabelWithSegmentId(int segmentId) {
    return getBandId().toString() + ": Segment #" + segmentId;
  }

  String getLabel() {
    return getBandId().toString() + ':';
  }

  /**
   * Clears every span table in the chain, loading each one leniently. The packet count restarts at
   * zero and the used segments at the span tables, since each reindexed Cluster adds its own.
   */
  protected void clearIndex()
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    BandSpanTable table = getCurrentSpanTable(true);
    setNumPackets(0);
    // Example: with three span tables in the chain the count ends at 3, one for the current table
    // and one for each earlier table.
    setNumUsedSegments(1);
    table.clear();
    SpanTableId prevSpanTableId = table.getPrevFileId();
    while (prevSpanTableId != null) {
      table = getSpanTable(prevSpanTableId, true, false);
      table.clear();
      incrementNumUsedSegments();
      prevSpanTableId = table.getPrevFileId();
    }
  }

  private void reconstructSpansForCluster(BandSpanTable spanTable, Cluster cluster)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    reconstructSpansForCluster(spanTable, cluster, null);
  }

  /**
   * Rebuilds a Cluster's spans in spanTable from the Cluster's own ranges and then flushes both.
   * Read-only stores refuse, and the end-time cache is cleared first because it may be stale.
   */
  private void reconstructSpansForCluster(BandSpanTable spanTable, Cluster cluster, BandSpan firstSpan)
          throws IOException, StoreException, SegmentAllocationException, CorruptedStoreException {
    if (isReadOnly()) {
      throw new ReadOnlyStoreException();
    }
    getClusterEndTimesCache().clear(); // if it wasn't updated before, it may not be correct now
    setNeedsFlush(true);
    ClusterId clusterId = cluster.getClusterId();
    // A first span from another Cluster is handed to reconstructSpansTo; a first span from this
    // Cluster is put afterwards instead.
    BandSpan firstSpanToAddInSpanTable = firstSpan != null && firstSpan.getClusterId() != clusterId ? firstSpan : null;
    spanTable.reconstructSpansTo(clusterId, firstSpanToAddInSpanTable, 0);
    if (Log.isVerbose()) {
      Log.verbose(this,
                  320,
                  getLabel() + "Rebuilt Index up to " + clusterId);
    }
    if (firstSpanToAddInSpanTable == null && firstSpan != null) {
      // current SpanTable will not have the first span
      // since it belongs in the previous SpanTable
      putSpan(spanTable, firstSpan, false, m_reconstructingSpanTableFullStrategy);
    }
    // now we need to fix up the Cluster index
    PacketRangeList<PositionPacketRange> ranges = cluster.getAvailableRangesWithPosition();
    // The reconstructing strategy fails when the table is full, because creating a new table could
    // free this very Cluster. The Cluster's packets are already counted, so none are added.
    addIndexForCluster(ranges, clusterId, 0, m_reconstructingSpanTableFullStrategy);
    // The Cluster and the span table are flushed with one shared sequence number, so their stored
    // numbers match.
    long sequenceNumberOfWrite = m_writeSequenceNumberGenerator.getNext();
    cluster.flush(true, sequenceNumberOfWrite);
    spanTable.setClosedProperly(true); // CANNOT be false
    spanTable.flush(sequenceNumberOfWrite, false);
    Log.info(this,
             321,
             getLabel() + "Index for " + clusterId + " fixed");
  }

  /**
   * Rebuilds from the Cluster named in the exception and then from the current Cluster; without a
   * Cluster id nothing can be rebuilt locally and CorruptedStoreException follows.
   */
  private synchronized void reconstructIndex(InvalidSpanException e)
          throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException {
    setNeedsFlush(true);
    getClusterEndTimesCache().clear(); // if it wasn't updated before, it may not be correct now
    Log.error(this,
              300,
              getLabel() + "Attempting to rebuild index...",
              e);
    final ClusterId clusterId = e.getClusterId();
    if (clusterId != null) {
      try {
        BandSpanTable currentSpanTable = getCurrentSpanTable(true);
        // Reference comparison with the current id: a different Cluster is rebuilt while the table
        // points at it, and the pointer is restored in finally.
        if (clusterId != getCurrentClusterId()) {
          currentSpanTable.setCurrentClusterId(clusterId);
          try {
            reconstructSpansForCluster(currentSpanTable, getCluster(clusterId));
          } finally {
            // reset Current Cluster Id with the same object
            currentSpanTable.setCurrentClusterId(getCurrentClusterId());
          }
        }
        // The current Cluster is rebuilt in every case, including when it is the one named in the
        // exception.
        reconstructSpansForCluster(currentSpanTable, getCurrentCluster());
      } catch (CorruptedStoreException cse) {
        cse.setBandId(getBandId());
        throw cse;
      }
      Log.info(this,
               301,
               getLabel() + "Index rebuilt");
    } else {
      Log.error(this,
                302,
                getLabel() + "Could not rebuild index locally");
      throw new CorruptedStoreException(getLabelWithSpanTableId(getCurrentSpanTableId()) + " cannot be recovered locally", getBandId(),
                                        e);
    }
  }

  /**
   * Examples: Cluster 1000 and spans 1000 pass; 1000 and 999 fail because the span table is older;
   * 1000 and 400000 fail because the gap of 399000 reaches the limit; -5 and -5 pass; -5 and -6
   * fail; mixed signs, zero or -1 fail.
   */
  boolean verifyLastWrites(Cluster currentCluster, BandSpanTable currentSpanTable) {
    if (currentCluster == null) {
      // if there is no current Cluster, and no SpanTable flushes, then we return true
      // because we don't want indication of recovery being needed
      return currentSpanTable == null;
    }
    if (currentSpanTable == null) {
      // at this point cluster is not null, so we know that we have to recover
      return false;
    }
    long lastClusterWriteSequenceNumber = currentCluster.getLastWriteSequenceNumber();
    long lastSpansWriteSequenceNumber = currentSpanTable.getLastWriteSequenceNumber();
    // ensure that we start later than any writes we're seeing
    m_writeSequenceNumberGenerator.initializeBasedOnReadValue(lastClusterWriteSequenceNumber);
    m_writeSequenceNumberGenerator.initializeBasedOnReadValue(lastSpansWriteSequenceNumber);
    boolean writesOkay = false;
    if (lastClusterWriteSequenceNumber > 0 && lastSpansWriteSequenceNumber > 0) {
      // the SpanTable must not have been written before the Cluster,
      // and the two writes must be within MAXIMUM_FLUSH_TIME_ALLOWED of each other
      writesOkay = lastClusterWriteSequenceNumber <= lastSpansWriteSequenceNumber &&
                   (lastSpansWriteSequenceNumber - lastClusterWriteSequenceNumber < MAXIMUM_FLUSH_TIME_ALLOWED);
    } else if (lastClusterWriteSequenceNumber <= -2 && lastSpansWriteSequenceNumber <= -2) {
      writesOkay = lastClusterWriteSequenceNumber == lastSpansWriteSequenceNumber;
    }
    if (lastClusterWriteSequenceNumber == -1) {
      Log.error(this,
                87,
                getLabel() + currentCluster.getClusterId() + " could not find end of data properly!");
      writesOkay = false;
    }
    if (lastSpansWriteSequenceNumber == -1) {
      Log.error(this,
                88,
                getLabelWithSpanTableId(currentSpanTable.getSpanTableId()) + " could not find end of data properly!");
      writesOkay = false;
    }
    if (!writesOkay) {
      if (Log.isInfo()) {
        StringBuilder buffer = new StringBuilder(getLabel());
        buffer.append(currentCluster.getClusterId());
        if (lastClusterWriteSequenceNumber > 0) {
          buffer.append(LOG_LAST_FLUSHED_AT);
          buffer.append(DateFormats.getISO8601NoZone().format(lastClusterWriteSequenceNumber));
        } else {
          buffer.append(LOG_LAST_FLUSH_ID);
          buffer.append(lastClusterWriteSequenceNumber);
        }
        buffer.append(currentSpanTable.getSpanTableId());
        if (lastSpansWriteSequenceNumber > 0) {
          buffer.append(LOG_LAST_FLUSHED_AT);
          buffer.append(DateFormats.getISO8601NoZone().format(lastSpansWriteSequenceNumber));
        } else {
          buffer.append(LOG_LAST_FLUSH_ID);
          buffer.append(lastSpansWriteSequenceNumber);
        }
        Log.info(this,
                 89,
                 buffer.toString());
      }
    }
    return writesOkay;
  }

  public boolean isReadOnly() {
    return m_readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    m_readOnly = readOnly;
  }

  /**
   * @param monitor
   * @param packet
   * @param containingRanges
   * @return ADDED if the packet was added, ALREADY_EXISTED if it was already there or the check failed
   * @throws CorruptedStoreException
   */
  final IsPacketAlreadyStoredProcessor.PacketExisted checkAndFixPreviouslyUndetectedSequenceReset(ProgressMonitor monitor,
                                                                                                  NPPacket packet,
                                                                                                  List<BandSpan> containingRanges)
          throws CorruptedStoreException {
    // Searches the Clusters whose spans hold the packet's sequence number for an identical packet
    // and stores the packet when none matches, repairing the current Cluster's index when it was
    // the only one checked.
    try {
      long startMark = MonotonicTime.mark();
      boolean isContainingPacket = false;
      // Only Clusters whose spans contain the packet's sequence number are searched.
      ClusterId[] clusterIds = getClusterIds(containingRanges, packet);
      monitor.setNumIncrements(clusterIds.length);
      PacketRange packetRange = packet.getPacketRange();
      SameExistingPacketIndexProcessor processor = new SameExistingPacketIndexProcessor(packetRange);
      for (ClusterId clusterId : clusterIds) {
        Cluster cluster = getCluster(clusterId);
        processor.startNextCluster(cluster);
        cluster.isSameExistingPacket(processor);
        monitor.increment(this, false);
        // The search stops at the first Cluster that holds a match.
        if (processor.isDoesMatch()) {
          break;
        }
      }
      boolean doesMatch = processor.isDoesMatch();
      final int numPacketsProcessed = processor.getNumPacketsProcessed();
      if (numPacketsProcessed == 0) {
        m_noMatchingPackets.report(this,
                                   Log.WARNING,
                                   1,
                                   IsPacketAlreadyStoredProcessor.getPacketDescription(packet) +
                                   " Did not find any matching packets for the time range");

      } else if (Log.isDebug()) {
        Log.debug(this,
                  2,
                  IsPacketAlreadyStoredProcessor.getPacketDescription(packet) +
                  " Checked for matching packet against " + numPacketsProcessed +
                  " packets: " + doesMatch + " in " + MonotonicTime.elapsedMillis(startMark) + "ms");
      }
      // A match counts only if at least one packet was compared.
      isContainingPacket = numPacketsProcessed > 0 && doesMatch;
      if (!isContainingPacket) {
        // add to Cluster
        putPacketNoMatterWhat(packet);
        // Flushed at once so the added packet and its span are on disk before any index repair.
        flush();
        // if the only Cluster checked is the current Cluster, its index needs fixing
        if (clusterIds.length == 1 && clusterIds[0].equals(getCurrentClusterId())) {
          Log.warning(this,
                      322,
                      getLabel() + "Found previously undetected sequence reset at packet #" +
                      packet.getSeqNo() + " in current " + clusterIds[0]);
          // The packet's span is passed to reconstructSpansForCluster as the first span for the
          // rebuilt current Cluster.
          BandSpan spanThatFixesIndex = createBandSpan(packet, getCurrentClusterId());
          reconstructSpansForCluster(getCurrentSpanTable(), getCurrentCluster(), spanThatFixesIndex);
        }
        return IsPacketAlreadyStoredProcessor.PacketExisted.ADDED;
      }
      return IsPacketAlreadyStoredProcessor.PacketExisted.ALREADY_EXISTED;
    } catch (CorruptedStoreException e) {
      e.setBandId(getBandId());
      throw e;
    } catch (Exception e) {
      Log.error(this,
                5,
                getLabel() + "Error while checking for existing packet #" + packet.getSeqNo() + "-" + packet.getTime(),
                e);
      return IsPacketAlreadyStoredProcessor.PacketExisted.ALREADY_EXISTED;
    }
  }

  /**
   * One id per containing span, so a Cluster with several matching spans appears more than once.
   */
  private ClusterId[] getClusterIds(List<BandSpan> containingSpans, NPPacket packet)
          throws StoreException {
    int seqNo = packet.getSeqNo();
    final List<ClusterId> ids = new ArrayList<ClusterId>(containingSpans.size());
    for (BandSpan span : containingSpans) {
      if (span.containsSequence(seqNo, seqNo)) {
        ids.add(span.getClusterId());
      }
    }
    return ids.toArray(new ClusterId[ids.size()]);
  }

  private ClusterCache getClusterCache() {
    return m_services.getClusterCache();
  }

  /**
   * Statistics in display order; an error finding the oldest Cluster appears as its message and
   * stack trace instead of failing the report.
   */
  public LinkedHashMap<String, String> getStatistics() {
    LinkedHashMap<String, String> stats = new LinkedHashMap<String, String>();
    stats.put("Overall Time", getOverallTime().toString());
    Position position = m_positionTracker.getPosition();
    stats.put("Overall Position", position.isNullLocation() ? "N/A" : position.toString());
    int[] numSpans = getNumSpanTablesAndTotalAndSkippedSpans();
    stats.put("Disk Usage", getNumUsedSegments() + " segments");
    //	span table cache hit = % hits, # misses
    stats.put("Span Tables", numSpans[0] + " span tables :" + m_spanTableCache.getHitPercentage());
    stats.put("Spans", numSpans[1] + " total spans, " + numSpans[2] + " skipped spans");
    String string;
    try {
      ClusterIdAndTime clusterWithOldestEndTime = getClusterWithOldestEndTime(Collections.<ClusterId>emptySet());
      string = clusterWithOldestEndTime == null ? "Unknown" : clusterWithOldestEndTime.toString();
    } catch (Exception e) {
      string = Log.appendStackTrace(e.getMessage(), e);
    }
    stats.put("Oldest Cluster End Time", string);
    stats.put("Duplicates (since start)", StatisticsHelper.getIsOf(m_duplicatePackets.get(), m_totalPackets));
    return stats;
  }

  /**
   *
   * @return int[] { numSpanTables, totalSpans, skippedSpans }
   */
  private int[] getNumSpanTablesAndTotalAndSkippedSpans() {
    int tables = 0, total = 0, skipped = 0;
    for (BandSpanTable spanTable : m_spanTables) {
      tables++;
      total += spanTable.getNumSpans();
      skipped += spanTable.getNumSkippedSpans();
    }
    return new int[]{tables, total, skipped};
  }

  /**
   * Adapts this index to RecentPacketGetStore; availability is read once when the adapter is
   * constructed and reused for every matching-packet search.
   */
  final class BandIndexAsRecentPacketGetStore
          implements RecentPacketGetStore {

    private final PacketRangeList<PacketRange> m_availability;

    public BandIndexAsRecentPacketGetStore()
            throws StoreException, IOException, TooManyGapsInStoreException, CorruptedStoreException {
      m_availability = getAvailableRanges();
    }

    public NPPacket getMostRecentMatchingPacket(BandId bandId, NpPacketMatcher matcher,
                                                InclusiveExclusiveTimeRange timeRange)
            throws StoreException, IOException {
      return MatchingPacketFinder.getMostRecentMatchingPacket(this, bandId, matcher, timeRange, m_availability);
    }

    /**
     * Answers only for this band; asking for another band raises IllegalArgumentException.
     */
    public NPPacket getMostRecentPacket(BandId band)
            throws StoreException, IOException {
      if (band.equals(getBandId())) {
        try {
          return BandIndex.this.getMostRecentPacket();
        } catch (SegmentAllocationException e) {
          throw new StoreException("Error getting most recent packet for " + band, e);
        } catch (CorruptedStoreException e) {
          throw new StoreException(e);
        }
      }
      throw new IllegalArgumentException("Asking for most recent packet for " + band +
                                         " from BandIndex for " + getBandId());
    }

    /**
     * Builds a matcher from the handler, records the request on it, then runs a lookup that may
     * read stored data, turning allocation and corruption failures into StoreException.
     */
    public void getUsingSequenceAndTime(NpPacketHandler handler, SequenceRange sequenceRange, TimeRange timeRange)
            throws IOException, StoreException {
      try {
        SequenceAndOrTimeRangeClusterPacketMatcher matcher = SequenceAndOrTimeRangeClusterPacketMatchers.create(handler);
        handler.setRequest(timeRange, sequenceRange);
        BandIndex.this.getUsingSequenceAndTime(new ProgressMonitor("Get Data for " + getBandId()), handler, matcher, false);
      } catch (SegmentAllocationException e) {
        throw new StoreException(e);
      } catch (CorruptedStoreException e) {
        throw new StoreException(e);
      }
    }

    public void getUsingTime(NpPacketHandler handler, TimeRange timeRange)
            throws IOException, StoreException {
      getUsingSequenceAndTime(handler, null, timeRange);
    }
  }

  final class PositionWindowCompleteNotifier
          implements PositionBandSpan.WindowCompleteAndTimeObserver {

    /**
     * Turns each completed position window into a PositionWindowCompleteNotification for this
     * band.
     */
    public void windowComplete(BoundedPosition boundedPosition, TimeRange timeRange) {
      getNotifier()
              .notifyListeners(new PositionWindowCompleteNotification(getBandId(), boundedPosition, timeRange));
    }
  }

  final class PositionWindowCompleteNotifierSupplier
          implements StoreServices.WindowCompleteObserverSupplier {

    /**
     * Null while position-window notifications are disabled, so spans get no observer then.
     */
    public PositionWindowCompleteNotifier getObserver() {
      return getNotifier().isPositionWindowCompleteEnabled() ? m_positionWindowCompleteNotifier : null;
    }
  }

  final class CreateNewCurrentSpanTableFullStrategy
          implements SpanTableFullStrategy {

    /**
     * Creates a new current span table, keeping the span's Cluster from deletion, and puts the
     * span there; a fresh table refusing the span raises StoreException.
     */
    public void onSpanTableFull(BandSpanTable spanTable, BandSpan span, boolean issueGapNotifications)
            throws StoreException, CorruptedStoreException, IOException, SegmentAllocationException {
      spanTable = createAndSetNewCurrentSpanTable(Collections.singleton(span.getClusterId()));
      boolean success = spanTable.put(span, getBandId(), issueGapNotifications);
      if (!success) {
        throw new StoreException(getLabel() + "Error trying to create a new BandSpanTable segment");
      }
    }
  }

  final class CorruptionWhenSpanTableFullStrategy
          implements SpanTableFullStrategy {

    public void onSpanTableFull(BandSpanTable spanTable, BandSpan span, boolean issueGapNotifications)
            throws StoreException, CorruptedStoreException, IOException, SegmentAllocationException {
           /*
            creating new SpanTable can cause this Cluster to get deleted, so during index
            reconstruction a full SpanTable is treated as corruption
            */
      throw new CorruptedStoreException(getLabel() + "Error trying to create a new BandSpanTable segment");
    }
  }

  /**
   * What putSpan does when BandSpanTable.put reports the table full; the two strategies above
   * either move on to a new table or treat it as corruption.
   */
  interface SpanTableFullStrategy {

    void onSpanTableFull(BandSpanTable spanTable, BandSpan span, boolean issueGapNotifications)
            throws StoreException, CorruptedStoreException, IOException, SegmentAllocationException;
  }
}
