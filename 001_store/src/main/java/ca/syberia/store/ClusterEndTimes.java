package ca.syberia.store;

import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.ids.ClusterId;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * Provides clusterId and time for the end of each cluster.
 *
 * The end time of the current cluster is kept separately from the others.
 *
 */
@NotThreadSafe
class ClusterEndTimes
{

	/**
	 * null means the times have not been loaded yet; updates before loading are ignored.
	 */
	private volatile SortedSet<ClusterIdAndTime> m_clusterEndTimesExcludingCurrentCluster;

	private volatile ClusterIdAndTime m_currentClusterEndTime;


	public void update(final long time, final ClusterId clusterId)
	{
        //only tracked once the end times have been loaded
        if (m_clusterEndTimesExcludingCurrentCluster != null)
        {
        	if (m_currentClusterEndTime == null)
        	{
        		m_currentClusterEndTime = new ClusterIdAndTime(clusterId, time);
        	}
            else if (!m_currentClusterEndTime.getClusterId().equals(clusterId))
            {
            	//moving on the next cluster, save last time
            	m_clusterEndTimesExcludingCurrentCluster.add(m_currentClusterEndTime);
            	m_currentClusterEndTime = new ClusterIdAndTime(clusterId, time);
            }
            else if (time > m_currentClusterEndTime.getTime())
			{
            	//later ts for same cluster
            	m_currentClusterEndTime.setTime(time);
            }
        }
        //else not loaded yet.
	}

	/**
	 * Forces a reload from the index on the next read.
	 */
	public void clear()
	{
		m_clusterEndTimesExcludingCurrentCluster = null;
		m_currentClusterEndTime = null;
	}

    /**
     * Loads the end times from the index on first use.
     *
     * @return Copy of the end times, including the current cluster's.
     * @throws StoreException Any other problem
     * @throws CorruptedStoreException Cluster index was corrupt
     * @throws IOException Cluster index IO problem
     */
    public final SortedSet<ClusterIdAndTime> getClustersEndTimes(final BandIndex bandIndex)
	throws StoreException, IOException, CorruptedStoreException
    {
    	if (m_clusterEndTimesExcludingCurrentCluster == null)
    	{
    		final long startMark = MonotonicTime.mark();
        	// Read before the set is made, so a failed read leaves the times unloaded for a retry.
        	final Map<ClusterId, Long> endTimes = bandIndex.getClusterEndTimesMap();
    	    m_clusterEndTimesExcludingCurrentCluster = new TreeSet<ClusterIdAndTime>();

        	for(final Map.Entry<ClusterId, Long> entry : endTimes.entrySet())
        	{
        		final ClusterId clusterId = entry.getKey();
        		final long endTime = entry.getValue().longValue();
        		ClusterIdAndTime clusterAndTime = new ClusterIdAndTime(clusterId, endTime);

            	//current cluster's end time is kept separately
            	if (bandIndex.isCurrentCluster(clusterId))
        		{

            		m_currentClusterEndTime = clusterAndTime;
        		}
            	else
            	{
                	m_clusterEndTimesExcludingCurrentCluster.add(clusterAndTime);
            	}
        	}

            if (Log.isDebug())
            {
                Log.debug(this, 69, bandIndex.getLabel() + " loaded cluster end times in " + MonotonicTime.elapsedMillis(startMark) + "ms");
            }
    	}

    	// A copy is returned so callers cannot change the tracked set, with the current cluster
    	// merged in.
    	SortedSet<ClusterIdAndTime> result = new TreeSet<ClusterIdAndTime>(m_clusterEndTimesExcludingCurrentCluster);
    	if (m_currentClusterEndTime != null)
    	{
    		result.add(m_currentClusterEndTime);
    	}

    	return result;
     }

	public void removeClusterEndTime(final ClusterId clusterIdDeleted)
	{
		if (m_clusterEndTimesExcludingCurrentCluster != null)
		{
			final Iterator<ClusterIdAndTime> it = m_clusterEndTimesExcludingCurrentCluster.iterator();

			while (it.hasNext())
			{
				final ClusterIdAndTime next = it.next();
				if (next.getClusterId().equals(clusterIdDeleted))
				{
					it.remove();
					// Stops after the first match, on the expectation that each cluster id appears
					// once.
					break;
				}
			}

			if (m_currentClusterEndTime != null
				&& m_currentClusterEndTime.getClusterId().equals(clusterIdDeleted))
			{
				m_currentClusterEndTime = null;
			}

	    }
	    //else Not loaded yet so nothing to remove
	}
}
