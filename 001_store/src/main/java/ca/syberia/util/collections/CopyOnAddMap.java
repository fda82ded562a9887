package ca.syberia.util.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map for many readers and rare writers: each change copies the current contents into a new map
 * that replaces it, so reads take no lock and iterate over a snapshot that never changes. Only
 * the methods overridden here see the contents: the views (keySet, values) are read-only
 * snapshots, and the map changes through put and remove.
 */
public class CopyOnAddMap<K, V> extends HashMap<K, V>
{
	/**
	 * The inherited HashMap storage stays empty; every overridden method reads m_map instead.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Volatile so readers see a fully built copy as soon as it replaces the previous one.
	 */
	private volatile Map<K, V> m_map;

	public CopyOnAddMap(int a_initialCapacity)
	{
		m_map = new HashMap<>(a_initialCapacity);
	}

	@Override
	public int size()
	{
		return m_map.size();
	}

	@Override
	public boolean isEmpty()
	{
		return m_map.isEmpty();
	}

	@Override
	public V get(Object a_key)
	{
		return m_map.get(a_key);
	}

	@Override
	public boolean containsKey(Object a_key)
	{
		return m_map.containsKey(a_key);
	}

	@Override
	public synchronized V put(K a_key, V a_value)
	{
		final Map<K, V> copy = new HashMap<>(m_map);
		final V old = copy.put(a_key, a_value);
		m_map = copy;
		return old;
	}

	@Override
	public synchronized V remove(Object a_key)
	{
		// An absent key returns without copying the map.
		if (!m_map.containsKey(a_key))
		{
			return null;
		}
		final Map<K, V> copy = new HashMap<>(m_map);
		final V old = copy.remove(a_key);
		m_map = copy;
		return old;
	}

	@Override
	public Set<K> keySet()
	{
		// A view of the current map; a later put or remove replaces m_map and does not show up
		// here.
		return Collections.unmodifiableSet(m_map.keySet());
	}

	@Override
	public Collection<V> values()
	{
		return Collections.unmodifiableCollection(m_map.values());
	}
}
