package ca.syberia.range;

/**
 * Range of separate (instantaneous) packets, such as events. The end is exclusive: one packet at
 * time t covers [t, t + 1), and a range of packets ends one nanosecond after its last packet. Two
 * ranges adjoin when the sequence numbers follow on and the later range does not start before the
 * last packet of the earlier one, however far apart in time they are.
 */
public class SeparatePacketRange extends AbstractPacketRange
{
	/**
	 * An empty range whose fields are set later.
	 */
	public SeparatePacketRange()
	{
	}

	/**
	 * An end equal to the start (a single packet given by its time alone) becomes start + 1.
	 */
	public SeparatePacketRange(long a_startTime, long a_endTime, int a_firstSeqNo, int a_lastSeqNo)
	{
		// An instant at 100 given as (100, 100) is stored as [100, 101), so contains and overlap
		// treat it as one nanosecond long.
		super(a_startTime, TimeRange.endExclusive(a_startTime, a_endTime), a_firstSeqNo, a_lastSeqNo);
	}

	public boolean isInstantaneous()
	{
		return true;
	}

	/**
	 * The test is loose in time. An earlier end of 101 (last packet at 100) accepts a later start
	 * of 100 or anything after it. The Long.MIN_VALUE test stops that end from ever adjoining,
	 * since end - 1 would wrap to Long.MAX_VALUE.
	 */
	@Override
	boolean isTimeAdjoining(long a_earlierEnd, long a_laterStart)
	{
		// the earlier range's last packet is at its end - 1
		return a_laterStart >= a_earlierEnd - 1 && a_earlierEnd != Long.MIN_VALUE;
	}

	/**
	 * Keeps the kind, so the new range applies the same end rule.
	 */
	public PacketRange createPacketRange(long a_startTime, long a_endTime, int a_firstSeqNo, int a_lastSeqNo)
	{
		return new SeparatePacketRange(a_startTime, a_endTime, a_firstSeqNo, a_lastSeqNo);
	}

	public <P extends PacketRange> P createPacketRange(PacketRangeLoader<P> a_loader)
	{
		return a_loader.createSeparate(this);
	}
}
