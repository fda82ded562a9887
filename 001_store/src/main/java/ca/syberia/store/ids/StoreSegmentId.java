/*
 * Identifies a store segment by segment number and creation number, and orders such ids.
 */
package ca.syberia.store.ids;

public interface StoreSegmentId extends Comparable<StoreSegmentId> {
	int getSegmentId();
	int getCreationId();
}
