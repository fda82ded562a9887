/*
 * Reads a span's position record from a stream: the position, the north-east corner and the
 * south-west corner, all without altitude, then an int count. From these it rebuilds a
 * TrimmedMeanPosition, and the field order must match PositionBandSpan.writePosition(DataOutput).
 */
package ca.syberia.store.spans;

import ca.syberia.geographic.BoundedPosition;
import ca.syberia.geographic.MapRectangle;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.PositionFactory;
import ca.syberia.geographic.TrimmedMeanPosition;

import java.io.DataInput;
import java.io.IOException;

public class PositionBandSpanParser 
{
    protected TrimmedMeanPosition readPosition(
        DataInput stream,
        TrimmedMeanPosition.WindowCompleteObserver observer)
    throws IOException
    {
        Position position = PositionFactory.get().readWithoutAltitude(stream);
        Position northEast = PositionFactory.get().readWithoutAltitude(stream);
        Position southWest = PositionFactory.get().readWithoutAltitude(stream);
        // The two corners are turned back into the bounding box that goes with the position.
        MapRectangle box = new MapRectangle(northEast, southWest);
        int count = stream.readInt();
        return new TrimmedMeanPosition(new BoundedPosition(position, box), count, observer);
    }
}
