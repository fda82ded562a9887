package ca.syberia.range;

import java.util.Arrays;

/**
 * Sorted list of disjoint half-open long ranges [start, end). Adding a range merges it with every
 * range it overlaps or touches, so [0, 10) and [10, 20) become [0, 20).
 */
public class LongRangeList
{
	private long[] m_starts;
	private long[] m_ends;
	private int m_size;

	protected LongRangeList()
	{
		this(4);
	}

	protected LongRangeList(int a_capacity)
	{
		// At least 1, so growth by doubling never stays at 0.
		m_starts = new long[Math.max(a_capacity, 1)];
		m_ends = new long[m_starts.length];
	}

	protected LongRangeList(LongRangeList a_other)
	{
		m_starts = Arrays.copyOf(a_other.m_starts, Math.max(a_other.m_size, 1));
		m_ends = Arrays.copyOf(a_other.m_ends, m_starts.length);
		m_size = a_other.m_size;
	}

	public int size()
	{
		return m_size;
	}

	final long getStart(int a_index)
	{
		return m_starts[a_index];
	}

	final long getEnd(int a_index)
	{
		return m_ends[a_index];
	}

	/**
	 * Adds [a_start, a_end), merging it with the ranges it overlaps or touches.
	 */
	final void mergeRange(long a_start, long a_end)
	{
		// ends are sorted as the ranges are disjoint: find the first range ending at or after a_start
		int low = 0;
		int high = m_size;
		while (low < high)
		{
			int mid = (low + high) >>> 1;
			// < rather than <=, so a range ending exactly at a_start is found and the two touching
			// ranges merge.
			if (m_ends[mid] < a_start)
			{
				low = mid + 1;
			}
			else
			{
				high = mid;
			}
		}
		long start = a_start;
		long end = a_end;
		int last = low;
		// <=, so a range starting exactly at the new end merges too.
		while (last < m_size && m_starts[last] <= end)
		{
			start = Math.min(start, m_starts[last]);
			end = Math.max(end, m_ends[last]);
			last++;
		}
		// Nothing overlaps or touches: insert at low, growing the arrays and shifting entries as
		// needed.
		if (last == low)
		{
			if (m_size == m_starts.length)
			{
				m_starts = Arrays.copyOf(m_starts, m_size * 2);
				m_ends = Arrays.copyOf(m_ends, m_size * 2);
			}
			System.arraycopy(m_starts, low, m_starts, low + 1, m_size - low);
			System.arraycopy(m_ends, low, m_ends, low + 1, m_size - low);
			m_size++;
		}
		else
		{
			// ranges low..last-1 collapse into the one at low
			System.arraycopy(m_starts, last, m_starts, low + 1, m_size - last);
			System.arraycopy(m_ends, last, m_ends, low + 1, m_size - last);
			// Merging [5, 25) into [0, 10) [20, 30) [40, 50) gives low 0 and last 2; one entry is
			// removed, leaving [0, 30) [40, 50).
			m_size -= last - low - 1;
		}
		m_starts[low] = start;
		m_ends[low] = end;
	}

	/**
	 * Adds every range of the other list as by mergeRange.
	 */
	final void mergeAll(LongRangeList a_other)
	{
		for (int i = 0; i < a_other.m_size; i++)
		{
			mergeRange(a_other.m_starts[i], a_other.m_ends[i]);
		}
	}

	/**
	 * True if some range holds all of [a_start, a_end).
	 */
	final boolean containsAll(long a_start, long a_end)
	{
		// Starts are sorted, so the scan stops at the first range starting after a_start.
		for (int i = 0; i < m_size && m_starts[i] <= a_start; i++)
		{
			if (m_ends[i] >= a_end)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True if some range shares at least one value with [a_start, a_end).
	 */
	final boolean overlaps(long a_start, long a_end)
	{
		// Touching is not overlapping: [0, 10) does not overlap [10, 20).
		for (int i = 0; i < m_size && m_starts[i] < a_end; i++)
		{
			if (m_ends[i] > a_start)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < m_size; i++)
		{
			buffer.append(i == 0 ? "[" : " [").append(m_starts[i]).append(", ").append(m_ends[i]).append(')');
		}
		return buffer.toString();
	}
}
