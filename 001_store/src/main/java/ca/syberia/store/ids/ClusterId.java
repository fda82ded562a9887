/*
 * Segment id whose toString label is "Cluster".
 */
package ca.syberia.store.ids;

public class ClusterId extends AbstractStoreSegmentId {
	ClusterId(int id, int creationId) {
		super(id,creationId);
	}
	@Override
	protected String getLabel() {
		return "Cluster";
	}
}
