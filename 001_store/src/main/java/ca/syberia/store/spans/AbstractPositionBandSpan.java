/*
 * Adds a position to a wrapped band span. The 32-byte record grows by 28 bytes, made of three
 * 8-byte positions and a 4-byte count, and the position joins equality, hashing and text output.
 * Subclasses supply the position and bounding radius, while time, cluster and sequence data still
 * come from the delegate.
 */
package ca.syberia.store.spans;

import ca.syberia.geographic.Position;
import ca.syberia.geographic.positiontr.PositionTimeRange;

/**
 * Defines a position band span by subclassing {@link ca.syberia.store.spans.AbstractDelegatingBandSpan}
 */
public abstract class AbstractPositionBandSpan extends AbstractDelegatingBandSpan {

    /**
     * 8+8+8+4 = 28, so getSize reports 32 + 28 = 60 for a delegate of BAND_SPAN_SIZE.
     */
    static final int POSITION_SIZE = 8 + 8 + 8 + 4;


    public AbstractPositionBandSpan(BandSpan delegate) {
        super(delegate);
    }

    public abstract Position getPosition();

    /**
     * Redeclared abstract so a subclass must supply a radius instead of inheriting the delegate's.
     */
    public abstract double getBoundingRadiusMetres();


    @Override
    public final int getSize() {
        return super.getSize()+ POSITION_SIZE;
    }

    @Override
    public PositionTimeRange getPositionTimeRange() {
        // Built fresh on each call from the delegate's time range and the current position.
        return new PositionTimeRange(getTime(),getPosition());
    }


    public int getLatitudeMicrodegrees(){
        return getPosition().getLatitudeMicrodegrees();
    }

    public int getLongitudeMicrodegrees(){
        return getPosition().getLongitudeMicrodegrees();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AbstractPositionBandSpan){
            AbstractPositionBandSpan that=(AbstractPositionBandSpan)obj;
            return getDelegate().equals(that.getDelegate())&& getPosition().equals(that.getPosition());
        } else {
            return false;
        }
    }


    @Override
    public int hashCode() {
        return getDelegate().hashCode() ^ getPosition().hashCode();
    }

    @Override
    public String toString(){
        return getDelegate().toString()+" "+getPosition();
    }




}
