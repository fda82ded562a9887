package ca.syberia.range;

/**
 * Sorted, merged list of sequence number ranges, each start inclusive and end exclusive as in
 * SequenceRange: adding (5, 6) then (6, 7) gives the one range (5, 7).
 */
public class IntRangeList
{
	private final LongRangeList m_ranges;

	public IntRangeList()
	{
		m_ranges = new LongRangeList();
	}

	public IntRangeList(int a_capacity)
	{
		m_ranges = new LongRangeList(a_capacity);
	}

	public IntRangeList(IntRangeList a_other)
	{
		// A copy, so later adds to either list leave the other alone.
		m_ranges = new LongRangeList(a_other.m_ranges);
	}

	/**
	 * Adds the range, merging it with those it overlaps or adjoins; an empty range is ignored.
	 */
	public void add(SequenceRange a_range)
	{
		// An empty or reversed range such as (5, 5) adds nothing.
		if (a_range.getEnd() > a_range.getStart())
		{
			m_ranges.mergeRange(a_range.getStart(), a_range.getEnd());
		}
	}

	public void addAll(IntRangeList a_other)
	{
		m_ranges.mergeAll(a_other.m_ranges);
	}

	/**
	 * True if one range holds every number from a_first to a_last inclusive.
	 */
	boolean containsAll(int a_first, int a_last)
	{
		// The inclusive last becomes an exclusive end as a long, so an a_last of Integer.MAX_VALUE
		// does not wrap.
		return m_ranges.containsAll(a_first, (long) a_last + 1);
	}

	@Override
	public String toString()
	{
		return m_ranges.toString();
	}
}
