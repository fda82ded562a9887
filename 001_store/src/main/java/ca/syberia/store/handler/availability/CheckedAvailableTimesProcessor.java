/*
 * Checked availability processor whose range type is fixed to TimeRange.
 */
package ca.syberia.store.handler.availability;

import ca.syberia.range.TimeRange;

public interface CheckedAvailableTimesProcessor<V,E extends Exception> extends CheckedAvailabilityProcessor<TimeRange,V,E> {

}
