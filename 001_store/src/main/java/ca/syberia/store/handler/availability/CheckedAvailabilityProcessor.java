/*
 * Reduces a list of ranges to a result of type V and merges two results. processRanges may also
 * throw CorruptedStoreException.
 */
package ca.syberia.store.handler.availability;

import ca.syberia.range.Range;
import ca.syberia.store.exception.CorruptedStoreException;

import java.util.List;

public interface CheckedAvailabilityProcessor<T extends Range,V,E extends Exception> {
	V processRanges(List<T> ranges) throws CorruptedStoreException, E;
	V combine(V result, V other) throws E;
}
