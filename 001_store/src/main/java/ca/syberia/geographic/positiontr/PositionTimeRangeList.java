package ca.syberia.geographic.positiontr;

import ca.syberia.range.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List of position time ranges.
 */
public class PositionTimeRangeList
{
	private final List<PositionTimeRange> m_ranges;

	public PositionTimeRangeList()
	{
		m_ranges = new ArrayList<PositionTimeRange>();
	}

	public PositionTimeRangeList(int a_capacity)
	{
		m_ranges = new ArrayList<PositionTimeRange>(a_capacity);
	}

	public void add(PositionTimeRange a_range)
	{
		m_ranges.add(a_range);
	}

	public void addAll(PositionTimeRangeList a_other)
	{
		m_ranges.addAll(a_other.m_ranges);
	}

	/**
	 * A new list, in time order, in which each range is merged into the one before it when it
	 * overlaps it or starts at most the time gap tolerance after its end, and its position is
	 * within the position tolerance of that range's position. A merged range keeps the position of
	 * its first range, so slow drift cannot chain ranges together.
	 */
	public PositionTimeRangeList compress(PositionTimeRangeListTolerances a_tolerances)
	{
		// Sorts a copy, so this list keeps its insertion order.
		List<PositionTimeRange> sorted = new ArrayList<PositionTimeRange>(m_ranges);
		Collections.sort(sorted);
		PositionTimeRangeList result = new PositionTimeRangeList(sorted.size());
		PositionTimeRange last = null;
		for (PositionTimeRange range : sorted)
		{
			if (last != null && isMergeable(last, range, a_tolerances))
			{
				TimeRange time = last.getTime();
				// The later range may lie inside the earlier one. For example, [0, 100) then [10,
				// 50) stays [0, 100) instead of shrinking to end at 50.
				long end = Math.max(time.getEnd(), range.getTime().getEnd());
				last = new PositionTimeRange(time.create(time.getStart(), end), last.getPosition());
				// Replaces the range that was last added instead of appending a new one.
				result.m_ranges.set(result.m_ranges.size() - 1, last);
			}
			else
			{
				last = range;
				// The range itself is added, not a copy.
				result.m_ranges.add(range);
			}
		}
		return result;
	}

	private static boolean isMergeable(PositionTimeRange a_first, PositionTimeRange a_second,
		PositionTimeRangeListTolerances a_tolerances)
	{
		// The gap is negative for overlapping ranges, so they always pass the time test. For
		// example, an end of 100 and a start of 105 give a gap of 5, which merges under a
		// tolerance of 10.
		long gap = a_second.getTime().getStart() - a_first.getTime().getEnd();
		return gap <= a_tolerances.getTimeGapToleranceNanos()
			&& a_tolerances.isSamePosition(a_first.getPosition(), a_second.getPosition());
	}

	@Override
	public String toString()
	{
		return m_ranges.toString();
	}
}
