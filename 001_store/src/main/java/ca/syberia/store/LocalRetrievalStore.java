/*
 * Adds a store directory and file prefix to RetrievalStore.
 */
package ca.syberia.store;

public interface LocalRetrievalStore extends RetrievalStore {
    public String getStoreDirectory();

    public String getFilePrefix();
}
