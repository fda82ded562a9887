package ca.syberia.range;

/**
 * A run of packets of one band: a time range [startTime, endTime) in nanoseconds and first and
 * last sequence numbers, both inclusive (negative when the range carries none). Implemented by
 * the library ranges and by the store's band spans, which add a cluster to the rules.
 */
public interface PacketRange extends Range, TimeAndSequenceRange
{
	/**
	 * PacketRangeList orders ranges by this, then by first sequence number, then by end time.
	 */
	long getStartTime();

	/**
	 * PacketRangeList reads this for gaps and overall time, but
	 * AbstractPacketRange.getEndExclusive for covered time and overlap.
	 */
	long getEndTime();

	TimeRange getTime();

	int getFirstSeqNo();

	int getLastSeqNo();

	/**
	 * True for separate packets that each hold a single instant, false for contiguous ones.
	 */
	boolean isInstantaneous();

	/**
	 * Nanoseconds by which adjoining packets may miss each other in time.
	 */
	int getTolerance();

	/**
	 * A copy of the same kind that shares no mutable state with this range.
	 */
	PacketRange copy();

	/**
	 * A new range of the same kind with the given values.
	 */
	PacketRange createPacketRange(long a_startTime, long a_endTime, int a_firstSeqNo, int a_lastSeqNo);

	/**
	 * Calls the loader's create method for this range's kind with this range.
	 */
	<P extends PacketRange> P createPacketRange(PacketRangeLoader<P> a_loader);

	/**
	 * PacketRangeList.contains asks each range in turn, so this alone decides whether a packet is
	 * held.
	 */
	boolean contains(long a_timeNanos, int a_seqNo);

	boolean contains(TimeAndSequenceRange a_range);

	boolean containsSequence(int a_first, int a_last);

	boolean containsTime(long a_timeNanos);

	boolean doesOverlap(PacketRange a_range);

	boolean doesOverlapEndOf(PacketRange a_range);

	/**
	 * PacketRangeList.getGaps finds no gap between adjoining ranges, whatever their times or
	 * sequence numbers.
	 */
	boolean isAdjoining(PacketRange a_range);

	boolean isAdjoiningAfter(PacketRange a_range);

	boolean isAfter(PacketRange a_range);

	boolean isMergeAllowed(PacketRange a_range);

	/**
	 * Widens this range to cover the other one when merging is allowed.
	 *
	 * @return true if merged
	 */
	boolean merge(PacketRange a_range);

	/**
	 * Called once a merge of a_range into this range is done.
	 */
	void mergeDone(PacketRange a_range);

	void mergeSeqNos(int a_firstSeqNo, int a_lastSeqNo);

	void mergeTimes(long a_startTime, long a_endTime);

	void mergeTimes(PacketRange a_range);

	void setTime(long a_startTime, long a_endTime);

	void setStartTime(long a_startTime);

	void setEndTime(long a_endTime);

	void setSeqNo(int a_firstSeqNo, int a_lastSeqNo);

	void setFirstSeqNo(int a_seqNo);

	void setLastSeqNo(int a_seqNo);
}
