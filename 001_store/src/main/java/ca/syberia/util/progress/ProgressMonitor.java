package ca.syberia.util.progress;

import ca.syberia.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Progress of a named task, 0 to 100 percent, with a message, named results, the exception that
 * failed it and a done flag.
 * <p>
 * Monitors form a tree: a child covers a share (a percentage) of its parent, and as the child
 * goes from 0 to 100% the parent advances by that share, e.g. a child covering 40% of its parent
 * at 50% done has added 20% to the parent. Progress is kept in fixed point (see toFixedPoint) so
 * that many small shares add up without loss. A monitor that is done ignores further progress.
 * Thread-safe.
 */
public class ProgressMonitor
{
	/** Fixed-point units per percent. */
	private static final int FIXED_POINT_SCALE = 1000000;
	/**
	 * 100% in fixed point, 100,000,000 units; progress is clamped to 0..FULL.
	 */
	private static final long FULL = 100L * FIXED_POINT_SCALE;

	private final String m_name;
	private final ProgressMonitor m_parent;
	private final boolean m_completesParent;
	private final List<ProgressMonitorEventObserver> m_observers = new CopyOnWriteArrayList<>();
	private final Map<String, Long> m_results = new LinkedHashMap<>();

	/**
	 * This monitor's share of the parent in fixed point, e.g. 40% is 40,000,000.
	 */
	private long m_parentRange;
	private long m_progress;
	/**
	 * What this monitor has already added to the parent so far, in fixed point; it is kept so that
	 * only changes are passed up.
	 */
	private long m_contributed;
	private long m_incrementSize;
	private boolean m_isDone;
	private Exception m_exception;
	private String m_message;

	public ProgressMonitor(String a_name)
	{
		this(a_name, null, 0, false);
	}

	/**
	 * @param a_total number of increment() calls that make 100%, or Log.UNKNOWN
	 */
	public ProgressMonitor(String a_name, int a_total)
	{
		this(a_name);
		if (a_total > 0)
		{
			setNumIncrements(a_total);
		}
	}

	public ProgressMonitor(ProgressMonitor a_parent, float a_percentOfParent)
	{
		this(a_parent, a_percentOfParent, false);
	}

	public ProgressMonitor(ProgressMonitor a_parent, float a_percentOfParent, boolean a_completesParent)
	{
		this(a_parent.getName(), a_parent, a_percentOfParent, a_completesParent);
	}

	public ProgressMonitor(String a_name, ProgressMonitor a_parent, float a_percentOfParent)
	{
		this(a_name, a_parent, a_percentOfParent, false);
	}

	/**
	 * @param a_percentOfParent the share of the parent's progress this monitor covers
	 * @param a_completesParent whether setDone on this monitor also marks the parent done
	 */
	public ProgressMonitor(String a_name, ProgressMonitor a_parent, float a_percentOfParent, boolean a_completesParent)
	{
		m_name = a_name;
		m_parent = a_parent;
		m_parentRange = toFixedPoint(a_percentOfParent);
		m_completesParent = a_completesParent;
	}

	/**
	 * @return a_percent in the fixed point of incrementPercentDoneFixedPoint and
	 *         setParentMonitorRangeFixedPoint (millionths of a percent)
	 */
	public static int toFixedPoint(float a_percent)
	{
		// E.g. 0.5f gives 500,000. The result fits an int only up to about 2147 percent.
		return (int) Math.round((double) a_percent * FIXED_POINT_SCALE);
	}

	public String getName()
	{
		return m_name;
	}

	public synchronized int getPercentDone()
	{
		// Truncates, so 99.9999% reads 99. A done monitor always reads 100.
		return m_isDone ? 100 : (int) (m_progress / FIXED_POINT_SCALE);
	}

	public void setPercentDone(Object a_source, int a_percent)
	{
		update(a_source, (long) a_percent * FIXED_POINT_SCALE, false, false);
	}

	/**
	 * @param a_report whether the new percentage is logged (VERBOSE)
	 */
	public void incrementPercentDone(Object a_source, int a_percent, boolean a_report)
	{
		update(a_source, (long) a_percent * FIXED_POINT_SCALE, true, a_report);
	}

	public void incrementPercentDoneFixedPoint(Object a_source, int a_fixedPointPercent, boolean a_report)
	{
		update(a_source, a_fixedPointPercent, true, a_report);
	}

	/**
	 * Changes the share of the parent this monitor covers; what it already gave the parent is
	 * adjusted to the new share.
	 */
	public void setParentMonitorRangeFixedPoint(int a_fixedPointPercent)
	{
		final long delta;
		synchronized (this)
		{
			m_parentRange = a_fixedPointPercent;
			delta = updateContribution();
		}
		propagate(this, delta);
	}

	/**
	 * a_numIncrements calls of increment() add 100%.
	 */
	public void setNumIncrements(int a_numIncrements)
	{
		setNumIncrements(a_numIncrements, 100);
	}

	/**
	 * a_numIncrements calls of increment() add a_taskPercentage percent. May be called again to
	 * re-estimate; later increments then use the new size.
	 */
	public synchronized void setNumIncrements(int a_numIncrements, int a_taskPercentage)
	{
		// Rounded up, so that the last increment reaches the whole percentage (e.g. 3 x 33.333334%).
		final long span = (long) a_taskPercentage * FIXED_POINT_SCALE;
		// Worked example: 3 increments of 100% give (100,000,000 + 2) / 3 = 33,333,334 each. Three
		// of them make 100,000,002, which the clamp in update brings back to FULL. A count of 0 or
		// less gives size 0, so increment() then adds nothing.
		m_incrementSize = a_numIncrements > 0 ? (span + a_numIncrements - 1) / a_numIncrements : 0;
	}

	/**
	 * Adds one increment (see setNumIncrements).
	 *
	 * @param a_report whether the new percentage is logged (VERBOSE)
	 */
	public void increment(Object a_source, boolean a_report)
	{
		final long size;
		synchronized (this)
		{
			size = m_incrementSize;
		}
		// Called outside the lock; update takes the lock itself and then calls the parent and
		// observers without holding it.
		update(a_source, size, true, a_report);
	}

	/**
	 * Reports activity without progress to the observers and up the tree, so watchers know the
	 * task is alive.
	 */
	public void touch()
	{
		// No lock is taken, because the observer list is copy-on-write and touch changes no state.
		for (ProgressMonitorEventObserver observer : m_observers)
		{
			observer.progressMade();
		}
		if (m_parent != null)
		{
			m_parent.touch();
		}
	}

	public synchronized void setMessage(String a_message)
	{
		m_message = a_message;
	}

	/**
	 * Sets the message and logs it at a_level (a Log level).
	 */
	public void reportProgress(Object a_source, int a_level, String a_message)
	{
		setMessage(a_message);
		Log.log(a_level, a_source, 0, m_name + ": " + a_message, null);
	}

	/**
	 * Completes the task at 100%, which gives the parent this monitor's full share, and tells the
	 * observers. Later calls do nothing.
	 */
	public void setDone(Object a_source)
	{
		final long delta;
		synchronized (this)
		{
			if (m_isDone)
			{
				return;
			}
			// Forced to FULL so that the parent gets the whole share even when the increments fell
			// short.
			m_progress = FULL;
			m_isDone = true;
			delta = updateContribution();
		}
		// Outside the lock, so that this monitor's lock is never held while the parent's is taken.
		propagate(a_source, delta);
		for (ProgressMonitorEventObserver observer : m_observers)
		{
			observer.complete();
		}
		// Completion goes up only for monitors built with a_completesParent.
		if (m_completesParent && m_parent != null)
		{
			m_parent.setDone(a_source);
		}
	}

	public synchronized boolean isDone()
	{
		return m_isDone;
	}

	/**
	 * Records what failed the task (the first exception is kept) and passes it up to the parent.
	 */
	public void setException(Exception a_e)
	{
		synchronized (this)
		{
			// Later exceptions are not kept here but still reach the parent, which keeps its own
			// first.
			if (m_exception == null)
			{
				m_exception = a_e;
			}
		}
		if (m_parent != null)
		{
			m_parent.setException(a_e);
		}
	}

	public synchronized Exception getException()
	{
		return m_exception;
	}

	/**
	 * @return true if done without an exception
	 */
	public synchronized boolean isSuccessful()
	{
		return m_isDone && m_exception == null;
	}

	public synchronized void addResult(String a_name, long a_value)
	{
		m_results.put(a_name, a_value);
	}

	public void addObserver(ProgressMonitorEventObserver a_observer)
	{
		m_observers.add(a_observer);
	}

	@Override
	public synchronized String toString()
	{
		return m_name + ' ' + getPercentDone() + '%' + (m_message == null ? "" : " " + m_message)
				+ (m_results.isEmpty() ? "" : " " + m_results) + (m_exception == null ? "" : " failed: " + m_exception);
	}

	private void update(Object a_source, long a_fixedPoint, boolean a_isIncrement, boolean a_report)
	{
		final long delta;
		final int percent;
		synchronized (this)
		{
			if (m_isDone)
			{
				return;
			}
			// A set replaces the progress and an increment adds to it. A negative increment may
			// lower progress, but never below 0.
			m_progress = Math.max(0, Math.min(FULL, a_isIncrement ? m_progress + a_fixedPoint : a_fixedPoint));
			// Negative when a set lowers progress; the parent then loses the same share.
			delta = updateContribution();
			percent = getPercentDone();
		}
		propagate(a_source, delta);
		for (ProgressMonitorEventObserver observer : m_observers)
		{
			observer.progressMade();
		}
		if (a_report)
		{
			Log.verbose(a_source, 0, m_name + ": " + percent + "% done");
		}
	}

	/**
	 * Recomputes the part of the parent this monitor has covered so far; the result is the change
	 * to pass to the parent. Computing the total each time keeps rounding from accumulating.
	 */
	private long updateContribution()
	{
		// Worked example: a range of 40,000,000 (40%) at progress 50,000,000 (50%) gives 50e6 *
		// 40e6 / 100e6 = 20,000,000, that is 20% of the parent.
		final long contribution = m_progress * m_parentRange / FULL;
		final long delta = contribution - m_contributed;
		m_contributed = contribution;
		return delta;
	}

	private void propagate(Object a_source, long a_delta)
	{
		// A zero change is not passed up, so the parent's observers are not called for it.
		if (m_parent != null && a_delta != 0)
		{
			// Not reported, so only the monitor that was updated logs its percentage.
			m_parent.update(a_source, a_delta, true, false);
		}
	}
}
