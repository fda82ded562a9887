/*
 * Checks how PacketRangeList builds an AvailabilitySummary of available time per fixed interval,
 * and how AvailabilitySummary.combine joins the summaries of adjacent spans. With bridging on, a
 * time tear between consecutive seq nos counts as available time. Results are read through
 * assertAvailable, which looks for the count array in the summary's text.
 */
package ca.syberia.range;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class AvailabilitySummaryTest
{
	@Test
	public void availableTimeIsCountedPerIntervalAndTimeTearsOptionallyBridged()
	{
		PacketRangeList<PacketRange> list = new PacketRangeList<PacketRange>(Arrays.<PacketRange>asList(
				new ContiguousPacketRange(5, 25, 0, 1), new ContiguousPacketRange(30, 35, 2, 2)));
		TimeRange overall = list.getOverallTime();
		// With intervals of 10 over [0, 40), [5, 25) gives 5, 10 and 5 to the first three
		// intervals and [30, 35) gives 5 to the last. The tear [25, 30) has no missing seq no, so
		// bridging adds its 5 to the third interval.
		assertAvailable(new long[] { 5, 10, 5, 5 }, list.getAvailabilitySummary(overall, new AvailabilitySummary.AvailabilitySummaryParameters(0, 40, 10, false)));
		assertAvailable(new long[] { 5, 10, 10, 5 }, list.getAvailabilitySummary(overall, new AvailabilitySummary.AvailabilitySummaryParameters(0, 40, 10, true)));
	}

	private static void assertAvailable(long[] a_expected, AvailabilitySummary a_summary)
	{
		// Relies on toString showing the counts as Arrays.toString prints them; the full text is
		// also the failure message.
		assertTrue(a_summary.toString(), a_summary.toString().contains(Arrays.toString(a_expected)));
	}

	@Test
	public void combineJoinsAdjacentSummariesAndBridgesATearBetweenThem()
	{
		PacketRangeList<PacketRange> first = new PacketRangeList<PacketRange>(Arrays.<PacketRange>asList(new ContiguousPacketRange(0, 15, 0, 0)));
		PacketRangeList<PacketRange> second = new PacketRangeList<PacketRange>(Arrays.<PacketRange>asList(new ContiguousPacketRange(25, 40, 1, 1)));
		AvailabilitySummary a = first.getAvailabilitySummary(null, new AvailabilitySummary.AvailabilitySummaryParameters(0, 20, 10, true));
		AvailabilitySummary b = second.getAvailabilitySummary(null, new AvailabilitySummary.AvailabilitySummaryParameters(20, 40, 10, true));
		// Without bridging the two arrays are joined as they are. With bridging, the tear [15, 25)
		// adds 5 to each middle interval, and EMPTY_SUMMARY placed between the two summaries does
		// not stop that.
		assertAvailable(new long[] { 10, 5, 5, 10 }, AvailabilitySummary.combine(false, a, b));
		assertAvailable(new long[] { 10, 10, 10, 10 }, AvailabilitySummary.combine(true, a, AvailabilitySummary.EMPTY_SUMMARY, b));
	}
}
