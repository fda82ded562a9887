package ca.syberia.range;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Time ranges in nanoseconds, kept sorted and merged: adding a range that overlaps or touches
 * others joins them into one. Ranges are handed out as InclusiveExclusiveTimeRange; empty ranges
 * are not kept.
 */
public class TimeRangeList extends LongRangeList implements Iterable<TimeRange>
{
	public TimeRangeList()
	{
		super();
	}

	public TimeRangeList(int a_capacity)
	{
		super(a_capacity);
	}

	public TimeRangeList(LongRangeList a_other)
	{
		super(a_other);
	}

	public TimeRangeList(List<TimeRange> a_ranges)
	{
		super(a_ranges.size());
		// Goes through merge, so empty ranges are dropped and the input order does not matter.
		addAll(a_ranges);
	}

	public Iterator<TimeRange> iterator()
	{
		return new Iterator<TimeRange>()
		{
			private int m_next;

			public boolean hasNext()
			{
				return m_next < size();
			}

			public TimeRange next()
			{
				if (!hasNext())
				{
					throw new NoSuchElementException();
				}
				return get(m_next++);
			}
		};
	}

	private TimeRange get(int a_index)
	{
		// Stored ends are already exclusive, because merge passes getEndExclusive. An instant t
		// added earlier comes back as [t, t + 1).
		return new InclusiveExclusiveTimeRange(getStart(a_index), getEnd(a_index));
	}

	/**
	 * Collection.toArray semantics: the given array is used if big enough (with a null after the
	 * last range when longer), otherwise a new one is made.
	 */
	public TimeRange[] toArray(TimeRange[] a_array)
	{
		TimeRange[] result = a_array.length >= size() ? a_array : Arrays.copyOf(a_array, size());
		for (int i = 0; i < size(); i++)
		{
			result[i] = get(i);
		}
		if (result.length > size())
		{
			result[size()] = null;
		}
		return result;
	}

	/**
	 * @return the earliest start, or Long.MAX_VALUE when the list is empty
	 */
	public long getMinStart()
	{
		// The list is kept sorted, so index 0 holds the earliest start.
		return size() == 0 ? Long.MAX_VALUE : getStart(0);
	}

	/**
	 * @return the latest end, or Long.MIN_VALUE when the list is empty
	 */
	public long getMaxEnd()
	{
		// Because the ranges are merged and sorted, the last one ends latest.
		return size() == 0 ? Long.MIN_VALUE : getEnd(size() - 1);
	}

	/**
	 * Same as merge: the list stays sorted and merged whatever order ranges come in.
	 */
	public void add(TimeRange a_range)
	{
		merge(a_range);
	}

	public void merge(TimeRange a_range)
	{
		if (!a_range.isEmpty())
		{
			// The exclusive end gives an instant one nanosecond, so [5, 5) is stored as [5, 6) and
			// joins a neighbour starting at 6.
			mergeRange(a_range.getStart(), a_range.getEndExclusive());
		}
	}

	public void addAll(TimeRangeList a_other)
	{
		mergeAll(a_other);
	}

	public void addAll(List<TimeRange> a_ranges)
	{
		for (TimeRange range : a_ranges)
		{
			merge(range);
		}
	}

	/**
	 * True if any range of the list overlaps the given one.
	 */
	public boolean containsAny(TimeRange a_range)
	{
		// Tests against the exclusive end, so an instant that lies inside a stored range counts as
		// overlapping.
		return !a_range.isEmpty() && overlaps(a_range.getStart(), a_range.getEndExclusive());
	}
}
