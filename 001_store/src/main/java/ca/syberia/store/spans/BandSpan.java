package ca.syberia.store.spans;

import ca.syberia.geographic.positiontr.PositionTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.store.ids.ClusterId;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Defines the properties of a BandSpan
 */
public interface BandSpan extends PacketRange{

    /**
     * @return the cluster id of this span
     */
    ClusterId getClusterId();

    /**
     * Implementations may cache their serialized form, so a new cluster id must invalidate it.
     */
    void setClusterId(ClusterId clusterId);

    PacketRange getRange();


    /**
     * @return size of the representation of this band span
     */
    int getSize();

    /**
     * Write this {@link BandSpan} into a byte array
     * @param out to write to
     * @param offset address of the first byte in {@param out} containing data written by this method.
     * @return the number of bytes written into  @{param out}
     * @post {@param out[0..offset-1] is unchanged}
     *            {@param out[offset..offset+@return-1] contains the representation
     */
    int write(byte[] out, int offset);


    /**
     * Write this {@link BandSpan} into a stream
     * @param out to write to
     * @throws IOException if writing fails
     */
    void write(DataOutput out) throws IOException;

    /**
     * The returned span must not share a mutable range with this one.
     */
    BandSpan copy();

    PositionTimeRange getPositionTimeRange();

    /**
     * A negative value, as in AbstractBandSpan, means the radius is unknown.
     */
    double getBoundingRadiusMetres();
}
