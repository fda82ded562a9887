/*
 * Wraps a band span in the positional span type without carrying any position, so every position
 * accessor throws UnsupportedOperationException. copy builds a new wrapper around the same
 * delegate object.
 */
package ca.syberia.store.spans;

import ca.syberia.geographic.Position;
import ca.syberia.geographic.positiontr.PositionTimeRange;

public class ExcludedPositionBandSpan 
extends AbstractPositionBandSpan 
{
    ExcludedPositionBandSpan(BandSpan bandSpan)
    {
    	super(bandSpan);
    }

	@Override
    public Position getPosition() 
	{
		throw new UnsupportedOperationException();
    }


	@Override
    public double getBoundingRadiusMetres()
	{
		throw new UnsupportedOperationException();
	}



	public PositionTimeRange getPositionTimeRange()
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public BandSpan copy() 
	{
		return new ExcludedPositionBandSpan(getDelegate());
    }
}
