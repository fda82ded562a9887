/*
 * Keeps a time-bounded in-memory window of packets, ordered by start time, in a linked list that
 * is created on first use. add places each packet at the tail, at the head, or at a position found
 * by walking back from the tail, then trims from the head so the gap between the oldest and newest
 * end times stays under the limit in seconds, with packet times treated as nanoseconds. The query
 * methods read the head and tail for bounds and scan the whole list to pick packets by time range,
 * sequence range or both. Every public method is synchronized on the instance, so the list is only
 * touched under that lock.
 */
package ca.syberia.store;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class BandCache
{
	/**
	 * Default window length in seconds; add multiplies the limit by 1,000,000,000, so packet times
	 * are in nanoseconds.
	 */
	static final int DEFAULT_CACHE_LIMIT = 120;

	/**
	 * Window length in seconds; a value below 1 turns caching off, and add then returns false.
	 */
	private int m_cacheLimit;
	/**
	 * Null until getCache first creates it; kept sorted by packet start time, with the oldest at
	 * the head.
	 */
	private LinkedList<NPPacket> m_cache;

	/**
	 * Largest end time among packets accepted by add; the bound getters read the list tail instead
	 * of this field.
	 */
	private long m_mostRecentTime = 0;

	private void setDefault ()
	{
		m_cacheLimit = DEFAULT_CACHE_LIMIT;
	}

	BandCache ()
	{
		setDefault ();
	}

	/**
	 * A limit below 1 also empties any existing list, so setTimeLimit(0) drops all packets, and
	 * later adds are refused until a positive limit is set.
	 */
	public synchronized void setTimeLimit (int secondsUpTo)
	{
		m_cacheLimit = secondsUpTo;

		if (m_cacheLimit < 1)
		{
			if (m_cache != null)
			{
				m_cache.clear ();
			}
		}
	}

	public synchronized long getMostRecentTime ()
	{
		// end time of the last cached packet
		List<NPPacket> cache = getCache ();

		if (cache.isEmpty ())
		{
			// -1 is the empty-cache result shared by the four bound getters, and isCached compares
			// against it directly.
			return -1;
		}
		else
		{
			return getCache ().getLast ().getEndTime ();
		}
	}

	public synchronized long getOldestTime ()
	{
		// start time of the first cached packet
		List<NPPacket> cache = getCache ();

		if (cache.isEmpty ())
		{
			return -1;
		}
		else
		{
			return getCache ().getFirst ().getTime ();
		}
	}

	public synchronized int getMostRecentSeqNo ()
	{
		List<NPPacket> cache = getCache ();

		if (cache.isEmpty ())
		{
			return -1;
		}
		else
		{
			return getCache ().getLast ().getSeqNo ();
		}
	}

	/**
	 * On an empty cache both bounds are -1, so the answer then depends only on how the range
	 * relates to -1.
	 */
	public synchronized boolean isCached (TimeRange time)
	{
		/*
		 * cached if the range contains the oldest or most recent time,
		 * or lies between them
		 */
		return time.contains (getOldestTime ())
				|| time.contains (getMostRecentTime ())
				|| (time.getStart () >= getOldestTime () && time.getEnd () <= getMostRecentTime ());
	}

	/**
	 * Unlike the time check, the end may reach one past the newest sequence number, so a range
	 * ending at newest + 1 still counts when its start is at or after the oldest.
	 */
	public synchronized boolean isCached (SequenceRange sequenceRange)
	{
		/*
		 * cached if the range contains the oldest or most recent sequence number,
		 * or lies between them
		 */
		return sequenceRange.contains (
				getOldestSeqNo ()) || sequenceRange.contains (
						getMostRecentSeqNo ()) || (sequenceRange.getStart () >= getOldestSeqNo ()
								&& sequenceRange.getEnd () <= getMostRecentSeqNo () + 1);
	}

	public synchronized int getOldestSeqNo ()
	{
		List<NPPacket> cache = getCache ();

		if (cache.isEmpty ())
		{
			return -1;
		}
		else
		{
			return getCache ().getFirst ().getSeqNo ();
		}
	}

	/**
	 * Creates the list on first use, so callers never get null, even before any add.
	 */
	private synchronized LinkedList<NPPacket> getCache ()
	{
		if (m_cache == null)
		{
			m_cache = new LinkedList<NPPacket> ();
		}
		return m_cache;
	}

	// return true if added or already cached
	public synchronized boolean add (NPPacket packet)
	{
		if (m_cacheLimit < 1)
		{
			// no caching
			return false;
		}

		LinkedList<NPPacket> cache = getCache ();

		boolean isAdded = false;

		// Accepts only packets starting after the newest end time minus the window; with a 120 s
		// limit and a newest end of 300e9 ns, a packet starting at 180e9 ns or earlier is
		// rejected. On an empty cache the newest end is -1, so the threshold is negative.
		if (packet.getTime () > getMostRecentTime () - (m_cacheLimit * 1000000000L))
		{
			// A packet starting at or after the tail's end time is appended without any duplicate
			// check.
			if (packet.getTime () >= getMostRecentTime ())
			{
				cache.addLast (packet);
				isAdded = true;
			}
			else if (packet.getTime () >= getOldestTime ())
			{
				// Walks back from the tail, so packets near the newest end find their slot
				// quickly; header equality is the only duplicate test, and it is done only on this
				// path.
				ListIterator<NPPacket> it = cache.listIterator (cache.size ());
				while (it.hasPrevious ())
				{
					NPPacket compare = it.previous ();
					if (packet.getHeader ().equals (compare.getHeader ()))
					{
						// duplicate packet, already cached
						return true;
					}

					// A packet starting with the oldest one, but not the same packet, goes after the
					// head once the walk reaches it.
					if (packet.getTime () > compare.getTime () || !it.hasPrevious ())
					{
						// previous() left the cursor before compare, and next() steps back over it
						// so that add inserts just after compare.
						it.next ();
						it.add (packet);

						isAdded = true;
						break;
					}
				}
			}
			else
			{
				// The packet starts before the head's start time, so it becomes the new head;
				// removeOldData below may drop it again if its end time is too old.
				cache.addFirst (packet);
				isAdded = true;
			}

			if (isAdded)
			{
				if (packet.getEndTime () > m_mostRecentTime)
				{
					m_mostRecentTime = packet.getEndTime ();
				}

				isAdded = true;
			}

			// Trims after insertion, measuring from the tail, so a late-ending append can push old
			// packets out.
			removeOldData (cache);
		}

		return isAdded;
	}

	public synchronized boolean isEmpty ()
	{
		return getCache ().isEmpty ();
	}

	public synchronized int numPackets ()
	{
		return getCache ().size ();
	}

	public synchronized boolean contains (NPPacket packet)
	{
		return getCache ().contains (packet);
	}

	public synchronized void clear ()
	{
		getCache ().clear ();
	}

	public synchronized List<NPPacket> getMostRecentData (long timeRange)
	{
		long mostRecentTime = getMostRecentTime ();

		// The upper bound is one past the newest end time so that this time itself falls inside
		// the range; on an empty cache the result is an empty list.
		return getUsingTime (new InclusiveExclusiveTimeRange(mostRecentTime - timeRange, mostRecentTime + 1));
	}

	/**
	 * Scans every packet for the greatest start time rather than reading the tail; on ties the
	 * first packet met is kept, and an empty cache gives null.
	 */
	public synchronized NPPacket getMostRecentPacket ()
	{
		long mostRecentTime = Long.MIN_VALUE;
		NPPacket mostRecentPacket = null;

		for (NPPacket packet : getCache ())
		{
			if (packet.getTime () > mostRecentTime)
			{
				mostRecentTime = packet.getTime ();
				mostRecentPacket = packet;
			}
		}

		return mostRecentPacket;
	}

	/**
	 * Builds a fresh list in cache order on each call, holding the same packet objects the cache
	 * holds.
	 */
	public synchronized List<NPPacket> getUsingTime (TimeRange timeRange)
	{
		List<NPPacket> result = new ArrayList<NPPacket> ();

		LinkedList<NPPacket> cache = getCache ();
		if (!cache.isEmpty ())
		{
			for (NPPacket packet : cache)
			{
				// also accept packets ending exactly at the range end
				if (timeRange.contains (packet.getTime ())
						|| timeRange.contains (packet.getEndTime ())
						|| (timeRange.getEnd () == packet.getEndTime ()))
				{
					result.add (packet);
				}
			}
		}

		return result;
	}

	public synchronized List<NPPacket> getUsingSequence (SequenceRange sequenceRange)
	{
		List<NPPacket> result = new ArrayList<NPPacket> ();

		final LinkedList<NPPacket> cache = getCache ();
		if (!cache.isEmpty ())
		{
			for (NPPacket packet : cache)
			{
				if (sequenceRange.contains (packet.getSeqNo ()))
				{
					result.add (packet);
				}
			}
		}

		return result;
	}

	/*
	 * packets must be in the sequence range and have their start or end
	 * within the time range
	 */
	public synchronized List<NPPacket> getUsingSequenceAndTime (SequenceRange sequenceRange, TimeRange timeRange)
	{
		// A null sequence range falls back to a time-only query, and a null or undefined time
		// range falls back to a sequence-only query.
		if (sequenceRange == null)
		{
			return getUsingTime (timeRange);
		}
		if (timeRange == null || timeRange.isUndefined ())
		{
			return getUsingSequence (sequenceRange);
		}

		List<NPPacket> result = new ArrayList<NPPacket> ();

		final List<NPPacket> cache = getCache ();
		if (!cache.isEmpty ())
		{
			for (NPPacket packet : cache)
			{
				if (sequenceRange.contains (packet.getSeqNo ()))
				{
					if (timeRange.contains (packet.getTime ())
							|| timeRange.contains (packet.getEndTime ()))
					{
						result.add (packet);
					}
				}
			}
		}

		return result;
	}

	private synchronized boolean removeOldData (LinkedList<NPPacket> cache)
	{
		boolean result = false;

		if (!cache.isEmpty ())
		{
			long mostRecent = cache.getLast ().getEndTime ();

			// Drops head packets while the gap between the newest and oldest end times, truncated
			// to whole seconds, is at least the limit: with limit 120, end times of 180e9 and
			// 300e9 ns give 120 and the head goes, while 180.5e9 gives 119 and it stays. Because
			// add only gets here with a limit of at least 1, the tail itself is never removed.
			while (((mostRecent - cache.getFirst ().getEndTime ()) / 1000000000L) >= m_cacheLimit)
			{
				cache.removeFirst ();
			}
		}

		return result;
	}

}
