package ca.syberia.range;

/**
 * State and rules shared by the library's packet ranges: a half-open time range [start, end) in
 * nanoseconds and first and last sequence numbers, both inclusive. A last sequence number below
 * zero (NULL_INT, -1) means the range carries no sequence numbers and then puts no constraint on
 * them. A range whose end equals its start stands for the instant at its start.
 * <p>
 * Two ranges of the same kind (contiguous or instantaneous) merge when they overlap in time and
 * sequence numbers, or when one adjoins the other: its first sequence number follows the other's
 * last, and its start follows the other's end as the kind requires (see isTimeAdjoining). Only
 * the getters of the other range are used, so spans and decorated ranges merge the same way.
 */
abstract class AbstractPacketRange implements PacketRange, Cloneable
{
	/**
	 * Any negative last sequence number means none; -1 is just the value this class sets.
	 */
	private static final int NO_SEQ_NO = -1;

	private long m_startTime;
	private long m_endTime;
	private int m_firstSeqNo;
	private int m_lastSeqNo;

	/**
	 * An empty range (start Long.MAX_VALUE, end Long.MIN_VALUE, no sequence numbers) whose fields
	 * are set later; the first mergeTimes takes the given times over.
	 */
	AbstractPacketRange()
	{
		this(Long.MAX_VALUE, Long.MIN_VALUE, NO_SEQ_NO, NO_SEQ_NO);
	}

	AbstractPacketRange(long a_startTime, long a_endTime, int a_firstSeqNo, int a_lastSeqNo)
	{
		m_startTime = a_startTime;
		m_endTime = a_endTime;
		m_firstSeqNo = a_firstSeqNo;
		m_lastSeqNo = a_lastSeqNo;
	}

	/**
	 * True if a range of this kind starting at a_laterStart follows on from one ending at
	 * a_earlierEnd.
	 */
	abstract boolean isTimeAdjoining(long a_earlierEnd, long a_laterStart);

	static boolean hasSeqNos(PacketRange a_range)
	{
		// Only the last number is checked; the first means nothing when the last is negative.
		return a_range.getLastSeqNo() >= 0;
	}

	/**
	 * The first instant after the range, counting an instant range as one nanosecond long.
	 */
	static long getEndExclusive(PacketRange a_range)
	{
		return TimeRange.endExclusive(a_range.getStartTime(), a_range.getEndTime());
	}

	public long getStart()
	{
		return m_startTime;
	}

	public long getEnd()
	{
		return m_endTime;
	}

	public long getStartTime()
	{
		return m_startTime;
	}

	public long getEndTime()
	{
		return m_endTime;
	}

	public TimeRange getTime()
	{
		return new InclusiveExclusiveTimeRange(m_startTime, m_endTime);
	}

	public int getFirstSeqNo()
	{
		return m_firstSeqNo;
	}

	public int getLastSeqNo()
	{
		return m_lastSeqNo;
	}

	public int getTolerance()
	{
		return 0;
	}

	public PacketRange copy()
	{
		try
		{
			// The fields of this class are primitives, so the copy is independent of this range;
			// subclass fields are copied shallowly.
			return (PacketRange) clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen while the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}

	public boolean containsTime(long a_timeNanos)
	{
		// An instant range [t, t) still contains t, as its exclusive end is t + 1.
		return a_timeNanos >= m_startTime && a_timeNanos < getEndExclusive(this);
	}

	public boolean contains(long a_timeNanos, int a_seqNo)
	{
		return containsTime(a_timeNanos) && (!hasSeqNos(this) || (a_seqNo >= m_firstSeqNo && a_seqNo <= m_lastSeqNo));
	}

	/**
	 * True if the other range lies wholly inside this one in time and, when this range has
	 * sequence numbers, in sequence numbers too.
	 */
	public boolean contains(TimeAndSequenceRange a_range)
	{
		PacketRange range = (PacketRange) a_range;
		// When this range has sequence numbers, a range without them is not contained.
		return range.getStartTime() >= m_startTime && getEndExclusive(range) <= getEndExclusive(this) &&
				(!hasSeqNos(this) || (hasSeqNos(range) && containsSequence(range.getFirstSeqNo(), range.getLastSeqNo())));
	}

	public boolean containsSequence(int a_first, int a_last)
	{
		return !hasSeqNos(this) || (a_first >= m_firstSeqNo && a_last <= m_lastSeqNo);
	}

	/**
	 * True if the ranges share time and, when both have them, sequence numbers.
	 */
	public boolean doesOverlap(PacketRange a_range)
	{
		// Ends are exclusive, so ranges that only touch do not overlap; a range without sequence
		// numbers overlaps any sequence numbers.
		return m_startTime < getEndExclusive(a_range) && a_range.getStartTime() < getEndExclusive(this) &&
				(!hasSeqNos(this) || !hasSeqNos(a_range) ||
				 (m_firstSeqNo <= a_range.getLastSeqNo() && a_range.getFirstSeqNo() <= m_lastSeqNo));
	}

	/**
	 * True if this range starts inside the other and runs on past its end (times only).
	 */
	public boolean doesOverlapEndOf(PacketRange a_range)
	{
		// Exclusive ends make this false when both ranges end at the same instant.
		return m_startTime >= a_range.getStartTime() && m_startTime < getEndExclusive(a_range) &&
				getEndExclusive(this) > getEndExclusive(a_range);
	}

	public boolean isAdjoining(PacketRange a_range)
	{
		return adjoins(a_range, this) || adjoins(this, a_range);
	}

	/**
	 * True if this range carries straight on from the other.
	 */
	public boolean isAdjoiningAfter(PacketRange a_range)
	{
		return adjoins(a_range, this);
	}

	private boolean adjoins(PacketRange a_earlier, PacketRange a_later)
	{
		// Widened to long so a last number of Integer.MAX_VALUE does not wrap round to a negative
		// first number. Both ranges need sequence numbers that run on, or neither may have any; a
		// mixed pair never adjoins.
		boolean seqFollows = hasSeqNos(a_earlier) ?
				hasSeqNos(a_later) && a_later.getFirstSeqNo() == (long) a_earlier.getLastSeqNo() + 1 :
				!hasSeqNos(a_later);
		return seqFollows && isTimeAdjoining(a_earlier.getEndTime(), a_later.getStartTime());
	}

	/**
	 * True if this range starts later than the other, or at the same time with later sequence
	 * numbers.
	 */
	public boolean isAfter(PacketRange a_range)
	{
		// At equal start times, a range without sequence numbers is never after.
		return m_startTime > a_range.getStartTime() ||
				(m_startTime == a_range.getStartTime() && hasSeqNos(this) && m_firstSeqNo > a_range.getLastSeqNo());
	}

	public boolean isMergeAllowed(PacketRange a_range)
	{
		// A contiguous range never merges with an instantaneous one, even when they touch.
		return a_range.isInstantaneous() == isInstantaneous() && (doesOverlap(a_range) || isAdjoining(a_range));
	}

	/**
	 * Widens this range to cover the other if merging is allowed.
	 *
	 * @return true if merged
	 */
	public boolean merge(PacketRange a_range)
	{
		if (!isMergeAllowed(a_range))
		{
			return false;
		}
		// mergeDone comes after both merges so an override sees the final values.
		mergeTimes(a_range.getStartTime(), a_range.getEndTime());
		mergeSeqNos(a_range.getFirstSeqNo(), a_range.getLastSeqNo());
		mergeDone(a_range);
		return true;
	}

	/**
	 * A plain range keeps nothing derived from its values, so there is nothing to refresh.
	 */
	public void mergeDone(PacketRange a_range)
	{
	}

	/**
	 * Widens the sequence numbers to cover first..last; a range without sequence numbers takes
	 * them over, and none given changes nothing.
	 */
	public void mergeSeqNos(int a_firstSeqNo, int a_lastSeqNo)
	{
		if (a_lastSeqNo < 0)
		{
			return;
		}
		if (hasSeqNos(this))
		{
			// E.g. 5-9 merged with 10-12 gives 5-12.
			setSeqNo(Math.min(m_firstSeqNo, a_firstSeqNo), Math.max(m_lastSeqNo, a_lastSeqNo));
		}
		else
		{
			setSeqNo(a_firstSeqNo, a_lastSeqNo);
		}
	}

	public void mergeTimes(long a_startTime, long a_endTime)
	{
		// Times only widen; merging never narrows the range.
		setTime(Math.min(m_startTime, a_startTime), Math.max(m_endTime, a_endTime));
	}

	public void mergeTimes(PacketRange a_range)
	{
		mergeTimes(a_range.getStartTime(), a_range.getEndTime());
	}

	public void setTime(long a_startTime, long a_endTime)
	{
		m_startTime = a_startTime;
		m_endTime = a_endTime;
	}

	public void setStartTime(long a_startTime)
	{
		m_startTime = a_startTime;
	}

	public void setEndTime(long a_endTime)
	{
		m_endTime = a_endTime;
	}

	public void setSeqNo(int a_firstSeqNo, int a_lastSeqNo)
	{
		m_firstSeqNo = a_firstSeqNo;
		m_lastSeqNo = a_lastSeqNo;
	}

	public void setFirstSeqNo(int a_seqNo)
	{
		m_firstSeqNo = a_seqNo;
	}

	public void setLastSeqNo(int a_seqNo)
	{
		m_lastSeqNo = a_seqNo;
	}

	/**
	 * Equal to any library range with the same times and sequence numbers, whatever its kind, as
	 * spans of different types with the same values are equal.
	 */
	@Override
	public boolean equals(Object a_other)
	{
		if (!(a_other instanceof AbstractPacketRange))
		{
			return false;
		}
		AbstractPacketRange range = (AbstractPacketRange) a_other;
		return range.m_startTime == m_startTime && range.m_endTime == m_endTime &&
				range.m_firstSeqNo == m_firstSeqNo && range.m_lastSeqNo == m_lastSeqNo;
	}

	@Override
	public int hashCode()
	{
		// Uses the same four fields as equals, so equal ranges hash alike.
		return (Long.hashCode(m_startTime) * 31 + Long.hashCode(m_endTime)) * 31 + m_firstSeqNo * 17 + m_lastSeqNo;
	}

	@Override
	public String toString()
	{
		return "[" + m_startTime + ", " + m_endTime + ") #" + m_firstSeqNo + '-' + m_lastSeqNo;
	}
}
