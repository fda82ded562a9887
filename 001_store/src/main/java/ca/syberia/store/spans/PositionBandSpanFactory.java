/*
 * Positional span factory that wraps each base span in a PositionBandSpan and asks its supplier
 * for an observer each time it creates one. A missing supplier is replaced by one that always
 * returns null, so spans then get no observer.
 */
package ca.syberia.store.spans;

import ca.syberia.geographic.BoundedPosition;
import ca.syberia.geographic.MapRectangle;
import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.Position;
import ca.syberia.store.StoreServices;

public class PositionBandSpanFactory 
extends AbstractPositionBandSpanFactory<PositionBandSpan> {
    private static final StoreServices.WindowCompleteObserverSupplier NULL_SUPPLIER =new StoreServices.WindowCompleteObserverSupplier(){

		@Override
		public PositionBandSpan.WindowCompleteAndTimeObserver getObserver() {
			return null;
		}};
    private final StoreServices.WindowCompleteObserverSupplier m_supplier;
    
    PositionBandSpanFactory(StoreServices.WindowCompleteObserverSupplier supplier)
    {
        // Replacing null here means later calls can use m_supplier.getObserver() without a null
        // check.
        m_supplier = (supplier == null) ? NULL_SUPPLIER : supplier;
    }

	@Override
	protected PositionBandSpan load(BandSpan span, Position position,
			Position northEast, Position southWest, int count)
	{
	    // Rebuilds the stored bounding box from its two corners and keeps the stored count, so the
	    // trimmed mean carries on from the saved state.
	    MapRegion box = new MapRectangle(northEast, southWest);
	    return new PositionBandSpan(
	    		span,
	            new BoundedPosition(position, box), count, m_supplier.getObserver());
	}

	@Override
	protected BandSpan load(BandSpan span) {
		return new PositionBandSpan(span, m_supplier.getObserver());
	}

	@Override
	protected BandSpan load(Position position, BandSpan result) 
	{
		// Starts the trimmed mean from the given position.
		return new PositionBandSpan(result, position, m_supplier.getObserver());
	}
}
