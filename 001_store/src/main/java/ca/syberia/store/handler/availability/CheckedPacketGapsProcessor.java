/*
 * Checked availability processor whose range type is fixed to GapRange.
 */
package ca.syberia.store.handler.availability;

import ca.syberia.range.GapRange;

public interface CheckedPacketGapsProcessor<V,E extends Exception> extends CheckedAvailabilityProcessor<GapRange,V,E> {

}
