/*
 * Segment id whose toString label is "SpanTable".
 */
package ca.syberia.store.ids;

public class SpanTableId extends AbstractStoreSegmentId {
	SpanTableId(int id, int creationId) {
		super(id,creationId);
	}
	@Override
	protected String getLabel() {
		return "SpanTable";
	}
}
