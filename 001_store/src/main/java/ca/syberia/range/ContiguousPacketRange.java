package ca.syberia.range;

/**
 * Range of contiguous packets (a time series): each packet starts where the one before it ends,
 * so two ranges adjoin only when the later starts exactly where the earlier ends, give or take
 * the tolerance.
 */
public class ContiguousPacketRange extends AbstractPacketRange
{
	/**
	 * An empty range whose fields are set later.
	 */
	public ContiguousPacketRange()
	{
	}

	public ContiguousPacketRange(long a_startTime, long a_endTime, int a_firstSeqNo, int a_lastSeqNo)
	{
		super(a_startTime, a_endTime, a_firstSeqNo, a_lastSeqNo);
	}

	/**
	 * A null time stands for all time; -1, -1 for the sequence numbers for no constraint on them.
	 */
	public ContiguousPacketRange(TimeRange a_time, int a_firstSeqNo, int a_lastSeqNo)
	{
		// A null time spans from Long.MIN_VALUE to Long.MAX_VALUE.
		this(a_time == null ? Long.MIN_VALUE : a_time.getStart(),
				a_time == null ? Long.MAX_VALUE : a_time.getEnd(),
				a_firstSeqNo, a_lastSeqNo);
	}

	/**
	 * True if this range accepts a time mismatch between adjoining packets; such ranges are
	 * stored in tolerance spans.
	 */
	public boolean isMoreTolerant()
	{
		return getTolerance() > 0;
	}

	public boolean isInstantaneous()
	{
		return false;
	}

	@Override
	boolean isTimeAdjoining(long a_earlierEnd, long a_laterStart)
	{
		long tolerance = getTolerance();
		// Either order within the tolerance counts. An end at 100 and a start at 150 adjoin with a
		// tolerance of 50 but not with 49; with no tolerance the two must be equal.
		return a_laterStart <= plus(a_earlierEnd, tolerance) && a_earlierEnd <= plus(a_laterStart, tolerance);
	}

	private static long plus(long a_time, long a_tolerance)
	{
		long result = a_time + a_tolerance;
		// Saturates at Long.MAX_VALUE so that a time near it plus the tolerance does not wrap
		// negative.
		return result < a_time ? Long.MAX_VALUE : result;
	}

	public PacketRange createPacketRange(long a_startTime, long a_endTime, int a_firstSeqNo, int a_lastSeqNo)
	{
		return new ContiguousPacketRange(a_startTime, a_endTime, a_firstSeqNo, a_lastSeqNo);
	}

	public <P extends PacketRange> P createPacketRange(PacketRangeLoader<P> a_loader)
	{
		return a_loader.createContiguous(this);
	}
}
