package ca.syberia.range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * The packet ranges of one band, ordered by start time (then sequence number). Adding a range
 * merges it into a neighbour that allows it (see PacketRange.merge), so a run of adjoining
 * packets becomes one range. Merging changes the range already in the list, so callers hand in
 * copies of ranges they keep. Not thread safe.
 */
public class PacketRangeList<T extends PacketRange>
{
	/**
	 * Default parameters of getGaps(startTime, params).
	 */
	public static final PacketRangeList.GapListParameters DEFAULT_PARAMS_FOR_GET_GAPS = new GapListParameters();

	/**
	 * At the same start time, ranges without sequence numbers (negative) sort before those with
	 * them.
	 */
	static final Comparator<PacketRange> ORDER = new Comparator<PacketRange>()
	{
		public int compare(PacketRange a_first, PacketRange a_second)
		{
			int result = Long.compare(a_first.getStartTime(), a_second.getStartTime());
			if (result == 0)
			{
				result = Integer.compare(a_first.getFirstSeqNo(), a_second.getFirstSeqNo());
			}
			return result != 0 ? result : Long.compare(a_first.getEndTime(), a_second.getEndTime());
		}
	};

	/**
	 * Slots of the state array of continueGetMostRecentTimeRangeContaining.
	 */
	private static final int STATE_START = 0;
	private static final int STATE_END = 1;
	private static final int STATE_STATUS = 2;
	/**
	 * Values of the status slot: nothing matched yet; a run is open; the run has ended.
	 */
	private static final long NOT_FOUND = 0L;
	private static final long FOUND = 1L;
	private static final long COMPLETE = 2L;

	private final List<T> m_ranges;

	public PacketRangeList()
	{
		m_ranges = new ArrayList<T>();
	}

	/**
	 * A list of the given ranges, merged where they allow it; the ranges themselves are kept.
	 */
	public PacketRangeList(List<? extends T> a_ranges)
	{
		m_ranges = new ArrayList<T>(a_ranges.size());
		// The given ranges go in as they are, so merges change objects that the caller's list also
		// holds.
		addAll(a_ranges);
	}

	/**
	 * An empty list with room for a_capacity ranges; the first argument is not used.
	 */
	public PacketRangeList(Object a_unused, int a_capacity)
	{
		m_ranges = new ArrayList<T>(a_capacity);
	}

	/**
	 * The gap between a range ending at a_prevEndTime with last sequence number a_prevLastSeqNo
	 * and the next one: sequence numbers 1-10 followed by 15 leave the gap 11-14. When none is
	 * missing the gap's sequence numbers are -1 and 0.
	 */
	public static GapRange constructGap(long a_prevEndTime, long a_nextStartTime, int a_prevLastSeqNo, int a_nextFirstSeqNo)
	{
		boolean missing = isSeqNoMissing(a_prevLastSeqNo, a_nextFirstSeqNo);
		// No overflow: a number counts as missing only when a_nextFirstSeqNo is above
		// a_prevLastSeqNo + 1.
		return new GapRange(a_prevEndTime, a_nextStartTime, missing ? a_prevLastSeqNo + 1 : -1, missing ? a_nextFirstSeqNo - 1 : 0);
	}

	public int size()
	{
		return m_ranges.size();
	}

	public boolean isEmpty()
	{
		return m_ranges.isEmpty();
	}

	public void clear()
	{
		m_ranges.clear();
	}

	/**
	 * Merges the range into the range before or after its place, then lets the grown range absorb
	 * the ranges it now reaches; otherwise inserts it in order.
	 *
	 * @throws InconsistentPacketRangeException if the range ends before it starts or its last
	 *             sequence number is below its first
	 */
	public void add(T a_range)
	{
		// Checked before any merge, so a bad range leaves the list as it was.
		if (a_range.getEndTime() < a_range.getStartTime() ||
			(AbstractPacketRange.hasSeqNos(a_range) && a_range.getLastSeqNo() < a_range.getFirstSeqNo()))
		{
			throw new InconsistentPacketRangeException("Inconsistent packet range " + a_range);
		}
		// After every range that orders at or before it, so the neighbour at index - 1 starts no
		// later.
		int index = getInsertionIndex(a_range);
		// The previous range is tried first; once grown it may reach the following ranges, which
		// it then absorbs.
		if (index > 0 && m_ranges.get(index - 1).merge(a_range))
		{
			absorbFollowing(index - 1);
		}
		else if (index < m_ranges.size() && m_ranges.get(index).merge(a_range))
		{
			// The next range grew backwards and may now meet the previous one; that one absorbs it
			// and takes its place.
			if (index > 0 && m_ranges.get(index - 1).merge(m_ranges.get(index)))
			{
				m_ranges.remove(index);
				index--;
			}
			absorbFollowing(index);
		}
		else
		{
			m_ranges.add(index, a_range);
		}
	}

	private void absorbFollowing(int a_index)
	{
		T range = m_ranges.get(a_index);
		// Stops at the first following range that will not merge; ranges beyond it are not tried.
		while (a_index + 1 < m_ranges.size() && range.merge(m_ranges.get(a_index + 1)))
		{
			m_ranges.remove(a_index + 1);
		}
	}

	/**
	 * Index of the first range that orders after the given one.
	 */
	private int getInsertionIndex(PacketRange a_range)
	{
		int low = 0;
		int high = m_ranges.size();
		while (low < high)
		{
			int mid = (low + high) >>> 1;
			// <= puts a new range after the ranges that order equal to it.
			if (ORDER.compare(m_ranges.get(mid), a_range) <= 0)
			{
				low = mid + 1;
			}
			else
			{
				high = mid;
			}
		}
		return low;
	}

	public void addAll(List<? extends T> a_ranges)
	{
		// The cast picks the Collection overload; without it this call would resolve to this
		// method and recurse.
		addAll((Collection<? extends T>) a_ranges);
	}

	/**
	 * Adds the ranges in time order, whatever order they come in.
	 */
	public void addAll(Collection<? extends T> a_ranges)
	{
		List<T> ranges = new ArrayList<T>(a_ranges);
		// Sorted copy: the adds follow time order and the caller's collection is not reordered.
		ranges.sort(ORDER);
		for (T range : ranges)
		{
			add(range);
		}
	}

	/**
	 * @return the earliest range, or null if there is none
	 */
	public T getFirstRange()
	{
		return m_ranges.isEmpty() ? null : m_ranges.get(0);
	}

	/**
	 * @return the latest range, or null if there is none
	 */
	public T getLastRange()
	{
		return m_ranges.isEmpty() ? null : m_ranges.get(m_ranges.size() - 1);
	}

	/**
	 * A new list holding the same ranges.
	 */
	public List<T> getListClone()
	{
		// Only the list is new; the ranges are the same objects this list holds.
		return new ArrayList<T>(m_ranges);
	}

	/**
	 * The ranges overlapping the time, whole; all ranges for a null or undefined time.
	 */
	public List<T> sublist(TimeRange a_time)
	{
		if (a_time == null || a_time.isUndefined())
		{
			return getListClone();
		}
		List<T> result = new ArrayList<T>();
		for (T range : m_ranges)
		{
			if (overlaps(range, a_time))
			{
				result.add(range);
			}
		}
		return result;
	}

	private static boolean overlaps(PacketRange a_range, TimeRange a_time)
	{
		// An empty time overlaps nothing, and a range that only touches either limit of the time
		// does not overlap it.
		return !a_time.isEmpty() && a_range.getStartTime() < a_time.getEndExclusive() &&
				AbstractPacketRange.getEndExclusive(a_range) > a_time.getStart();
	}

	/**
	 * The ranges overlapping the time, cut to it: a range running past either limit is replaced
	 * by a new one of its kind with the same sequence numbers and its times cut.
	 */
	@SuppressWarnings("unchecked")
	public List<T> getPacketRangeListWithinLimits(InclusiveExclusiveTimeRange a_time)
	{
		long start = a_time.getStart();
		long end = a_time.getEndExclusive();
		List<T> result = new ArrayList<T>();
		for (T range : m_ranges)
		{
			if (overlaps(range, a_time))
			{
				// Ranges inside the limits are returned as the same objects; only the cut ones are
				// new.
				boolean inside = range.getStartTime() >= start && AbstractPacketRange.getEndExclusive(range) <= end;
				result.add(inside ? range : (T) range.createPacketRange(Math.max(start, range.getStartTime()),
						Math.min(end, range.getEndTime()), range.getFirstSeqNo(), range.getLastSeqNo()));
			}
		}
		return result;
	}

	/**
	 * The ranges within [a_startNanos, a_endNanos), cut to it as by getPacketRangeListWithinLimits.
	 * The two limits are always -1 (none) and are not used.
	 */
	public PacketRangeList.PacketsAndGaps getPacketsAndGapsWithinLimits(long a_startNanos, long a_endNanos, int a_maxNumRanges, int a_maxNumGaps)
	{
		final List<PacketRange> result = new ArrayList<PacketRange>(getPacketRangeListWithinLimits(new InclusiveExclusiveTimeRange(a_startNanos, a_endNanos)));
		return new PacketsAndGaps()
		{
			public List<PacketRange> getListOfPacketRanges()
			{
				return result;
			}
		};
	}

	/**
	 * Hands the ranges in order to the handler until it returns non-zero.
	 */
	public void processRanges(PacketRangeHandler<? super T> a_handler)
	{
		for (int i = 0; i < m_ranges.size(); i++)
		{
			if (a_handler.handle(m_ranges.get(i)) != 0)
			{
				return;
			}
		}
	}

	/**
	 * Hands the ranges in order to the handler until it returns non-zero; what the handler throws
	 * is passed on.
	 */
	public void processRanges(CheckedPacketRangeHandler<? super T> a_handler) throws Exception
	{
		for (int i = 0; i < m_ranges.size(); i++)
		{
			if (a_handler.handle(m_ranges.get(i)) != 0)
			{
				return;
			}
		}
	}

	/**
	 * Shows the ranges oldest first until the viewer asks to stop.
	 */
	public void viewPacketRangesForward(PacketRangeList.RangeViewer a_viewer)
	{
		for (int i = 0; i < m_ranges.size(); i++)
		{
			if (!a_viewer.view(m_ranges.get(i)))
			{
				return;
			}
		}
	}

	/**
	 * Shows the ranges newest first until the viewer asks to stop.
	 */
	public void viewPacketRangesBackward(PacketRangeList.RangeViewer a_viewer)
	{
		for (int i = m_ranges.size() - 1; i >= 0; i--)
		{
			if (!a_viewer.view(m_ranges.get(i)))
			{
				return;
			}
		}
	}

	/**
	 * True if some range holds the packet at a_timeNanos with sequence number a_seqNo.
	 */
	public boolean contains(long a_timeNanos, int a_seqNo)
	{
		for (T range : m_ranges)
		{
			if (range.contains(a_timeNanos, a_seqNo))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True if the ranges together cover the whole time without a break.
	 */
	public boolean containsAllTime(TimeRange a_time)
	{
		// getTimeRanges joins touching ranges, so [0, 10) and [10, 20) together cover [0, 20). An
		// empty time is never covered.
		return !a_time.isEmpty() && getTimeRanges().containsAll(a_time.getStart(), a_time.getEndExclusive());
	}

	/**
	 * True if the ranges together hold every sequence number of the range.
	 */
	public boolean containsAllSequences(SequenceRange a_seq)
	{
		return getSequenceRanges().containsAll(a_seq.getStart(), getLastSeqNo(a_seq));
	}

	/**
	 * The last sequence number of the range; a range whose end is not past its start stands for
	 * its start alone.
	 */
	private static int getLastSeqNo(SequenceRange a_seq)
	{
		// Ends are exclusive: (5, 8) gives 7, while (5, 5) and (5, 4) give 5.
		return a_seq.getEnd() > a_seq.getStart() ? a_seq.getEnd() - 1 : a_seq.getStart();
	}

	/**
	 * The times covered, ranges that overlap or touch joined into one.
	 */
	public TimeRangeList getTimeRanges()
	{
		TimeRangeList result = new TimeRangeList(m_ranges.size());
		for (T range : m_ranges)
		{
			result.mergeRange(range.getStartTime(), AbstractPacketRange.getEndExclusive(range));
		}
		return result;
	}

	/**
	 * The times between the covered times of getTimeRanges.
	 */
	public TimeRangeList getTimeGaps()
	{
		TimeRangeList times = getTimeRanges();
		// n covered ranges leave n - 1 gaps; the capacity is kept at 1 or more.
		TimeRangeList result = new TimeRangeList(Math.max(times.size() - 1, 1));
		for (int i = 1; i < times.size(); i++)
		{
			result.mergeRange(times.getEnd(i - 1), times.getStart(i));
		}
		return result;
	}

	/**
	 * The sequence numbers held, as ranges with exclusive ends.
	 */
	public IntRangeList getSequenceRanges()
	{
		IntRangeList result = new IntRangeList(m_ranges.size());
		for (T range : m_ranges)
		{
			if (AbstractPacketRange.hasSeqNos(range))
			{
				// The inclusive last becomes an exclusive end: numbers 1 to 10 give (1, 11).
				result.add(new SequenceRange(range.getFirstSeqNo(), range.getLastSeqNo() + 1));
			}
		}
		return result;
	}

	/**
	 * From the earliest start to the latest end, or the empty time range for an empty list.
	 */
	public TimeRange getOverallTime()
	{
		if (m_ranges.isEmpty())
		{
			return EmptyTimeRange.instance();
		}
		long end = Long.MIN_VALUE;
		for (T range : m_ranges)
		{
			// The end is taken over all ranges because a range starting later may end earlier; the
			// first range has the earliest start, as the list is ordered.
			end = Math.max(end, range.getEndTime());
		}
		return new InclusiveExclusiveTimeRange(m_ranges.get(0).getStartTime(), end);
	}

	/**
	 * From the lowest first to one past the highest last sequence number, or the unset range
	 * (-1, -1) when no range has sequence numbers.
	 */
	public SequenceRange getOverallSequenceRange()
	{
		int first = Integer.MAX_VALUE;
		int last = Integer.MIN_VALUE;
		for (T range : m_ranges)
		{
			if (AbstractPacketRange.hasSeqNos(range))
			{
				first = Math.min(first, range.getFirstSeqNo());
				last = Math.max(last, range.getLastSeqNo());
			}
		}
		// last stays Integer.MIN_VALUE only when no range has sequence numbers.
		return last == Integer.MIN_VALUE ? new SequenceRange() : new SequenceRange(first, last + 1);
	}

	/**
	 * Packets in all ranges, one per sequence number.
	 */
	public Integer getNumPackets()
	{
		int result = 0;
		for (T range : m_ranges)
		{
			if (AbstractPacketRange.hasSeqNos(range))
			{
				// Bounds are inclusive, so 1 to 10 counts 10; ranges without sequence numbers
				// count nothing.
				result += range.getLastSeqNo() - range.getFirstSeqNo() + 1;
			}
		}
		return result;
	}

	/**
	 * The gaps between consecutive ranges: where sequence numbers are missing or time passes
	 * between them. Ranges that adjoin (as spans of different clusters may) leave no gap.
	 */
	public List<GapRange> getGaps()
	{
		List<GapRange> result = new ArrayList<GapRange>();
		for (int i = 1; i < m_ranges.size(); i++)
		{
			T previous = m_ranges.get(i - 1);
			T next = m_ranges.get(i);
			if (hasGap(previous, next))
			{
				result.add(constructGap(previous.getEndTime(), next.getStartTime(), previous.getLastSeqNo(), next.getFirstSeqNo()));
			}
		}
		return result;
	}

	/**
	 * The gaps of getGaps() that end after a_startTime.
	 */
	public List<GapRange> getGaps(long a_startTime, PacketRangeList.GapListParameters a_params)
	{
		List<GapRange> result = new ArrayList<GapRange>();
		for (GapRange gap : getGaps())
		{
			// A gap ending exactly at a_startTime is left out.
			if (gap.getEnd() > a_startTime)
			{
				result.add(gap);
			}
		}
		return result;
	}

	private static boolean hasGap(PacketRange a_previous, PacketRange a_next)
	{
		// Adjoining ranges leave no gap, even when their sequence numbers or times differ.
		if (a_previous.isAdjoining(a_next))
		{
			return false;
		}
		// Otherwise a gap needs missing numbers or elapsed time. A sequence reset whose next range
		// starts at or before the previous end gives none.
		return isSeqNoMissing(a_previous.getLastSeqNo(), a_next.getFirstSeqNo()) || a_next.getStartTime() > a_previous.getEndTime();
	}

	/**
	 * True if sequence numbers are missing between a range ending with a_prevLastSeqNo (negative
	 * for none) and the next one starting with a_nextFirstSeqNo.
	 */
	private static boolean isSeqNoMissing(int a_prevLastSeqNo, int a_nextFirstSeqNo)
	{
		// As a long, so a previous last of Integer.MAX_VALUE does not wrap; a negative previous
		// means no sequence numbers, so none are missing.
		return a_prevLastSeqNo >= 0 && a_nextFirstSeqNo > (long) a_prevLastSeqNo + 1;
	}

	public AvailabilitySummary getAvailabilitySummary(TimeRange a_overallTime, AvailabilitySummary.AvailabilitySummaryParameters a_parameters)
	{
		return AvailabilitySummary.create(m_ranges, a_overallTime, a_parameters);
	}

	/**
	 * One step of the search, carried across lists handed in newest first, for the time of the
	 * latest run of ranges holding sequence numbers of a_seq and starting before a_endTime. The
	 * ranges of this list are looked at newest first; the run ends at a range without such
	 * sequence numbers or at one holding the first number asked for.
	 *
	 * @param a_state null at the first call, then what the previous call returned
	 * @return the state to pass to the next call and to makeMostRecentTimeRange
	 */
	public long[] continueGetMostRecentTimeRangeContaining(SequenceRange a_seq, long a_endTime, long[] a_state)
	{
		// Start at Long.MAX_VALUE and end at Long.MIN_VALUE, so the first match sets both through
		// min and max.
		long[] state = a_state != null ? a_state : new long[] { Long.MAX_VALUE, Long.MIN_VALUE, NOT_FOUND };
		int lastSeqNo = getLastSeqNo(a_seq);
		// Once COMPLETE, later calls on older lists do nothing and hand the state back.
		for (int i = m_ranges.size() - 1; i >= 0 && state[STATE_STATUS] != COMPLETE; i--)
		{
			T range = m_ranges.get(i);
			// Ranges starting at or after a_endTime are passed over without ending a run.
			if (range.getStartTime() >= a_endTime)
			{
				continue;
			}
			// The range's sequence numbers meet the numbers asked for, from a_seq's start to its
			// last number.
			if (AbstractPacketRange.hasSeqNos(range) && range.getFirstSeqNo() <= lastSeqNo && range.getLastSeqNo() >= a_seq.getStart())
			{
				state[STATE_START] = Math.min(state[STATE_START], range.getStartTime());
				state[STATE_END] = Math.max(state[STATE_END], Math.min(a_endTime, AbstractPacketRange.getEndExclusive(range)));
				// A range reaching down to the first number asked for ends the search.
				state[STATE_STATUS] = range.getFirstSeqNo() <= a_seq.getStart() ? COMPLETE : FOUND;
			}
			else if (state[STATE_STATUS] == FOUND)
			{
				state[STATE_STATUS] = COMPLETE;
			}
		}
		return state;
	}

	/**
	 * The time found so far by continueGetMostRecentTimeRangeContaining, or null if nothing was
	 * found.
	 */
	public TimeRange makeMostRecentTimeRange(long[] a_state)
	{
		// FOUND and COMPLETE both give a time.
		return a_state == null || a_state[STATE_STATUS] == NOT_FOUND ? null :
				new InclusiveExclusiveTimeRange(a_state[STATE_START], a_state[STATE_END]);
	}

	/**
	 * Options of getGaps(startTime, params); none are defined besides the defaults.
	 */
	public static class GapListParameters
	{
		GapListParameters()
		{
		}
	}

	/**
	 * Result of getPacketsAndGapsWithinLimits.
	 */
	public static interface PacketsAndGaps
	{
		List<PacketRange> getListOfPacketRanges();
	}

	/**
	 * Callback of viewPacketRangesForward and viewPacketRangesBackward.
	 */
	public static interface RangeViewer
	{
		/**
		 * @return true to go on to the next range, false to stop
		 */
		boolean view(PacketRange a_range);
	}
}
