package ca.syberia.range;

/**
 * Contiguous range whose packets may start up to TOLERANCE_NANOS away from where the previous
 * packet ended and still adjoin, absorbing the 100 microsecond rounding of record start times.
 */
public class ContiguousTolerancePacketRange extends ContiguousPacketRange
{
	/**
	 * 100000 ns is 100 microseconds: an end at 1000000 adjoins a start at 1100000 but not one at
	 * 1100001.
	 */
	private static final int TOLERANCE_NANOS = 100000;

	public ContiguousTolerancePacketRange(long a_startTime, long a_endTime, int a_firstSeqNo, int a_lastSeqNo)
	{
		super(a_startTime, a_endTime, a_firstSeqNo, a_lastSeqNo);
	}

	@Override
	public int getTolerance()
	{
		return TOLERANCE_NANOS;
	}

	@Override
	public PacketRange createPacketRange(long a_startTime, long a_endTime, int a_firstSeqNo, int a_lastSeqNo)
	{
		return new ContiguousTolerancePacketRange(a_startTime, a_endTime, a_firstSeqNo, a_lastSeqNo);
	}

	@Override
	public <P extends PacketRange> P createPacketRange(PacketRangeLoader<P> a_loader)
	{
		// Keeps the tolerant kind when the loader rebuilds this range.
		return a_loader.createContiguousTolerance(this);
	}
}
