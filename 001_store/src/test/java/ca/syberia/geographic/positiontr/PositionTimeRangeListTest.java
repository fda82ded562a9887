package ca.syberia.geographic.positiontr;

import ca.syberia.geographic.Position;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.util.progress.ProgressMonitor;
import org.junit.Test;

import static org.junit.Assert.*;

public class PositionTimeRangeListTest
{
	private static final Position HERE = new Position(45.0, -75.0);
	/**
	 * About 11 m north of HERE.
	 */
	private static final Position NEAR = new Position(45.0001, -75.0);
	private static final Position THERE = new Position(46.0, -75.0);

	private static PositionTimeRange range(long a_start, long a_end, Position a_position)
	{
		return new PositionTimeRange(new InclusiveExclusiveTimeRange(a_start, a_end), a_position);
	}

	/**
	 * Ranges merge, in time order, when the gap is within tolerance and the position is within
	 * tolerance of the merged range's first position.
	 */
	@Test
	public void compressMergesWithinTolerances()
	{
		PositionTimeRangeList list = new PositionTimeRangeList();
		// Added out of time order; compress works in time order.
		list.add(range(150, 200, NEAR));
		list.add(range(0, 100, HERE));
		list.add(range(205, 300, HERE));
		list.add(range(300, 400, THERE));
		list.add(range(500, 600, THERE));

		// With 20 m and 50: the gap of 50 to [150, 200) is within tolerance and NEAR is about 11 m
		// away, so they merge; [205, 300) merges too. THERE is far off, and [500, 600) is 100
		// after [300, 400), so both stay apart.
		assertEquals("[[0, 300) @ 45.000000, -75.000000, [300, 400) @ 46.000000, -75.000000, [500, 600) @ 46.000000, -75.000000]",
			list.compress(new PositionTimeRangeListTolerances(20.0, 50)).toString());
		// the list itself is left as it was
		assertEquals("[[0, 100) @ 45.000000, -75.000000, [150, 200) @ 45.000100, -75.000000, [205, 300) @ 45.000000, -75.000000, "
			+ "[300, 400) @ 46.000000, -75.000000, [500, 600) @ 46.000000, -75.000000]",
			list.compress(new PositionTimeRangeListTolerances(5.0, 50)).toString());
		// With -1.0 every position merges; the gap of 100 covers 400..500.
		assertEquals("[[0, 600) @ 45.000000, -75.000000]", list.compress(new PositionTimeRangeListTolerances(-1.0, 100)).toString());
	}

	/**
	 * Bisection finds where the position changes, to within the time gap tolerance; a range with
	 * no position is left out.
	 */
	@Test
	public void builderFindsPositionChange() throws PositionTimeRangesException
	{
		PositionAtTimeSupplier<String> supplier = new PositionAtTimeSupplier<String>()
		{
			@Override
			public Position getPosition(String a_key, long a_whenNanos)
			{
				// HERE before 1234, THERE from 1234 to 4999, none from 5000, so [6000, 7000) has
				// no position.
				return a_whenNanos >= 5000 ? null : a_whenNanos < 1234 ? HERE : THERE;
			}
		};
		TimeRangeList times = new TimeRangeList();
		times.add(new InclusiveExclusiveTimeRange(0, 2000));
		times.add(new InclusiveExclusiveTimeRange(6000, 7000));

		PositionTimeRangeList result = new PositionTimeRangeListBuilder<String>(
			supplier, new PositionTimeRangeListTolerances(10.0, 0)).getPositionTimesForKeyDuringTimeRanges(
				new ProgressMonitor("test"), "key", times, true);
		assertEquals("[[0, 1234) @ 45.000000, -75.000000, [1234, 2000) @ 46.000000, -75.000000]",
			result.compress(new PositionTimeRangeListTolerances(10.0, 0)).toString());
	}
}
