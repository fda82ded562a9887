package ca.syberia.geographic;

/**
 * Service giving the station's location.
 */
public interface LocationLocator
{
	/**
	 * The station location, as a fixed latitude and longitude.
	 */
	MapLocation getLocation();
}
