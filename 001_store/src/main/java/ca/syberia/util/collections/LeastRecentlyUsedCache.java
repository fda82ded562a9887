package ca.syberia.util.collections;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered map that, before adding an entry its strategy says will not fit, evicts
 * least-recently-used entries until it fits (or the cache is empty). The strategy is told of
 * every entry added, removed and evicted through put, remove and clear. Not thread-safe;
 * callers synchronize.
 */
public class LeastRecentlyUsedCache<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	private final CacheFullStrategy<K, V> m_strategy;

	public LeastRecentlyUsedCache(CacheFullStrategy<K, V> a_strategy)
	{
		// The true flag orders by access, so iteration starts with the least recently used entry.
		super(16, 0.75f, true);
		m_strategy = a_strategy;
	}

	public CacheFullStrategy<K, V> getStrategy()
	{
		return m_strategy;
	}

	/**
	 * Replacing a value counts as removing the old one and adding the new one; putting the same
	 * value again only marks it as used.
	 */
	@Override
	public V put(K a_key, V a_value)
	{
		final boolean existed = containsKey(a_key);
		// super.get also marks a_key as most recently used.
		final V old = super.get(a_key);
		if (existed)
		{
			// Identity, not equals: an equal but distinct value is still replaced and reported to
			// the strategy.
			if (old == a_value)
			{
				return old;
			}
			super.remove(a_key);
			m_strategy.objectRemoved(a_key, old);
		}
		// Checking isEmpty lets a value that never fits still go into an empty cache instead of
		// looping.
		while (!isEmpty() && !m_strategy.willFit(a_value))
		{
			final Map.Entry<K, V> evicted = removeLeastRecentlyUsed();
			if (evicted == null)
			{
				break;
			}
			m_strategy.objectRemoved(evicted.getKey(), evicted.getValue());
		}
		super.put(a_key, a_value);
		m_strategy.objectAdded(a_key, a_value);
		return old;
	}

	@Override
	@SuppressWarnings("unchecked")
	public V remove(Object a_key)
	{
		if (!containsKey(a_key))
		{
			return null;
		}
		final V value = super.remove(a_key);
		// The strategy hears of a removal only when a key was actually present.
		m_strategy.objectRemoved((K) a_key, value);
		return value;
	}

	@Override
	public void clear()
	{
		super.clear();
		// The strategy resets its measure in one call rather than hearing of each entry.
		m_strategy.cleared();
	}

	/**
	 * Removes the least-recently-used entry, without telling the strategy (the caller does).
	 *
	 * @return the removed entry, or null if empty
	 */
	protected Map.Entry<K, V> removeLeastRecentlyUsed()
	{
		final Iterator<Map.Entry<K, V>> it = entrySet().iterator();
		if (!it.hasNext())
		{
			return null;
		}
		final Map.Entry<K, V> eldest = it.next();
		it.remove();
		return eldest;
	}
}
