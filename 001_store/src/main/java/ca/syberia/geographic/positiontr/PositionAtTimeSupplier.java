package ca.syberia.geographic.positiontr;

import ca.syberia.geographic.Position;

/**
 * Gives the position of a key at a time.
 */
public interface PositionAtTimeSupplier<T>
{
	/**
	 * The position of the key at whenNanos, or null if none is known.
	 */
	Position getPosition(T a_key, long a_whenNanos) throws PositionTimeRangesException;
}
