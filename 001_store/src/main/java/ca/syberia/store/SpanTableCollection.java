/*
 * Walks one band's span tables from the band index's current table backward, following each
 * table's previous-file id until that id is null. A corrupted store found while getting the
 * current table triggers a reindex and gives an empty iteration; other failures become
 * StoreException. reverseIterator builds the whole chain first, so it returns the oldest table
 * first.
 */
package ca.syberia.store;

import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

class SpanTableCollection implements Iterable<BandSpanTable>
{
    private final BandIndex m_bandIndex;
    private final CorruptedStoreReindexer m_reindexer;

    SpanTableCollection(final BandIndex bandIndex, final CorruptedStoreReindexer reindexer)
    {
        m_bandIndex = bandIndex;
        m_reindexer = reindexer;
    }

    final BandIndex getBandIndex()
    {
        return m_bandIndex;
    }
    
    public Iterator<BandSpanTable> iterator()
    {
        return new SpanTableIterator();
    }

    public Iterator<BandSpanTable> reverseIterator()
    {
        // Each table is added at the front, so a chain read as C, B, A comes back as A, B, C, and
        // every table in the chain is loaded before the first one is returned.
        final LinkedList<BandSpanTable> tables = new LinkedList<>();
        for (final BandSpanTable table : this)
        {
            tables.addFirst(table);
        }
        
        return tables.iterator();
    }

    class SpanTableIterator implements Iterator<BandSpanTable>
    {
        private BandSpanTable m_next;
        
        SpanTableIterator()
        {
            final BandIndex bandIndex = getBandIndex();

            try
            {
                if (bandIndex.hasCurrentSpanTable())
                {
                    m_next = bandIndex.getCurrentSpanTable();
                }
                else
                {
                    m_next = null;
                }
            }
            catch (StoreException e)
            {
                // StoreException is rethrown unchanged so that the generic catch below does not
                // wrap it a second time.
                throw e;
            }
            catch (CorruptedStoreException e)
            {
                // The band id is attached before reindexing starts; m_next stays null, so this
                // iterator yields nothing.
                e.setBandId(bandIndex.getBandId());
                getReindexer().startReindex(e, 3376);
            }
            catch (Exception e)
            {
                Log.warning(this, 1, "Cannot iterate over span tables", e); 
                throw new StoreException("Could not get current span table", e);
            }
        }

        @Override
        public boolean hasNext()
        {
            return m_next != null;
        }

        @Override
        public BandSpanTable next()
        {
            if (m_next == null)
            {
                throw new NoSuchElementException();
            }
            
            final BandSpanTable result = m_next;
            // A null previous-file id marks the oldest table; otherwise the previous table is
            // fetched now, one lookup per call to next.
            if (m_next.getPrevFileId() == null)
            {
                m_next = null;
            }
            else
            {
                try
                {
                    m_next = getBandIndex().getSpanTable(m_next.getPrevFileId());
                }
                catch (StoreException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    // The message is built before m_next is cleared because it reads m_next; after
                    // the throw, hasNext returns false.
                    final String message = "Could not get next " + m_next.getPrevFileId();
                    m_next = null;
                    throw new StoreException(message, e);
                }
            }
                
            return result;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
        
    }

    CorruptedStoreReindexer getReindexer()
    {
        return m_reindexer;
    }
}
