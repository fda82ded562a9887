/*
 * Counts the time gaps among available packet ranges, and combine adds the counts from separate
 * calls. An empty or single-range list gives zero without building a PacketRangeList.
 */
package ca.syberia.store.handler.availability;

import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;

import java.util.List;

public final class NumTimeGapsBuilder implements AvailableRangesProcessor<Integer> {
	@Override
	public Integer combine(Integer result, Integer other) {
		return result + other;
	}
	@Override
	public Integer processRanges(List<PacketRange> availableRanges) {
		if (availableRanges.isEmpty() || availableRanges.size() == 1) {
			return 0;
		}
		
		return new PacketRangeList(availableRanges).getTimeGaps().size();
	}
}
