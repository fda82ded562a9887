package ca.syberia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Times the named steps of one operation and logs a warning with the breakdown when the whole
 * operation took too long. Not thread-safe: one instance per operation (or reset() per use).
 */
public class TimingBreakdown
{
	private final String m_name;
	private final List<String> m_steps = new ArrayList<>();
	private final List<Long> m_stepMillis = new ArrayList<>();
	private long m_startMark;
	private long m_lastMark;

	public TimingBreakdown(String a_name)
	{
		m_name = a_name;
		// Marks the start, so the first step is timed from construction.
		reset();
	}

	/**
	 * Restarts timing and forgets the recorded steps.
	 */
	public void reset()
	{
		m_steps.clear();
		m_stepMillis.clear();
		m_startMark = MonotonicTime.mark();
		m_lastMark = m_startMark;
	}

	/**
	 * Records the time since the previous step (or the start) under a_step.
	 */
	public void recordStepCompletion(String a_step)
	{
		final long mark = MonotonicTime.mark();
		m_steps.add(a_step);
		// Each step gets only the time since the previous mark, so steps add up to roughly the
		// total.
		m_stepMillis.add(MonotonicTime.elapsedMillis(m_lastMark, mark));
		m_lastMark = mark;
	}

	public long getTotalTimeInMillis()
	{
		return MonotonicTime.elapsedMillis(m_startMark);
	}

	/**
	 * Logs the breakdown with every step if the total exceeds a_thresholdMillis.
	 */
	public void checkTotalTime(long a_thresholdMillis)
	{
		checkTotalTime(a_thresholdMillis, 0);
	}

	/**
	 * Logs the breakdown if the total exceeds a_thresholdMillis, listing only the steps that took
	 * at least a_stepThresholdMillis (the others are only counted), which keeps the message short
	 * for operations of many small steps.
	 */
	public void checkTotalTime(long a_thresholdMillis, int a_stepThresholdMillis)
	{
		final long total = getTotalTimeInMillis();
		// A total equal to the threshold is not logged.
		if (total <= a_thresholdMillis)
		{
			return;
		}
		final StringBuilder message = new StringBuilder(m_name).append(" took ").append(total).append(" ms");
		int omitted = 0;
		for (int i = 0; i < m_steps.size(); i++)
		{
			// The default threshold of 0 shows every step, since no step time is negative.
			if (m_stepMillis.get(i) < a_stepThresholdMillis)
			{
				omitted++;
				continue;
			}
			// i equals omitted only for the first step shown, which gets ": "; e.g. with steps 0
			// and 1 omitted, step 2 opens the list.
			message.append(i == omitted ? ": " : ", ").append(m_steps.get(i)).append(' ').append(m_stepMillis.get(i)).append(" ms");
		}
		if (omitted > 0)
		{
			message.append(" (").append(omitted).append(" steps under ").append(a_stepThresholdMillis).append(" ms not shown)");
		}
		Log.warning(this, 1, message.toString());
	}
}
