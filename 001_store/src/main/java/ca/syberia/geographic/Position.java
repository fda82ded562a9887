package ca.syberia.geographic;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Geographic position in degrees. On disk a position is 8 bytes: latitude then longitude, each a
 * big-endian int of micro-degrees; the "no location" value is stored as Integer.MIN_VALUE twice.
 * Two positions are equal when their micro-degree values are, so a position equals itself after a
 * round trip through the disk form.
 */
public class Position
{
	/**
	 * Micro-degree value stored for the "no location" position.
	 */
	static final int NULL_MICRODEGREES = Integer.MIN_VALUE;

	/**
	 * Mean earth radius used for distances.
	 */
	private static final double EARTH_RADIUS_METRES = 6371008.8;

	/**
	 * NaN in both coordinates. Through micro-degrees it equals any position with a NaN coordinate.
	 */
	static final Position NULL_LOCATION = new Position(Double.NaN, Double.NaN);

	private final double m_latitudeDegrees;
	private final double m_longitudeDegrees;

	public Position(double a_latitudeDegrees, double a_longitudeDegrees)
	{
		m_latitudeDegrees = a_latitudeDegrees;
		m_longitudeDegrees = a_longitudeDegrees;
	}

	public double getLatitudeDegrees()
	{
		return m_latitudeDegrees;
	}

	public double getLongitudeDegrees()
	{
		return m_longitudeDegrees;
	}

	public int getLatitudeMicrodegrees()
	{
		return toMicrodegrees(m_latitudeDegrees);
	}

	public int getLongitudeMicrodegrees()
	{
		return toMicrodegrees(m_longitudeDegrees);
	}

	/**
	 * True for the "no location" value (a position without a valid latitude or longitude).
	 */
	public boolean isNullLocation()
	{
		// Either NaN makes the position "no location", matching how an encoded "no location" is
		// read back.
		return Double.isNaN(m_latitudeDegrees) || Double.isNaN(m_longitudeDegrees);
	}

	/**
	 * Writes the 8-byte form; positions carry no altitude, so this is the same as
	 * writeWithoutAltitude.
	 */
	public void write(byte[] a_bytes, int a_offset)
	{
		writeWithoutAltitude(a_bytes, a_offset);
	}

	public void writeWithoutAltitude(byte[] a_bytes, int a_offset)
	{
		writeInt(a_bytes, a_offset, getLatitudeMicrodegrees());
		writeInt(a_bytes, a_offset + 4, getLongitudeMicrodegrees());
	}

	public void writeWithoutAltitude(DataOutput a_out) throws IOException
	{
		a_out.writeInt(getLatitudeMicrodegrees());
		a_out.writeInt(getLongitudeMicrodegrees());
	}

	/**
	 * Great-circle (haversine) distance in metres; infinite if either position is the "no
	 * location" value, unless both are.
	 */
	public double getDistanceMetres(Position a_other)
	{
		if (isNullLocation() || a_other.isNullLocation())
		{
			// Two "no location" values are 0 apart, so distances to an empty rectangle's corners
			// come out as 0.
			return isNullLocation() && a_other.isNullLocation() ? 0.0 : Double.POSITIVE_INFINITY;
		}
		double lat1 = Math.toRadians(m_latitudeDegrees);
		double lat2 = Math.toRadians(a_other.m_latitudeDegrees);
		double sinLat = Math.sin((lat2 - lat1) / 2);
		double sinLon = Math.sin(Math.toRadians(a_other.m_longitudeDegrees - m_longitudeDegrees) / 2);
		double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
		// Clamped to 1, because rounding can push sqrt(h) just past 1, and asin would then return
		// NaN.
		return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}

	@Override
	public boolean equals(Object a_obj)
	{
		if (!(a_obj instanceof Position))
		{
			return false;
		}
		Position that = (Position) a_obj;
		// Equality works at micro-degree resolution: 45.0000001 and 45.0 both round to 45000000
		// and are equal.
		return getLatitudeMicrodegrees() == that.getLatitudeMicrodegrees()
			&& getLongitudeMicrodegrees() == that.getLongitudeMicrodegrees();
	}

	@Override
	public int hashCode()
	{
		// Built from the same micro-degree values as equals, so equal positions hash alike.
		return 31 * getLatitudeMicrodegrees() + getLongitudeMicrodegrees();
	}

	@Override
	public String toString()
	{
		return isNullLocation() ? "no location"
			: String.format("%.6f, %.6f", m_latitudeDegrees, m_longitudeDegrees);
	}

	private static int toMicrodegrees(double a_degrees)
	{
		// Example: 45.1234567 gives 45123457. Values up to ±180 degrees fit in an int.
		return Double.isNaN(a_degrees) ? NULL_MICRODEGREES : (int) Math.round(a_degrees * 1e6);
	}

	private static void writeInt(byte[] a_bytes, int a_offset, int a_value)
	{
		// The byte order is big-endian, the same as DataOutput.writeInt, so the array and stream
		// forms match.
		a_bytes[a_offset] = (byte) (a_value >>> 24);
		a_bytes[a_offset + 1] = (byte) (a_value >>> 16);
		a_bytes[a_offset + 2] = (byte) (a_value >>> 8);
		a_bytes[a_offset + 3] = (byte) a_value;
	}
}
