/*
 * Lets a Position travel with a PacketRange through code that only handles PacketRange. Every
 * range operation is forwarded to the wrapped range, while the position is only carried along and
 * handed to each range this one creates by copy or createPacketRange. Comparisons and merges strip
 * one layer of wrapping from their argument, so two wrapped ranges behave as their inner ranges
 * would.
 */
package ca.syberia.geographic.positiontr;

import ca.syberia.geographic.Position;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeLoader;
import ca.syberia.range.TimeAndSequenceRange;
import ca.syberia.range.TimeRange;

/**
 * A packet range carrying a position. Every PacketRange call goes to the wrapped range, with
 * PositionPacketRange arguments unwrapped first, so merging follows the wrapped range's rules; the
 * position of a merged range stays that of this range.
 */
public class PositionPacketRange implements PacketRange
{
	/**
	 * Every call is forwarded here, and merges and setters change it in place, so whoever else
	 * holds this range object sees those changes too.
	 */
	private final PacketRange m_range;
	/**
	 * Fixed for the life of this object; may be null.
	 */
	private final Position m_position;

	/**
	 * Neither argument is checked; a null range only fails on the first forwarded call.
	 */
	public PositionPacketRange(PacketRange a_range, Position a_position)
	{
		m_range = a_range;
		m_position = a_position;
	}

	/**
	 * Range without a position (null position).
	 */
	public PositionPacketRange(PacketRange a_range)
	{
		this(a_range, null);
	}

	public Position getPosition()
	{
		return m_position;
	}

	/**
	 * Strips only one layer: a PositionPacketRange wrapping another PositionPacketRange yields
	 * that inner wrapper, which unwraps its own arguments in turn. Any other range passes through
	 * as it is.
	 */
	private static PacketRange unwrap(PacketRange a_range)
	{
		return a_range instanceof PositionPacketRange ? ((PositionPacketRange) a_range).m_range : a_range;
	}

	/**
	 * The getters forward to the wrapped range; none of them depend on the position.
	 */
	public long getStart() { return m_range.getStart(); }

	public long getEnd() { return m_range.getEnd(); }

	public long getStartTime() { return m_range.getStartTime(); }

	public long getEndTime() { return m_range.getEndTime(); }

	public TimeRange getTime() { return m_range.getTime(); }

	public int getFirstSeqNo() { return m_range.getFirstSeqNo(); }

	public int getLastSeqNo() { return m_range.getLastSeqNo(); }

	public boolean isInstantaneous() { return m_range.isInstantaneous(); }

	public int getTolerance() { return m_range.getTolerance(); }

	/**
	 * Copies the wrapped range, but the copy holds the same Position object.
	 */
	public PacketRange copy()
	{
		return new PositionPacketRange(m_range.copy(), m_position);
	}

	/**
	 * The new range takes this range's position, whatever times and sequence numbers it covers.
	 */
	public PacketRange createPacketRange(long a_startTime, long a_endTime, int a_firstSeqNo, int a_lastSeqNo)
	{
		return new PositionPacketRange(m_range.createPacketRange(a_startTime, a_endTime, a_firstSeqNo, a_lastSeqNo), m_position);
	}

	/**
	 * The loader builds from the wrapped range; the position is not passed on.
	 */
	public <P extends PacketRange> P createPacketRange(PacketRangeLoader<P> a_loader)
	{
		return m_range.createPacketRange(a_loader);
	}

	public boolean contains(long a_timeNanos, int a_seqNo) { return m_range.contains(a_timeNanos, a_seqNo); }

	/**
	 * Precondition: the argument must be a PacketRange, since it is cast before being unwrapped.
	 */
	public boolean contains(TimeAndSequenceRange a_range)
	{
		return m_range.contains(unwrap((PacketRange) a_range));
	}

	public boolean containsSequence(int a_first, int a_last) { return m_range.containsSequence(a_first, a_last); }

	public boolean containsTime(long a_timeNanos) { return m_range.containsTime(a_timeNanos); }

	public boolean doesOverlap(PacketRange a_range) { return m_range.doesOverlap(unwrap(a_range)); }

	public boolean doesOverlapEndOf(PacketRange a_range) { return m_range.doesOverlapEndOf(unwrap(a_range)); }

	public boolean isAdjoining(PacketRange a_range) { return m_range.isAdjoining(unwrap(a_range)); }

	public boolean isAdjoiningAfter(PacketRange a_range) { return m_range.isAdjoiningAfter(unwrap(a_range)); }

	public boolean isAfter(PacketRange a_range) { return m_range.isAfter(unwrap(a_range)); }

	public boolean isMergeAllowed(PacketRange a_range) { return m_range.isMergeAllowed(unwrap(a_range)); }

	/**
	 * Merges into the wrapped range only; any position the argument carried is dropped.
	 */
	public boolean merge(PacketRange a_range) { return m_range.merge(unwrap(a_range)); }

	public void mergeDone(PacketRange a_range) { m_range.mergeDone(unwrap(a_range)); }

	/**
	 * These setters and merges change the wrapped range in place and leave the position as it is.
	 */
	public void mergeSeqNos(int a_firstSeqNo, int a_lastSeqNo) { m_range.mergeSeqNos(a_firstSeqNo, a_lastSeqNo); }

	public void mergeTimes(long a_startTime, long a_endTime) { m_range.mergeTimes(a_startTime, a_endTime); }

	public void mergeTimes(PacketRange a_range) { m_range.mergeTimes(unwrap(a_range)); }

	public void setTime(long a_startTime, long a_endTime) { m_range.setTime(a_startTime, a_endTime); }

	public void setStartTime(long a_startTime) { m_range.setStartTime(a_startTime); }

	public void setEndTime(long a_endTime) { m_range.setEndTime(a_endTime); }

	public void setSeqNo(int a_firstSeqNo, int a_lastSeqNo) { m_range.setSeqNo(a_firstSeqNo, a_lastSeqNo); }

	public void setFirstSeqNo(int a_seqNo) { m_range.setFirstSeqNo(a_seqNo); }

	public void setLastSeqNo(int a_seqNo) { m_range.setLastSeqNo(a_seqNo); }

	/**
	 * Prints the wrapped range, then " @ " and the position, which shows as "null" when there is
	 * none.
	 */
	@Override
	public String toString()
	{
		return m_range + " @ " + m_position;
	}
}
