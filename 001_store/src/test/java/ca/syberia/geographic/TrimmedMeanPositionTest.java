package ca.syberia.geographic;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class TrimmedMeanPositionTest
{
	private final List<BoundedPosition> m_windows = new ArrayList<BoundedPosition>();

	private final TrimmedMeanPosition.WindowCompleteObserver m_observer = new TrimmedMeanPosition.WindowCompleteObserver()
	{
		@Override
		public void windowComplete(BoundedPosition a_boundedPosition)
		{
			m_windows.add(a_boundedPosition);
		}
	};

	/**
	 * The 10th sample completes the window: the outlier is trimmed from the reported mean but is
	 * inside the box, the count and the radius.
	 */
	@Test
	public void fullWindowReportsTrimmedMeanAndBox()
	{
		TrimmedMeanPosition mean = new TrimmedMeanPosition(new Position(45.0, -75.0), m_observer);
		for (int i = 0; i < 8; i++)
		{
			mean.update(new Position(45.0, -75.0));
		}
		mean.update(null);
		assertTrue(m_windows.isEmpty());
		mean.update(new Position(46.0, -74.0));

		assertEquals(1, m_windows.size());
		BoundedPosition window = m_windows.get(0);
		assertEquals(new Position(45.0, -75.0), window.getPosition());
		assertEquals(new Position(46.0, -74.0), window.getBoundingBox().getNorthEast());
		assertEquals(new Position(45.0, -75.0), mean.getPosition());
		assertEquals(10, mean.getCount());
		// half the diagonal of a 1 x 1 degree box at 45N, about 68 km
		assertEquals(68000.0, mean.getBoundingRadiusMetres(), 2000.0);
	}

	/**
	 * A restored position counts as many samples as its count; a later window is averaged in with
	 * that weight, and a copy is not changed by updates of the original.
	 */
	@Test
	public void restoredPositionIsWeightedByCount()
	{
		Position base = new Position(45.0, -75.0);
		TrimmedMeanPosition mean = new TrimmedMeanPosition(
			new BoundedPosition(base, new MapRectangle(base, base)), 30, m_observer);
		// The copy keeps position and count of its own; the last assertions show updates of mean
		// leave it as it was.
		TrimmedMeanPosition copy = new TrimmedMeanPosition(mean);
		for (int i = 0; i < 10; i++)
		{
			mean.update(new Position(45.4, -75.0));
		}
		assertEquals(1, m_windows.size());
		// Worked example: (30 x 45.0 + 10 x 45.4) / 40 = 45.1.
		assertEquals(new Position(45.1, -75.0), mean.getPosition());
		assertEquals(40, mean.getCount());
		assertEquals(base, copy.getPosition());
		assertEquals(30, copy.getCount());

		// Null resets to the null location with a count of 0.
		mean.setPosition(null);
		assertTrue(mean.getPosition().isNullLocation());
		assertEquals(0, mean.getCount());
	}
}
