/*
 * Caches open clusters by id in a least-recently-used map bounded by the clusters' total file size
 * rather than their count. A full strategy keeps a running byte total through add and remove
 * callbacks and answers whether a new cluster will fit. Eviction takes the first cluster without
 * an index in the map's iteration order, and falls back to the normal least-recently-used choice
 * only when none is found. The map is wrapped as synchronized for the counting base class, and
 * getStatistics reports size use and index coverage from the strategy's counters and the cached
 * values.
 */
package ca.syberia.store;

import ca.syberia.store.ids.ClusterId;
import ca.syberia.util.Bytes;
import ca.syberia.util.Log;
import ca.syberia.util.collections.CacheFullStrategy;
import ca.syberia.util.collections.LeastRecentlyUsedCache;
import ca.syberia.util.statistics.StatisticsHelper;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;

class ClusterCache extends AbstractCountingCache<ClusterId, Cluster>
{
	//Max size of "open" clusters.
	private static final long DEFAULT_MAX_SIZE_OF_CLUSTERS_TO_KEEP = 52428800L;

	private final ClusterCacheFullStrategy m_strategy;

	static ClusterCache create()
	{
		return create(DEFAULT_MAX_SIZE_OF_CLUSTERS_TO_KEEP);
	}

	static ClusterCache create(long max)
	{
		return new ClusterCache(new ClusterLeastRecentlyUsedCache(max));
	}

	private ClusterCache(final ClusterLeastRecentlyUsedCache cache)
	{
		// The strategy is taken from the raw cache before it is hidden behind the synchronized
		// wrapper, which exposes only Map methods.
		super(Collections.synchronizedMap(cache));
		m_strategy = cache.getClusterStrategy();
	}

	public void setMaxSizeOfClustersToCache(long maxSizeOfClustersToCache)
	{
		m_strategy.setMaxSizeOfClustersToCache(maxSizeOfClustersToCache);
	}

	@Override
	protected ClusterId getKey(final Cluster value)
	{
		return value.getClusterId();
	}

	@Override
	Map<String, String> getStatistics()
	{
		final Map<String, String> statistics = super.getStatistics();

		statistics.put(
				"Size",
				StatisticsHelper.getIsOf(
						Bytes.bytesToMegabytes(m_strategy.m_byteCount),
						Bytes.bytesToMegabytes(m_strategy.m_maxSizeOfClustersToCache)
				) + " MB");

		// Iterating the synchronized map's values without holding its lock can throw
		// ConcurrentModificationException while clusters are added or evicted, so the whole count
		// restarts until one pass completes.
		while(true){
			try
			{
				int withIndex = 0;
				long indexSize = 0;

				for (final Cluster cluster : getCache().values())
				{
					if (cluster.hasIndex())
					{
						withIndex++;
						indexSize += cluster.getClusterIndex().size();
					}
				}

				statistics.put("Indexed", StatisticsHelper.getPercent(withIndex, size()));
				// With no indexed clusters the average is reported as 0 instead of dividing by
				// zero.
				statistics.put("Index Avg Size", withIndex == 0 ? "0" : StatisticsHelper.THREE_DECIMALS.format(((double) indexSize) / withIndex));
				
				break;
			}
			catch(ConcurrentModificationException e) { /* Just retry. */ }
		}
		
		return statistics;
	}

	private static final class ClusterCacheFullStrategy implements CacheFullStrategy<ClusterId, Cluster>
	{
		volatile long m_maxSizeOfClustersToCache;

		volatile long m_byteCount = 0;

		volatile ClusterId m_lastRemoved = null;

		public ClusterCacheFullStrategy(final long max)
		{
			m_maxSizeOfClustersToCache = max;
		}

		public void setMaxSizeOfClustersToCache(long maxSizeOfClustersToCache)
		{
			m_maxSizeOfClustersToCache = maxSizeOfClustersToCache;
		}

		@Override
		public void objectAdded(final ClusterId id, final Cluster cluster)
		{
			if (Log.isDebug())
			{
				Log.debug(this, 1, "Cached " + cluster.getLabel());
			}

			// Logs a stack trace when the cluster just evicted is cached again, showing where the
			// reload came from; any other add clears the marker.
			if (m_lastRemoved != null && cluster.getClusterId().equals(m_lastRemoved))
			{
				Log.warning(this, 3, "Uncached and then cached " + m_lastRemoved, new Throwable());
			}

			m_lastRemoved = null;

			// The byte total rises and falls by getFileSize in these callbacks, so willFit
			// compares against the sum of cached file sizes.
			m_byteCount += cluster.getFileSize();
		}

		@Override
		public void objectRemoved(final ClusterId key, final Cluster cluster)
		{
			if (Log.isDebug())
			{
				Log.debug(this, 2, "Uncached " + cluster.getLabel());
			}

			m_lastRemoved = cluster.getClusterId();

			m_byteCount -= cluster.getFileSize();
		}

		public void cleared()
		{
			m_byteCount = 0;
		}

		@Override
		public boolean willFit(final Cluster cluster)
		{
			// With a 50 MiB limit, 49 MiB already cached and a 2 MiB cluster, the sum of 51 MiB
			// exceeds the limit and this returns false.
			return m_byteCount + cluster.getFileSize() <= m_maxSizeOfClustersToCache;
		}
	}

	private static final class ClusterLeastRecentlyUsedCache extends LeastRecentlyUsedCache<ClusterId, Cluster>
	{
		ClusterLeastRecentlyUsedCache(final long max)
		{
			super(new ClusterCacheFullStrategy(max));
		}

		ClusterCacheFullStrategy getClusterStrategy()
		{
			return (ClusterCacheFullStrategy) getStrategy();
		}

		// prefer evicting clusters without an index
		@Override
		protected Map.Entry<ClusterId, Cluster> removeLeastRecentlyUsed()
		{
			// Removes and returns the first unindexed entry in the map's iteration order through
			// the iterator; the base eviction runs only when every cached cluster has an index.
			final Iterator<Map.Entry<ClusterId, Cluster>> it = entrySet().iterator();

			while (it.hasNext())
			{
				final Map.Entry<ClusterId, Cluster> entry = it.next();

				if (!entry.getValue().hasIndex())
				{
					it.remove();

					return entry;
				}
			}

			return super.removeLeastRecentlyUsed();
		}
	}
}
