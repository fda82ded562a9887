package ca.syberia.store;

import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.TrimmedMeanPosition;
import ca.syberia.store.spans.PositionBandSpanParser;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Tracks a band's position as a trimmed mean of its packets' positions. It is stored in the
 * position block of a position span, so PositionBandSpanParser reads it back.
 */
public class TrimmedMeanBandPositionTracker extends PositionBandSpanParser implements BandPositionTracker
{
	/**
	 * Position, north-east and south-west corners (8 bytes each, without altitude) and the count.
	 */
	private static final int SIZE = 8 + 8 + 8 + 4;

	/**
	 * Created without a window observer, as set also passes none to readPosition.
	 */
	private TrimmedMeanPosition m_position = new TrimmedMeanPosition((TrimmedMeanPosition.WindowCompleteObserver) null);

	public void update(Position a_position)
	{
		m_position.update(a_position);
	}

	/**
	 * Replaces the tracked state with the one read from the input; no window observer is kept.
	 */
	public void set(DataInput a_in) throws IOException
	{
		m_position = readPosition(a_in, null);
	}

	/**
	 * Writes in the order readPosition reads: position, north-east, south-west, then the count.
	 */
	public void write(DataOutput a_out) throws IOException
	{
		// Altitude is left out of every point, which is what keeps each one at the 8 bytes SIZE
		// counts.
		m_position.getPosition().writeWithoutAltitude(a_out);
		MapRegion box = m_position.getBoundingBox();
		box.getNorthEast().writeWithoutAltitude(a_out);
		box.getSouthWest().writeWithoutAltitude(a_out);
		a_out.writeInt(m_position.getCount());
	}

	/**
	 * The bounding box of the positions seen.
	 */
	public MapRegion getGeoRegion()
	{
		return m_position.getBoundingBox();
	}

	public Position getPosition()
	{
		return m_position.getPosition();
	}

	public int getSize()
	{
		// Must equal the bytes write emits: three positions of 8 bytes and a 4-byte count, 3 × 8 +
		// 4 = 28. Adding a field here means changing write and the reader together.
		return SIZE;
	}

	/**
	 * True when every position seen lies within the distance, in metres, of the mean.
	 */
	public boolean isWithinTolerance(double a_distance)
	{
		return m_position.getBoundingRadiusMetres() <= a_distance;
	}
}
