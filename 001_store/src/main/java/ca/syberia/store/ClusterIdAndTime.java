/*
 * Pairs a cluster id with a time in nanoseconds, identified by the cluster alone but ordered by
 * the time.
 */
package ca.syberia.store;

import ca.syberia.store.ids.ClusterId;
import ca.syberia.util.DateFormats;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class ClusterIdAndTime implements Comparable<ClusterIdAndTime>
    {
    private final ClusterId m_clusterId;
    /**
     * Volatile so a time changed with setTime is seen by other threads that read it.
     */
    private volatile long m_time;

    ClusterIdAndTime(ClusterId clusterId, long timeNanos)
        {
        m_clusterId = clusterId;
        m_time = timeNanos;
        }

    ClusterId getClusterId()
        {
        return m_clusterId;
        }

    long getTime()
        {
        return m_time;
        }

    void setTime(long time)
        {
        m_time = time;
        }
    
    @Override
    public int hashCode()
        {
        return m_clusterId.hashCode();
        }

    @Override
    public boolean equals(Object obj)
        {
        return m_clusterId.equals(((ClusterIdAndTime)obj).m_clusterId);
        }

    /**
     * Orders only by time while equals looks only at the cluster id, so two different clusters
     * with the same time compare as 0 yet are not equal.
     */
    public int compareTo(ClusterIdAndTime that)
        {
        return (getTime() < that.getTime()) ? -1 : (getTime() == that.getTime()) ? 0 : 1;
        }

    @Override
    public String toString()
        {
        return DateFormats.getISO8601WithNanos().formatNanos(m_time) + ' ' + m_clusterId.toString();
        }
    }
