/*
 * Frees store space by deleting the cluster with the oldest end time across all bands. A band
 * whose only cluster would be the oldest is dropped from the candidates. In that case, its whole
 * data source may be picked for deletion instead. If no band can be chosen, every band is
 * reindexed and ReindexingStoreException is thrown. Timing and the number of selection passes are
 * recorded in the store statistics whether or not the call succeeds.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.io.SegmentAllocationException;
import ca.syberia.range.InconsistentPacketRangeException;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.InvalidSpanException;
import ca.syberia.store.exception.ReindexingStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.StoreOutOfResourcesException;
import ca.syberia.store.ids.ClusterId;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.StringHelper;
import ca.syberia.util.Time;
import ca.syberia.util.TimingBreakdown;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OldestClusterWithDataSourceStoreWrappingStrategy implements StoreWrappingStrategy {
	private static final String LOG_MESSAGE_COULD_NOT_DETERMINE_CLUSTER_WITH_OLDEST_END_TIME_FOR = "Could not determine cluster with oldest end time for ";

	public OldestClusterWithDataSourceStoreWrappingStrategy() {
	}

	@Override
	public void makeSpace(BandManager manager, BandId bandIdRequestingSpace, Set<ClusterId> excludeFromDelete)
			throws StoreException, IOException, SegmentAllocationException, CorruptedStoreException {
		long startMark = MonotonicTime.mark();
		int foundBandsDiscarded = 0;
		try {
			TimingBreakdown breakdown = new TimingBreakdown("Make Space");

			// O(n) where n is number of bands
			ClusterId clusterIdToDelete = null;
			InstrumentId dataSourceToDelete = null;
			BandIndex bandIndexWithOldestClusterEndTime = null;
			Map<BandId, ClusterIdAndTime> availableBands = getClusterWithOldestEndTimesForBands(manager,
					bandIdRequestingSpace, excludeFromDelete, breakdown);

			long oldestClusterEndTimeNanos = Long.MAX_VALUE;

			// The loop ends only after a pass takes the non-null branch and either keeps a cluster
			// id or picks a data source. Example: band A's oldest end time is 100 but it has one
			// cluster left and shares the requester's data source, so A is discarded. Band B at
			// 200 with several clusters then wins the next pass.
			while (clusterIdToDelete == null && dataSourceToDelete == null) {
				// Reset on each pass so that values from a band removed in the last pass do not
				// carry over.
				oldestClusterEndTimeNanos = Long.MAX_VALUE;
				bandIndexWithOldestClusterEndTime = null;
				for (Map.Entry<BandId, ClusterIdAndTime> entry : availableBands.entrySet()) {
					ClusterIdAndTime clusterAndOldestTime = entry.getValue();
					long bandOldestClusterEndTime = clusterAndOldestTime.getTime();
					if (bandOldestClusterEndTime < oldestClusterEndTimeNanos) {
						oldestClusterEndTimeNanos = bandOldestClusterEndTime;
						clusterIdToDelete = clusterAndOldestTime.getClusterId();
						bandIndexWithOldestClusterEndTime = manager.getBandIndex(entry.getKey());
					}
				}

				// Also reached when no band was a candidate from the start, or when every
				// candidate has been discarded.
				if (bandIndexWithOldestClusterEndTime == null) {
					if (manager.isReindexInProgress()) {
						throw new StoreOutOfResourcesException("Cannot determine oldest segment!");
					}
					Log.error(
							this,
							82,
							"Could not determine oldest band of " + manager.getBandIds().size()
									+ " available bands.  Reindexing All Bands...");
					manager.startReindex(null, null);
					manager.waitForReindexCompletionThenFreeSegment(bandIdRequestingSpace);
					throw new ReindexingStoreException();
				} else {
					BandId bandWithOldestClusterEndTime = bandIndexWithOldestClusterEndTime.getBandId();
					InstrumentId dataSource = bandWithOldestClusterEndTime.getDataSource();
					if (bandIndexWithOldestClusterEndTime.isOnlyOneClusterLeft()) {
						if (canDeleteDataSource(bandWithOldestClusterEndTime, bandIdRequestingSpace)
								&& isAllBandInDataSourceOneCluster(manager, dataSource)) {
							dataSourceToDelete = dataSource;
						}
						// Cleared so the loop runs again. It stops only if dataSourceToDelete was
						// set.
						clusterIdToDelete = null;
						availableBands.remove(bandIndexWithOldestClusterEndTime.getBandId());
						foundBandsDiscarded++;
					}
				}
			}

			// The loop exits only through the non-null branch, so the band index is set here.
			if (Log.isVerbose()) {
				Log.verbose(
						this,
						5,
						bandIndexWithOldestClusterEndTime.getBandId() + " has " + clusterIdToDelete
								+ " with oldest end time: "
								+ DateFormats.getISO8601WithNanos().formatNanos(oldestClusterEndTimeNanos)
								+ ", and ignored " + foundBandsDiscarded + " bands ("
								+ bandIndexWithOldestClusterEndTime.getNumUsedSegments() + " used segments)");
			}

			breakdown.recordStepCompletion("done finding " + clusterIdToDelete + " to delete");

			if (dataSourceToDelete != null) {
				manager.delete(dataSourceToDelete);
				breakdown.recordStepCompletion("Deleting entire data source " + dataSourceToDelete);
			} else {
				bandIndexWithOldestClusterEndTime.deleteCluster(clusterIdToDelete);
				breakdown.recordStepCompletion("Deleting " + clusterIdToDelete + " from "
						+ bandIndexWithOldestClusterEndTime.getBandId());
			}
			// Checks the whole operation against a 30 second limit; steps under 500 ms are left out
			// of the warning.
			breakdown.checkTotalTime(Time.secondsToMillis(30), 500);
		} finally {
			// Counts selection passes: one for each discarded band plus the final pass.
			manager.getStatistics().completedMakeSpace(MonotonicTime.elapsedMillis(startMark),
					(foundBandsDiscarded + 1));
		}
	}

	/**
	 * Skips bands that excludeBandFromPossibleDeletion rejects. A band with no cluster outside the
	 * exclude set is logged and left out. An inconsistent packet range becomes a StoreException
	 * and an invalid span becomes a CorruptedStoreException. A corrupted band is skipped while the
	 * store is wrapping. Otherwise that band is reindexed and ReindexingStoreException is thrown.
	 */
	private Map<BandId, ClusterIdAndTime> getClusterWithOldestEndTimesForBands(BandManager manager,
			BandId bandIdRequestingSpace, Set<ClusterId> excludeFromDelete, TimingBreakdown breakdown)
			throws IOException, SegmentAllocationException, CorruptedStoreException {
		Map<BandId, ClusterIdAndTime> availableBands = new HashMap<BandId, ClusterIdAndTime>(manager.getBandIds()
				.size());
		for (BandId band : manager.getBandIds()) {
			BandIndex bandIndex = manager.getBandIndex(band);
			if (excludeBandFromPossibleDeletion(bandIndex)) {
				continue;
			}
			try {
				ClusterIdAndTime clusterWithOldestEndTime = getClusterWithOldestEndTime(bandIndex, excludeFromDelete);

				if (clusterWithOldestEndTime == null) {
					Log.warning(this, 142,
							bandIndex.getBandId()
									+ " cannot determine cluster with oldest end time while excluding "
									+ StringHelper.join(",", excludeFromDelete));
				} else {
					availableBands.put(band, clusterWithOldestEndTime);
				}
				breakdown.recordStepCompletion("Getting oldest cluster end time for " + band);
			} catch (InconsistentPacketRangeException e) {
				throw new StoreException(LOG_MESSAGE_COULD_NOT_DETERMINE_CLUSTER_WITH_OLDEST_END_TIME_FOR + band, e);
			} catch (InvalidSpanException e) {
				throw new CorruptedStoreException(LOG_MESSAGE_COULD_NOT_DETERMINE_CLUSTER_WITH_OLDEST_END_TIME_FOR
						+ band, e);
			} catch (CorruptedStoreException e) {
				if (manager.isWrapping()) {
					Log.warning(this, 322, "Store is full, so excluding corrupted band " + band
							+ " from oldest band selection", e);
					// keep looking for another band
				} else {
					manager.logCorruptionDiscovered(e);
					manager.startReindex(band, null);
					manager.waitForReindexCompletionThenFreeSegment(bandIdRequestingSpace);
					throw new ReindexingStoreException(e);
				}
			}
		}
		return availableBands;
	}

	/**
	 * Rejects bands with no index, and meta bands that are down to their last cluster.
	 */
	private boolean excludeBandFromPossibleDeletion(BandIndex bandIndex) throws InvalidSpanException,
			CorruptedStoreException, IOException {
		return (bandIndex == null)
				|| (bandIndex.getBandId().isMeta() && bandIndex.isOnlyOneClusterLeft());
	}

	/**
	 * Also returns true when the data source has no band indexes.
	 */
	private boolean isAllBandInDataSourceOneCluster(BandManager manager, InstrumentId dataSourceToDelete)
			throws InvalidSpanException, CorruptedStoreException, IOException {
		for (BandIndexNode node : manager.getBandIndexesFromDataSource(dataSourceToDelete)) {
			if (!node.getIndex().isOnlyOneClusterLeft()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Meta bands never qualify. A request never deletes its own data source, but a request with no
	 * band may delete any non-meta data source.
	 */
	private boolean canDeleteDataSource(BandId bandWithOldestClusterEndTime, BandId bandIdRequestingSpace) {
		if (bandWithOldestClusterEndTime.isMeta()) {
			return false;
		}
		return (bandIdRequestingSpace == null || !bandWithOldestClusterEndTime.getDataSource().equals(
				bandIdRequestingSpace.getDataSource()));
	}

	private ClusterIdAndTime getClusterWithOldestEndTime(BandIndex bandIndex, Set<ClusterId> excludeFromDelete)
			throws IOException, StoreException, CorruptedStoreException, SegmentAllocationException {
		return bandIndex.getClusterWithOldestEndTime(excludeFromDelete);
	}
}
