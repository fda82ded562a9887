package ca.syberia.util.collections;

/**
 * Limits a cache to getMaxCacheSize() entries; subclasses may compute the maximum dynamically.
 */
public class CountCacheDumpStrategy<K, V> implements CacheFullStrategy<K, V>
{
	private final int m_maxCacheSize;
	private int m_count = 0;

	/**
	 * For subclasses overriding getMaxCacheSize().
	 */
	public CountCacheDumpStrategy()
	{
		// With a maximum of 0, willFit is always false, so a LeastRecentlyUsedCache using it keeps
		// at most one entry.
		this(0);
	}

	public CountCacheDumpStrategy(int a_maxCacheSize)
	{
		m_maxCacheSize = a_maxCacheSize;
	}

	public int getMaxCacheSize()
	{
		return m_maxCacheSize;
	}

	@Override
	public void objectAdded(K a_key, V a_value)
	{
		m_count++;
	}

	@Override
	public void objectRemoved(K a_key, V a_value)
	{
		m_count--;
	}

	@Override
	public boolean willFit(V a_value)
	{
		// Counts entries, ignoring a_value; called before the add, hence the strict comparison.
		return m_count < getMaxCacheSize();
	}

	@Override
	public void cleared()
	{
		m_count = 0;
	}
}
