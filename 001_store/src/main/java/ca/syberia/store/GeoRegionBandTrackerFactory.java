/*
 * Each call hands back a new tracker, so no region is shared between callers.
 */
package ca.syberia.store;

/**
 * Creates a {@link GeoRegionBandPositionTracker}
 */
public class GeoRegionBandTrackerFactory implements BandPositionTrackerFactory
    {
    public BandPositionTracker createTracker()
        {
        return new GeoRegionBandPositionTracker();
        }

    }
