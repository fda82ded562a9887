package ca.syberia.util.progress;

import org.junit.Test;

import static org.junit.Assert.*;

public class ProgressMonitorTest
{
	/**
	 * Children carry their share of the parent: the parent advances by share * child progress,
	 * and a done child has given its whole share.
	 */
	@Test
	public void childrenCarryTheirShareOfTheParent()
	{
		final ProgressMonitor parent = new ProgressMonitor("Defragment");
		final ProgressMonitor first = new ProgressMonitor(parent, 40f);
		first.setPercentDone(this, 50);
		// 50% of a 40% share is 20%.
		assertEquals(20, parent.getPercentDone());
		first.setDone(this);
		assertEquals(40, parent.getPercentDone());

		// increments of a grandchild reach the top through both shares
		final ProgressMonitor second = new ProgressMonitor("Second", parent, 60f, false);
		final ProgressMonitor grandchild = new ProgressMonitor(second, 50f);
		grandchild.setNumIncrements(3);
		for (int i = 0; i < 3; i++)
		{
			grandchild.increment(this, false);
		}
		assertEquals(100, grandchild.getPercentDone());
		assertEquals(50, second.getPercentDone());
		// The grandchild's 100% of a 50 share puts second at 50%. That is 30% of parent, plus the
		// first child's 40.
		assertEquals(70, parent.getPercentDone());
		assertFalse(parent.isDone());
	}

	/**
	 * Many tiny fixed-point shares (as one per cluster) add up to the whole without rounding loss,
	 * and a share changed after creation replaces the original one.
	 */
	@Test
	public void fixedPointSharesAddUp()
	{
		final ProgressMonitor parent = new ProgressMonitor("Get Data");
		// The share is set in fixed point after creation and replaces the 1f given to the
		// constructor.
		final int perCluster = ProgressMonitor.toFixedPoint(100f / 300);
		for (int i = 0; i < 300; i++)
		{
			final ProgressMonitor cluster = new ProgressMonitor(parent, 1f, false);
			cluster.setParentMonitorRangeFixedPoint(perCluster);
			cluster.setDone(this);
		}
		assertEquals(99, parent.getPercentDone()); // 300 * 0.333333% = 99.9999%

		final ProgressMonitor reindex = new ProgressMonitor("Reindex");
		for (int i = 0; i < 166; i++)
		{
			reindex.incrementPercentDoneFixedPoint(this, ProgressMonitor.toFixedPoint(83f / 166), false);
		}
		// 166 increments of 0.5% make 83%.
		assertEquals(83, reindex.getPercentDone());
	}

	@Test
	public void observersAndFailuresReachTheParent()
	{
		final ProgressMonitor parent = new ProgressMonitor("Task");
		final int[] events = new int[2];
		parent.addObserver(new ProgressMonitorEventObserver()
		{
			public void progressMade()
			{
				events[0]++;
			}

			public void complete()
			{
				events[1]++;
			}
		});
		final ProgressMonitor child = new ProgressMonitor(parent, 10f);
		child.setPercentDone(this, 50);
		child.touch();
		// setPercentDone and touch each reach the parent's observers once.
		assertEquals(2, events[0]);
		child.setException(new IllegalStateException("failed"));
		parent.setDone(this);
		// Setting a lower percent after done does not lower it, nor report completion again.
		parent.setPercentDone(this, 10);
		assertEquals(1, events[1]);
		assertEquals(100, parent.getPercentDone());
		// The child's exception makes the parent unsuccessful even though it was set done.
		assertFalse(parent.isSuccessful());
		assertTrue(parent.getException() instanceof IllegalStateException);
	}
}
