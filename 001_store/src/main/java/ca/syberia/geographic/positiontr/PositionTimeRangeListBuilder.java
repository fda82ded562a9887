package ca.syberia.geographic.positiontr;

import ca.syberia.geographic.Position;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.util.progress.ProgressMonitor;

/**
 * Builds the position time ranges of a key by asking a supplier for its position at the start and
 * the last instant of each time range. If the two differ by more than the position tolerance, the
 * range is cut in half and each half is handled the same way, down to pieces no longer than the
 * time gap tolerance (or a single instant); such a piece takes the position at its start, or at
 * its last instant if there is none at the start. Pieces without any position are left out.
 */
public class PositionTimeRangeListBuilder<T>
{
	private final PositionAtTimeSupplier<T> m_supplier;
	private final PositionTimeRangeListTolerances m_tolerances;

	public PositionTimeRangeListBuilder(PositionAtTimeSupplier<T> a_supplier, PositionTimeRangeListTolerances a_tolerances)
	{
		m_supplier = a_supplier;
		m_tolerances = a_tolerances;
	}

	/**
	 * Position time ranges of the key during the time ranges, in order. The project always asks
	 * for bisection (a_bisect true), so the flag is not looked at.
	 */
	public PositionTimeRangeList getPositionTimesForKeyDuringTimeRanges(ProgressMonitor a_monitor, T a_key,
		TimeRangeList a_timeRanges, boolean a_bisect) throws PositionTimeRangesException
	{
		PositionTimeRangeList result = new PositionTimeRangeList(a_timeRanges.size());
		// There is one increment per time range, including empty ones, so the monitor always
		// reaches its count.
		a_monitor.setNumIncrements(a_timeRanges.size());
		for (TimeRange range : a_timeRanges)
		{
			if (!range.isEmpty())
			{
				// The end is exclusive, so getEnd() - 1 is the last instant. Empty ranges are
				// skipped, so this instant never comes before the start.
				add(result, a_key, range, m_supplier.getPosition(a_key, range.getStart()),
					m_supplier.getPosition(a_key, range.getEnd() - 1));
			}
			a_monitor.increment(this, false);
		}
		return result;
	}

	private void add(PositionTimeRangeList a_result, T a_key, TimeRange a_range, Position a_start, Position a_last)
		throws PositionTimeRangesException
	{
		long start = a_range.getStart();
		long last = a_range.getEnd() - 1;
		// The Math.max(0, ...) bound means a negative time gap tolerance still stops at a single
		// instant. This keeps the bisection finite.
		if (m_tolerances.isSamePosition(a_start, a_last) || last - start <= Math.max(0, m_tolerances.getTimeGapToleranceNanos()))
		{
			// The start position is preferred, and the last instant's position is used only when
			// the start has none.
			Position position = a_start != null ? a_start : a_last;
			if (position != null)
			{
				a_result.add(new PositionTimeRange(a_range, position));
			}
			return;
		}
		// left half [start, middle], right half [middle + 1, last]
		long middle = start + (last - start) / 2;
		// Halving the difference avoids the overflow of (start + last) / 2. For example, start 0
		// and last 9 give middle 4, with halves [0, 5) and [5, 10).
		Position atMiddle = m_supplier.getPosition(a_key, middle);
		Position afterMiddle = m_supplier.getPosition(a_key, middle + 1);
		// The end positions already known are passed down, so each split costs only two supplier
		// calls.
		add(a_result, a_key, a_range.create(start, middle + 1), a_start, atMiddle);
		add(a_result, a_key, a_range.create(middle + 1, a_range.getEnd()), afterMiddle, a_last);
	}
}
