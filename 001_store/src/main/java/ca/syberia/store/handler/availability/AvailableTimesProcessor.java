/*
 * Time-range processor whose processRanges and combine declare no checked exceptions, not even
 * CorruptedStoreException.
 */
package ca.syberia.store.handler.availability;

import ca.syberia.range.TimeRange;

import java.util.List;

public interface AvailableTimesProcessor<V> extends CheckedAvailableTimesProcessor<V,Exception> {
	@Override
	V processRanges(List<TimeRange> ranges);
	@Override
	V combine(V result, V other);
}
