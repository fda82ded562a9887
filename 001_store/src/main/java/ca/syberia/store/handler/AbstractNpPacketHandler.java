/*
 * Base for packet handlers that track a request (a time range plus an optional sequence range), a
 * set of wanted bands, a progress monitor and per-band packet counts. Callers drive it in order:
 * init, then startNextBand for each band, process for each packet, then finish. process is final
 * and passes packets on to the subclass's processPacket. When indexing is on, the inner indexer
 * records which packets each band has already handled: while sequence numbers stay contiguous it
 * keeps only the first range plus the last seq number and end time, and at the first gap it
 * switches to a per-band range list, optionally skipping duplicates. isWaitingToBeProcessed
 * combines all of this to tell whether a range still needs handling.
 */
package ca.syberia.store.handler;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractNpPacketHandler implements NpPacketHandler {

	/**
	 * Guards the done flag, the reset in init and the compound check in isWaitingToBeProcessed so
	 * they see one consistent state; init re-enters it through setDone, which Java monitors allow.
	 */
	final Object m_mutex = new Object();

	private volatile boolean m_done;
	private volatile int m_numPacketsProcessed = 0;
	private volatile int m_numPacketsProcessedInBand = 0;
	private volatile Set<BandId> m_bandIds;
	private volatile ProgressMonitor m_monitor;
	private volatile PacketRange m_request;
	private volatile SequenceRange m_sequence;
	/**
	 * Bands left by startNextBand. The set is created by init, so init must run before
	 * startNextBand is called while a band is already current.
	 */
	private volatile Set<BandId> m_completedBands;
	/**
	 * The band whose packets are arriving now; the indexer reads it to decide which band may get a
	 * list created on demand.
	 */
	volatile BandId m_currentBand;

	/*
	 * NpPacketHandlerIndexer is optionally used and provides features that rely
	 * on the handler maintaining an index of successfully processed packets.
	 */
	private volatile NpPacketHandlerIndexer m_indexingDelegate;

	/**
	 * In sequential mode the handled run is described by m_firstRange, m_prevSeqNo and
	 * m_prevEndTime; after a gap the band's PacketRangeList in m_processedPackets is used instead.
	 */
	private final class NpPacketHandlerIndexer {
		private volatile boolean m_removeDuplicates = false;
		private volatile boolean m_isSequential = true;
		private volatile PacketRange m_firstRange = null;
		/**
		 * Integer.MAX_VALUE and Long.MAX_VALUE mean no packet yet. The first packet sets the seq
		 * number to its range's first seq number minus one, so that packet passes the contiguity
		 * test.
		 */
		private volatile int m_prevSeqNo = Integer.MAX_VALUE;
		private volatile long m_prevEndTime = Long.MAX_VALUE;

		/**
		 * Null until initSequentialChecking runs, and process throws IllegalStateException before
		 * that. A band gets an entry only after it goes non-sequential, is left by startNextBand,
		 * or is looked up as the current band.
		 */
		private volatile Map<BandId, PacketRangeList<PacketRange>> m_processedPackets;

		void setRemoveDuplicates(boolean b) {
			m_removeDuplicates = b;
		}

		boolean isRemoveDuplicates() {
			return m_removeDuplicates;
		}

		/**
		 * A new index is started by init; at a band change the bands' lists are kept.
		 */
		void initSequentialChecking(boolean newIndex) {
			// newIndex true (from init) drops every list; false (on a band change) keeps earlier
			// bands' lists and only resets the run state below.
			if (newIndex || m_processedPackets == null)
				m_processedPackets = getBandIds() == null ? new HashMap<BandId, PacketRangeList<PacketRange>>() : new HashMap<BandId, PacketRangeList<PacketRange>>(
						getBandIds().size());
			m_firstRange = null;
			m_prevSeqNo = Integer.MAX_VALUE;
			m_prevEndTime = Long.MAX_VALUE;
			m_isSequential = true;
		}

		void preprocessProcessedPacket(NPPacket packet) {
			checkInit();
			if (m_firstRange == null) {
				m_firstRange = packet.getPacketRange();
				m_prevSeqNo = m_firstRange.getFirstSeqNo() - 1;
			}

			// Example: the first range starts at seq 10, so m_prevSeqNo is 9. Packets 10, 11 and
			// 12 pass; a 14 after 12 switches to non-sequential and creates the band's list.
			if (m_isSequential && packet.getSeqNo() != m_prevSeqNo + 1) {
				m_isSequential = false;

				BandId bandId = packet.getBandId();
				initProcessedPacketsAfterNonSequential(bandId);
			}
		}

		private void checkInit() {
			if (m_processedPackets == null)
				throw new IllegalStateException(
						"Must call init before processing packets");
		}

		boolean process(NPPacket packet) {
			checkInit();
			preprocessProcessedPacket(packet);

			boolean processed = false;
			// In sequential mode every packet is handled; out of order, a packet may be skipped as
			// a duplicate.
			if (!m_isSequential) {
				if (shouldProcessPacketInNonSequentialBand(packet))
					processed = true;
			} else {
				processPacket(packet);
				processed = true;
			}
			// Runs whether or not the packet was handled, so the run state and the index also
			// advance past skipped duplicates.
			postProcessPacket(packet);
			return processed;
		}

		private void postProcessPacket(NPPacket packet) {
			// While the band is still sequential it has no list, so this adds nothing; the run is
			// held in m_firstRange and m_prevSeqNo instead.
			indexProcessedPacket(packet.getBandId(), packet.getPacketRange());

			m_prevSeqNo = packet.getSeqNo();
			m_prevEndTime = packet.getEndTime();
		}

		private boolean shouldProcessPacketInNonSequentialBand(NPPacket packet) {
			long time = packet.getTime();
			int seqNo = packet.getSeqNo();

			// The index is consulted only when duplicate removal is on; otherwise every
			// out-of-order packet is handled.
			if (m_removeDuplicates
					&& isPacketProcessed(packet.getBandId(), seqNo, time))
				return false;

			processPacket(packet);
			indexProcessedPacket(packet.getBandId(), packet.getPacketRange());

			return true;
		}

		void startNextBand() {
			// Called while m_currentBand still names the band being left, so a band that stayed
			// sequential gets a list holding its run before the run state is reset.
			if (getProcessedPackets(AbstractNpPacketHandler.this.m_currentBand) == null)
				initProcessedPacketsAfterNonSequential(AbstractNpPacketHandler.this.m_currentBand);
		}

		void initProcessedPacketsAfterNonSequential(BandId bandId) {

			// Replaces any list already stored for the band.
			PacketRangeList<PacketRange> processedPackets = new PacketRangeList<PacketRange>();
			m_processedPackets.put(bandId, processedPackets);

			/* If sequential to now, treat that as a processed range */
			if (m_firstRange != null) {
				if (m_prevSeqNo != Integer.MAX_VALUE) {
					long startTime = m_firstRange.getStartTime();
					long endTime = m_prevEndTime;
					int firstSeqNo = m_firstRange.getFirstSeqNo();
					// If no packet has been post-processed yet, m_prevSeqNo is still firstSeqNo -
					// 1 and the range is limited to firstSeqNo. Example: first seq 10 and last
					// handled 14 give seqs 10..14, from the first range's start time to the last
					// end time.
					int lastSeqNo = m_prevSeqNo == firstSeqNo - 1 ? firstSeqNo
							: m_prevSeqNo;

					indexProcessedPacket(
							bandId,
							m_firstRange.createPacketRange(startTime, endTime,
									firstSeqNo, lastSeqNo));
				} else {
					indexProcessedPacket(bandId, m_firstRange);
				}
			}
		}

		private void indexProcessedPacket(BandId bandId, PacketRange range) {
			// create is false, so indexing never makes a list here; packets of a band without one
			// are not recorded.
			PacketRangeList<PacketRange> processedPackets = getProcessedPackets(
					bandId, false);
			if (processedPackets != null)
				processedPackets.add(range);
		}

		protected PacketRangeList<PacketRange> getProcessedPackets(
				BandId band, boolean create) {
			PacketRangeList<PacketRange> list = null;

			if (m_processedPackets == null)
				return list;

			list = m_processedPackets.get(band);

			// A list is created on demand only for the current band, by folding its sequential run
			// into a new list; any other band without a list returns null.
			if (create && list == null
					&& band.equals(AbstractNpPacketHandler.this.m_currentBand)) {
				initProcessedPacketsAfterNonSequential(band);
				list = m_processedPackets.get(band);
			}

			return list;
		}

		/**
		 * Returns a list of previously processed packet ranges in the specified
		 * band.
		 *
		 * @param band
		 * @return a list of packet ranges, or null if no ranges exist for the
		 *         specified band
		 */
		public PacketRangeList<PacketRange> getProcessedPackets(BandId band) {
			return getProcessedPackets(band, true);
		}

		protected boolean isPacketProcessed(BandId band, int seqNo,
				long timeNanos) {
			// For the current band while still sequential, a packet counts as processed if it lies
			// inside the first range or inside the span from there to the last handled seq number
			// and end time.
			if (m_isSequential
					&& band.equals(getCurrentBandId()))
				return m_firstRange != null
						&& (m_firstRange.contains(timeNanos, seqNo) || m_firstRange
								.createPacketRange(m_firstRange.getStartTime(),
										m_prevEndTime, m_firstRange
												.getFirstSeqNo(), m_prevSeqNo)
								.contains(timeNanos, seqNo));
			else {
				PacketRangeList<PacketRange> processedPackets = getProcessedPackets(band);
				// A packet whose time equals the last range's end time and whose seq number equals
				// that range's last seq number also counts as processed.
				return processedPackets != null
						&& (processedPackets.contains(timeNanos, seqNo)
						|| (processedPackets.size() > 0
								&& timeNanos == processedPackets.getLastRange()
										.getEndTime() && seqNo == processedPackets
								.getLastRange().getLastSeqNo()));
			}
		}

		protected boolean isProcessed(BandId band, PacketRange range) {
			if (band == null)
				return false;

			// Same sequential shortcut as isPacketProcessed, applied to a whole range instead of
			// one packet.
			if (m_isSequential
					&& band.equals(getCurrentBandId()))
				return m_firstRange != null
						&& (m_firstRange.contains(range) || range
								.createPacketRange(m_firstRange.getStartTime(),
										m_prevEndTime, m_firstRange
												.getFirstSeqNo(), m_prevSeqNo)
								.contains(range));
			else {
				PacketRangeList<PacketRange> processedPackets = getProcessedPackets(band);
				// Otherwise the range counts as processed only if the band's list covers its whole
				// time span and every seq number from its first to its last.
				return processedPackets != null
						&& processedPackets.size() > 0
						&& processedPackets.containsAllTime(range.getTime())
						&& processedPackets.containsAllSequences(new SequenceRange(
								range.getFirstSeqNo(), range.getLastSeqNo()));
			}
		}

		NpPacketHandlerIndexer() {
		}
	}

	public AbstractNpPacketHandler() {
	}

	/**
	 * true turns indexing on from the start; without indexing, every packet reaches processPacket.
	 */
	public AbstractNpPacketHandler(boolean indexing) {
		if (indexing)
			setIndexing();
	}

	public AbstractNpPacketHandler(Collection<BandId> bands) {
		setBandIds(bands);
	}

	public AbstractNpPacketHandler(Collection<BandId> bands, ProgressMonitor monitor) {
		setBandIds(bands);
		setMonitor(monitor);
	}

	public final void setIndexing() {
		if (m_indexingDelegate == null)
			m_indexingDelegate = new NpPacketHandlerIndexer();
	}

	public final boolean isIndexing() {
		return m_indexingDelegate != null;
	}

	protected PacketRangeList<PacketRange> getProcessedPackets(
			BandId band, boolean create) {
		return m_indexingDelegate == null ? null : m_indexingDelegate
				.getProcessedPackets(band, create);
	}

	/**
	 * Returns a list of previously processed packet ranges in the specified
	 * band.
	 *
	 * @param band
	 * @return a list of packet ranges, or null if no ranges exist for the
	 *         specified band
	 */
	protected PacketRangeList<PacketRange> getProcessedPackets(BandId band) {
		return m_indexingDelegate == null ? null : m_indexingDelegate
				.getProcessedPackets(band);
	}

	protected boolean isProcessed(BandId band, PacketRange range) {
		return m_indexingDelegate == null ? false : m_indexingDelegate
				.isProcessed(band, range);
	}

	protected boolean isPacketProcessed(BandId band, int seqNo, long timeNanos) {
		return m_indexingDelegate == null ? false : m_indexingDelegate
				.isPacketProcessed(band, seqNo, timeNanos);
	}

	@Override
	public NpPacketHandler cloneHandler() {
		return null;
	}

	/**
	 * Sets the request; a null time clears it. Only the request and sequence
	 * are changed, not the rest of the handler's state. Call init to reset
	 * the rest.
	 */

	@Override
	public void setRequest(TimeRange time, SequenceRange seq) {
		// With no seq range, -1 and -1 are stored as the request's sequence bounds.
		if (time == null)
			m_request = null;
		else if (seq == null)
			m_request = new ContiguousPacketRange(time, -1, -1);
		else
			m_request = new ContiguousPacketRange(time, seq.getStart(),
					seq.getEnd());

		m_sequence = seq;
	}

	@Override
	public PacketRange getRequest() {
		return m_request;
	}

	private boolean requestContains(PacketRange range) {
		return m_request != null && m_request.contains(range);
	}

	@Override
	public SequenceRange getSequence() {
		return m_sequence;
	}

	@Override
	public TimeRange getTime() {
		if (m_request == null)
			return null;
		else
			return m_request.getTime();
	}

	@Override
	public boolean isRemoveDuplicates() {
		return m_indexingDelegate == null ? false : m_indexingDelegate
				.isRemoveDuplicates();
	}

	/**
	 * Turning this on also turns on indexing; turning it off leaves indexing on.
	 */
	public void setRemoveDuplicates(boolean removeDuplicates) {
		if (removeDuplicates) {
			// must be indexing to enable removeDuplicates
			setIndexing();
		}

		if (m_indexingDelegate != null) {
			m_indexingDelegate.setRemoveDuplicates(removeDuplicates);
		}
	}

	@Override
	public void clearBands() {
		m_bandIds = null;
	}

	@Override
	public Collection<BandId> getBandIds() {
		return m_bandIds;
	}

	private boolean containsBand(BandId band) {
		return m_bandIds != null && m_bandIds.contains(band);
	}

	@Override
	public final void setBandIds(Collection<BandId> bands) {
		// A Set argument is stored as given; any other collection is copied into a new HashSet, so
		// duplicate entries collapse.
		if (bands == null)
			m_bandIds = null;
		else if (bands instanceof Set)
			m_bandIds = (Set<BandId>) bands;
		else {
			m_bandIds = new HashSet<BandId>(bands.size());
			m_bandIds.addAll(bands);
		}
	}

	@Override
	public final void setBands(Collection<String> bands) {
		// Adds to the existing bands rather than replacing them; null or empty leaves them
		// unchanged.
		if (bands == null || bands.isEmpty())
			return;

		for (String bandId : bands) {
			addBandId(BandId.get(bandId));
		}
	}

	@Override
	public void addBandId(BandId bandId) {
		if (m_bandIds == null)
			m_bandIds = new HashSet<BandId>(1);
		m_bandIds.add(bandId);
	}

	@Override
	public void addBandName(String bandName) {
		addBandId(BandId.get(bandName));
	}

	@Override
	public ProgressMonitor getMonitor() {
		return m_monitor;
	}

	@Override
	public void setMonitor(ProgressMonitor monitor) {
		m_monitor = monitor;
	}

	@Override
	public void setMessage(String message) {
		if (m_monitor != null)
			m_monitor.setMessage(message);
	}

	@Override
	public void setPercentDone(int percentDone) {
		if (m_monitor != null)
			m_monitor.setPercentDone(this, percentDone);
	}

	@Override
	public boolean isDone() {
		return m_done;
	}

	protected void setDone(boolean done) {
		synchronized (m_mutex) {
			m_done = done;
		}
	}

	public boolean isStarted() {
		return getNumPacketsProcessed() > 0;
	}

	@Override
	public int getNumPacketsProcessed() {
		return m_numPacketsProcessed;
	}

	@Override
	public int getNumPacketsProcessedInBand() {
		return m_numPacketsProcessedInBand;
	}

	@Override
	public void init() {
		// Resets the done flag, the completed bands and the whole index, but not the counts,
		// request, bands or current band.
		synchronized (m_mutex) {
			setDone(false);
			m_completedBands = getBandIds() == null ? new HashSet<BandId>()
					: new HashSet<BandId>(getBandIds().size());
			if (m_indexingDelegate != null)
				m_indexingDelegate.initSequentialChecking(true);
		}
	}

	@Override
	public void startNextBand(BandId bandId) {
		// On the first call there is no current band, so nothing is recorded as completed.
		if (m_currentBand != null) {
			m_completedBands.add(m_currentBand);

			if (isIndexing())
				m_indexingDelegate.startNextBand();
		}
		/* reset own and helper counts */
		m_numPacketsProcessedInBand = 0;
		m_currentBand = bandId;
		if (isIndexing())
			m_indexingDelegate.initSequentialChecking(false);
	}

	private boolean isCompletedBand(BandId band) {
		return m_completedBands != null && m_completedBands.contains(band);
	}

	@Override
	public void finish() {
		setDone(true);
		// With the current band cleared, lookups no longer take the indexer's sequential shortcut,
		// since no band equals null.
		m_currentBand = null;
		if (m_monitor != null && !m_monitor.isDone())
			m_monitor.setDone(this);
	}

	/**
	 * Called for each packet that should be handled.
	 *
	 * @param packet
	 */
	abstract protected void processPacket(NPPacket packet);

	/**
	 * Final so that indexing and packet counting stay consistent. Subclasses
	 * implement processPacket instead, which is called whenever a packet
	 * should be handled.
	 *
	 */
	@Override
	public final void process(NPPacket packet) {
		// While indexing, the counts rise only when the indexer actually passed the packet to
		// processPacket, so skipped duplicates are not counted.
		if (isIndexing()) {
			if (m_indexingDelegate.process(packet)) {
				++m_numPacketsProcessed;
				++m_numPacketsProcessedInBand;
			}
		} else {
			// not indexing
			processPacket(packet);
			++m_numPacketsProcessed;
			++m_numPacketsProcessedInBand;
		}
	}

	protected boolean isWaitingToBeProcessed(BandId band, PacketRange range) {

		if (!isIndexing())
			throw new IllegalStateException(
					"Cannot check waiting packet ranges unless indexing is enabled");

		synchronized (m_mutex) {
			// Example: not done, the band is wanted and not completed, the range lies inside the
			// request and is not yet indexed, which gives true; if any one of these fails, the
			// result is false.
			return !isDone() && containsBand(band) && !isCompletedBand(band)
					&& requestContains(range)
					&& !m_indexingDelegate.isProcessed(band, range);
		}
	}

	@Override
	public BandId getCurrentBandId() {
		return m_currentBand;
	}

}
