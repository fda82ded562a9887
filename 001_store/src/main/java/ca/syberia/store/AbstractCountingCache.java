package ca.syberia.store;

import ca.syberia.util.statistics.StatisticsHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A cache of values keyed by what getKey gives for them, which counts its requests and misses.
 * Whether it is thread safe depends on the map it is given.
 */
abstract class AbstractCountingCache<K, V>
{
	private final Map<K, V> m_cache;
	private final AtomicLong m_requests = new AtomicLong();
	private final AtomicLong m_misses = new AtomicLong();

	AbstractCountingCache(final Map<K, V> cache)
	{
		m_cache = cache;
	}

	protected abstract K getKey(V value);

	/**
	 * Returns the cached value, or null on a miss; either way it counts as a request.
	 */
	public V get(final K key)
	{
		final V value = m_cache.get(key);
		// Counted after the lookup. A key mapped to null counts as a miss, the same as an absent
		// key.
		m_requests.incrementAndGet();
		if (value == null)
		{
			m_misses.incrementAndGet();
		}
		return value;
	}

	public void add(final V value)
	{
		// The key comes from the value, so a value whose key is already present replaces the older
		// one.
		m_cache.put(getKey(value), value);
	}

	public boolean contains(final K key)
	{
		// Unlike get, this is not counted as a request.
		return m_cache.containsKey(key);
	}

	public void remove(final K key)
	{
		m_cache.remove(key);
	}

	/**
	 * Only the values are cleared; the request and miss counts keep running.
	 */
	public void clear()
	{
		m_cache.clear();
	}

	public int size()
	{
		return m_cache.size();
	}

	Map<K, V> getCache()
	{
		return m_cache;
	}

	/**
	 * The share of requests that hit, then the number of misses, e.g. "75% hits, 5 misses".
	 */
	public String getHitPercentage()
	{
		// The two counters are read one after the other, so under concurrent gets they may come
		// from slightly different moments.
		final long requests = m_requests.get();
		final long misses = m_misses.get();
		return StatisticsHelper.getPercent(requests - misses, requests) + " hits, " + misses + " misses";
	}

	/**
	 * Misses and hits out of all requests, in that order; subclasses add their own entries after them.
	 */
	Map<String, String> getStatistics()
	{
		final long requests = m_requests.get();
		final long misses = m_misses.get();
		// Insertion order is kept, so Misses comes before Hits, followed by any entries added by
		// subclasses.
		final Map<String, String> statistics = new LinkedHashMap<>();
		statistics.put("Misses", StatisticsHelper.getIsOf(misses, requests));
		statistics.put("Hits", StatisticsHelper.getIsOf(requests - misses, requests));
		return statistics;
	}
}
