/*
 * Tracks where a band's positions fall by growing a map region to cover each position passed to
 * update, and reports the region's center as the band's position. The region is written to a data
 * stream and read back from one, with set replacing it by a rectangle read from input.
 */
package ca.syberia.store;

import ca.syberia.geographic.MapRectangle;
import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.Position;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class GeoRegionBandPositionTracker implements BandPositionTracker    
    { 
    private static final int SIZE = 16;
    private MapRegion m_geoRegion = new MapRectangle();
    
    public final boolean isWithinTolerance(double tolerance)
        {
        // Always false, whatever tolerance is given.
        return false;
        }

    public void update(Position pos)
        {
        if(!m_geoRegion.contains(pos))
            m_geoRegion.extend(pos);
        }

    public void write(DataOutput out) throws IOException
        {
        m_geoRegion.write(out);
        }
    
    public int getSize()
        {
        // A fixed 16, whatever the region holds.
        return SIZE;
        }

    public final void set(DataInput in)
        {
        m_geoRegion = new MapRectangle(in);
        }

    public final MapRegion getGeoRegion()
        {
        return m_geoRegion;
        }
    
    public Position getPosition()
        {
        return m_geoRegion.getCenter();
        }
    
    void setGeoRegion(MapRegion geoRegion)
        {
        m_geoRegion = geoRegion;
        }
    
    void extendGeoRegion(MapRegion region)
        {
        m_geoRegion = m_geoRegion.union(region);
        }
    }
