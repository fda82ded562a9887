/*
 * Positional span factory whose hooks ignore every position argument and only wrap the span in
 * ExcludedPositionBandSpan. Its position builder is PositionFactory.NULL_BUILDER.
 */
package ca.syberia.store.spans;

import ca.syberia.geographic.Position;
import ca.syberia.geographic.PositionFactory;

public class ExcludedPositionBandSpanFactory 
extends AbstractPositionBandSpanFactory<ExcludedPositionBandSpan> 
{
	/**
	 * The constructor is private, so this shared instance is the only one.
	 */
	public static final ExcludedPositionBandSpanFactory INSTANCE = new ExcludedPositionBandSpanFactory();

	private ExcludedPositionBandSpanFactory()
    {
    }

	@Override
	protected BandSpan load(BandSpan span)
	{
		return new ExcludedPositionBandSpan(span);
    }

	@Override
	protected PositionFactory.PositionBuilder getPositionBuilder()
	{
		return PositionFactory.NULL_BUILDER;
	}

	@Override
	protected ExcludedPositionBandSpan load(BandSpan span, Position position,
			Position northEast, Position southWest, int count)
	{
		return new ExcludedPositionBandSpan(span);
	}

	@Override
	protected ExcludedPositionBandSpan load(Position position, BandSpan result) 
	{
		return new ExcludedPositionBandSpan(result);
    }
}
