/*
 * Keeps packets in memory as one list per band, guarded by a single mutex, and answers store
 * queries by scanning copies of those lists. put skips a packet whose time and sequence already
 * fall in the band's available ranges, appends new packets in arrival order, and then, after
 * releasing the lock, tells listeners about the packet and about any gap between it and the packet
 * appended before it. Reads copy a band's list under the lock through getPacketList and then
 * filter the copy outside it. Many of the capacity, reindex and resize members return fixed
 * values, and the merge, substore and streaming tasks throw StoreException.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.geographic.MapRectangle;
import ca.syberia.geographic.MapRegion;
import ca.syberia.io.VolumeFileOutputStream;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.GapRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.handler.CollectionNPPacketHandler;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.store.listener.GapCreatedNotification;
import ca.syberia.store.listener.PacketAddedNotification;
import ca.syberia.store.listener.StoreListener;
import ca.syberia.store.listener.StoreNotification;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InMemoryStore extends AbstractRetrievalStore implements Store
{
    /**
     * Used only by getMostRecentPacket; lists are kept in arrival order, so the newest packet has
     * to be found with this ordering rather than by taking the last element.
     */
    private static final Comparator<NPPacket> PACKET_COMPARATOR = new CollectionNPPacketHandler.PacketComparator();
    /**
     * Band to packets in the order put appended them, not sorted; guarded by m_mapMutex, and lists
     * leave this class only as copies made by getPacketList.
     */
    private final Map<BandId, List<NPPacket>> m_map = new HashMap<BandId, List<NPPacket>>();
    /**
     * Guards both m_map and every list stored in it; Java monitors are reentrant, so methods
     * holding it can still call getPacketList and getAvailableRanges, which lock it again.
     */
    private final Object m_mapMutex = new Object();
    private final long m_creationTime;
    /**
     * Returned by getStoreDirectory and getFilePrefix; the no-argument constructor sets them to
     * "memory" and "unknown".
     */
    private final String m_dummyDirectoryName;
    private final String m_dummyFileId;
    /**
     * Kept in registration order, and registering the same listener twice leaves one entry.
     */
    private final Set<StoreListener> m_listeners = new LinkedHashSet<StoreListener>();
    private final ActivityMonitor m_activity = new ActivityMonitor();
    
    public InMemoryStore()
    {
        this("memory", "unknown");
    }
    public InMemoryStore(final String directory,
                         final String fileId)
    {
        // Nanosecond timestamp taken once, reported by getCreationTime.
        m_creationTime = Time.nowNanos();
        m_dummyDirectoryName = directory;
        m_dummyFileId = fileId;
    }
    
    @Override
    public boolean isPositionIndexSupported()
    {
        return false;
    }
    @Override
    public List<PacketRange> getAvailableRanges(final BandId band,
                                                final TimeRange time) throws StoreException, TooManyGapsInStoreException
    {
        // A null or undefined window means no filtering, so the superclass's copy of the band's
        // full range list is returned.
        if(time == null || time.isUndefined())
        {
            return getAvailableRangesClone(band);
        }
        else
        {
            // Works on a copy. A packet counts if its time range overlaps the window at all, so a
            // packet only partly inside it still adds its whole packet range.
            List<NPPacket> packets = getPacketList(band);
            
            PacketRangeList<PacketRange> result = new PacketRangeList<PacketRange>();
            for(NPPacket packet : packets)
            {
                if(time.doesOverlap(packet.getTimeRange()))
                {
                    result.add(packet.getPacketRange());
                }
            }
            return result.getListClone();
        }
    }
    /**
     * Delegates to the superclass's getAvailableTimes and makes no extra copy here.
     */
    public TimeRangeList getAvailableTimesClone(final BandId band) throws StoreException, TooManyGapsInStoreException
    {
        return getAvailableTimes(band);
    }
    @Override
    protected PacketRangeList<PacketRange> getAvailableRanges(final BandId band) throws StoreException
    {
        List<NPPacket> packetList = getPacketList(band);
        
        PacketRangeList<PacketRange> result = new PacketRangeList<PacketRange>();
        for(NPPacket packet : packetList)
        {
            result.add(packet.getPacketRange());
        }
        return result;
    }
    public Set<BandId> getBandIds() throws StoreException
    {
        synchronized(m_mapMutex)
        {
            // The copy lets callers iterate without the lock and keeps the map's key order at the
            // moment of copying.
            return new LinkedHashSet<BandId>(m_map.keySet());
        }
    }
    public NPPacket getMostRecentPacket(final BandId band) throws StoreException
    {
        synchronized(m_mapMutex)
        {
            List<NPPacket> packets = m_map.get(band);
            if(packets == null || packets.isEmpty())
            {
                return null;
            }
            return Collections.max(packets, PACKET_COMPARATOR);
        }
    }

    /**
     * Scans every non-retransmitted packet for the smallest time; for example, a retransmission at
     * T0 and live packets at T1 < T2 give T1. Returns 0 when no packet qualifies.
     */
    public long getOldestLivePacketTime(final BandId band) throws StoreException
    {
        long oldestLivePacketTime = Long.MAX_VALUE;
        List<NPPacket> packetList = getPacketList(band);
        for(NPPacket packet : packetList)
        {
            // packets timed before the cutoff are ignored as implausible live times
            if(!packet.isRetx() 
            && packet.getTime() >= 1097539200000000000L && packet.getTime() < oldestLivePacketTime)
            {
                oldestLivePacketTime = packet.getTime();
            }
        }
        return (oldestLivePacketTime == Long.MAX_VALUE) ? 0 : oldestLivePacketTime;
    }
    /**
     * The monitor is ignored.
     */
    public long getOldestLivePacketTime(final ProgressMonitor monitor, final BandId band) throws StoreException
    {
        return getOldestLivePacketTime(band);
    }

    public String getStoreId()
    {
        return null;
    }
    /**
     * Resolves the request window, copies each band's list, feeds matching packets to the handler
     * band by band and reports progress. finish is called on every path except when the handler
     * has no bands.
     */
    public void getUsingSequenceAndTime(final NpPacketHandler handler, 
                                        final SequenceRange sequenceRange, 
                                        final TimeRange timeRange) throws StoreException
    {
        Collection<BandId> bands = handler.getBandIds();
        if(bands == null)
        {
            return;
        }
        // Sequence-only request: the time window is taken from the most recent time range holding
        // those sequences, and when none is found the handler is finished without receiving
        // packets.
        if(sequenceRange != null && (timeRange == null || timeRange.isUndefined()))
        {
            TimeRange range = getMostRecentTimeRange(handler.getBandIds(), sequenceRange);
            if(range == null)
            {
                handler.finish();
                return;
            }
            handler.setRequest(range, sequenceRange);
        }
        else
        if(sequenceRange != null && timeRange.getStart() == -1L)
        {
            TimeRange range = getMostRecentTimeRange(handler.getBandIds(), sequenceRange, timeRange.getEnd());
            if(range == null)
            {
                handler.finish();
                return;
            }
            handler.setRequest(range, sequenceRange); 
        }
        else
        {
            // The given window is used directly; sequenceRange may be null here, which selects
            // time-only matching below.
            handler.setRequest(timeRange, sequenceRange);
        }
        List<List<NPPacket>> packetLists = new ArrayList<List<NPPacket>>();
        // Holding the lock across every copy makes the per-band snapshots consistent with one
        // another.
        synchronized(m_mapMutex)
        {
            for(BandId band : bands)
            {
                List<NPPacket> packetList = getPacketList(band);
                packetLists.add(packetList);
            }
        }
        handler.init();
        // Matching uses the windows the handler reports after setRequest and init, not the
        // method's arguments.
        TimeRange requestedTimes = handler.getTime();
        SequenceRange requestedSeqs = handler.getSequence();
        // Integer division: with 3 bands each adds 33, so progress tops out at 99. The max guards
        // an empty band collection, for which the loop below does not run.
        int percentPerBand = 100 / Math.max(1, bands.size());
        int i=0;
        FOR_LOOP:
        for(List<NPPacket> packetList : packetLists)
        {
            // An empty band gets no startNextBand call but still advances the progress count. The
            // band id is read from the first packet because each list holds a single band's
            // packets.
            if(!packetList.isEmpty())
            {
                BandId bandId = packetList.get(0).getBandId();
                handler.startNextBand(bandId);
                for(NPPacket packet : packetList)
                {
                    boolean matches = false;
                    if(sequenceRange == null)
                    {
                        // Time-only requests also take a packet whose time adjoins the window from
                        // before, besides packets that overlap it.
                        if(requestedTimes.doesOverlap(packet.getTimeRange())
                        || requestedTimes.isAdjoiningBefore(packet.getTime()))
                        {
                            matches = true;
                        }
                    }
                    else
                    {
                        // With a sequence range, a packet must lie in it and overlap the time
                        // window.
                        if(requestedSeqs.contains(packet.getSeqNo()) 
                        && requestedTimes.doesOverlap(packet.getTimeRange()))
                        {
                            matches = true;
                        }
                    }
                    if(matches)
                    {
                        handler.process(packet);
                        if(handler.isDone())
                        {
                            // This break leaves only the packet loop; the check below then stops
                            // the band loop.
                            break;
                        }
                    }
                }
            }
            if(handler.isDone())
            {
                break FOR_LOOP;
            }
            handler.setPercentDone((i+1) * percentPerBand);            
            i++;
        }
        handler.finish();
    }
    public void close()
    {
    }
    public void delete() throws StoreException
    {
        synchronized(m_mapMutex)
        {
            // Only the packets are dropped; listeners and creation time stay.
            m_map.clear();
        }
    }
    public MapRegion getAvailableMapRegion(final BandId band) throws StoreException
    {
        // An empty rectangle for every band.
        return new MapRectangle();
    }
    public long getAverageMinutesPerBand() throws StoreException
    {
        return 0;
    }
    public long getAverageMinutesPerBand(final BandFilter filter) throws StoreException
    {
        return 0;
    }
    public long getCreationTime()
    {
        return m_creationTime;
    }
    public long getEstimatedTimeRemaining() throws StoreException
    {
        return Long.MAX_VALUE;
    }
    public long getOldestCachedTime(final BandId bandId)
    {
        return 0;
    }
    public ProgressMonitor getReindexMonitor()
    {
        return null;
    }
    public int getReindexCount()
    {
        return 0;
    }
    public int getReindexPercentLeft()
    {
        return 0;
    }
    public long getSpaceUsed()
    {
        return 0;
    }
    public long getSpaceUsed(final BandId bandId) throws StoreException
    {
        return 0;
    }
    public Map<String, Map<String, String>> getStatistics()
    {
        return null;
    }
    public long getUsedSpace()
    {
        return 0;
    }
    public boolean isClosed()
    {
        return false;
    }
    public boolean isFull()
    {
        return false;
    }
    public boolean isReindexInProgress()
    {
        return false;
    }
    public boolean isWrapping()
    {
        return false;
    }
    public int getNumberOfPackets() throws StoreException
    {
        int numPackets = 0;
        synchronized(m_mapMutex)
        {
            Collection<List<NPPacket>> packetLists = m_map.values();
            for(List<NPPacket> list : packetLists)
            {
                numPackets += list.size();
                
            }
        }
        return numPackets;
    }
    public int getNumberOfPackets(final BandId band) throws StoreException
    {
        synchronized(m_mapMutex)
        {
            Collection<NPPacket> packets = m_map.get(band);
            if(packets == null)
            {
                return 0;
            }
            return packets.size();
        }
    }
    public void open() throws StoreException
    {
    }
    public float percentUsed()
    {
        return 0;
    }
    public float percentUsed(final BandId band)
    {
        return 0;
    }
    public void registerStoreListener(final StoreListener listener)
    {
        m_listeners.add(listener);
    }
    public void removeStoreListener(final StoreListener listener)
    {
        m_listeners.remove(listener);
    }
    public void shutdown()
    {
    }
    public ProgressMonitor startMerge(final String sourceDirectory,
                                      final String sourceFileId,
                                      final TimeRange range,
                                      final Collection<BandId> bandIds)
    {
        // StoreException is thrown here without a throws clause, so it reaches callers as an
        // unchecked exception.
        throw new StoreException("InMemoryStore.startMerge not supported");
    }
    public ProgressMonitor startReindex() throws StoreException
    {
        return null;
    }
    public ProgressMonitor startResize(final long newSize, 
                                       final long volumeSize)
    {
        return null;
    }
    public ProgressMonitor startStreamingStore(final ProgressMonitor monitor, 
                                               final VolumeFileOutputStream stream)
    {
        throw new StoreException("InMemoryStore.startStreamingStore not supported");
    }
    public ProgressMonitor startSubstore(final String directory,
                                         final String fileId,
                                         final TimeRange range,
                                         final Collection<BandId> bandIds)
    {
        throw new StoreException("InMemoryStore.startSubstore not supported");
    }
    public void waitForTaskCompletion()
    {
        // Taking and releasing the mutex makes this return only after any call currently holding
        // the lock finishes.
        synchronized(m_mapMutex)
        {
            
        }
    }
    @Override
    public int flush() throws StoreException
    {
        return 0;
    }
    @Override
    public int flush(final ProgressMonitor monitor) throws StoreException
    {
        return flush();
    }
    @Override
    public long getSize()
    {
        return 0;
    }
    /**
     * Returns true both for a newly added packet and for one already covered.
     */
    public boolean put(final NPPacket packet) throws StoreException
    {
        BandId bandId = packet.getBandId();
        GapRange gap = null;
        synchronized(m_mapMutex)
        {
            // A packet whose time and sequence are already covered counts as stored, so it is
            // neither added again nor notified. The check holds the lock until the packet is added.
            if(getAvailableRanges(bandId).contains(packet.getTime(), packet.getSeqNo()))
            {
                return true;
            }
            List<NPPacket> packetList = m_map.get(bandId);
            if(packetList == null)
            {
                packetList = new ArrayList<NPPacket>();
                Log.info(this, 482, "New Band discovered: " + bandId);
                m_map.put(bandId, packetList);
            }
            // Appended at the end rather than in sorted position, so checkForGapAtEnd compares
            // against the previously received packet.
            packetList.add(packet);
            gap = checkForGapAtEnd(packetList, packet);
        }
        // Listeners run after the lock is released, so their work does not block other threads'
        // store calls; the gap notice always follows the packet notice.
        notifyListeners(new PacketAddedNotification(packet));
        if(gap != null)
        {
            notifyListeners(new GapCreatedNotification(bandId, gap));
        }
        return true;
    }

    @Override
    public ActivityMonitor getActivityMonitor()
    {
        return m_activity;
    }
    
    @Override
    public String getFilePrefix()
    {
        return m_dummyFileId;
    }

    @Override
    public String getStoreDirectory()
    {
        return m_dummyDirectoryName;
    }

    @Override
    public boolean isLocal()
    {
        return true;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public boolean isReady()
    {
        return true;
    }

    @Override
    public boolean isReindexable()
    {
        return false;
    }

    @Override
    public ProgressMonitor startReindex(final boolean force) throws StoreException
    {
        return null;
    }

    /**
     * An unknown band yields an empty list without creating a map entry; the copy does not reflect
     * later appends.
     */
    private List<NPPacket> getPacketList(final BandId bandId)
    {
        synchronized(m_mapMutex)
        {
            Collection<NPPacket> packets = m_map.get(bandId);
            if(packets == null)
            {
                return new ArrayList<NPPacket>();
            }
            return new ArrayList<NPPacket>(packets);
        }
    }
    private void notifyListeners(final StoreNotification notification)
    {
        for(StoreListener listener : m_listeners)
        {
            notification.invokeListener(listener);
        }
    }
    /**
     * Builds a two-entry range list from the previous and the new packet and returns its first
     * gap. Returns null when the band holds fewer than two packets, when the packet is not the
     * last element, or when the ranges leave no gap.
     */
    private GapRange checkForGapAtEnd(final List<NPPacket> packetList, 
                                      final NPPacket packet)
    {
        if(packetList.size() < 2)
        {
            return null;
        }
        if(!packetList.get(packetList.size()-1).equals(packet))
        {
            return null;
        }
        NPPacket secondLastPacket = packetList.get(packetList.size()-2);
        PacketRangeList<PacketRange> rangeList = new PacketRangeList<PacketRange>();
        rangeList.add(secondLastPacket.getPacketRange());
        rangeList.add(packet.getPacketRange());
        List<GapRange> gaps = rangeList.getGaps();
        if(gaps == null || gaps.isEmpty())
        {
            return null;
        }
        return gaps.get(0);
    }
}
