/*
 * Frees store space by deleting, across all bands, the cluster with the oldest end time. Each
 * band's current cluster and the caller's excluded clusters are never chosen. Corrupted bands are
 * skipped while the store wraps and trigger a band reindex otherwise. If no cluster qualifies,
 * every band is reindexed and ReindexingStoreException is thrown.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.io.SegmentAllocationException;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.ReindexingStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.StoreOutOfResourcesException;
import ca.syberia.store.ids.ClusterId;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class OldestNotLastClusterStoreWrappingStrategy implements StoreWrappingStrategy {
	public OldestNotLastClusterStoreWrappingStrategy() {
	}

	@Override
	public void makeSpace(BandManager manager, BandId bandIdRequestingSpace, Set<ClusterId> excludeFromDelete)
			throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException {
		Set<BandId> availableBands = manager.getBandIds();
		long oldestTime = Long.MAX_VALUE;
		ClusterIdAndTime oldestCluster = null;
		BandIndex oldestBand = null;
		for (BandId band : availableBands) {
			try {
				BandIndex bandIndex = manager.getBandIndex(band);
				if (bandIndex == null) {
					// cannot delete null, so skip this band.
				} else {
					Set<ClusterId> excludes;
					// When the caller excludes nothing, an immutable singleton avoids copying.
					// Otherwise the caller's set is copied rather than changed.
					if (excludeFromDelete.isEmpty()) {
						excludes = Collections.<ClusterId> singleton(bandIndex.getCurrentClusterId());
					} else {
						excludes = new HashSet<ClusterId>();
						excludes.addAll(excludeFromDelete);
						excludes.add(bandIndex.getCurrentClusterId());
					}
					ClusterIdAndTime clusterInfo = bandIndex.getClusterWithOldestEndTime(excludes);
					// The comparison is strict, so on equal end times the band seen first in
					// iteration order is kept.
					if ((clusterInfo != null) && (clusterInfo.getTime() < oldestTime)) {
						oldestTime = clusterInfo.getTime();
						oldestBand = bandIndex;
						oldestCluster = clusterInfo;
					}
				}
			} catch (CorruptedStoreException e) {
				if (manager.isWrapping()) {
					Log.warning(this, 322, "Store is full, so excluding corrupted band " + band
							+ " from oldest band selection", e);
					// keep looking for another band
					continue;
				} else {
					manager.logCorruptionDiscovered(e);
					manager.startReindex(band, null);
					manager.waitForReindexCompletionThenFreeSegment(bandIdRequestingSpace);
					throw new ReindexingStoreException(e);
				}
			}
		}

		if ((oldestBand == null) || (oldestCluster == null)) {
			if (manager.isReindexInProgress()) {
				throw new StoreOutOfResourcesException("Cannot determine oldest segment!");
			}
			Log.error(this, 82, "Could not determine oldest band of " + availableBands.size()
					+ " available bands.  Reindexing All Bands...");
			manager.startReindex(null, null);
			manager.waitForReindexCompletionThenFreeSegment(bandIdRequestingSpace);
			throw new ReindexingStoreException();
		}

		oldestBand.deleteCluster(oldestCluster.getClusterId());
	}
}
