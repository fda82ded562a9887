package ca.syberia.util.collections;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class LeastRecentlyUsedCacheTest
{
	/**
	 * A full cache evicts the least recently used entry (a get counts as use) and tells the
	 * strategy of each eviction and removal.
	 */
	@Test
	public void evictsLeastRecentlyUsedThroughTheStrategy()
	{
		final List<String> removed = new ArrayList<>();
		// A count strategy of 2 lets the cache hold at most two entries.
		final LeastRecentlyUsedCache<String, Integer> cache = new LeastRecentlyUsedCache<>(new CountCacheDumpStrategy<String, Integer>(2)
		{
			@Override
			public void objectRemoved(String a_key, Integer a_value)
			{
				super.objectRemoved(a_key, a_value);
				removed.add(a_key);
			}
		});
		cache.put("a", 1);
		cache.put("b", 2);
		cache.get("a");
		// The get made "b" the least recently used, so "c" evicts it.
		cache.put("c", 3);
		assertEquals(Arrays.asList("b"), removed);
		// keySet runs from least to most recently used.
		assertEquals(Arrays.asList("a", "c"), new ArrayList<>(cache.keySet()));

		cache.put("a", 10); // replacing is a removal and an addition, evicting nothing more
		cache.remove("c");
		cache.put("d", 4);
		// The removal of "c" is reported like an eviction. Replacing "a" reported "a".
		assertEquals(Arrays.asList("b", "a", "c"), removed);
		assertEquals(Arrays.asList("a", "d"), new ArrayList<>(cache.keySet()));

		cache.clear();
		// After clear, two entries fit again without eviction.
		cache.put("e", 5);
		cache.put("f", 6);
		assertEquals(2, cache.size());
	}

	/**
	 * A subclass may choose its own victim, as ClusterCache prefers clusters without an index
	 * (here: odd values) and falls back to the least recently used; the strategy still sees each
	 * eviction.
	 */
	@Test
	public void overriddenEvictionChoiceIsFollowed()
	{
		final CountCacheDumpStrategy<String, Integer> strategy = new CountCacheDumpStrategy<>(2);
		final LeastRecentlyUsedCache<String, Integer> cache = new LeastRecentlyUsedCache<String, Integer>(strategy)
		{
			@Override
			protected Map.Entry<String, Integer> removeLeastRecentlyUsed()
			{
				// Iteration starts at the least recently used entry.
				final Iterator<Map.Entry<String, Integer>> it = entrySet().iterator();
				while (it.hasNext())
				{
					final Map.Entry<String, Integer> entry = it.next();
					if (entry.getValue() % 2 == 1)
					{
						it.remove();
						return entry;
					}
				}
				return super.removeLeastRecentlyUsed();
			}
		};
		cache.put("a", 2);
		cache.put("b", 3);
		// "b" is odd, so it goes, although "a" is older.
		cache.put("c", 4);
		assertEquals(Arrays.asList("a", "c"), new ArrayList<>(cache.keySet()));
		cache.put("d", 6);
		// With only even values left it falls back to least recently used: "d" evicts "a", "e"
		// evicts "c".
		cache.put("e", 8);
		assertEquals(Arrays.asList("d", "e"), new ArrayList<>(cache.keySet()));
		// The strategy counts the cache full, so nothing more fits.
		assertFalse(strategy.willFit(10));
	}
}
