package ca.syberia.util.statistics;

import ca.syberia.util.Log;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Count, total, average, minimum and maximum of an elapsed time in milliseconds (value index 0)
 * and of optional extra values (index 1, e.g. packet sizes), each with a label. The statistics
 * of index i are named label(i) + "Count" / "Total" / "Avg" / "Min" / "Max" (Count only for the
 * time), and the extra values follow the time. Subclasses may add to an index through the
 * protected hooks, keeping labels and values in line. Thread-safe.
 */
public class TimeStatistics implements ActionStatistics
{
	private static final String[] TIME_STATISTICS = {"Count", "Total", "Avg", "Min", "Max"};
	private static final String[] VALUE_STATISTICS = {"Total", "Avg", "Min", "Max"};

	private final String[] m_labels;
	private final long[] m_counts;
	private final long[] m_totals;
	private final long[] m_mins;
	private final long[] m_maxs;
	/**
	 * Long.MAX_VALUE means practically nothing is reported until a threshold is set.
	 */
	private long m_reportThresholdMillis = Long.MAX_VALUE;

	public TimeStatistics()
	{
		this("");
	}

	/**
	 * @param a_labels the label of the time, then those of the extra values
	 */
	public TimeStatistics(String... a_labels)
	{
		// With no labels, index 0 (the time) still gets an empty label. The array is cloned so
		// that later changes by the caller have no effect.
		m_labels = a_labels.length == 0 ? new String[] {""} : a_labels.clone();
		m_counts = new long[m_labels.length];
		m_totals = new long[m_labels.length];
		m_mins = new long[m_labels.length];
		m_maxs = new long[m_labels.length];
		// Extremes, so that the first value replaces both. They are shown as N/A while the count
		// is 0.
		Arrays.fill(m_mins, Long.MAX_VALUE);
		Arrays.fill(m_maxs, Long.MIN_VALUE);
	}

	/**
	 * Actions taking at least a_thresholdMillis are reported in the log (INFO) as they complete.
	 */
	public synchronized void setReportThreshold(long a_thresholdMillis)
	{
		m_reportThresholdMillis = a_thresholdMillis;
	}

	@Override
	public void completed(long a_elapsedMillis)
	{
		synchronized (this)
		{
			// Records under the lock and logs outside it.
			record(0, a_elapsedMillis);
		}
		report(a_elapsedMillis);
	}

	/**
	 * Completed with one extra value, recorded at index 1 (ignored without a label for it).
	 */
	public void completed(long a_elapsedMillis, long a_value)
	{
		synchronized (this)
		{
			record(0, a_elapsedMillis);
			// The extra value is dropped when only the time has a label.
			if (m_labels.length > 1)
			{
				record(1, a_value);
			}
		}
		report(a_elapsedMillis);
	}

	@Override
	public synchronized long getCount()
	{
		return m_counts[0];
	}

	/**
	 * @return the sum of value a_index (0 = time in ms)
	 */
	public synchronized long getTotal(int a_index)
	{
		// An index beyond the labels throws ArrayIndexOutOfBoundsException.
		return m_totals[a_index];
	}

	@Override
	public Map<String, String> getStatistics()
	{
		final Map<String, String> statistics = new LinkedHashMap<>();
		addStatistics(statistics);
		return statistics;
	}

	/**
	 * Puts this object's statistics into a_statistics.
	 */
	public synchronized void addStatistics(Map<String, String> a_statistics)
	{
		// Same index order as addStatisticLabels, which keeps labels and values in line.
		for (int i = 0; i < m_labels.length; i++)
		{
			addStatistics(a_statistics, i);
		}
	}

	@Override
	public synchronized void addStatisticLabels(List<String> a_labels)
	{
		for (int i = 0; i < m_labels.length; i++)
		{
			addStatisticLabels(a_labels, i);
		}
	}

	protected synchronized void addStatistics(Map<String, String> a_statistics, int a_i)
	{
		for (String statistic : getStatisticNames(a_i))
		{
			a_statistics.put(getName(a_i, statistic), getValue(a_i, statistic));
		}
	}

	protected void addStatisticLabels(List<String> a_labels, int a_i)
	{
		for (String statistic : getStatisticNames(a_i))
		{
			a_labels.add(getName(a_i, statistic));
		}
	}

	protected String getLabel(int a_i)
	{
		return m_labels[a_i];
	}

	private void record(int a_i, long a_value)
	{
		m_counts[a_i]++;
		m_totals[a_i] += a_value;
		m_mins[a_i] = Math.min(m_mins[a_i], a_value);
		m_maxs[a_i] = Math.max(m_maxs[a_i], a_value);
	}

	private void report(long a_elapsedMillis)
	{
		final long threshold;
		synchronized (this)
		{
			threshold = m_reportThresholdMillis;
		}
		if (a_elapsedMillis >= threshold)
		{
			// An empty or blank label is logged as "Action".
			final String label = getLabel(0).trim();
			Log.info(this, 1, (label.isEmpty() ? "Action" : label) + " took " + a_elapsedMillis + " ms");
		}
	}

	private static String[] getStatisticNames(int a_i)
	{
		return a_i == 0 ? TIME_STATISTICS : VALUE_STATISTICS;
	}

	private String getName(int a_i, String a_statistic)
	{
		final String label = getLabel(a_i);
		// "send" gives "send Total", "send " also gives "send Total", and an empty label gives
		// "Total".
		return label.isEmpty() || label.endsWith(" ") ? label + a_statistic : label + ' ' + a_statistic;
	}

	private String getValue(int a_i, String a_statistic)
	{
		final long count = m_counts[a_i];
		// Only the time (index 0) is shown in ms.
		final String unit = a_i == 0 ? " ms" : "";
		switch (a_statistic)
		{
			case "Count":
				return StatisticsHelper.format(StatisticsHelper.NO_DECIMALS, count);
			case "Total":
				return StatisticsHelper.format(StatisticsHelper.NO_DECIMALS, m_totals[a_i]) + unit;
			case "Avg":
				// E.g. a total of 10 over 4 actions gives "2.500 ms".
				return count == 0 ? "N/A" : StatisticsHelper.format(StatisticsHelper.THREE_DECIMALS, (double) m_totals[a_i] / count) + unit;
			case "Min":
				return count == 0 ? "N/A" : StatisticsHelper.format(StatisticsHelper.NO_DECIMALS, m_mins[a_i]) + unit;
			// Anything else is "Max".
			default:
				return count == 0 ? "N/A" : StatisticsHelper.format(StatisticsHelper.NO_DECIMALS, m_maxs[a_i]) + unit;
		}
	}
}
