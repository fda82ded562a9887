package ca.syberia.store.spans;

import ca.syberia.geographic.Position;
import ca.syberia.geographic.PositionFactory;
import ca.syberia.util.BigEndian;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads the position fields that follow the base span record; the span size is 32 + 28 = 60 bytes.
 */
public abstract class AbstractPositionBandSpanFactory<B extends BandSpan> extends BandSpanFactory{

    public AbstractPositionBandSpanFactory(){

    }

    @Override
    public final boolean hasPosition() {
        return true;
    }

    @Override
    public final int getSpanSize(){
        return AbstractBandSpan.BAND_SPAN_SIZE+ AbstractPositionBandSpan.POSITION_SIZE;
    }


    protected abstract B load(BandSpan span, Position position, Position maxPosition, Position minPosition, int count);


    protected PositionFactory.PositionBuilder getPositionBuilder(){
        return PositionFactory.BUILDER;
    }


    /**
     * @param buffer containing bytes, which are converted in the desired BandSpan
     * @param offset address of first byte in @param buffer
     * @param delegate used to compose the rest of the object
     * @return a BandSpan (which means this should be a BandSpan instance visible from the span package)
     */
    @Override
    @SuppressWarnings("unchecked")
    protected B load(byte[] buffer, int offset, BandSpan delegate) {
        // Field order is position, max, min, each 8 bytes, then the count, so offsets run offset,
        // +8, +16, +24.
        Position position = PositionFactory.get().readWithoutAltitude(buffer, offset, getPositionBuilder());
        offset +=8;
        Position maxPosition = PositionFactory.get().readWithoutAltitude(buffer, offset, getPositionBuilder());
        offset +=8;
        Position minPosition = PositionFactory.get().readWithoutAltitude(buffer, offset, getPositionBuilder());
        offset +=8;
        int count = BigEndian.readInt(buffer, offset);
        return load(delegate,position,maxPosition,minPosition,count);
    }


    @Override
    @SuppressWarnings("unchecked")
    protected B load(DataInput file, BandSpan delegate) throws IOException {
        Position position = PositionFactory.get().readWithoutAltitude(file, getPositionBuilder());
        Position maxPosition = PositionFactory.get().readWithoutAltitude(file, getPositionBuilder());
        Position minPosition = PositionFactory.get().readWithoutAltitude(file, getPositionBuilder());
        int count = file.readInt();
        return load(delegate,position,maxPosition,minPosition,count);
    }


}
