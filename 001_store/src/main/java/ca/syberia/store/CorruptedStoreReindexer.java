package ca.syberia.store;

import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.ReindexingStoreException;

/**
 * Called when a store is found to be corrupted, to rebuild its index.
 */
public interface CorruptedStoreReindexer
    {
    /**
     * Starts reindexing a corrupted store.
     * 
     * @param exc the exception which occurred
     * @param logNum the number the corruption is logged under
     * @throws ReindexingStoreException
     */
    void startReindex(CorruptedStoreException exc, int logNum) throws ReindexingStoreException;
    }
