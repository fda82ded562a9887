/*
 * Stores one band's packets in a single file: a fixed-size header, then the packets appended back
 * to back, then an end-of-data marker after the last one. The header records the next address to
 * write. A new cluster is written as header plus marker. Opening an existing one reads the header
 * and, if the marker is not at the recorded address, scans the packets to rebuild it. Reads go
 * through PacketIterator snapshots that cover the data plus the footer, or through an optional
 * in-memory ClusterIndex that maps packet ranges to addresses; the index is built lazily by a scan
 * and kept current by put. The band id, packet count, end time and likely largest packet size are
 * volatile caches, filled lazily from disk.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.geographic.MapRectangle;
import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.positiontr.PositionPacketRange;
import ca.syberia.io.IntRandomAccessFile;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.IntRangeList;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SeparatePacketRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.ClusterDeletedException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.AbstractNpPacketHandler;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.store.handler.StoreNPPacketHandler;
import ca.syberia.store.ids.ClusterId;
import ca.syberia.store.ids.StoreSegmentIds;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Bytes;
import ca.syberia.util.Counter;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.TimingBreakdown;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import net.jcip.annotations.NotThreadSafe;

/**
 * A Series of Syberia packets stored in a file.
 * Each cluster has a header describing the content, and a blank area
 * which can be filled up with data.
 */
public class Cluster extends AbstractPacketFlusher implements PutGetStore { 
	
	/**
	 * Marker written right after the last stored packet. Opening checks for it at the header's
	 * next address, and the optimized range scan stops when it meets it.
	 */
	public static final byte[] END_OF_DATA_BYTES = {69, 78, 68, 79, 68, 65, 84, 65};//ENDODATA
		
	/**
	 * The progress tracker calls the monitor's increment once every this many packets, and scales
	 * its tick estimates by the same number.
	 */
	static final int MONITOR_GET_DATA_PACKET_FREQUENCY = 20; // number of packets read before the monitor is called
	/**
	 * Starting window for iterateOverIncreasingPortionsOfCluster when no packet size is known yet.
	 */
	static final int ITERATION_PORTION_SIZE_BYTES = (int) Bytes.kilobytesToBytes(16);
	/**
	 * getMostRecentPacket stops stepping backwards once its offset reaches this, then falls back
	 * to scanning every packet.
	 */
	private static final int BACKWARDS_SEARCH_MAX_LASTPACKET_SIZE = 8192;
	/**
	 * Lower bound on the backwards step, so that a tiny or unknown (-1) likely packet size still
	 * moves the search along.
	 */
	private static final int MINIMUM_BACKWARDS_SEARCH_INCREMENT = 100;
	
	private static final String PACKETS = " packets";
	
	/**
	 * Shared tracker with no monitor, so getData calls without a monitor allocate nothing; its pre
	 * and post do nothing when the monitor is null.
	 */
	private final GetDataProgressTracker m_nullTracker = new GetDataProgressTracker(null);
	
	private final ClusterHeader m_header;
	/**
	 * -1 means not counted. incrementNumPackets leaves -1 alone, so counting only happens after a
	 * scan resets this to 0.
	 */
	private volatile int m_numPackets = -1;
	private final boolean m_reconstructed;
	private final ActivityMonitor m_activity;
	/**
	 * Stays null until put, a range scan or loadBandIdAndLikelyPacketSize sets it. While it is
	 * null, isAllowedPacket accepts a packet of any band.
	 */
	private volatile BandId m_bandId;
	/**
	 * Null until createClusterIndexIfNecessary succeeds; from then on put adds each new packet to
	 * it.
	 */
	private volatile ClusterIndex m_index;
	/**
	 * Long.MIN_VALUE marks not yet computed. put only extends a value that was already computed,
	 * so a lone put cannot pin the end time to one packet.
	 */
	private volatile long m_endTime = Long.MIN_VALUE;
	/**
	 * Aligned size in bytes, or -1 when unknown. updateLikelyLargestPacketSize only raises it;
	 * setLikelyLargestPacketSize overwrites it.
	 */
	private volatile int m_likelyLargestPacketSize = -1;
		
	/**
	 * Constructor to create a new Cluster for writing data to.
	 * @param bandId
	 * @param file
	 * allocated file for storing the Cluster
	 * @param id
	 * a new clusterId to be associated with the new cluster
	 * @param activity to register activity for each call  
	 * @exception IOException
	 * if it was not possible to initialise the cluster
	 */
	Cluster(final BandId bandId, final IntRandomAccessFile file, final ClusterId id, final ActivityMonitor activity) throws IOException {
		super(file);
		m_activity = activity;
		m_bandId = bandId;
		// The file must be larger than the header, so that at least one byte remains for data.
		final int size = file.getLength();
		if (size <= ClusterHeader.CLUSTER_HEADER_SIZE) {
			throw new IOException("Cluster of size " + size + " is too small!");
		}
		m_header = new ClusterHeader(id, size);
		// An empty cluster's first write goes right after the header. The marker is placed there
		// and the header is written as closed, so reopening finds the marker and skips
		// reconstruction.
		getHeader().setNextAddressToWrite(ClusterHeader.CLUSTER_HEADER_SIZE);
		writeEndOfData(getNextAddressToWrite(), 0);
		writeHeader(true);
		m_reconstructed = false;
	}
	
	
	/**
	 * Constructor to open an existing cluster and extract its content,
	 * reconstructing it if the end of data cannot be found.
	 * @param bandId
	 * @param file 
	 * @param activity which to register activity for each call  
	 * @param storeIds
	 */
	public Cluster(final BandId bandId, final IntRandomAccessFile file, ActivityMonitor activity, final StoreSegmentIds storeIds) throws IOException {
		super(file);
		m_activity = activity;
		m_bandId = bandId;
		// The header is read from offset 0 before anything else, because the next write address
		// checked by doReconstructIfRequired comes from it.
		m_header = readHeader(storeIds);
		if (Log.isDebug()) {
			Log.debug(this, 2, getLabel() + " Opened");
		}
		m_reconstructed = doReconstructIfRequired();
	}

	protected String getFileId() {
		return getFile().toString();
	}

	/**
	 * Returns true if a packet is allowed in this Cluster or not.
	 * Override for to allow/disallow packets based on more than just bandId.
	 */
	protected boolean isAllowedPacket(final NPPacket packet) {
		// getBandId is only reached when m_bandId is non-null, so this compares against the cached
		// band without triggering a lazy load.
		return m_bandId==null || packet.getBandId().equals(getBandId());
	}

	public final String getLabel() {
		return (m_bandId==null ? "unknown " : m_bandId.toString()+" ") + getClusterId().toString();
	}

	/**
	 * A read failure is logged and turned into null, so callers must handle a null packet.
	 */
	protected NPPacket loadPacket(final IntRandomAccessFile file) {
		try {
			return NpPacketFactory.instance().create(file);
		} catch (IOException e) {
			Log.error(this, 5, "loadPacket: ", e);
		}	
		
		return null;
	}
		
	/**
	 * Builds a one-packet range whose start and end time are both the packet's time, and whose
	 * first and last sequence numbers are both its sequence number. NP errors are rethrown with
	 * the file and address added.
	 */
	protected PacketRange loadPacketRange(final ByteArray buffer, final int packetAddress) {
		try {
			long startTime = readPacketTime(buffer, packetAddress);
			int seqNo = readPacketSeqNo(buffer, packetAddress);
			return new SeparatePacketRange(startTime, startTime, seqNo, seqNo);
		} catch (NPException e) {
			throw NpExceptionFactory.instance().create(getFile().toString()+" @address "+packetAddress, e);
		}			
	}

	synchronized int readPacketSeqNo(final ByteArray buffer, final int packetAddress) {
		return NpPacketFactory.getSeqNo(buffer, packetAddress);
	}

	synchronized long readPacketTime(final ByteArray buffer, final int packetAddress) {
		return NpPacketFactory.getTime(buffer, packetAddress);
	}

				
	/**
	 * @param address The address in the file at which to read packet meta data
	 * @return true if there is a known NP packet at this location
	 */
	protected synchronized boolean isNP(final int address) throws IOException {
		// Locks on the cluster id as well as this instance, the same id lock used by getDiskBuffer
		// and loadBandIdAndLikelyPacketSize. This keeps the seek and the read after it from being
		// interleaved with other code that seeks the file under that lock.
		synchronized (getClusterId()) {
			checkDeleted();
			final IntRandomAccessFile file = getFile();
			file.seek(address);
			try {
				final int version = NpPacketFactory.readVersion(file);
				return NpPacketFactory.isKnownNp(version);
			} catch (EOFException e) {return false;}
		}
	}	

	/**
	 * Buffer variant: it reads the version straight from bytes already loaded, with no lock and no
	 * deletion check.
	 */
	protected static boolean isNP(final ByteArray buffer, final int address) {
		final int version = NpPacketFactory.getVersion(buffer, address);
		return NpPacketFactory.isKnownNp(version);
	}	


	/** 
	 * Get the size of this Cluster minus its overhead (the header).
	 */
	public long getSize() {
		// Total file size minus the header's size, as reported through getOverheadSize.
		return getFileSize() - getOverheadSize();
	}
		
	/** 
	 * Add a Syberia packet to the store, appending it to the end.
	 * @param packet NPPacket
	 */

	public synchronized boolean put(NPPacket packet) {
		// A packet from another band is an error and throws. A false result only means the flusher
		// did not accept the packet.
		if (!isAllowedPacket(packet)) {
			throw new StoreException(getLabel()+"tried to add packet from a different band "+packet);			
		}
		// Address at which the packet was placed, or a negative value when it was not stored.
		final int address = super.putPacket(packet);
		if (address >= 0) {
			// Adding the packet here keeps an existing index consistent without a rescan.
			if (getClusterIndex() != null) {
				updateIndex(getClusterIndex(), address, packet);
			}
			m_bandId = packet.getBandId();
			updateLikelyLargestPacketSize(packet);
			// If the end time has not been computed yet, it is left for getEndTime to derive from
			// all the data.
			if (isEndTimeSet()) {
				m_endTime = Math.max(m_endTime, packet.getEndTime());
			}
			return true;
		}
		return false;
	}
	
	public BandId getBandId() {
		// Lazy load from the first packet. The result may still be null for an empty cluster or
		// when that read fails.
		if (m_bandId == null) {
			loadBandIdAndLikelyPacketSize();			
		}
		return m_bandId;
	}

	final void updateLikelyLargestPacketSize(final NPPacket packet) {
		m_likelyLargestPacketSize = Math.max(m_likelyLargestPacketSize, align(packet.getSize()));
	}

	final void setLikelyLargestPacketSize(final int size) {
		m_likelyLargestPacketSize = align(size);
	}
	
	final int getLikelyLargestPacketSize() {
		if (m_likelyLargestPacketSize < 0) {
			loadBandIdAndLikelyPacketSize();			
		}
		return m_likelyLargestPacketSize;
	}

	private void loadBandIdAndLikelyPacketSize() {
		// Only a cluster holding data past the header has a first packet to read.
		if (getNextAddressToWrite() > ClusterHeader.CLUSTER_HEADER_SIZE) {
			try {
				try {
					// The band id and size are parsed from the first 128 bytes after the header.
					// Any exception there falls back to reading the whole first packet with
					// getFirstPacket.
					final byte[] buffer = new byte[128];
					synchronized (getClusterId()) {
						final IntRandomAccessFile file = getFile();
						file.seek(ClusterHeader.CLUSTER_HEADER_SIZE);
						getFile().read(buffer, 0, buffer.length);
					}
					ByteArray guts = new ByteArray(buffer);
					m_bandId = NpPacketFactory.getBandId(guts, 0);
					setLikelyLargestPacketSize(NpPacketFactory.getSize(guts, 0));
				} catch (Exception e) {
					NPPacket firstPacket = getFirstPacket();
					if (firstPacket != null) {
						m_bandId = firstPacket.getBandId();
						setLikelyLargestPacketSize(firstPacket.getSize());
					}
				}
			} catch (IOException e1) {
				Log.warning(this, 62, getClusterId() + " could not determine band id", e1);
			}
		}
	}
	
	/**
	 * Steps back from the next write address by max(100, likely packet size). In each window it
	 * looks for a valid packet, then walks forward to find one whose end time equals the index's
	 * most recent time. For example, with likely size 400 and next address 10000, the first window
	 * is 9600..10000. If nothing is found there, the offset becomes 800 and the window is
	 * 9200..9602. If no match turns up, every packet is scanned.
	 */
	NPPacket getMostRecentPacket(final long mostRecentTimeFromIndex) throws IOException {
		final int nextAddressToWrite = getNextAddressToWrite();
		final PacketIterator.Snapshot snapshot = getSnapshot();
		int likelyPacketSize = getLikelyLargestPacketSize();
		int backwardsSearchIncrement = Math.max(MINIMUM_BACKWARDS_SEARCH_INCREMENT, likelyPacketSize);
		int offset = backwardsSearchIncrement;
		int endOfOffsetToCheck = nextAddressToWrite;
		if (Log.isDebug()) {
			Log.debug(this, 91, getLabel()+" Seeking backwards for most recent packet "+backwardsSearchIncrement+"bytes at a time");
		}
		// The search gives up once the offset reaches 8192 bytes or the window would start inside
		// the header.
		while (offset < BACKWARDS_SEARCH_MAX_LASTPACKET_SIZE && endOfOffsetToCheck - offset > ClusterHeader.CLUSTER_HEADER_SIZE) {
			int address = snapshot.findNextValidNPPacket(nextAddressToWrite - offset, endOfOffsetToCheck, true);
			if (address > 0) {
				// possibly found most recent packets, work forward looking for one with end time equal to most recent time
				do {
					NPPacket packet = readPacket(snapshot, address);
					if (packet == null) {
						break;
					} else if (packet.getEndTime() == mostRecentTimeFromIndex) {
						return packet;
					} else {
						// The next packet starts at the aligned end of this one.
						address += snapshot.align(packet.getSize());
					}
				} while (address > 0 && address < nextAddressToWrite && snapshot.getPacketSize(address) + address <= nextAddressToWrite);
				// Once a candidate window is found, backwards stepping ends even without a match,
				// and control drops to the full scan.
				break;
			} else {
				offset += backwardsSearchIncrement;
				// The next window ends 2 bytes past where the previous window started (see the
				// worked numbers above).
				endOfOffsetToCheck = nextAddressToWrite - offset + backwardsSearchIncrement + 2;
			}
		}
		
		return getMostRecentPacketFromAllPackets(nextAddressToWrite, snapshot);
	}

	/**
	 * An NP error becomes null, which ends the forward walk in getMostRecentPacket.
	 */
	private NPPacket readPacket(final PacketIterator.Snapshot snapshot, final int address) {
		try {
			return snapshot.readPacket(address);
		} catch (NPException e) {
			return null;
		}
	}

	/**
	 * Keeps the packet with the greatest time, with the larger sequence number winning ties.
	 * Returns null when the cluster holds no packets.
	 */
	private NPPacket getMostRecentPacketFromAllPackets(final int nextAddressToWrite, final PacketIterator.Snapshot snapshot) {
		long mostRecentTime = Long.MIN_VALUE;
		int mostRecentSeqNo = Integer.MIN_VALUE;
		NPPacket mostRecentPacket = null;
		PacketIterator it = new PacketIterator(nextAddressToWrite, snapshot);
		while (it.hasNext()) {
			NPPacket packet = it.next();
			if (packet.getTime() > mostRecentTime || (packet.getTime() == mostRecentTime && packet.getSeqNo() > mostRecentSeqNo)) { 
				mostRecentTime = packet.getTime();
				mostRecentSeqNo = packet.getSeqNo();
				mostRecentPacket = NpPacketFactory.instance().create(packet);
			} 
		}
		return mostRecentPacket;
	}

	/**
	 * Processes packets bounded by the specified timeRange.
	 * @param packetProcessor the object to process each packet as it is found
	 * @param timeRange the time range within which to process packets.  If null all packets
	 * will be processed. 
	 * @exception IOException read error 
	 */	
	public void getUsingTime(NpPacketHandler packetProcessor, TimeRange timeRange) throws IOException {
		// A null sequence range leaves only the time range as a filter.
		getUsingSequenceAndTime(packetProcessor, null, timeRange);
	}
	
	/**
	 * Processes packets bounded by the specified SequenceNumber range AND timeRange.
	 * @param packetProcessor the object to process each packet as it is found
	 * @param sequenceRange the SequenceNumber range within which to process packets.
	 * @param timeRange the time range within which to process packets.
	 * @exception IOException read error 
	 */	
	public void getUsingSequenceAndTime(NpPacketHandler packetProcessor, SequenceRange sequenceRange, TimeRange timeRange) throws IOException {
		getData(packetProcessor.getMonitor(), null, packetProcessor, SequenceAndOrTimeRangeClusterPacketMatchers.create(sequenceRange, timeRange));
	}

	/**
	 * Builds the index if needed, then lets the processor visit the addresses of indexed packets
	 * that match its packet range.
	 */
	void isSameExistingPacket(SameExistingPacketIndexProcessor processor) throws IOException {
		createClusterIndexIfNecessary();
		getClusterIndex().processAddresses(processor, processor.getPacketRange());
	}
	
	/**
	 * Uses the index when there is one; otherwise scans every packet's range.
	 */
	long getOldestTime() throws IOException {
		if (hasIndex()) {
			return getClusterIndex().getOldestTime();
		} else {
			return getAvailableRanges().getOverallTime().getStart();			
		}
	}
	
	/**
	 * Cached after the first call; put extends the cached value from then on.
	 */
	long getEndTime() throws IOException {
		if (!isEndTimeSet()) {
			if (hasIndex()) {
				m_endTime = getClusterIndex().getEndTime();
			} else {
				m_endTime = getAvailableRanges().getOverallTime().getEnd();			
			}
		}
		return m_endTime;
	}

	private boolean isEndTimeSet() {
		return m_endTime != Long.MIN_VALUE;
	}

	final ClusterIndex getClusterIndex() {
		return m_index;
	}
	
	boolean hasIndex() {
		return m_index != null;
	}

	void createClusterIndexIfNecessary() throws IOException {
		// Uses a fresh iterator over a new snapshot and reports no progress.
		createClusterIndexIfNecessary(null, getPacketIterator());
	}

	void createClusterIndexIfNecessary(final ProgressMonitor monitor, final PacketIterator packets) {
		// The whole index is built before it is assigned to m_index, so other readers never see a
		// partial index.
		if (m_index == null) {
			ClusterIndex index = new ClusterIndex();
			try {
				int num = 0;
				// Resets the iterator to this cluster, with the last readable address just before
				// the next write address.
				packets.startNextCluster(this, getNextAddressToWrite()-1);
				while (packets.hasNext()) {
					NPPacket packet = packets.next();
					updateIndex(index, packets.getPacketAddress(), packet);
					num++;
					if (monitor != null) {
						monitor.touch();
					}
				}
				
				Log.debug(this, 53, getLabel()+": Created index with "+index.size()+" ranges "+Math.max(0, num-1)+" packets");
				m_index = index;				
			} catch (Exception e) {
				Log.warning(this, 54, getLabel()+": Could not create index", e);
				m_index = null;
			}
		}
	}

	/**
	 * Also raises the likely largest packet size, and records the aligned size against the
	 * packet's range.
	 */
	private void updateIndex(ClusterIndex index, int address, NPPacket packet) {
		updateLikelyLargestPacketSize(packet);
		index.updateIndex(address, packet.getPacketRange(), align(packet.getSize()));
	}
	
	/**
	 * With an index and a sequence range, the index is tried first. The sequence end is exclusive,
	 * so [10,20) becomes a request for 10..19. If the index yields at least one matching packet,
	 * the monitor is finished and a store handler is flagged as having used the index. A result of
	 * zero packets, or an exception, falls back to the linear scan.
	 */
	void getData(final ProgressMonitor monitor, final PacketIterator packetIt, final NpPacketHandler handler,
			             final SequenceAndOrTimeRangeClusterPacketMatcher matcher) throws IOException {
		final GetDataProgressTracker tracker = (monitor == null ? m_nullTracker : new GetDataProgressTracker(monitor));
		final TimeRange time = matcher.getTimeRange();
		final SequenceRange seq = matcher.getSequenceRange();	
		
		if (getClusterIndex() != null && seq != null) {
			try {
				final ContiguousPacketRange request = new ContiguousPacketRange(time, seq.getStart(), seq.getEnd()-1);
				PacketIndexProcessor processor = new PacketIndexProcessor(tracker, handler, matcher);
				getClusterIndex().processAddresses(processor, request);
				if (processor.getNumProcessed()>0) {
					if (monitor != null) {
						monitor.setDone(this);
					}
					if (handler instanceof StoreNPPacketHandler) {
						((StoreNPPacketHandler) handler).setUsedClusterIndex(true);
					}
					return;
				} else {
					if (Log.isDebug()) {
						Log.debug(this, 53, getLabel()+" No data found in Cluster index");
					}
				}
			} catch (Exception e) {
				Log.warning(this, 52, getLabel()+" Could not use Cluster index to get data", e);
			}			
		}
		getDataFromCluster(monitor, packetIt, handler, tracker, matcher);
	}

	/**
	 * Linear scan. isSequentialAndBeforeTimeRange stays true while sequence numbers are
	 * consecutive and the first packet does not start after the time range. While it holds, the
	 * matcher skips end checking, the scan stops at the first non-match after a match, and the
	 * packet before the first match is offered too, since it may overlap the range.
	 */
	private void getDataFromCluster(final ProgressMonitor monitor, PacketIterator packetIt, final NpPacketHandler handler, final GetDataProgressTracker tracker, final SequenceAndOrTimeRangeClusterPacketMatcher matcher) throws IOException {
		boolean isSequentialAndBeforeTimeRange = true;
		int prevSeqNo = -1;
		long prevTime = -1;
		boolean firstPacketFound = false;
		boolean prevPacketHandled = false;
		NPPacket packet;
		try {
			if (packetIt == null) { 	
				// A null iterator means the caller is not reusing one, so a new snapshot is taken.
				packetIt = getPacketIterator();
			} else {
				//re-using packet iterator: 
				//update the cluster and stop address and start back at the beginning of the cluster.
				packetIt.startNextCluster(this, getNextAddressToWrite()-1);
			}
			boolean isTimeNonNull = matcher.getTimeRange()!=null;
			long matchTimeStart = isTimeNonNull ? matcher.getTimeRange().getStart() : Long.MIN_VALUE;
			long matchTimeEnd = isTimeNonNull ? matcher.getTimeRange().getEnd() : Long.MAX_VALUE;			
			while (packetIt.hasNext()) {
				if (isRequestDone(handler)) {
					return;
				}
				if (monitor != null) {
					monitor.touch();
				}
				packet = packetIt.next();
				tracker.pre(packet);
				// The first packet starting after the range start means earlier data is missing,
				// so the early-stop logic is switched off.
				if (prevTime == -1 && isTimeNonNull && matchTimeStart < packet.getTime()) {
					//first packet in cluster
					isSequentialAndBeforeTimeRange = false;
				}
				// A gap in sequence numbers also switches the early-stop logic off.
				if (prevSeqNo > -1 && packet.getSeqNo() != prevSeqNo + 1) {
					isSequentialAndBeforeTimeRange = false;
				}
				if (isSequentialAndBeforeTimeRange ? matcher.matchesNoEndChecking(packet) : matcher.matches(packet)) {
					// On the first match, steps back once to offer the previous packet, whose
					// start may be before the range while its span overlaps it, then steps forward
					// again.
					if (!firstPacketFound && !prevPacketHandled && prevSeqNo >-1 && isTimeNonNull) {
						packet=packetIt.prev();
						if (matcher.matches(packet)) {
							handler.process(packet);
						}
						packet=packetIt.next();
						firstPacketFound = true;
					}
					if (isRequestDone(handler)) {
						return;
					}
					handler.process(packet);
					prevPacketHandled = true;
				} else {
					// In sequential data, a non-match after the matched run means nothing later
					// can match.
					if (isSequentialAndBeforeTimeRange && firstPacketFound) {
						return;
					}
					if (isSequentialAndBeforeTimeRange && isTimeNonNull && prevTime > -1 && packet.getTime() > matchTimeEnd && !prevPacketHandled) {
						//we handle the scenario where the time of the prev packet > timeRange end, but its end ts is < timeRange end
						//in that case we want to include that packet in the result.
						packet=packetIt.prev();
						if (matcher.matches(packet)) {
							handler.process(packet);
						}
						packet=packetIt.next();						
						return;
					} else { 
						// Records that this packet was not handled, so the next match will again
						// consider the previous packet.
						prevPacketHandled = false;
					}
				}
				prevSeqNo = packet.getSeqNo();
				prevTime = packet.getTime();
				tracker.post();
			}
		} catch (NoSuchElementException e) {
			// Running out of packets mid-step is logged, not thrown.
			Log.error(this, 72, getLabel()+" expected more packets, but found none!");
		} finally {
			// The monitor is marked done on every exit, including the early returns.
			if (monitor != null) { monitor.setDone(this);}
		}
	}

	private boolean isRequestDone(final NpPacketHandler handler) {
		if (handler.isDone()) {
			if (Log.isVerbose()) {
				Log.verbose(this, 62, getLabel()+" Data request terminated");					
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Each packet adds the half-open range [seq, seq+1), and the packet count is rebuilt from 0.
	 */
	IntRangeList getAvailableSequences() throws IOException {
		final IntRangeList availableSeqs = new IntRangeList();
		setNumPackets(0);
		final PacketIterator packetIt = getPacketIterator();
		while (packetIt.hasNext()) {
			incrementNumPackets();
			final int seqNo =  packetIt.next().getSeqNo();
			availableSeqs.add(new SequenceRange(seqNo, seqNo+1));
		}
		return availableSeqs;
	}
	
	TimeRangeList getAvailableTimes() throws IOException {
		final TimeRangeList availableTimes = new TimeRangeList();
		setNumPackets(0);
		for (NPPacket packet : getPacketIterator()) {
			incrementNumPackets();
			availableTimes.add(packet.getTimeRange());
		}
		// Caches the end time as the latest end of any packet. Together with the packet count,
		// this is what getNumPackets relies on.
		m_endTime = availableTimes.getMaxEnd();
		return availableTimes;
	}
	
	PacketRangeList<PositionPacketRange> getAvailableRangesWithPosition() throws IOException {
		return getAvailableRangesWithOptimization(true, new PositionPacketRangeFactoryImpl());
	}

	PacketRangeList<PacketRange> getAvailableRanges() throws IOException {
		return getAvailableRangesWithOptimization(true, new PacketRangeFactoryImpl());
	}

	/**
	 * If the first packet is contiguous or optimization is off, one range is built per decoded
	 * packet. Otherwise ranges are read from raw bytes. On any exception there, the method
	 * restarts with optimization off, and the packet count resets to 0, so no packet is counted
	 * twice.
	 */
	private <P extends PacketRange> PacketRangeList<P> getAvailableRangesWithOptimization(boolean allowOptimization, final PacketRangeFactory<P> factory) throws IOException {
		List<P> availableRanges = new ArrayList<>();
		setNumPackets(0);
		PacketIterator it = getPacketIterator();
		if (it.hasNext()) {
			NPPacket packet = it.next();
			incrementNumPackets();
			// The band is taken from the first packet found.
			m_bandId = packet.getBandId();
			if (packet.isContiguous() || !allowOptimization) {
				availableRanges.add(factory.createPacketRange(packet));
				while (it.hasNext()) {
					packet = it.next();
					incrementNumPackets();
					availableRanges.add(factory.createPacketRange(packet));
				}
			} else {
				if (allowOptimization) {
					try {
						return getAvailableSeparateRanges(it.getSnapshot(), availableRanges, it.getPacketAddress(), packet, factory);
					} catch (Exception e) {
						Log.verbose(this, 21, "Failed to load separate packet ranges in an optimized way", e);
						return getAvailableRangesWithOptimization(false, factory);
					}
				}
			}
		}
		return sortAndBuildPacketRangeList(availableRanges);
	}

	/**
	 * Reads size, sequence number and time straight from snapshot bytes at an address, without
	 * decoding a whole packet.
	 */
	private static class DiskBufferAvailableSeparateRangesStrategy implements AvailableSeparateRangesStrategy {
		private final ByteArray m_buffer;

		DiskBufferAvailableSeparateRangesStrategy(final ByteArray buffer) {
			m_buffer = buffer;
		}

		public int getSize(int packetAddress) {
			return AbstractPacketFlusher.align(NpPacketFactory.getSize(m_buffer, packetAddress));
		}

		public int getSeqNo(int packetAddress) {
			return NpPacketFactory.getSeqNo(m_buffer, packetAddress);
		}

		public long getTime(int packetAddress) {
			return NpPacketFactory.getTime(m_buffer, packetAddress);
		}
	}

	/**
	 * Answers from the one buffered packet it wraps; the address argument is ignored.
	 */
	private static class InMemoryAvailableSeparateRangesStrategy implements AvailableSeparateRangesStrategy {
		private final NPPacket m_packet;

		InMemoryAvailableSeparateRangesStrategy(NPPacket packet) {
			m_packet = packet;
		}

		public int getSize(int packetAddress) {
			return AbstractPacketFlusher.align(m_packet.getSize());
		}

		public int getSeqNo(int packetAddress) {
			return m_packet.getSeqNo();
		}

		public long getTime(int packetAddress) {
			return m_packet.getTime();
		}
	}

	/**
	 * The given first packet starts a run. The disk scan begins at the aligned end of that packet,
	 * then buffered in-memory packets continue from wherever the disk scan stopped.
	 */
	private <P extends PacketRange> PacketRangeList<P> getAvailableSeparateRanges(PacketIterator.Snapshot snapshot, List<P> availableRanges,
			int startOffset, NPPacket packet, final Cluster.PacketRangeFactory<P> factory) {

		Cluster.ContextForGetAvailableSeparateRanges<P> context = new Cluster.ContextForGetAvailableSeparateRanges<>(availableRanges, packet, factory);
		
		int packetAddress = getAvailableSeparateRangesFromPacketsOnDisk(context, snapshot, startOffset, AbstractPacketFlusher.align(startOffset + packet.getSize()));

		getAvailableSeparateRangesFromPacketsInMemory(context, snapshot, packetAddress);
	
		return sortAndBuildPacketRangeList(context.finishSequentialPacketsAndGetAvailableRanges());
	}

	private <P extends PacketRange> int getAvailableSeparateRangesFromPacketsOnDisk(Cluster.ContextForGetAvailableSeparateRanges<P> context, PacketIterator.Snapshot snapshot, int startOffset, int packetAddress) {
		ByteArray buffer = snapshot.getDiskBuffer();
		Cluster.AvailableSeparateRangesStrategy strategy = new Cluster.DiskBufferAvailableSeparateRangesStrategy(buffer);

		// The footer area at the end of the buffer is not treated as packet data.
		int maxAddress = buffer.getLength() - getFooterLength();
		// The scan ends immediately when the marker sits at the first packet's address or right
		// after it.
		if (isId(buffer, startOffset, END_OF_DATA_BYTES)) {
			return packetAddress;
		}
		if (isId(buffer, packetAddress, END_OF_DATA_BYTES)) {
			return packetAddress;
		}
		// When no known packet starts where the first packet should end, the scan moves forward to
		// the next recognised version.
		if (!isNP(buffer, packetAddress)) {
			packetAddress = findNextValidPacket(buffer, packetAddress, maxAddress);
		}
		// A packet is accepted only when another known packet or the marker follows it. A packet
		// that would cross maxAddress stops the scan and returns its address, so the in-memory
		// pass can continue from there. A non-positive size or an unrecognised follower triggers a
		// byte-by-byte search.
		while (packetAddress < maxAddress) {
			int size = strategy.getSize(packetAddress);
			if (size > 0) {
				int nextPacketAddress = packetAddress + size;
				if (nextPacketAddress > maxAddress) {
					return packetAddress;
				} else if (isNP(buffer, nextPacketAddress)) {
					context.accumulatePacket(strategy, packetAddress);
					packetAddress = nextPacketAddress;
					continue;
				} else if (isId(buffer, nextPacketAddress, END_OF_DATA_BYTES)) {
					context.accumulatePacket(strategy, packetAddress);
					packetAddress = nextPacketAddress;
					return packetAddress;
				}
			}
			packetAddress = findNextValidPacket(buffer, packetAddress, maxAddress);
		}
		return packetAddress;
	}

	/**
	 * Moves forward one byte at a time from address+1, testing each two-byte version. Returns
	 * maxAddress when nothing is found.
	 */
	private int findNextValidPacket(ByteArray buffer, int packetAddress, int maxAddress) {
		if (Log.isVerbose()) {
			Log.verbose(this, 80, getLabel()+": Found invalid packet at address "+packetAddress+": searching for next valid packet");
		}
		packetAddress++;
		while (packetAddress < maxAddress && !NpPacketFactory.isKnownNp(buffer.get(packetAddress), buffer.get(packetAddress+1))) {
			packetAddress++;
		}
		return packetAddress;
	}

	/**
	 * Follows buffered packets end to end by aligned size, stopping at the first address with no
	 * buffered packet. A non-positive size is logged and ends the walk.
	 */
	private <P extends PacketRange> void getAvailableSeparateRangesFromPacketsInMemory(Cluster.ContextForGetAvailableSeparateRanges<P> context, PacketIterator.Snapshot snapshot, int packetAddress) {
		while (snapshot.isBufferedInMemory(packetAddress)) {
			Cluster.AvailableSeparateRangesStrategy strategy = new Cluster.InMemoryAvailableSeparateRangesStrategy(snapshot.getBufferedPacketFromMemory(packetAddress));
			int size = strategy.getSize(packetAddress);
			if (size <= 0) {
				Log.error(this, 81, getLabel()+": Found invalid packet in memory intended for address "+packetAddress);
				break;
			}
			int nextPacketAddress = packetAddress + size;
			context.accumulatePacket(strategy, packetAddress);
			packetAddress = nextPacketAddress;
		}
	}

	/**
	 * An empty result is only logged; an empty list is still returned.
	 */
	private <P extends PacketRange> PacketRangeList<P> sortAndBuildPacketRangeList(List<P> availableRanges) {
		PacketRangeList<P> list = new PacketRangeList<>(null, availableRanges.size());

		list.addAll(availableRanges);
		if (list.isEmpty()) {
			Log.warning(this, 899, getLabel() +" has no available ranges");
		}
		return list;
	}

	/**
	 * Starts from an empty rectangle and widens it to take in each packet's position.
	 */
	MapRegion getAvailableRegion() throws IOException {
		MapRegion availableRegion = new MapRectangle();
		PacketIterator packetIt = getPacketIterator();
		while (packetIt.hasNext()) {
			availableRegion.extend(packetIt.next().getPosition());
		}		
		return availableRegion;			
	}
	
	
	/**
	 * The header is written as open before the data flush and as closed after it, so a failure
	 * between the two leaves wasClosed false on the next open.
	 */
	public synchronized int flush(final boolean alwaysWriteEndOfData, final long sequenceNumberOfWrite) throws IOException {
		writeHeader(false);
		activity();
		final int rc = super.flush(alwaysWriteEndOfData, sequenceNumberOfWrite);
		activity();
		writeHeader(true);
		return rc;
	}

	int flush(final boolean alwaysWriteEndOfData) throws IOException {
		return flush(alwaysWriteEndOfData, 0);
	}
	
	public int flush(ProgressMonitor monitor) throws IOException {
		return flush(false, 0);
	}
	
	public int flush() throws IOException	{
		return flush(false, 0);
	}
		
	/**
	 * Flushes the buffered packets and header, then flushes the file itself.
	 */
	protected synchronized int close(final boolean alwaysWriteEndOfData, final long sequenceNumberOfWrite) throws IOException {
		final int numFlushed = flush(alwaysWriteEndOfData, sequenceNumberOfWrite);
		
		if (Log.isVerbose()) {
			Log.verbose(this, 10, getLabel()+" closed with "+m_numPackets+PACKETS);
		}
		getFile().flush();
		return numFlushed;
	}

	final int close() throws IOException {
		return close(false, 0);
	}

	private void writeHeader(final boolean isClosed) throws IOException {
		final IntRandomAccessFile file = getFile(); 
		file.seek(0);
		getHeader().write(file, isClosed);
	}

	private ClusterHeader readHeader(final StoreSegmentIds storeIds) throws IOException {
		final IntRandomAccessFile file = getFile(); 
		file.seek(0);
		return new ClusterHeader(storeIds, file);
	}

	private boolean doReconstructIfRequired() throws IOException {
		// The marker at the header's next address means the data is intact. Otherwise
		// reconstructData rebuilds it, and the result is remembered in m_reconstructed.
		final boolean valid = isEndOfDataId(getNextAddressToWrite());
		if (!valid) {
			if (Log.isDebug()) {
				Log.debug(this, 3, getLabel() +" cannot find end of data @"+getNextAddressToWrite()+".  Reconstructing... ");
			}
			final int num = reconstructData();
			if (Log.isVerbose()) {
				Log.verbose(this, 4, getLabel() +" reconstructed "+num+" lost packets");
			}
			return true;
		}
		return false;			
	}

	@Override
	protected int getOverheadSize() {
		return getHeader().getSize();
	}
	
	public ClusterId getClusterId() {
		return getHeader().getClusterId();
	}

	public ClusterHeader getHeader() {
		return m_header;
	}
	
	@Override
	protected byte[] getEndOfDataIdBytes() {
		return END_OF_DATA_BYTES;
	}
	
	@Override
	protected final int getNextAddressToWrite() {
		return getHeader().getNextAddressToWrite();
	}


	protected boolean isEmpty() {
		// Nothing has been written past the header.
		return getNextAddressToWrite() == ClusterHeader.CLUSTER_HEADER_SIZE;
	}


	@Override
	protected void setNextAddressToWrite(final int address) {
		getHeader().setNextAddressToWrite(address);		
	}


	/**
	 * Two clusters are equal when their ClusterIds are equal, whatever their contents; hashCode
	 * follows the same rule.
	 */
	public boolean equals(final Object o) {
		if (!(o instanceof Cluster)) return false;
		final Cluster that = (Cluster) o;
		return that.getClusterId().equals(getClusterId());
	}


	public int hashCode() {
		return getClusterId().hashCode();
	}


	boolean wasClosed() {
		return getHeader().wasClosed();
	}


	boolean wasReconstructed() {
		return m_reconstructed;
	}


	public String toString() {
		return getHeader().toString()+" NextOffset: "+getNextAddressToWrite();
	}
	
	/**
	 * Asks for one packet, so the first window is sized for a single packet, and the handler stops
	 * at the first packet found.
	 */
	private synchronized NPPacket getFirstPacket() throws IOException {
		FirstPacketIterationHandler handler = new FirstPacketIterationHandler();
		iterateOverIncreasingPortionsOfCluster(handler, 1);
		return handler.getFirstPacket();
	}

	
	/**
	 * Stops iteration at the first packet it receives and keeps it.
	 */
	private static class FirstPacketIterationHandler implements PacketIterationHandler {
		private NPPacket m_firstPacket = null;

		FirstPacketIterationHandler() {}

		public void atStartOfCluster() {}

		public boolean handleCurrentPacket(NPPacket packet) {
			m_firstPacket = packet;
			return true;
		}

		NPPacket getFirstPacket() {
			return m_firstPacket;
		}
	}
	
	/**
	 * With an index, every indexed packet is offered to the handler through the always-matching
	 * matcher. Without one, windows of growing size are scanned until five live packets are seen.
	 * A result of 0 means no live packet was found.
	 */
	synchronized long getLikelyOldestLiveTime(final TimingBreakdown breakdown, final Counter iterations) throws IOException {
		breakdown.recordStepCompletion("got "+ getClusterId() +" lock");

		final OldestLiveTimePacketIterationHandler handler = new OldestLiveTimePacketIterationHandler(m_activity);
		if (hasIndex()) {
			getClusterIndex().processAddresses(new PacketIndexProcessor(new GetDataProgressTracker(null), handler, SequenceAndOrTimeRangeClusterPacketMatchers.ALWAYS), null);
			breakdown.recordStepCompletion("processed from cluster index");
		} else {
			// Loads the likely packet size first, so calculateBestPortionSize can size the first
			// window from it.
			getLikelyLargestPacketSize();
			int numIterations = iterateOverIncreasingPortionsOfCluster(handler, OldestLiveTimePacketIterationHandler.NUM_LIVE_PACKETS_TO_EXAMINE);
			iterations.increment(numIterations);
			breakdown.recordStepCompletion("processed from disk ("+numIterations+" iterations)");
		}
		return (handler.getOldestLiveTime() == Long.MAX_VALUE) ? 0 : handler.getOldestLiveTime();
	}

	private static class OldestLiveTimePacketIterationHandler extends AbstractNpPacketHandler implements PacketIterationHandler {
		private final static int NUM_LIVE_PACKETS_TO_EXAMINE = 5;

		private long m_oldestLiveTime = Long.MAX_VALUE;
		private int m_numLivePacketsExamined;
		private final ActivityMonitor m_activity;
		
		OldestLiveTimePacketIterationHandler(ActivityMonitor activityMonitor) {
			m_activity = activityMonitor;
		}
		
		/**
		 * Each window rescans from the start of the data, so the live-packet count restarts.
		 */
		public void atStartOfCluster() {
			m_numLivePacketsExamined = 0;
		}

		public boolean handleCurrentPacket(NPPacket packet) {
			m_activity.activity();
			// packets timestamped (ns) before this are not considered live
			if (!packet.isRetx() && packet.getTime() >= 1097539200000000000L) {
				if (packet.getTime() < m_oldestLiveTime) {
					m_oldestLiveTime = packet.getTime();
				}
				m_numLivePacketsExamined++;
				// After five live packets, the handler marks itself done and tells the iteration
				// to stop.
				if (m_numLivePacketsExamined >= NUM_LIVE_PACKETS_TO_EXAMINE) {
					setDone(true);
					return true;
				}
			}
			return false;
		}

		long getOldestLiveTime() {
			return m_oldestLiveTime;
		}

		@Override
		protected void processPacket(final NPPacket packet) {
			handleCurrentPacket(packet);			
		}
	};


	/**
	 * Reads a window from the start of the data up to portionSize, then doubles the window until
	 * it reaches the end of the data, rescanning each time. For example, with end 100000 and a
	 * start of 16384, the windows are 16384, 32768, 65536 and 100000. Returns the number of
	 * windows used.
	 */
	private int iterateOverIncreasingPortionsOfCluster(PacketIterationHandler handler, int expectedPacketsRequired) throws IOException {
		final int endOfAllData = getNextAddressToWrite();
		int portionSize = calculateBestPortionSize(expectedPacketsRequired, endOfAllData);
		final Counter blockSearchingForNextValidPacketAfter = new Counter(0);
		PacketIterator iterator;
		int iterations = 0;
		
		while (portionSize <= endOfAllData) {
			iterations++;
			// True for the window that reaches the end of the data, the first or a doubled one.
			final boolean isLastPortion = endOfAllData==portionSize;
			handler.atStartOfCluster();
			
			iterator = new PacketIterator(this, portionSize, portionSize) {
				@Override
				protected boolean hasAnotherValidNPPacket() {
					// Outside the final window, searching for another valid packet is refused from
					// the previous window's end onward. In the first window the counter is 0, so
					// it is refused everywhere unless that window is the last.
					if (getNextPacketAddress() >= blockSearchingForNextValidPacketAfter.get() && !isLastPortion) {
						return false;
					}
					return super.hasAnotherValidNPPacket();
				}				
			};
			for (NPPacket packet : iterator) {
				updateLikelyLargestPacketSize(packet);
				if (handler.handleCurrentPacket(packet)) {
					return iterations;
				}
				activity();
			}
			// Records where this window ended, for the check in the next window.
			blockSearchingForNextValidPacketAfter.set(portionSize);
			if (portionSize >= endOfAllData) {
				return iterations;
			}
			portionSize = Math.min(portionSize*2, endOfAllData);
		}
		return iterations;
	}
	
	/**
	 * Fits a whole number of likely-size packets into 16 KB, but at least enough for expected+1
	 * packets, and never more than the data. For example, with size 1000 and 1 packet expected:
	 * 16*1000 = 16000 versus 2000, so 16000. With size 4000 and 5 expected: 16000 versus 24000, so
	 * 24000.
	 */
	private int calculateBestPortionSize(int expectedPacketsRequired, final int endOfAllData) {
		int portionSize;
		if (m_likelyLargestPacketSize > 0) {
			portionSize = m_likelyLargestPacketSize * (ITERATION_PORTION_SIZE_BYTES / m_likelyLargestPacketSize);
			portionSize = Math.max(portionSize, m_likelyLargestPacketSize * (expectedPacketsRequired + 1));
			portionSize = Math.min(portionSize, endOfAllData);
		} else {
			portionSize = Math.min(ITERATION_PORTION_SIZE_BYTES, endOfAllData);				
		}
		return portionSize;
	}

	public void activity() {
		m_activity.activity();
	}


	public ByteArray getDiskBuffer(final int startAddress, final int bufferSize) throws IOException {
		final byte[] buffer = new byte[bufferSize];
		return getDiskBuffer(startAddress, new ByteArray(buffer));
	}
	

	/**
	 * Reads from startAddress under both locks. It throws ClusterDeletedException if the id is
	 * flagged deleted.
	 */
	synchronized ByteArray getDiskBuffer(final int startAddress, final ByteArray buffer) throws IOException {
		synchronized (getClusterId()) {
			checkDeleted();
			getFile().seek(startAddress);
			// Reads at most up to the file end, so a buffer reaching past the end is only partly
			// filled.
			getFile().readFully(buffer.getArray(), 0, Math.min(buffer.getLength(), getFile().getLength()-startAddress));
		}
		return buffer;
	}

	public ByteArray getDiskBuffer(final ByteArray buffer) throws IOException {
		return getDiskBuffer(0, buffer);
	}


	private void checkDeleted() {
		if (getClusterId().isDeleted()) {
			throw new ClusterDeletedException(getClusterId().toString());
		}
	}
	

	public PacketIterator getPacketIterator() throws IOException {
		final PacketIterator.Snapshot snapshot = getSnapshot();
		return new PacketIterator(getNextAddressToWrite(), snapshot);
	}

	private PacketIterator.Snapshot getSnapshot() throws IOException {
		// The snapshot covers the data plus the footer so the marker is included, capped at the
		// file size.
		int bufferSize = getNextAddressToWrite()+getFooterLength(); 
		if (bufferSize > getFileSize()) {
			bufferSize = getFileSize();
		}
		return new PacketIterator.Snapshot(this, bufferSize);
	}


	/**
	 * @return the number of packets stored in the file.
	 */
	public int getNumPackets() throws IOException	{
		// The first call counts packets with a full time scan, which also caches the end time.
		if (m_numPackets < 0) {
			getAvailableTimes();
		}
		return m_numPackets;
	}

	private void setNumPackets(final int numPackets) {
		m_numPackets = numPackets;
	}
	
	private void incrementNumPackets() {
		if (m_numPackets > -1) {
			m_numPackets++;
		}		
	}
 	

	// re-builds the file store arrangement until end of data is found
	protected final synchronized int reconstructData() throws IOException {
		int num = 0;
		if (Log.isInfo()) {
			Log.info(this, 60, getLabel() + " Reconstructing data...");
		}
		final long mark = MonotonicTime.mark();
		int lastPacketAddress = -1;
		NPPacket packet = null;
		final PacketIterator packets = getPacketIterator();
		while (packets.hasNext()) {
			try {
				packet = packets.next();
				lastPacketAddress = packets.getPacketAddress();
				num++;		
			} catch (NoSuchElementException e) {
				break;
			}
		}
		
		if (lastPacketAddress < 0) {
			lastPacketAddress = ClusterHeader.CLUSTER_HEADER_SIZE;
		}

		int nextAddress;
		if (packet == null || lastPacketAddress < 0) {
			nextAddress = ClusterHeader.CLUSTER_HEADER_SIZE;
		} else {
			nextAddress = lastPacketAddress + AbstractPacketFlusher.align(packet.getSize());
		}

		writeEndOfData(nextAddress, 0);
		setNextAddressToWrite(nextAddress);
		writeHeader(true);
		Log.info(this, 69, getLabel() + " Reconstructing data complete with "+num+" packets. ("+MonotonicTime.elapsedMillis(mark)+"ms)");

		return num;
	}
	
	/** 
	 * Apply NpPacketHandler to all packets found in the index.
	 */
	private final class PacketIndexProcessor implements ClusterIndex.IndexProcessor {
		private final NpPacketHandler m_handler;
		private final SequenceAndOrTimeRangeClusterPacketMatcher m_matcher;
		private int m_numProcessed = 0;
		private NPPacket m_packet;
		private ByteArray m_buffer = null;
		private final GetDataProgressTracker m_tracker;

		PacketIndexProcessor(GetDataProgressTracker tracker, NpPacketHandler handler, SequenceAndOrTimeRangeClusterPacketMatcher matcher) {
			m_tracker = tracker;
			m_handler = handler;
			m_matcher = matcher;
		}

		public int getNumProcessed() {
			return m_numProcessed;
		}

		public ProcessResult process(final int address, final int packetSize) throws IOException {
			if (isBufferedInMemory(address)) {
				m_packet = getBufferedPacketFromMemory(address);
			} 
			// A buffered packet is ready to use as it is.
			if ((m_packet != null && isBufferedInMemory(address))) {
				// no additional work to do.  just process.
			} else {
				// The disk buffer is reused while it is large enough. Otherwise a new one of
				// max(packet size, likely size) plus the footer is read.
				if (m_buffer != null && m_buffer.getLength() >= packetSize) {		
					m_buffer = getDiskBuffer(address, m_buffer);
				} else {
					m_buffer = getDiskBuffer(address, Math.max(packetSize, getLikelyLargestPacketSize()) + getFooterLength());
				}
				// The previous packet is passed back into loadPacket along with the new bytes.
				m_packet = loadPacket(m_packet, m_buffer, 0);
				updateLikelyLargestPacketSize(m_packet);
			}
			m_tracker.pre(m_packet);
			if (m_matcher.matches(m_packet)) {
				m_handler.process(m_packet);
				m_numProcessed++;
			}
			m_tracker.post();
			// Never stops early; every indexed address in the request is visited.
			return ProcessResult.CONTINUE;
		}

	}

	/**
	 * Keeps the monitor's total tick estimate in step with packet sizes. The first packet sets
	 * total = cluster size / packet size * 20; for example, 1,000,000 / 500 * 20 = 40,000. A
	 * packet of a different size switches to a running average.
	 */
	@NotThreadSafe
	private class GetDataProgressTracker {
		private final ProgressMonitor m_monitor;
		private int m_numPacketsTracked = 0;
		private int m_totalPacketSize = 0;
		private int m_firstPacketSize = Integer.MIN_VALUE;
		private boolean m_doContinuousCalculation = false;
		
		GetDataProgressTracker(final ProgressMonitor monitor) {
			m_monitor = monitor;
		}

		void pre(final NPPacket packet) {
			if (m_monitor != null) {
				final int packetSize = packet.getSize();
				if (m_numPacketsTracked == 0) {
					m_monitor.setNumIncrements((int) ((float) Cluster.this.getSize() / packetSize * MONITOR_GET_DATA_PACKET_FREQUENCY));
					m_firstPacketSize = packetSize;
				} else if (m_doContinuousCalculation) {
					m_totalPacketSize += packetSize;
					m_monitor.setNumIncrements(calculateNumTicks(packetSize));
				} else if (m_firstPacketSize != packetSize) {
					m_doContinuousCalculation = true;
					// Rebuilds the running total as if all earlier packets had the first packet's
					// size.
					m_totalPacketSize = m_firstPacketSize * m_numPacketsTracked + packetSize;
					m_monitor.setNumIncrements(calculateNumTicks(packetSize));
				}
				m_numPacketsTracked++;
			}
		}

		private int calculateNumTicks(final int packetSize) {
			// Divides the cluster size by the integer average packet size, then by the current
			// packet's size, then scales by the reporting frequency.
			return (int) ((float) Cluster.this.getSize() / (m_totalPacketSize / m_numPacketsTracked) / packetSize * MONITOR_GET_DATA_PACKET_FREQUENCY);
		}

		void post() {
			// Every 20 packets the monitor is incremented and the count returns to 0, so the next
			// pre treats its packet as a new first packet.
			if (m_monitor != null && m_numPacketsTracked == MONITOR_GET_DATA_PACKET_FREQUENCY) {
				m_monitor.increment(this, false);
				m_numPacketsTracked = 0;
			}
		}
	}

	/**
	 * Builds ranges that also carry the packet's position; separate ranges get no position.
	 */
	private static class PositionPacketRangeFactoryImpl implements PacketRangeFactory<PositionPacketRange> {

		PositionPacketRangeFactoryImpl() {
		}

		@Override
		public PositionPacketRange createPacketRange(NPPacket packet) {
			return new PositionPacketRange(packet.getPacketRange(), packet.getPosition());
		}

		@Override
		public PositionPacketRange createSeparate(long startTime, long endTime, int firstSeqNo, int lastSeqNo) {
			return new PositionPacketRange(new SeparatePacketRange(startTime, endTime, firstSeqNo, lastSeqNo));
		}
	}

	/**
	 * Builds plain ranges: the packet's own range, or a separate range from the given bounds.
	 */
	private static class PacketRangeFactoryImpl implements PacketRangeFactory<PacketRange> {

		PacketRangeFactoryImpl() {

		}

		@Override
		public PacketRange createPacketRange(NPPacket packet) {
			return packet.getPacketRange();
		}

		@Override
		public PacketRange createSeparate(long startTime, long endTime, int firstSeqNo, int lastSeqNo) {
			return new SeparatePacketRange(startTime, endTime, firstSeqNo, lastSeqNo);
		}
	}

	/**
	 * atStartOfCluster is called before each window; handleCurrentPacket returns true to stop the
	 * iteration.
	 */
	private interface PacketIterationHandler {
		void atStartOfCluster();
		boolean handleCurrentPacket(NPPacket packet);
	}

	/**
	 * Reads a packet's aligned size, sequence number and time, either from raw bytes or from a
	 * packet held in memory.
	 */
	private interface AvailableSeparateRangesStrategy {
		int getSize(int packetAddress);
		int getSeqNo(int packetAddress);
		long getTime(int packetAddress);
	}

	/**
	 * Merges the leading run of packets into one range, then gives every later packet its own
	 * one-packet range.
	 */
	private class ContextForGetAvailableSeparateRanges<P extends PacketRange> {
		private final List<P> m_availableRanges;
		private final PacketRangeFactory<P> m_factory;
		private boolean m_accumulatingSequentialPacketsAtStart = true;
		private final long m_sequentialPacketsStartTime;
		private long m_sequentialPacketsEndTime;
		private final int m_sequentialPacketsFirstSeqNo;
		private int m_sequentialPacketsLastSeqNo;

		ContextForGetAvailableSeparateRanges(List<P> availableRanges, NPPacket packet, Cluster.PacketRangeFactory<P> factory) {
			m_availableRanges = availableRanges;
			m_factory = factory;
			m_sequentialPacketsStartTime = packet.getTime();
			m_sequentialPacketsEndTime = packet.getEndTime();
			m_sequentialPacketsFirstSeqNo = packet.getSeqNo();
			m_sequentialPacketsLastSeqNo = m_sequentialPacketsFirstSeqNo;
		}

		List<P> finishSequentialPacketsAndGetAvailableRanges() {
			if (m_accumulatingSequentialPacketsAtStart) {
				finishAccumulatingSequentialPacketsAtStart();
			}
			return m_availableRanges;
		}

		void accumulatePacket(Cluster.AvailableSeparateRangesStrategy strategy, int packetAddress) {
			int seq = strategy.getSeqNo(packetAddress);
			long time = strategy.getTime(packetAddress);
			// Each packet is counted here, so the optimized route keeps getNumPackets correct.
			incrementNumPackets();
			// The run grows while the sequence number is the next one and the time is not before
			// the run's end, which then becomes time+1. For example, seq 7 at 100 has end 101, and
			// seq 8 at 105 makes the end 106. Seq 10 then closes the run as [100,106) covering seq
			// 7..8, and adds [t, t+1) for seq 10.
			if (m_accumulatingSequentialPacketsAtStart && seq==m_sequentialPacketsLastSeqNo+1 && time >= m_sequentialPacketsEndTime) {
				m_sequentialPacketsEndTime = time+1;
				m_sequentialPacketsLastSeqNo = seq;								
			} else {
				if (m_accumulatingSequentialPacketsAtStart) {
					finishAccumulatingSequentialPacketsAtStart();
				}
				m_availableRanges.add(m_factory.createSeparate(time, time + 1, seq, seq));
			}
		}

		/**
		 * Closes the leading run exactly once; every packet after that gets its own range.
		 */
		private void finishAccumulatingSequentialPacketsAtStart() {
			m_availableRanges.add(m_factory.createSeparate(m_sequentialPacketsStartTime, m_sequentialPacketsEndTime, m_sequentialPacketsFirstSeqNo, m_sequentialPacketsLastSeqNo));
			m_accumulatingSequentialPacketsAtStart = false;
		}
	}

	interface PacketRangeFactory<P extends PacketRange> {
		P createPacketRange(NPPacket packet);
		P createSeparate(long startTime, long endTime, int firstSeqNo, int lastSeqNo);
	}
}
