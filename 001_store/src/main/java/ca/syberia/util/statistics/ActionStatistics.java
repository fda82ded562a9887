package ca.syberia.util.statistics;

import java.util.List;
import java.util.Map;

/**
 * Statistics about a timed action. The labels of addStatisticLabels line up with the values of
 * getStatistics.
 */
public interface ActionStatistics
{
	/**
	 * Appends in the same order getStatistics returns its entries.
	 */
	void addStatisticLabels(List<String> a_labels);

	/**
	 * Records one completed action that took a_elapsedMillis.
	 */
	void completed(long a_elapsedMillis);

	/**
	 * Number of completed actions, that is, of recorded times.
	 */
	long getCount();

	/**
	 * @return label to formatted value, in label order
	 */
	Map<String, String> getStatistics();
}
