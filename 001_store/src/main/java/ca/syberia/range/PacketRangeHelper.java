package ca.syberia.range;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers on packet ranges.
 */
public class PacketRangeHelper
{
	private PacketRangeHelper()
	{
	}

	/**
	 * Joins the times of ranges no more than a_timeGapToleranceNanos apart: ranges [0, 10) and
	 * [12, 20) give [0, 20) with a tolerance of 2 or more and stay apart below that.
	 */
	public static List<InclusiveExclusiveTimeRange> compressPacketRanges(List<? extends PacketRange> a_ranges, long a_timeGapToleranceNanos)
	{
		// A sorted copy, so the caller's list keeps its order.
		List<PacketRange> ranges = new ArrayList<PacketRange>(a_ranges);
		ranges.sort(PacketRangeList.ORDER);
		List<InclusiveExclusiveTimeRange> result = new ArrayList<InclusiveExclusiveTimeRange>();
		InclusiveExclusiveTimeRange current = null;
		for (PacketRange range : ranges)
		{
			long rangeEnd = AbstractPacketRange.getEndExclusive(range);
			// A range starting before current ends gives a negative difference and always joins;
			// the max stops a range lying inside current from shortening it.
			if (current != null && range.getStartTime() - current.getEnd() <= a_timeGapToleranceNanos)
			{
				current = new InclusiveExclusiveTimeRange(current.getStart(), Math.max(current.getEnd(), rangeEnd));
				result.set(result.size() - 1, current);
			}
			else
			{
				current = new InclusiveExclusiveTimeRange(range.getStartTime(), rangeEnd);
				result.add(current);
			}
		}
		return result;
	}
}
