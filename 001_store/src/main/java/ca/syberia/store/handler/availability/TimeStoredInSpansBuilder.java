/*
 * Adds up end time minus start time of every BandSpan passed to handle, giving the total stored
 * time through getTimeStored. handle always returns zero.
 */
package ca.syberia.store.handler.availability;

import ca.syberia.range.PacketRangeHandler;
import ca.syberia.store.spans.BandSpan;
import ca.syberia.util.LongCounter;

public class TimeStoredInSpansBuilder implements PacketRangeHandler<BandSpan> {
	private final LongCounter m_result = new LongCounter(0L);
	
	@Override
	public int handle(BandSpan span) {
		m_result.increment(span.getEndTime() - span.getStartTime());
		return 0;
	}
	
	public long getTimeStored() {
		return m_result.get();
	}
}
