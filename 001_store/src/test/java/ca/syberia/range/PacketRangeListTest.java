/*
 * Exercises PacketRangeList and the packet range types it holds. Ranges added in any order are
 * merged when both their times and their seq nos follow on, and gaps are reported with their
 * missing seq nos. Coverage, cutting and lookup queries are answered over the merged list.
 * ContiguousPacketRange needs times that meet exactly, ContiguousTolerancePacketRange accepts a
 * limited time tear, and SeparatePacketRange joins on seq nos alone. A state array carries the
 * search for the most recent time range across several lists, newest first.
 */
package ca.syberia.range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PacketRangeListTest
{
	private static ContiguousPacketRange contiguous(long a_start, long a_end, int a_first, int a_last)
	{
		return new ContiguousPacketRange(a_start, a_end, a_first, a_last);
	}

	@Test
	public void contiguousPacketsMergeInAnyOrderAndLeaveGapsWhereSeqNosAreMissing()
	{
		PacketRangeList<PacketRange> list = new PacketRangeList<PacketRange>();
		list.add(contiguous(20, 30, 2, 2));
		list.add(contiguous(0, 10, 0, 0));
		list.add(contiguous(10, 20, 1, 1));
		// The duplicate of seq no 1 neither adds a range nor counts again, leaving four packets:
		// 0, 1, 2 and 6.
		list.add(contiguous(10, 20, 1, 1));
		list.add(contiguous(60, 70, 6, 6));
		assertEquals(Arrays.<PacketRange>asList(contiguous(0, 30, 0, 2), contiguous(60, 70, 6, 6)), list.getListClone());
		assertEquals(Integer.valueOf(4), list.getNumPackets());

		// The only gap lies between [0, 30) and [60, 70) and holds seq nos 3 to 5.
		List<GapRange> gaps = list.getGaps();
		assertEquals(1, gaps.size());
		assertEquals(30, gaps.get(0).getStart());
		assertEquals(60, gaps.get(0).getEnd());
		assertEquals(3, gaps.get(0).getFirstSeqNo());
		assertEquals(5, gaps.get(0).getLastSeqNo());
		// From time 60 on there are no gaps left.
		assertTrue(list.getGaps(60, PacketRangeList.DEFAULT_PARAMS_FOR_GET_GAPS).isEmpty());

		// the missing packets fill the gap and join both ranges
		list.add(contiguous(30, 60, 3, 5));
		assertEquals(Arrays.<PacketRange>asList(contiguous(0, 70, 0, 6)), list.getListClone());
	}

	@Test
	public void contiguousRangesNeedExactTimesUnlessTolerant()
	{
		// The two ranges are 50000 apart in time, too far for a plain contiguous range.
		assertFalse(contiguous(0, 10, 0, 0).merge(contiguous(50010, 50020, 1, 1)));
		PacketRange tolerant = new ContiguousTolerancePacketRange(0, 10, 0, 0);
		// The tolerant range takes the 50000 tear but refuses the next one, which is 150000 past
		// 50020. The merged range compares equal to a plain contiguous range with the same bounds.
		assertTrue(tolerant.merge(contiguous(50010, 50020, 1, 1)));
		assertEquals(contiguous(0, 50020, 0, 1), tolerant);
		assertFalse(tolerant.merge(contiguous(200020, 200030, 2, 2)));
		assertTrue(((ContiguousPacketRange) tolerant).isMoreTolerant());
		// a time tear with consecutive seq nos is a gap without missing seq nos
		PacketRangeList<PacketRange> list = new PacketRangeList<PacketRange>(Arrays.<PacketRange>asList(contiguous(0, 10, 0, 0), contiguous(15, 20, 1, 1)));
		GapRange gap = list.getGaps().get(0);
		assertEquals(-1, gap.getFirstSeqNo());
		assertEquals(0, gap.getLastSeqNo());
		assertEquals(1, list.getTimeGaps().size());
	}

	@Test
	public void separatePacketsMergeWhenSeqNosFollowOnWhateverTheTimeBetween()
	{
		PacketRangeList<PacketRange> list = new PacketRangeList<PacketRange>();
		list.add(new SeparatePacketRange(100, 100, 5, 5));
		list.add(new SeparatePacketRange(500, 500, 6, 6));
		list.add(new SeparatePacketRange(500, 500, 7, 7));
		assertEquals(1, list.size());
		// The end is one past the last packet time of 500, so contains at 501 fails.
		assertEquals(new SeparatePacketRange(100, 501, 5, 7), list.getFirstRange());
		assertTrue(list.contains(500, 7));
		assertFalse(list.contains(501, 7));
		// not merged with a contiguous range, nor across a missing seq no
		list.add(contiguous(501, 600, 8, 8));
		list.add(new SeparatePacketRange(700, 700, 10, 10));
		assertEquals(3, list.size());
		assertEquals(5, list.getOverallSequenceRange().getStart());
		// The overall sequence range ends one past the last seq no, 10.
		assertEquals(11, list.getOverallSequenceRange().getEnd());
	}

	@Test(expected = InconsistentPacketRangeException.class)
	public void rangeEndingBeforeItStartsIsRefused()
	{
		// A start of 10 with an end of 5 makes the add throw instead of storing the range.
		new PacketRangeList<PacketRange>().add(contiguous(10, 5, 0, 0));
	}

	@Test
	public void coverageOfTimesAndSeqNos()
	{
		PacketRangeList<PacketRange> list = new PacketRangeList<PacketRange>(Arrays.<PacketRange>asList(
				contiguous(0, 10, 0, 0), contiguous(10, 20, 5, 5), contiguous(30, 40, 6, 6)));
		// times touch across the seq gap, so one time range covers [0, 20)
		assertEquals(2, list.getTimeRanges().size());
		// [15, 35) includes [20, 30), where no range lies.
		assertTrue(list.containsAllTime(new InclusiveExclusiveTimeRange(0, 20)));
		assertFalse(list.containsAllTime(new InclusiveExclusiveTimeRange(15, 35)));
		// The list holds seq nos 0, 5 and 6, and ends are exclusive. So [5, 7) is covered, while
		// [0, 6) misses 1 to 4. The test expects the range with equal ends, [6, 6), to count as
		// covered too.
		assertTrue(list.containsAllSequences(new SequenceRange(5, 7)));
		assertFalse(list.containsAllSequences(new SequenceRange(0, 6)));
		assertTrue(list.containsAllSequences(new SequenceRange(6, 6)));
	}

	@Test
	public void withinLimitsCutsRangesButSublistKeepsThemWhole()
	{
		PacketRangeList<PacketRange> list = new PacketRangeList<PacketRange>(Arrays.<PacketRange>asList(
				contiguous(0, 10, 0, 0), contiguous(20, 40, 2, 3)));
		InclusiveExclusiveTimeRange time = new InclusiveExclusiveTimeRange(5, 30);
		// sublist keeps every range that overlaps [5, 30) whole. getPacketRangeListWithinLimits
		// trims their times to [5, 10) and [20, 30) but keeps their seq nos.
		assertEquals(Arrays.<PacketRange>asList(contiguous(0, 10, 0, 0), contiguous(20, 40, 2, 3)), list.sublist(time));
		assertEquals(Arrays.<PacketRange>asList(contiguous(5, 10, 0, 0), contiguous(20, 30, 2, 3)), list.getPacketRangeListWithinLimits(time));
		// [0, 10) ends where [10, 20) would start, so it is not in it
		assertTrue(list.sublist(new InclusiveExclusiveTimeRange(10, 20)).isEmpty());
	}

	@Test
	public void mostRecentTimeRangeContainingSeqNosCarriesOnAcrossChunks()
	{
		SequenceRange seq = new SequenceRange(2, 6);
		PacketRangeList<PacketRange> newer = new PacketRangeList<PacketRange>(Arrays.<PacketRange>asList(
				contiguous(100, 130, 4, 6), contiguous(200, 210, 2, 2)));
		// The first call passes a null state. [200, 210) lies after 150 and is not taken even
		// though it holds seq no 2, so [100, 130), with seq nos 4 to 6, is chosen.
		long[] state = newer.continueGetMostRecentTimeRangeContaining(seq, 150, null);
		assertEquals("[100, 130)", newer.makeMostRecentTimeRange(state).toString());
		PacketRangeList<PacketRange> older = new PacketRangeList<PacketRange>(Arrays.<PacketRange>asList(
				contiguous(0, 10, 0, 0), contiguous(80, 100, 2, 3)));
		// The older list continues from the newer list's state. [80, 100) holds seq nos 2 and 3
		// and ends where [100, 130) starts, so the range grows back to [80, 130).
		state = older.continueGetMostRecentTimeRangeContaining(seq, 150, state);
		assertEquals("[80, 130)", older.makeMostRecentTimeRange(state).toString());
		// Seq nos 50 and 51 are in neither range, so no time range is made.
		assertNull(older.makeMostRecentTimeRange(older.continueGetMostRecentTimeRangeContaining(new SequenceRange(50, 51), 150, null)));
	}

	@Test
	public void compressJoinsRangesWithinTheTolerance()
	{
		// The input is unsorted. [0, 10) and [12, 20) are 2 apart, within the tolerance, so they
		// join; [30, 40) is 10 away and stays separate.
		List<InclusiveExclusiveTimeRange> times = PacketRangeHelper.compressPacketRanges(Arrays.<PacketRange>asList(
				contiguous(12, 20, 1, 1), contiguous(0, 10, 0, 0), contiguous(30, 40, 5, 5)), 2);
		assertEquals("[[0, 20), [30, 40)]", times.toString());
	}
}
