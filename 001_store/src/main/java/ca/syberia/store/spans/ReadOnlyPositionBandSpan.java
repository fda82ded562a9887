/*
 * Read-only positional span that holds a fixed position and bounding radius instead of a trimmed
 * mean. The box constructor reduces the region to its radius right away, so only the radius is
 * kept.
 */
package ca.syberia.store.spans;

import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.Position;

public class ReadOnlyPositionBandSpan extends AbstractReadOnlyPositionBandSpan {
    private final Position m_position;
    private final double m_boundingRadiusMetres;

    ReadOnlyPositionBandSpan(BandSpan span, Position position, MapRegion box)
    {
        this(span, position, box.getBoundingRadiusMetres());
    }

    ReadOnlyPositionBandSpan(BandSpan span, Position position, double boundingRadiusMetres)
    {
        super(span);
        m_position = position;
        m_boundingRadiusMetres = boundingRadiusMetres;
    }

    /**
     * The copy keeps only the delegate and is wrapped as an ExcludedPositionBandSpan, so the
     * copy's position accessors throw.
     */
    @Override
    public BandSpan copy() {
        return new ExcludedPositionBandSpan(getDelegate());
    }

    @Override
    public Position getPosition() {
        return m_position;
    }

    @Override
    public double getBoundingRadiusMetres() {
        return m_boundingRadiusMetres;
    }
}
