package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerances;
import ca.syberia.meta.MetadataSource;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.matcher.NpPacketMatcher;
import ca.syberia.range.AvailabilitySummary;
import ca.syberia.range.GapRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.handler.availability.AvailableRangesProcessor;
import ca.syberia.store.handler.availability.AvailableTimesProcessor;
import ca.syberia.store.handler.availability.CheckedAvailableRangesProcessor;
import ca.syberia.store.handler.availability.CheckedAvailableTimesProcessor;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * Adds metadata, availability and retrieval to a GetStore.
 * 
 */
public interface RetrievalStore extends RecentPacketGetStore, MetadataSource {

	/**
	 * The String name associated with this store.
	 * Could be an id, filename, or hostname...
	 * 
	 * @return String unique identifier for this store.
	 */
	public String getStoreId();

	/** 
	 * A store is considered local if it can be retrieved without a network connection.
	 * 
	 * @return boolean true if not a network connection
	 */
	public boolean isLocal();
	
	/**
	 * Implementations may take time to become ready to accept 
	 * retrieval requests. This method lets users determine 
	 * if a store is ready.
	 * 
	 * @return boolean true is ready
	 */
	public boolean isReady();
	
	/**
	 * Open or connect to a store.
	 */
	public void open();
	
	/**
	 * Close a store.
	 */
	public void close();

	/** 
	 * If your store supports persisting the Retrieval mark
	 * and you want to survive on restart, return true here.
	 * 
	 * @return boolean true if it can persist restarts, or false otherwise.
	 */
	public boolean supportsRetrievalMark();
	
	/**
	 * If you support persisting the retrieval mark then this will return
	 * any mark stored.
	 * 
	 * @return long retrieval mark.
	 */
	public long getRetrievalMark();

	/**
	 * Stores the mark that getRetrievalMark returns.
	 */
	public void setRetrievalMark(long retrievalMark);

	/** 
	 * Since a store may be dynamically updated, even while open, it should be able to
	 * with certainty return a complete and current set of bandIds. 
	 * For example, the PacketMarkStrategy needs to know all the bandIds BEFORE any packets
	 * or timeSeries samples have been read, and would get confused if a new stream appeared.
	 *  
	 * @return Set<BandId> of ALL bandIds this store has.
	 * @throws StoreException
	 */
	public Set<BandId> getBandIds() throws StoreException;
	/**
	 * Band ids that belong to the given serial number.
	 */
	public Set<BandId> getBandIds(String serialNumber) throws StoreException;
	/**
	 * Get the bandIds that stream out of this source or with a certain serialNumber.
	 * 
	 * @param serialNumber
	 * @return Set<BandId>
	 * @throws StoreException 
	 */
	public Set<BandId> getBandIds(String serialNumber, boolean includeMeta) throws StoreException;

	/**
	 * If you know the bandId and need it in canonical form (e.g. for a PacketMarkStrategy),
	 * then ask the store. It may be a recent stream that is not yet in the cache, or messes
	 * with the encoding of the format it links to (e.g. GeoJson or GeoRSS bare sample points).
	 * 
	 * @param obtainedBandId
	 * @return BandId in canonical form.
	 */
	public BandId getBandId(final String obtainedBandId);

	/**
	 * Just the timeSeries bandIds.
	 * 
	 * @return Set<BandId> of just the timeSeries bandIds.
	 * @throws StoreException
	 */
	public Set<BandId> getTimeSeriesBandIds() throws StoreException;
	
	/**
	 * Earliest to latest available time for one band.
	 */
	public TimeRange getOverallAvailableTime(BandId bandId) throws StoreException;
	/**
	 * Start time of getOverallAvailableTime(bandId).
	 */
	public long getOverallAvailableStartTime(BandId bandId) throws StoreException;
	
	/** 
	 * A quick summary of the span of available times in this data source.
	 * Does not have to be exact.
	 * 
	 * @return TimeRange
	 */
	public TimeRange getOverallAvailableTime() throws StoreException;
	
	/**
	 * The number of packets available in this data source for a given bandId.
	 * 
	 * @param bandId
	 * @return int
	 * @throws StoreException
	 */
	public int getNumberOfPackets(BandId bandId) throws StoreException;
	
	/**
	 * Returns the oldest time in milliseconds when a legal packet was received
	 * in this band id.
	 * 
	 * @param bandId
	 * @return long
	 * @throws StoreException
	 */
	public long getOldestLivePacketTime(BandId bandId) throws StoreException;

	/**
	 * Returns the oldest time in milliseconds when a legal packet was received
	 * in this band id.
	 * 
	 * @param progressListener
	 * @param bandId
	 * @return long
	 * @throws StoreException
	 */
	public long getOldestLivePacketTime(ProgressMonitor progressListener, BandId bandId) throws StoreException;


	/**
	 * Returns a list, possibly empty, of available ranges within the given timeRange.
	 * Caller may do whatever it wishes with the list, as it is a clone and unchanging in time.
	 * In general, subclasses should make this method as efficient as reasonably possible 
	 * when the size of the timeRange is large relative to the sum of gaps found therein.
	 * 
	 * @param bandId
	 * @return processor.process(ranges)
	 */
	public <V> V processAvailableRanges(BandId bandId, AvailableRangesProcessor<V> processor);
	/**
	 * Same as the unchecked version, but lets the processor throw a checked exception of type E.
	 */
	public <V, E extends Exception> V processAvailableRanges(BandId bandId, CheckedAvailableRangesProcessor<V, E> processor) throws E;

	/**
	 * Returns a list, possibly empty, of available ranges within the given timeRange.
	 * Caller may do whatever it wishes with the list, as it is a clone and unchanging in time.
	 * In general, subclasses should make this method as efficient as reasonably possible 
	 * when the size of the timeRange is large relative to the sum of gaps found therein.
	 * 
	 * @param bandId
	 * @return processor.process(ranges)
	 */
	public <V> V processAvailableRanges(BandId bandId, TimeRange timeRange, AvailableRangesProcessor<V> processor);

	/**
	 * Returns a list, possibly empty, of available ranges within the given timeRange.
	 * Caller may do whatever it wishes with the list, as it is a clone and unchanging in time.
	 * In general, subclasses should make this method as efficient as reasonably possible 
	 * when the size of the timeRange is large relative to the sum of gaps found therein.
     * 
	 * @param bandId
	 * @return processor.process(ranges)
	 */
	public <V, E extends Exception> V processAvailableRanges(BandId bandId, TimeRange timeRange, CheckedAvailableRangesProcessor<V, E> processor) throws E;
	
	
	/**
	 * Returns a list, possibly empty, of available ranges within the given timeRange.
	 * Caller may do whatever it wishes with the list, as it is a clone and unchanging in time.
	 * In general, subclasses should make this method as efficient as reasonably possible 
	 * when the size of the timeRange is large relative to the sum of gaps found therein.
	 * 
	 * @param bandId
	 * @return List<PacketRange>
	 * @throws StoreException
	 */
	public List<PacketRange> getAvailableRangesClone(BandId bandId) throws StoreException, TooManyGapsInStoreException;

	/**
	 * Returns a list, possibly empty, of available ranges within the given timeRange.
	 * Caller may do whatever it wishes with the list, as it is a clone and unchanging in time.
	 * In general, subclasses should make this method as efficient as reasonably possible 
	 * when the size of the timeRange is large relative to the sum of gaps found therein.
	 * 
	 * @param bandId
	 * @param timeRange
	 * @return List<PacketRange>
	 */
	public List<PacketRange> getAvailableRanges(BandId bandId, TimeRange timeRange) throws StoreException, TooManyGapsInStoreException;

	/**
	 * Run a viewer through each packet in the range, if possible in a synchronized way.
	 * @param bandId
	 * @param viewer
	 */
	public void viewPacketRangesForward(BandId bandId, PacketRangeList.RangeViewer viewer);
	/**
	 * Run a viewer through each packet in the range in reverse, if possible in a synchronized way.
	 * @param bandId
	 * @param viewer
	 */
	public void viewPacketRangesBackward(BandId bandId, PacketRangeList.RangeViewer viewer);

	/**
	 * Returns the last packet range for the bandId, or null if there is none.
	 *  
	 * @param bandId
	 * @return PacketRange most recent available range, or null if none.
	 * @throws StoreException
	 */
	public PacketRange getMostRecentAvailableRange(BandId bandId) throws StoreException;
	
	/**
	 * Returns a clone of the list, possibly empty, of available times.
	 * Subclasses should make this method as efficient as reasonably possible.
	 * TimeRanges are non-overlapping and increasing order of time.
	 * 
	 * @param bandId
	 * @return TimeRangeList never null, but possibly empty
	 */
	public TimeRangeList getAvailableTimesClone(BandId bandId) throws StoreException, TooManyGapsInStoreException;

	/**
	 * Returns a clone of the list, possibly empty, of available times within the
	 * given TimeRange. Caller may do whatever it wishes with the list, as it
	 * is a clone and unchanging in time. Subclasses should make this method as
	 * efficient as reasonably possible.
	 * 
	 * @param bandId
	 * @param timeRange
	 * @return TimeRangeList never null, but possibly empty
	 */
	public TimeRangeList getAvailableTimes(BandId bandId, TimeRange timeRange) throws StoreException, TooManyGapsInStoreException;
	
	/**
	 * Returns a list, possibly empty, of available times within the given timeRange.
	 * Caller may do whatever it wishes with the list, as it is a clone and unchanging in time.
	 * In general, subclasses should make this method as efficient as reasonably possible 
	 * when the size of the timeRange is large relative to the sum of gaps found therein.
	 * 
	 * @param bandId
	 * @return processor.process(TimeRangeList)
	 */
	public <V> V processAvailableTimes(BandId bandId, AvailableTimesProcessor<V> processor);
	
	/**
	 * Returns a list, possibly empty, of available times within the given timeRange.
	 * Caller may do whatever it wishes with the list, as it is a clone and unchanging in time.
	 * In general, subclasses should make this method as efficient as reasonably possible 
	 * when the size of the timeRange is large relative to the sum of gaps found therein.
	 * 
	 * @param bandId
	 * @return processor.process(TimeRangeList)
	 */
	public <V, E extends Exception> V processAvailableTimes(BandId bandId, CheckedAvailableTimesProcessor<V, E> processor) throws E;

	/**
	 * Returns a list, possibly empty, of available times within the given timeRange.
	 * Caller may do whatever it wishes with the list, as it is a clone and unchanging in time.
	 * In general, subclasses should make this method as efficient as reasonably possible 
	 * when the size of the timeRange is large relative to the sum of gaps found therein.
	 * 
	 * @param bandId
	 * @return processor.process(TimeRangeList)
	 */
	public <V> V processAvailableTimes(BandId bandId, TimeRange timeRange, AvailableTimesProcessor<V> processor);

	/**
	 * Returns a list, possibly empty, of available times within the given timeRange.
	 * Caller may do whatever it wishes with the list, as it is a clone and unchanging in time.
	 * In general, subclasses should make this method as efficient as reasonably possible 
	 * when the size of the timeRange is large relative to the sum of gaps found therein.
     * 
	 * @param bandId
	 * @return processor.process(TimeRangeList)
	 */
	public <V, E extends Exception> V processAvailableTimes(BandId bandId, TimeRange timeRange, CheckedAvailableTimesProcessor<V, E> processor) throws E;
	
	/**
	 * Returns the gaps in this stream. The gaps are in the requested order of packets. 
	 * 
	 * @param bandId
	 * @return List<GapRange>
	 * @throws StoreException 
	 */
	public List<GapRange> getPacketGaps(BandId bandId) throws StoreException;
	
	/**
	 * Returns the gaps in this stream. The gaps are in the requested order of packets.
	 * 
	 * @param bandId
	 * @param startTime only gaps that end after this time are returned.
	 * @return List<GapRange>
	 * @throws StoreException
	 */
	public List<GapRange> getPacketGaps(BandId bandId, long startTime) throws StoreException;
	
	/**
	 * Returns the gaps in this stream. The gaps are in the requested order of packets.
	 * 
	 * @param bandId
	 * @param startTime only gaps that end after this time are returned.
	 * @param gapListParameters the parameters used to determine how gaps are calculated
	 * @return List<GapRange>
	 * @throws StoreException
	 */
	public List<GapRange> getPacketGaps(final BandId bandId, final long startTime, final PacketRangeList.GapListParameters gapListParameters) throws StoreException;
	
	
	/**
	 * Retrieve an AvailabilitySummary if available 
	 * 
	 * @param bandId
	 * @return AvailabilitySummary maybe null if not available
	 */
	public AvailabilitySummary getAvailabilitySummary(final BandId bandId, final AvailabilitySummary.AvailabilitySummaryParameters parameters);
	
	/**
	 * This method is best effort. The underlying Store might not store any 
	 * Position information in which case the responsibility of calculating 
	 * the Position information from any location information should be the
	 * responsibility of that Store, so this method should be overriden if 
	 * intended use is location information is sent in the packet and the data
	 * must be extracted def the default impl 
	 * 
	 * @param bandIds
	 * @param timeRanges
	 * @param tolerances
	 * @return map
	 * @throws IOException
	 * @throws StoreException 
	 */
	public Map<BandId, PositionTimeRangeList> getAvailablePositions(Set<BandId> bandIds, TimeRangeList timeRanges, PositionTimeRangeListTolerances tolerances) throws IOException, StoreException, TooManyGapsInStoreException;

	/** 
	 * Getting the positions is slow...
	 * 
	 * @return boolean true if supported quick retrieval
	 */
	public boolean isPositionIndexSupported();
	
	/**
	 * Number of gaps in the packets of this band.
	 */
	public int getNumDataGaps(BandId bandId) throws StoreException;

	/**
	 * Time spans missing from this band; this may throw TooManyGapsInStoreException.
	 */
	public TimeRangeList getTimeGaps(BandId bandId) throws StoreException, TooManyGapsInStoreException;

	/**
	 * Number of gaps in time for this band.
	 */
	public int getNumTimeGaps(BandId bandId) throws StoreException;
	
	/**
	 * Implementations should implement this more efficiently than the method below.
	 * 
	 * @param bandId
	 * @param timeRange
	 * @return boolean
	 * @throws StoreException
	 */
	public boolean isPartiallyAvailableTime(BandId bandId, TimeRange timeRange) throws StoreException;

	/**
	 * Strategy for this: is there a range that spans the given timeRange?
	 * 
	 * @param bandId
	 * @param timeRange
	 * @return boolean
	 * @throws StoreException
	 */
	public boolean isAvailableTime(BandId bandId, TimeRange timeRange) throws StoreException;
	
	/**
	 * Redeclared here so the store types share a single signature.
	 */
	@Override
	public NPPacket getMostRecentPacket(BandId bandId) throws StoreException, IOException;

	/**
	 * To query on a specific offset. Implementations may have a default that may be different than zero or one.
	 * @param bandId
	 * @param npPacketMatcher
	 * @param offset from 0 to number of packets. Gets the first matched packet starting backwards from before offset.
	 * @return NPPacket the first packet that matches, or null if none found.
	 * @throws StoreException
	 * @throws IOException if a problem with getting the packet from either the store or its source
	 */
	public NPPacket getMostRecentMatchingPacket(BandId bandId, NpPacketMatcher npPacketMatcher, int offset) throws StoreException, IOException;

	/**
	 * 
	 * @param bandId
	 * @param range
	 * @return NPPacket
	 * @throws StoreException
	 * @throws IOException
	 */
	@Override
	public NPPacket getMostRecentMatchingPacket(BandId bandId, NpPacketMatcher npPacketMatcher,	InclusiveExclusiveTimeRange range) throws StoreException, IOException;

	
	/**
	 * Get the most recent time that any packet has been successfully put. Implementations
	 * should try to track this using a fixTime. An instant in time is never exclusive, 
	 * so the most recent packet time is exactly this value. 
	 * 
	 * @return long most recent time of a packet in milliseconds since fixTime, 
	 * 	a value of 0 signifies never.
	 */
	public long getMostRecentTime(BandId bandId);
	
	/**
	 * Enumerate the dataSources that this store has.
	 * 
	 * @return Set<InstrumentId> of the data sourcess, never null.
	 * @throws StoreException Set<InstrumentId>
	 */
	public Set<InstrumentId> getDataSources() throws StoreException;


	/**
	 * Can this store be reindexed?
	 * @return boolean true if reindexable
	 */
	public boolean isReindexable();

	/**
	 * True when packets cannot be put into this store.
	 */
	public boolean isReadOnly();

	/**
	 * Begins a reindex and returns a monitor for its progress. force asks for a reindex even when
	 * the store may not need one.
	 */
	public ProgressMonitor startReindex(boolean force) throws StoreException;

	/**
	 * False when this store can report availability but cannot return the packets themselves.
	 */
	public boolean canRetrievePackets();

	/**
	 * Geographic area covered by the positions of this band.
	 */
	public MapRegion getAvailableMapRegion(BandId bandId);
	
	/**
	 * Fraction of the store's capacity in use, for the whole store or for one band.
	 */
	public float percentUsed();
	
	public float percentUsed(BandId bandId) throws StoreException;
	
	/**
	 * Space taken, for the whole store or for one band.
	 */
	public long getSpaceUsed();
	
	public long getSpaceUsed(BandId bandId) throws StoreException;
	
	/**
	 * Returns a hash code representing this store.
	 * 
	 * @return a hash code value for this store
	 */
	@Override
	public int hashCode();
}
