package ca.syberia.store;

import ca.syberia.io.SegmentAllocationException;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;

import java.io.IOException;
import java.util.List;

/** Interface for implementing functions that take a chunk of
  * a span table.  Typically this represents the portion of
  * the span table in a {@link MetaBandIndex}, as opposed to
  * for all spans in table.
  */
interface SpanTableChunkFunction
{
    /** Evaluate the spans in the given chunk of a span table 
      * (represented by <code>table</code>).
      * @param table the span table.
      * @param chunks the chunk of it that you want to deal with.
      */
    public void evaluate(final BandSpanTable table, List<MetaBandIndex.SpanTableChunk> chunks) throws IOException, SegmentAllocationException, StoreException, TooManyGapsInStoreException, CorruptedStoreException;
    
}
