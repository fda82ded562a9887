package ca.syberia.geographic;

/**
 * A position together with the bounding box of the samples it was worked out from.
 */
public class BoundedPosition
{
	private final Position m_position;
	private final MapRegion m_box;

	public BoundedPosition(Position a_position, MapRegion a_box)
	{
		// Both are held as given; the box is not copied.
		m_position = a_position;
		m_box = a_box;
	}

	public Position getPosition()
	{
		return m_position;
	}

	public MapRegion getBoundingBox()
	{
		return m_box;
	}
}
