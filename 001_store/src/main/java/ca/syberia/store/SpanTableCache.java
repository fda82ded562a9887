/*
 * Holds band span tables in a least-recently-used cache keyed by span table id, with a capacity of
 * 1024 unless another maximum is passed in. When the cache drops a table, the table's header is
 * written with true. A failed write is only logged as a warning, so the eviction still completes
 * and the exception does not reach the cache.
 */
package ca.syberia.store;

import ca.syberia.store.ids.SpanTableId;
import ca.syberia.util.Log;
import ca.syberia.util.collections.CountCacheDumpStrategy;
import ca.syberia.util.collections.LeastRecentlyUsedCache;

import java.io.IOException;

class SpanTableCache extends AbstractCountingCache<SpanTableId, BandSpanTable>
{
    private static final int NUM_SPAN_TABLES_TO_CACHE_PER_BAND = 1024;

    SpanTableCache()
    {
        this(NUM_SPAN_TABLES_TO_CACHE_PER_BAND);
    }

    SpanTableCache(final int max)
    {
    	super(new LeastRecentlyUsedCache<>(new SpanTableCacheFullStrategy(max)));
    }
    
    @Override
    protected SpanTableId getKey(final BandSpanTable value)
    {
        // The key comes from the value itself, so a table is always cached under its own span
        // table id.
        return value.getSpanTableId();
    }

    private final static class SpanTableCacheFullStrategy extends CountCacheDumpStrategy<SpanTableId, BandSpanTable>
    {
        public SpanTableCacheFullStrategy(final int max)
        {
            super(max);
        }

        @Override
        public void objectRemoved(final SpanTableId key,
            final BandSpanTable spanTable)
        {
            // The parent's removal bookkeeping runs before the header write, so it happens even if
            // the write fails.
            super.objectRemoved(key, spanTable);
            
            try
            {
                spanTable.writeHeader(true);
            }
            catch (IOException e)
            {
                Log.warning(this, 55, "Error writing header to close " + spanTable, e);
            }
        }
        
    }
}
