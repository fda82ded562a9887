package ca.syberia.util.collections;

/**
 * Decides when a LeastRecentlyUsedCache is full; told of every entry added and removed so it can
 * keep its own measure (count, bytes...).
 */
public interface CacheFullStrategy<K, V>
{
	/**
	 * Called after the entry is in the cache.
	 */
	void objectAdded(K a_key, V a_value);

	/**
	 * Called after an entry was removed or evicted.
	 */
	void objectRemoved(K a_key, V a_value);

	/**
	 * @return true if a_value can be added without evicting anything
	 */
	boolean willFit(V a_value);

	/**
	 * Called after the cache was cleared (without objectRemoved for each entry).
	 */
	void cleared();
}
