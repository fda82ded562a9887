/*
 * Caches lists of band spans per span table chunk in a least-recently-used map whose limit grows
 * with the number of bands. Reads, writes, removal and both clears lock on the map itself. Hit,
 * miss, put-timing and replacement counters feed getStatistics. Clearing by span table and cluster
 * edits cached lists in place to drop one cluster's spans, without evicting entries.
 */
package ca.syberia.store;

import ca.syberia.store.ids.ClusterId;
import ca.syberia.store.ids.SpanTableId;
import ca.syberia.store.spans.BandSpan;
import ca.syberia.util.PropertyHelper;
import ca.syberia.util.collections.CountCacheDumpStrategy;
import ca.syberia.util.collections.LeastRecentlyUsedCache;
import ca.syberia.util.statistics.StatisticsHelper;
import ca.syberia.util.statistics.TimeStatistics;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
/** Cache used to hold chunks of span tables (lists of {@link BandSpan}s from
  *span tables.), and in particular, the index from
  * {@link MetaBandIndex.SpanTableChunk}s to
  *lists of {@link BandSpan}s.
  */
public class SpanTableChunkCache
{
    private static final String PROPERTY_MAX_CHUNKS_PER_BAND = "store.cache_chunks_per_band";
    /**
     * Read once when the class loads; the property must be strictly positive and defaults to 80.
     */
    static final int MAX_CHUNKS_PER_BAND = PropertyHelper.getStrictlyPositiveIntegerProperty(
            PROPERTY_MAX_CHUNKS_PER_BAND, 80);

    @GuardedBy("m_cache")
    private final LeastRecentlyUsedCache<MetaBandIndex.SpanTableChunkKey, List<BandSpan>> m_cache;
    /**
     * These two counters are updated after the lock is released and are used only for statistics.
     */
    private long m_count = 0;
    private long m_misses = 0;
    @GuardedBy("m_cache")
    private final TimeStatistics m_puts = new TimeStatistics("Puts");
    @GuardedBy("m_cache")
    private long m_replacements = 0;

    public SpanTableChunkCache(final StoreStatistics stats)
    {
        m_cache = new LeastRecentlyUsedCache<>(
                new CountCacheDumpStrategy<MetaBandIndex.SpanTableChunkKey, List<BandSpan>>()
                {

                    @Override
                    public int getMaxCacheSize()
                    {
                        // Recomputed on every call, so the limit follows the current band count;
                        // for example, 3 bands times 80 gives 240 chunks.
                        return stats.getNumBands() * MAX_CHUNKS_PER_BAND;
                    }

                });
    }

    public List<BandSpan> get(final MetaBandIndex.SpanTableChunkKey chunk)
    {
        final List<BandSpan> result;
        synchronized (m_cache)
        {
            result = m_cache.get(chunk);
        }
        
        m_count++;
        if (result == null)
        {
            m_misses++;
        }
        
        return result;
    }

    public void put(final MetaBandIndex.SpanTableChunk chunk, final List<BandSpan> spans,
            final long millisToBuild)
    {
        synchronized (m_cache)
        {
            // A null list is still stored as a value, but only a non-null list records put timing,
            // and it counts as a replacement when put returns a non-null previous list.
            final List<BandSpan> existing = m_cache.put(chunk, spans);
            if (spans != null)
            {
                m_puts.completed(millisToBuild);
                if (existing != null)
                {
                    m_replacements++;
                }
            } 
        }
    }
    
    public void remove(final MetaBandIndex.SpanTableChunkKey chunk)
    {
        synchronized (m_cache)
        {
            m_cache.remove(chunk);
        }
    }

    private int getMaxCacheSize()
    {
        // The cast holds because the constructor always builds the cache with a
        // CountCacheDumpStrategy.
        return ((CountCacheDumpStrategy<MetaBandIndex.SpanTableChunkKey, List<BandSpan>>) m_cache
                .getStrategy()).getMaxCacheSize();
    }

    public Map<String, String> getStatistics()
    {
        final Map<String, String> stats = new LinkedHashMap<>();

        // Hits are derived as count minus misses; for example, 100 gets with 25 null results
        // report 25 of 100 misses and 75 of 100 hits.
        stats.put("Misses", StatisticsHelper.getIsOf(m_misses, m_count));
        stats.put("Hits", StatisticsHelper.getIsOf(m_count - m_misses, m_count));

        final int size = m_cache.size();
        stats.put("Size", StatisticsHelper.getIsOf(size, getMaxCacheSize()));

        m_puts.addStatistics(stats);
        stats.put("Put Replacements", StatisticsHelper.getIsOf(m_replacements, m_puts.getCount()));

        while (true)
        {
            try
            {
                //Not strictly thread-safe, but unlikely to cause exception.
                int totalSpans = 0;
                // The values are read without the lock, so a concurrent change can raise
                // ConcurrentModificationException; the sum then restarts from zero until one full
                // pass succeeds. Null lists count as zero spans.
                for (final List<BandSpan> spans : m_cache.values())
                {
                    totalSpans += spans == null ? 0 : spans.size();
                }
                // The average uses integer division on the size read earlier; for example, 250
                // spans in 3 chunks gives 83, and an empty cache gives 0 instead of dividing by
                // zero.
                stats.put("Spans", StatisticsHelper.NO_DECIMALS.format(totalSpans)
                        + " ("
                        + StatisticsHelper.NO_DECIMALS.format(size == 0 ? 0 : totalSpans / size)
                        + " avg spans per chunk)");
                break;
            }
            catch (final ConcurrentModificationException e)
            {
                //get another one
            }
        }

        return stats;
    }

    public void clear()
    {
        synchronized (m_cache)
        {
            m_cache.clear();
        }
    }

    public void clear(final SpanTableId spanTableId,
            final ClusterId clusterIdToDelete)
    {
        synchronized (m_cache)
        {
            for (final Map.Entry<MetaBandIndex.SpanTableChunkKey, List<BandSpan>> entry : m_cache.entrySet())
            {
                final MetaBandIndex.SpanTableChunkKey chunk = entry.getKey();
                // Only chunks of the given span table are examined, and each matching list must
                // support removal through its iterator.
                if (chunk.getSpanTableId().equals(spanTableId))
                {
                    final List<BandSpan> spans = entry.getValue();

                    if (spans != null && !spans.isEmpty())
                    {
                        final Iterator<BandSpan> it = spans.iterator();
                        while (it.hasNext())
                        {
                            final BandSpan span = it.next();
                            if (span.getClusterId().equals(clusterIdToDelete))
                            {
                                // The entry stays cached even if this empties its list, and an
                                // empty list is not null, so a later get counts it as a hit.
                                it.remove();
                            }
                        }
                    }

                }
            }
        }

    }

}
