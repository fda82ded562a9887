package ca.syberia.geographic.positiontr;

import ca.syberia.geographic.Position;

/**
 * Tolerances for building and merging position time ranges. A negative position tolerance accepts
 * any distance.
 */
public class PositionTimeRangeListTolerances
{
	private final double m_positionToleranceMetres;
	/**
	 * Also bounds how far the builder keeps bisecting a range.
	 */
	private final long m_timeGapToleranceNanos;

	public PositionTimeRangeListTolerances(double a_positionToleranceMetres, long a_timeGapToleranceNanos)
	{
		m_positionToleranceMetres = a_positionToleranceMetres;
		m_timeGapToleranceNanos = a_timeGapToleranceNanos;
	}

	/**
	 * Largest distance (m) between positions taken as the same position.
	 */
	public double getPositionToleranceMetres()
	{
		return m_positionToleranceMetres;
	}

	/**
	 * Largest time gap (ns) between ranges merged together.
	 */
	public long getTimeGapToleranceNanos()
	{
		return m_timeGapToleranceNanos;
	}

	/**
	 * True if the positions are within the position tolerance of each other; a missing (null)
	 * position only matches another missing one.
	 */
	boolean isSamePosition(Position a_first, Position a_second)
	{
		if (a_first == null || a_second == null)
		{
			// Two missing positions match each other. One missing position matches nothing.
			return a_first == a_second;
		}
		// The test is inclusive: a distance equal to the tolerance counts as the same position. A
		// tolerance of 0 matches only a distance of 0, and a negative tolerance never measures
		// distance.
		return m_positionToleranceMetres < 0 || a_first.getDistanceMetres(a_second) <= m_positionToleranceMetres;
	}
}
