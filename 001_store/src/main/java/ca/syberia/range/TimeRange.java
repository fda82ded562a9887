package ca.syberia.range;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A half-open time range [start, end) in nanoseconds since the epoch. A range whose end equals its
 * start stands for the single instant at its start, so it contains that instant and overlaps the
 * ranges holding it. A range ending before its start is empty. Ranges are immutable.
 */
public abstract class TimeRange implements Range, Comparable<TimeRange>
{
	private final long m_start;
	private final long m_end;

	protected TimeRange(long a_start, long a_end)
	{
		m_start = a_start;
		m_end = a_end;
	}

	public long getStart()
	{
		return m_start;
	}

	public long getEnd()
	{
		return m_end;
	}

	/**
	 * An instant range (end equal to start) has span 0. An empty range has a negative span.
	 */
	public long getSpan()
	{
		return m_end - m_start;
	}

	public long getSpanMillis()
	{
		// Integer division truncates toward zero: 1999999 ns gives 1 ms.
		return getSpan() / 1000000L;
	}

	/**
	 * Both ends open: a start of Long.MIN_VALUE or -1 and an end of Long.MAX_VALUE or -1, as used
	 * for "no time constraint".
	 */
	public boolean isUndefined()
	{
		return (m_start == Long.MIN_VALUE || m_start == -1L) && (m_end == Long.MAX_VALUE || m_end == -1L);
	}

	public boolean isEmpty()
	{
		return m_end < m_start;
	}

	/**
	 * False: the library's time ranges all leave their end out.
	 */
	public boolean isEndInclusive()
	{
		return false;
	}

	/**
	 * The first instant after the range, counting an instant range as one nanosecond long.
	 */
	final long getEndExclusive()
	{
		return endExclusive(m_start, m_end);
	}

	/**
	 * The first instant after [a_start, a_end), counting an instant (end equal to start) as one
	 * nanosecond long; the open end Long.MAX_VALUE stays as it is.
	 */
	static long endExclusive(long a_start, long a_end)
	{
		// (100, 100) gives 101 and (100, 200) stays 200. Long.MAX_VALUE is left alone so the + 1
		// cannot wrap to Long.MIN_VALUE.
		return a_end == a_start && a_end != Long.MAX_VALUE ? a_end + 1 : a_end;
	}

	public boolean contains(long a_timeNanos)
	{
		// Uses the exclusive end, so the instant range [t, t) contains t and nothing else.
		return !isEmpty() && a_timeNanos >= m_start && a_timeNanos < getEndExclusive();
	}

	public boolean contains(TimeRange a_other)
	{
		return !isEmpty() && !a_other.isEmpty() && a_other.m_start >= m_start && a_other.getEndExclusive() <= getEndExclusive();
	}

	public boolean doesOverlap(TimeRange a_other)
	{
		// Strict comparisons: [0, 10) and [10, 20) do not overlap, although they adjoin.
		return !isEmpty() && !a_other.isEmpty() && m_start < a_other.getEndExclusive() && a_other.m_start < getEndExclusive();
	}

	/**
	 * True if a packet starting at a_timeNanos begins right where this range ends.
	 */
	public boolean isAdjoiningBefore(long a_timeNanos)
	{
		return !isEmpty() && a_timeNanos == getEndExclusive();
	}

	/**
	 * True if this range starts right where something ending at a_timeNanos ends.
	 */
	public boolean isAdjoiningAfter(long a_timeNanos)
	{
		return !isEmpty() && a_timeNanos == m_start;
	}

	/**
	 * The smallest range of this kind covering both; an empty range adds nothing.
	 */
	public TimeRange union(TimeRange a_other)
	{
		if (a_other.isEmpty())
		{
			return this;
		}
		if (isEmpty())
		{
			return a_other;
		}
		// Works on the raw ends and builds through create, so the result keeps this range's kind.
		return create(Math.min(m_start, a_other.m_start), Math.max(m_end, a_other.m_end));
	}

	/**
	 * A new range of the same kind (same end inclusivity) with the given bounds.
	 */
	public abstract TimeRange create(long a_start, long a_end);

	/**
	 * Writes the start then the end as two longs.
	 */
	public void write(DataOutput a_out) throws IOException
	{
		// Readers must take the two longs back in the same order, start first.
		a_out.writeLong(m_start);
		a_out.writeLong(m_end);
	}

	/**
	 * Orders by start, then by end.
	 */
	public int compareTo(TimeRange a_other)
	{
		// Long.compare avoids the overflow that subtracting two longs could cause.
		int result = Long.compare(m_start, a_other.m_start);
		return result != 0 ? result : Long.compare(m_end, a_other.m_end);
	}

	@Override
	public String toString()
	{
		return "[" + m_start + ", " + m_end + ')';
	}
}
