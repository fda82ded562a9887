/*
 * Keeps a latitude/longitude box as four degree edges, all NaN while empty. isEmpty tests only the
 * north edge, which holds because the corner constructor and extend each set all four edges
 * together. extend grows the box one position at a time, and union extends a copy of this box by
 * the other's corners. write and the DataInput constructor pass the two corners as 16 bytes
 * through Position and PositionFactory, so an empty box is written and read back as two "no
 * location" corners, which gives an empty box again.
 */
package ca.syberia.geographic;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Latitude/longitude rectangle. It does not wrap across the 180th meridian.
 */
public class MapRectangle extends MapRegion
{
	private double m_north = Double.NaN;
	private double m_south = Double.NaN;
	private double m_east = Double.NaN;
	private double m_west = Double.NaN;

	/**
	 * Empty rectangle; extend grows it.
	 */
	public MapRectangle()
	{
	}

	/**
	 * Rectangle between the corners; empty if either corner is "no location".
	 */
	public MapRectangle(Position a_northEast, Position a_southWest)
	{
		if (!a_northEast.isNullLocation() && !a_southWest.isNullLocation())
		{
			m_north = a_northEast.getLatitudeDegrees();
			m_east = a_northEast.getLongitudeDegrees();
			m_south = a_southWest.getLatitudeDegrees();
			m_west = a_southWest.getLongitudeDegrees();
		}
	}

	/**
	 * Reads a rectangle written by write. A read failure is thrown as UncheckedIOException.
	 */
	public MapRectangle(DataInput a_in)
	{
		// Arguments are evaluated left to right, so the first read is the north-east corner and
		// the second the south-west, the order write uses.
		this(read(a_in), read(a_in));
	}

	private static Position read(DataInput a_in)
	{
		try
		{
			return PositionFactory.get().readWithoutAltitude(a_in);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private boolean isEmpty()
	{
		return Double.isNaN(m_north);
	}

	@Override
	public Position getNorthEast()
	{
		return isEmpty() ? Position.NULL_LOCATION : new Position(m_north, m_east);
	}

	@Override
	public Position getSouthWest()
	{
		return isEmpty() ? Position.NULL_LOCATION : new Position(m_south, m_west);
	}

	@Override
	public Position getCenter()
	{
		// Plain averages of the edges, e.g. north 50, south 40, east -100, west -110 gives a
		// centre of 45, -105.
		return isEmpty() ? Position.NULL_LOCATION : new Position((m_north + m_south) / 2, (m_east + m_west) / 2);
	}

	/**
	 * Distance from the centre to the farthest corner (0 when empty).
	 */
	@Override
	public double getBoundingRadiusMetres()
	{
		if (isEmpty())
		{
			return 0.0;
		}
		Position center = getCenter();
		return Math.max(
			Math.max(center.getDistanceMetres(getNorthEast()), center.getDistanceMetres(getSouthWest())),
			Math.max(center.getDistanceMetres(new Position(m_north, m_west)),
				center.getDistanceMetres(new Position(m_south, m_east))));
	}

	@Override
	public boolean contains(Position a_position)
	{
		if (isEmpty() || a_position == null || a_position.isNullLocation())
		{
			return false;
		}
		double latitude = a_position.getLatitudeDegrees();
		double longitude = a_position.getLongitudeDegrees();
		// Edges are inclusive and longitudes are compared directly, so 179 lies outside a box from
		// 170 to 175.
		return latitude >= m_south && latitude <= m_north && longitude >= m_west && longitude <= m_east;
	}

	@Override
	public void extend(Position a_position)
	{
		if (a_position == null || a_position.isNullLocation())
		{
			return;
		}
		double latitude = a_position.getLatitudeDegrees();
		double longitude = a_position.getLongitudeDegrees();
		if (isEmpty())
		{
			// The first real position collapses the box onto it, e.g. (45, -105) sets north =
			// south = 45 and east = west = -105.
			m_north = m_south = latitude;
			m_east = m_west = longitude;
		}
		else
		{
			m_north = Math.max(m_north, latitude);
			m_south = Math.min(m_south, latitude);
			m_east = Math.max(m_east, longitude);
			m_west = Math.min(m_west, longitude);
		}
	}

	@Override
	public MapRegion union(MapRegion a_other)
	{
		// Works on a copy, so this box is unchanged; an empty other adds nothing because extend
		// ignores its "no location" corners.
		MapRectangle result = new MapRectangle(getNorthEast(), getSouthWest());
		if (a_other != null)
		{
			result.extend(a_other.getNorthEast());
			result.extend(a_other.getSouthWest());
		}
		return result;
	}

	@Override
	public void write(DataOutput a_out) throws IOException
	{
		getNorthEast().writeWithoutAltitude(a_out);
		getSouthWest().writeWithoutAltitude(a_out);
	}
}
