/*
 * Registry of cluster ids and span table ids keyed by segment number, with one factory per kind.
 * get returns the current id for a segment and creates one with creation number 1 if none exists.
 * create always makes a new id that replaces the old one, with a creation number one higher, so a
 * recreated segment's id no longer equals its earlier id. Negative segment numbers give null.
 */
package ca.syberia.store.ids;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

public class StoreSegmentIds {
	
	private final StoreSegmentIdFactory<ClusterId> m_clusterIds = new StoreSegmentIdFactory<ClusterId>() {		
		@Override
		ClusterId doCreate(int id, int creationId) {
			return new ClusterId(id, creationId);
		}
	};
	private final StoreSegmentIdFactory<SpanTableId> m_spanTableIds = new StoreSegmentIdFactory<SpanTableId>() {		
		@Override
		SpanTableId doCreate(int id, int creationId) {
			return new SpanTableId(id, creationId);
		}
	};
	
	/**
	 * Counts cluster ids only, and reads the map without taking the factory lock.
	 */
	public final int size() {
		return m_clusterIds.size();
	}
	
	/**
	 * After clearing, the next id created for any segment starts again at creation number 1.
	 */
	public synchronized void clear() {
		m_clusterIds.clear();
		m_spanTableIds.clear();
	}
	
	public ClusterId getClusterId(int segmentId) {
		return m_clusterIds.get(segmentId);
	}
	
	public ClusterId createClusterId(int segmentId) {
		return m_clusterIds.create(segmentId);
	}
	
	public SpanTableId getSpanTableId(int segmentId) {
		return m_spanTableIds.get(segmentId);
	}
	
	public SpanTableId createSpanTableId(int segmentId) {
		return m_spanTableIds.create(segmentId);
	}	
	
	@ThreadSafe
	private abstract static class StoreSegmentIdFactory<S extends StoreSegmentId> {
		private final Map<Integer,S> m_ids = new HashMap<>();
		
		StoreSegmentIdFactory() {
		}
		
		int size() {
			return m_ids.size();
		}
		
		synchronized void clear() {
			m_ids.clear();
		}
		
		synchronized S get(int id) {
			// Negative numbers return null before the map is touched, and nothing is created for
			// them.
			if (id < 0) {
				return null;
			}
			// The lookup runs under the same lock as create and clear; a miss creates the id in
			// createIfNotExists.
			S storeSegmentId = m_ids.get(id);
			if (storeSegmentId != null) {
				return storeSegmentId;
			}
			else {
				return createIfNotExists(id);
			}
		}
		
		/**
		 * Called from get while the same reentrant lock is already held.
		 */
		private synchronized S createIfNotExists(int id) {
			S storeSegmentId = m_ids.get(id);
			if (storeSegmentId != null) {
				return storeSegmentId;
			}
			else {
				return create(id);
			}		
		}
		
		// Replaces any existing id for this segment with a new one whose creation id is one higher
		synchronized S create(int id) {
			if (id < 0) {
				return null;
			}
			S storeSegmentId = m_ids.get(id);
			// e.g. if segment 7 currently has creation number 2, the new id is (7,3); a segment
			// never seen before gets (7,1).
			int creationId = 1;
			if (storeSegmentId != null) {
				creationId = storeSegmentId.getCreationId() + 1;
			}
			S newStoreSegmentId = doCreate(id, creationId);
			m_ids.put(id, newStoreSegmentId);
			return newStoreSegmentId;
		}	
		
		/**
		 * Builds the concrete id type for this factory.
		 */
		abstract S doCreate(int id, int creationId);
	}
}
