package ca.syberia.range;

import java.util.Arrays;
import java.util.List;

/**
 * How much of each fixed-width interval between a start and an end time (ns) a band has data
 * for, in nanoseconds per interval, with the band's overall time. When time tears are ignored,
 * the time between two ranges whose sequence numbers follow on counts as available.
 */
public class AvailabilitySummary
{
	/**
	 * No intervals and a width of 1, so nothing divides by zero; an overall start of
	 * Long.MAX_VALUE and an end of Long.MIN_VALUE let any real time win the min and max in
	 * combine.
	 */
	public static final AvailabilitySummary EMPTY_SUMMARY = new AvailabilitySummary(0L, 1L, new long[0], Long.MAX_VALUE, Long.MIN_VALUE, null, null);

	private final long m_startNanos;
	private final long m_intervalWidth;
	private final long[] m_availableNanos;
	private final long m_overallStart;
	private final long m_overallEnd;
	/**
	 * First and last ranges counted, kept so that a combine can bridge a time tear between the
	 * summaries.
	 */
	private final PacketRange m_firstRange;
	private final PacketRange m_lastRange;

	private AvailabilitySummary(long a_startNanos, long a_intervalWidth, long[] a_availableNanos,
			long a_overallStart, long a_overallEnd, PacketRange a_firstRange, PacketRange a_lastRange)
	{
		m_startNanos = a_startNanos;
		m_intervalWidth = a_intervalWidth;
		m_availableNanos = a_availableNanos;
		m_overallStart = a_overallStart;
		m_overallEnd = a_overallEnd;
		m_firstRange = a_firstRange;
		m_lastRange = a_lastRange;
	}

	/**
	 * Summary of the ranges (sorted by time) over the parameters' intervals.
	 */
	static AvailabilitySummary create(List<? extends PacketRange> a_ranges, TimeRange a_overallTime, AvailabilitySummaryParameters a_parameters)
	{
		long start = a_parameters.getSummaryStartNanos();
		long end = a_parameters.getSummaryEndNanos();
		// A width of 0 or less becomes 1, so the interval divisions below never divide by zero.
		long width = Math.max(1L, a_parameters.getIntervalWidth());
		// The interval count is rounded up: start 0, end 25 and width 10 give 3 intervals, the
		// last ending at 30. An end at or before the start gives none.
		long[] available = new long[(int) Math.max(0L, (end - start + width - 1) / width)];
		PacketRange first = null;
		PacketRange last = null;
		for (PacketRange range : a_ranges)
		{
			// Ranges wholly outside [start, end) never become first or last, so only ranges that
			// reach the summary are bridged.
			if (range.getStartTime() >= end || AbstractPacketRange.getEndExclusive(range) <= start)
			{
				continue;
			}
			addTime(available, start, width, range.getStartTime(), AbstractPacketRange.getEndExclusive(range));
			if (last != null && a_parameters.isIgnoreTimeTears() && isTimeTear(last, range))
			{
				addTime(available, start, width, last.getEndTime(), range.getStartTime());
			}
			// Copied, as a range in a list changes when later ranges merge into it; the last one
			// is copied once, after the loop.
			first = first == null ? range.copy() : first;
			last = range;
		}
		// An unknown or empty overall time keeps the Long.MAX_VALUE and Long.MIN_VALUE bounds,
		// which combine's min and max pass over.
		boolean known = a_overallTime != null && !a_overallTime.isEmpty();
		return new AvailabilitySummary(start, width, available, known ? a_overallTime.getStart() : Long.MAX_VALUE,
				known ? a_overallTime.getEnd() : Long.MIN_VALUE, first, last == null ? null : last.copy());
	}

	/**
	 * Combines summaries of adjacent or equal spans of time, given in time order, that share the
	 * interval width; each interval holds the sum of what the summaries give it, at most its width.
	 */
	public static AvailabilitySummary combine(boolean a_ignoreTimeTears, AvailabilitySummary... a_summaries)
	{
		long start = Long.MAX_VALUE;
		long end = Long.MIN_VALUE;
		AvailabilitySummary model = null;
		for (AvailabilitySummary summary : a_summaries)
		{
			if (summary != null && summary.m_availableNanos.length > 0)
			{
				model = model == null ? summary : model;
				start = Math.min(start, summary.m_startNanos);
				end = Math.max(end, summary.m_startNanos + summary.m_availableNanos.length * summary.m_intervalWidth);
			}
		}
		if (model == null)
		{
			return EMPTY_SUMMARY;
		}
		long width = model.m_intervalWidth;
		// Offsets below round down, so summary starts are taken to lie whole widths apart.
		long[] available = new long[(int) ((end - start + width - 1) / width)];
		long overallStart = Long.MAX_VALUE;
		long overallEnd = Long.MIN_VALUE;
		PacketRange first = null;
		PacketRange last = null;
		for (AvailabilitySummary summary : a_summaries)
		{
			if (summary == null || summary.m_availableNanos.length == 0)
			{
				continue;
			}
			int offset = (int) ((summary.m_startNanos - start) / width);
			for (int i = 0; i < summary.m_availableNanos.length; i++)
			{
				// Capped at the width so that a span given by two summaries is not counted twice.
				available[offset + i] = Math.min(width, available[offset + i] + summary.m_availableNanos[i]);
			}
			overallStart = Math.min(overallStart, summary.m_overallStart);
			overallEnd = Math.max(overallEnd, summary.m_overallEnd);
			if (summary.m_firstRange != null)
			{
				// Bridges a tear from the latest range so far to this summary's first range; this
				// needs the summaries in time order.
				if (last != null && a_ignoreTimeTears && isTimeTear(last, summary.m_firstRange))
				{
					addTime(available, start, width, last.getEndTime(), summary.m_firstRange.getStartTime());
				}
				first = first == null || summary.m_firstRange.getStartTime() < first.getStartTime() ? summary.m_firstRange : first;
				// create sets first and last together, so m_lastRange is not null here; >= lets
				// the later summary win a tie.
				last = last == null || summary.m_lastRange.getEndTime() >= last.getEndTime() ? summary.m_lastRange : last;
			}
		}
		return new AvailabilitySummary(start, width, available, overallStart, overallEnd, first, last);
	}

	/**
	 * A time tear: the sequence numbers follow on but the later range starts after the earlier
	 * one ends.
	 */
	private static boolean isTimeTear(PacketRange a_earlier, PacketRange a_later)
	{
		// Widened to long so that a last sequence number of Integer.MAX_VALUE is not followed by a
		// wrapped Integer.MIN_VALUE.
		return AbstractPacketRange.hasSeqNos(a_earlier) && a_later.getFirstSeqNo() == (long) a_earlier.getLastSeqNo() + 1 &&
				a_later.getStartTime() > a_earlier.getEndTime();
	}

	/**
	 * Adds the part of [a_from, a_to) inside the summary to the intervals it falls in.
	 */
	private static void addTime(long[] a_available, long a_start, long a_width, long a_from, long a_to)
	{
		long from = Math.max(a_from, a_start);
		long to = Math.min(a_to, a_start + a_available.length * a_width);
		for (long time = from; time < to; )
		{
			int index = (int) ((time - a_start) / a_width);
			// With start 0 and width 10, adding [5, 23) puts 5 in interval 0, 10 in interval 1 and
			// 3 in interval 2.
			long intervalEnd = Math.min(to, a_start + (index + 1) * a_width);
			a_available[index] = Math.min(a_width, a_available[index] + intervalEnd - time);
			time = intervalEnd;
		}
	}

	@Override
	public String toString()
	{
		return "Availability from " + m_startNanos + " every " + m_intervalWidth + "ns " + Arrays.toString(m_availableNanos) +
				" overall [" + m_overallStart + ", " + m_overallEnd + ')';
	}

	/**
	 * What a summary is asked for: [summaryStartNanos, summaryEndNanos) split into intervals of
	 * intervalWidth nanoseconds, and whether time tears are ignored.
	 */
	public static class AvailabilitySummaryParameters
	{
		private final long m_summaryStartNanos;
		private final long m_summaryEndNanos;
		private final long m_intervalWidth;
		private final boolean m_ignoreTimeTears;

		public AvailabilitySummaryParameters(long a_summaryStartNanos, long a_summaryEndNanos, long a_intervalWidth, boolean a_ignoreTimeTears)
		{
			m_summaryStartNanos = a_summaryStartNanos;
			m_summaryEndNanos = a_summaryEndNanos;
			m_intervalWidth = a_intervalWidth;
			m_ignoreTimeTears = a_ignoreTimeTears;
		}

		public long getSummaryStartNanos()
		{
			return m_summaryStartNanos;
		}

		public long getSummaryEndNanos()
		{
			return m_summaryEndNanos;
		}

		public long getIntervalWidth()
		{
			return m_intervalWidth;
		}

		public boolean isIgnoreTimeTears()
		{
			return m_ignoreTimeTears;
		}
	}
}
