package ca.syberia.store;

/**
 * Creates a {@link TrimmedMeanBandPositionTracker}, the tracker of a store whose spans are
 * position indexed.
 */
public class TrimmedMeanPositionFactory implements BandPositionTrackerFactory
{
	/**
	 * Each call returns a new tracker that has seen no position yet.
	 */
	public BandPositionTracker createTracker()
	{
		// A fresh tracker on each call, so no two callers share position state.
		return new TrimmedMeanBandPositionTracker();
	}
}
