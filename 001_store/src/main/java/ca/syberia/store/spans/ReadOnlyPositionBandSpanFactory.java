package ca.syberia.store.spans;

import ca.syberia.geographic.MapRectangle;
import ca.syberia.geographic.Position;

/**
 * Factory for the spans of clusters no longer written to: the stored position and box are kept as
 * a fixed snapshot, with no trimmed mean behind them.
 */
public class ReadOnlyPositionBandSpanFactory 
extends AbstractPositionBandSpanFactory<ReadOnlyPositionBandSpan> 
{
	/**
	 * Holds no state. The private constructor keeps INSTANCE the only instance.
	 */
	public static final ReadOnlyPositionBandSpanFactory INSTANCE = new ReadOnlyPositionBandSpanFactory();

	private ReadOnlyPositionBandSpanFactory()
	{
	}

	/**
	 * The count is not kept; only the bounding radius of the stored box is.
	 */
	@Override
	protected ReadOnlyPositionBandSpan load(BandSpan span, Position position,
			Position northEast, Position southWest, int count)
	{
		// The radius is later derived from the rectangle of the two corners, so the box stays as
		// it was stored.
		return new ReadOnlyPositionBandSpan(span, position, new MapRectangle(northEast, southWest));
	}

	/**
	 * A span made without a position has none to show, so it is an excluded-position span, as a
	 * copy of a read-only span is.
	 */
	@Override
	protected BandSpan load(BandSpan span)
	{
		return new ExcludedPositionBandSpan(span);
	}

	/**
	 * A single position bounds nothing but itself, so the radius is zero.
	 */
	@Override
	protected BandSpan load(Position position, BandSpan result)
	{
		return new ReadOnlyPositionBandSpan(result, position, 0.0);
	}
}
