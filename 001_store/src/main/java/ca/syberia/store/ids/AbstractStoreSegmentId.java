/*
 * Base class for store segment ids, each made of a segment number and a creation number. Equality,
 * ordering and hashing use only those two numbers. Subclasses supply the label used by toString.
 */
package ca.syberia.store.ids;

abstract class AbstractStoreSegmentId implements StoreSegmentId {
	private final int m_segmentId;
	private final int m_creationId;
	/**
	 * Volatile, so a deletion marked on one thread is seen by others. It has no effect on
	 * equality.
	 */
	private volatile boolean m_deleted = false;
	
	public AbstractStoreSegmentId(int id, int creationId) {
		m_segmentId = id;
		m_creationId = creationId;
	}
	
	protected abstract String getLabel();
	
	@Override
	public final int getSegmentId() {
		return m_segmentId;
	}
	
	@Override
	public final int getCreationId() {
		return m_creationId;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Accepts any StoreSegmentId, so ids of different subclasses with the same two numbers are
		// equal.
		if (obj instanceof StoreSegmentId) {
			StoreSegmentId that = (StoreSegmentId)obj;
			return getSegmentId() == that.getSegmentId()
					&& getCreationId() == that.getCreationId();
		}
		else {
			return false;
		}
	}
	
	@Override
	public int compareTo(StoreSegmentId that) {
		// Sorts by segment number first and breaks ties with the creation number, e.g. (2,5) comes
		// before (3,1), and (3,1) before (3,2).
		if (getSegmentId() > that.getSegmentId()) {
			return 1;
		}
		else if (getSegmentId() < that.getSegmentId()) {
			return -1;
		}
		if (getCreationId() > that.getCreationId()) {
			return 1;
		}
		else if (getCreationId() < that.getCreationId()) {
			return -1;
		}
		else {
			return 0;
		}
	}
	
	@Override
	public final int hashCode() {
		// The product of the two numbers, e.g. both (2,3) and (3,2) hash to 6.
		return getSegmentId() * getCreationId();
	}
	
	@Override
	public String toString() {
		return getLabel() +" #"+getSegmentId()+'('+getCreationId()+')';
	}
	
	public final boolean isDeleted() {
		return m_deleted;
	}
	
	public final void setDeleted() {
		m_deleted = true;
	}
}
