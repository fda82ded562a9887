/*
 * Gap-range processor whose processRanges and combine declare no checked exceptions, not even
 * CorruptedStoreException.
 */
package ca.syberia.store.handler.availability;

import ca.syberia.range.GapRange;

import java.util.List;

public interface PacketGapsProcessor<V> extends CheckedPacketGapsProcessor<V,Exception> {
	@Override
	V processRanges(List<GapRange> ranges);
	@Override
	V combine(V result, V other);
}
