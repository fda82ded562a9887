/*
 * Packet-range processor whose processRanges and combine declare no checked exceptions, not even
 * CorruptedStoreException.
 */
package ca.syberia.store.handler.availability;

import ca.syberia.range.PacketRange;

import java.util.List;

public interface AvailableRangesProcessor<V> extends CheckedAvailableRangesProcessor<V,Exception> {
	@Override
	V processRanges(List<PacketRange> ranges);
	@Override
	V combine(V result, V other);
}
