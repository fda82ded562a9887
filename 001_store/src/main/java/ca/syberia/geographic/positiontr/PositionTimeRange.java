package ca.syberia.geographic.positiontr;

import ca.syberia.geographic.Position;
import ca.syberia.range.TimeRange;

/**
 * A time range with the position held during it. Ordered by start, then end time.
 */
public class PositionTimeRange implements Comparable<PositionTimeRange>
{
	private final TimeRange m_time;
	private final Position m_position;

	public PositionTimeRange(TimeRange a_time, Position a_position)
	{
		m_time = a_time;
		m_position = a_position;
	}

	public TimeRange getTime()
	{
		return m_time;
	}

	public Position getPosition()
	{
		return m_position;
	}

	@Override
	public int compareTo(PositionTimeRange a_other)
	{
		// Compares only the times, so two ranges with equal times compare as 0 whatever their
		// positions.
		return m_time.compareTo(a_other.m_time);
	}

	@Override
	public String toString()
	{
		return m_time + " @ " + m_position;
	}
}
