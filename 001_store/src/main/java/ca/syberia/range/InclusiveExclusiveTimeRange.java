/*
 * Concrete half-open time range; create returns a plain range of this class, so subclasses that do
 * not override it, such as the empty range, yield ordinary ranges.
 */
package ca.syberia.range;

/**
 * Half-open time range [start, end) in nanoseconds.
 */
public class InclusiveExclusiveTimeRange extends TimeRange
{
	public InclusiveExclusiveTimeRange(long a_startNanos, long a_endNanos)
	{
		super(a_startNanos, a_endNanos);
	}

	@Override
	public TimeRange create(long a_start, long a_end)
	{
		return new InclusiveExclusiveTimeRange(a_start, a_end);
	}
}
