package ca.syberia.geographic.positiontr;

import ca.syberia.geographic.Position;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRangeList;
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
		list.add(range(150, 200, NEAR));
		list.add(range(0, 100, HERE));
		list.add(range(205, 300, HERE));
		list.add(range(300, 400, THERE));
		list.add(range(500, 600, THERE));

		PositionTimeRangeList compressed = list.compress(new PositionTimeRangeListTolerances(20.0, 50));
		assertEquals(3, compressed.size());
		assertEquals(0, compressed.get(0).getTime().getStart());
		assertEquals(300, compressed.get(0).getTime().getEnd());
		assertEquals(HERE, compressed.get(0).getPosition());
		assertEquals(300, compressed.get(1).getTime().getStart());
		assertEquals(500, compressed.get(2).getTime().getStart());
		assertEquals(5, list.size());

		assertEquals(5, list.compress(new PositionTimeRangeListTolerances(5.0, 50)).size());
		assertEquals(1, list.compress(new PositionTimeRangeListTolerances(-1.0, 100)).size());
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
				return a_whenNanos >= 5000 ? null : a_whenNanos < 1234 ? HERE : THERE;
			}
		};
		TimeRangeList times = new TimeRangeList();
		times.add(new InclusiveExclusiveTimeRange(0, 2000));
		times.add(new InclusiveExclusiveTimeRange(6000, 7000));

		PositionTimeRangeList result = new PositionTimeRangeListBuilder<String>(
			supplier, new PositionTimeRangeListTolerances(10.0, 0)).getPositionTimesForKeyDuringTimeRanges(null, "key", times, true);
		result = result.compress(new PositionTimeRangeListTolerances(10.0, 0));
		assertEquals(2, result.size());
		assertEquals(HERE, result.get(0).getPosition());
		assertEquals(0, result.get(0).getTime().getStart());
		assertEquals(1234, result.get(0).getTime().getEnd());
		assertEquals(THERE, result.get(1).getPosition());
		assertEquals(1234, result.get(1).getTime().getStart());
		assertEquals(2000, result.get(1).getTime().getEnd());
	}
}
