package ca.syberia.store;

/**
 * 
 * Factory used to create band position trackers.
 *
 */
public interface BandPositionTrackerFactory
{
	/**
	 * Each call returns a tracker for one band.
	 */
	BandPositionTracker createTracker();
}
