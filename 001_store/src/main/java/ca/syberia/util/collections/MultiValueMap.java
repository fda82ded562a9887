package ca.syberia.util.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map from a key to one or more values, in insertion order. Thread-safe; iterators and key sets
 * are snapshots.
 */
public class MultiValueMap<K, V>
{
	private final Map<K, List<V>> m_map = new LinkedHashMap<>();

	/**
	 * Adds a_value to the values of a_key.
	 */
	public synchronized void put(K a_key, V a_value)
	{
		// Most keys hold one value, hence the capacity of 1.
		m_map.computeIfAbsent(a_key, key -> new ArrayList<>(1)).add(a_value);
	}

	/**
	 * @return the first value of a_key, or null if it has none
	 */
	public synchronized V get(K a_key)
	{
		final List<V> values = m_map.get(a_key);
		// No list is ever empty: one is created only to add a value, and remove drops the whole
		// key.
		return values == null ? null : values.get(0);
	}

	public synchronized Iterator<V> getValues(K a_key)
	{
		final List<V> values = m_map.get(a_key);
		// A copy, so the iterator is unaffected by later puts and needs no lock.
		return values == null ? Collections.<V>emptyIterator() : new ArrayList<>(values).iterator();
	}

	public synchronized boolean isMultiValue(K a_key)
	{
		final List<V> values = m_map.get(a_key);
		return values != null && values.size() > 1;
	}

	public synchronized Set<K> keySet()
	{
		return new LinkedHashSet<>(m_map.keySet());
	}

	/**
	 * Removes a_key and all its values.
	 */
	public synchronized void remove(K a_key)
	{
		m_map.remove(a_key);
	}
}
