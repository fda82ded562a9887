package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.ids.ClusterId;

import java.io.IOException;
import java.util.Set;

/**
 * Decides which cluster to delete when the store is full, so that a band can have a new segment.
 */
public interface StoreWrappingStrategy
{
	/**
	 * Frees space by deleting a cluster, never one of excludeFromDelete.
	 * 
	 * @param bandIdRequestingSpace the band that needs the space, or null for any
	 */
	void makeSpace(BandManager manager, BandId bandIdRequestingSpace, Set<ClusterId> excludeFromDelete)
			throws StoreException, IOException, CorruptedStoreException;
}
