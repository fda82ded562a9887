/*
 * Checked availability processor whose range type is fixed to PacketRange.
 */
package ca.syberia.store.handler.availability;

import ca.syberia.range.PacketRange;

public interface CheckedAvailableRangesProcessor<V,E extends Exception> extends CheckedAvailabilityProcessor<PacketRange,V,E> {

}
