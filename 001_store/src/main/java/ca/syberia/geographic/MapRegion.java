package ca.syberia.geographic;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A geographic region. An empty region has "no location" corners and centre, contains nothing and
 * has a radius of 0.
 */
public abstract class MapRegion
{
	/**
	 * Each method's empty-region behaviour is described in the class comment; implementations must
	 * keep it.
	 */
	public abstract Position getNorthEast();

	public abstract Position getSouthWest();

	public abstract Position getCenter();

	/**
	 * Radius in metres of the circle around the centre that bounds the region.
	 */
	public abstract double getBoundingRadiusMetres();

	/**
	 * True if the position lies inside the region (edges included); never for "no location".
	 */
	public abstract boolean contains(Position a_position);

	/**
	 * Grows this region in place to include the position; null and "no location" are ignored.
	 */
	public abstract void extend(Position a_position);

	/**
	 * A new region covering this one and the other (null counts as empty).
	 */
	public abstract MapRegion union(MapRegion a_other);

	/**
	 * Writes the north-east then the south-west corner, 8 bytes each (16 bytes), read back by
	 * new MapRectangle(DataInput).
	 */
	public abstract void write(DataOutput a_out) throws IOException;
}
