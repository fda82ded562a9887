package ca.syberia.util.statistics;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formatting of statistics values. The shared formats are not thread-safe; format() locks them
 * while formatting.
 */
public final class StatisticsHelper
{
	/** Grouped, no decimals: "1,234". */
	public static final NumberFormat NO_DECIMALS = createFormat(0);
	/** Grouped, exactly three decimals: "1,234.500". */
	public static final NumberFormat THREE_DECIMALS = createFormat(3);

	private StatisticsHelper()
	{
	}

	/**
	 * @return "a_part of a_total (percent)", e.g. "5 of 20 (25.000%)"
	 */
	public static String getIsOf(long a_part, long a_total)
	{
		// E.g. getIsOf(1234, 5000) gives "1,234 of 5,000 (24.680%)".
		return format(NO_DECIMALS, a_part) + " of " + format(NO_DECIMALS, a_total) + " (" + getPercent(a_part, a_total) + ')';
	}

	/**
	 * @return a_part as a percentage of a_total, e.g. "25.000%", or "N/A" when a_total is 0
	 */
	public static String getPercent(long a_part, long a_total)
	{
		if (a_total == 0)
		{
			return "N/A";
		}
		return format(THREE_DECIMALS, 100.0 * a_part / a_total) + '%';
	}

	static String format(NumberFormat a_format, double a_value)
	{
		// Locks on the shared format itself, so all callers of one format use one lock.
		synchronized (a_format)
		{
			return a_format.format(a_value);
		}
	}

	private static NumberFormat createFormat(int a_decimals)
	{
		// With Locale.US, "," always groups and "." always marks decimals, whatever the default
		// locale.
		final NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
		format.setMinimumFractionDigits(a_decimals);
		format.setMaximumFractionDigits(a_decimals);
		return format;
	}
}
