/*
 * Covers TimeRangeList and IntRangeList, which keep half-open ranges sorted and merge those that
 * overlap or touch. Also checks the TimeRange queries on half-open ends, zero-length instants and
 * the undefined full range.
 */
package ca.syberia.range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TimeRangeListTest
{
	@Test
	public void rangesAreKeptSortedAndMergedWhenTheyOverlapOrTouch()
	{
		TimeRangeList list = new TimeRangeList();
		list.add(new InclusiveExclusiveTimeRange(50, 60));
		list.add(new InclusiveExclusiveTimeRange(0, 10));
		list.merge(new InclusiveExclusiveTimeRange(10, 20));
		list.merge(new InclusiveExclusiveTimeRange(30, 40));
		// Adding the empty range leaves the list unchanged.
		list.add(EmptyTimeRange.instance());
		assertEquals("[0, 20) [30, 40) [50, 60)", list.toString());
		// [15, 55) overlaps all three ranges and joins them into one.
		list.merge(new InclusiveExclusiveTimeRange(15, 55));
		assertEquals("[0, 60)", list.toString());
		assertEquals(0, list.getMinStart());
		assertEquals(60, list.getMaxEnd());
		// The copy is separate: adding [70, 80) to it leaves the original list at one range.
		TimeRangeList copy = new TimeRangeList((LongRangeList) list);
		copy.add(new InclusiveExclusiveTimeRange(70, 80));
		assertEquals(1, list.size());
		assertTrue(copy.containsAny(new InclusiveExclusiveTimeRange(59, 61)));
		// [60, 70) only touches the ranges' ends, which does not count as overlap for half-open
		// ranges.
		assertFalse(copy.containsAny(new InclusiveExclusiveTimeRange(60, 70)));
		assertEquals("[[0, 60), [70, 80)]", Arrays.toString(copy.toArray(new TimeRange[0])));
	}

	@Test
	public void halfOpenEndsAndInstants()
	{
		TimeRange range = new InclusiveExclusiveTimeRange(500, 510);
		assertTrue(range.contains(500));
		assertFalse(range.contains(510));
		assertTrue(range.isAdjoiningBefore(510));
		assertTrue(range.isAdjoiningAfter(500));
		assertFalse(range.doesOverlap(new InclusiveExclusiveTimeRange(510, 520)));
		// A zero-length range at 505 counts as both overlapping and contained.
		TimeRange instant = new InclusiveExclusiveTimeRange(505, 505);
		assertTrue(range.doesOverlap(instant));
		assertTrue(range.contains(instant));
		assertFalse(EmptyTimeRange.instance().doesOverlap(new InclusiveExclusiveTimeRange(-5, 5)));
		// The range spanning every long value is undefined; an ordinary range is not.
		assertTrue(new InclusiveExclusiveTimeRange(Long.MIN_VALUE, Long.MAX_VALUE).isUndefined());
		assertFalse(range.isUndefined());
	}

	@Test
	public void sequenceRangesMergeWhenAdjoining()
	{
		IntRangeList list = new IntRangeList();
		list.add(new SequenceRange(6, 7));
		// [5, 6) touches [6, 7) and joins it into [5, 7), while [9, 10) stays apart.
		list.add(new SequenceRange(5, 6));
		list.add(new SequenceRange(9, 10));
		// all is a copy, so adding [7, 9) fills the hole in all but not in list, which still lacks
		// 7 and 8.
		IntRangeList all = new IntRangeList(list);
		all.add(new SequenceRange(7, 9));
		assertEquals("[5, 7) [9, 10)", list.toString());
		assertEquals("[5, 10)", all.toString());
		assertTrue(all.containsAll(5, 9));
		assertFalse(list.containsAll(5, 9));
	}
}
