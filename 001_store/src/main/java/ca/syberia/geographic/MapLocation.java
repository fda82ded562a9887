package ca.syberia.geographic;

/**
 * A fixed map location, such as the configured location of a station.
 */
public class MapLocation
{
	private final double m_latitude;
	private final double m_longitude;

	/**
	 * Held as given, with no "no location" value and no micro-degree rounding.
	 */
	public MapLocation(double a_latitude, double a_longitude)
	{
		m_latitude = a_latitude;
		m_longitude = a_longitude;
	}

	public double getLatitude()
	{
		return m_latitude;
	}

	public double getLongitude()
	{
		return m_longitude;
	}
}
