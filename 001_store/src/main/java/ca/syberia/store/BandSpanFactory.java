/*
 * Builds band spans of the two concrete kinds, either by reading a serialized record whose 4-byte
 * type tag selects ContiguousBandSpan or SeparateBandSpan, or from values or an existing range.
 * The shared instance from instance() serves the PacketRangeLoader methods, while the static
 * methods are reachable only within the package.
 */
package ca.syberia.store;

import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeLoader;
import ca.syberia.store.exception.InvalidSpanException;

import java.io.DataInput;
import java.io.IOException;

public class BandSpanFactory implements PacketRangeLoader
{
    /**
     * Created on the first call to instance() and reused afterwards.
     */
    private static BandSpanFactory m_instance;
    
    public static BandSpanFactory instance()
    {
        if (m_instance == null)
        {
            m_instance = new BandSpanFactory();
        }
        return m_instance;
    }
    
    
    static BandSpan loadBandSpan(DataInput stream)
    throws IOException, InvalidSpanException
    {
        byte[] spanType = new byte[4];
        // The tag is read here once and handed on, so the chosen constructor reads only the
        // remaining 28 bytes.
        stream.readFully(spanType);
        
        return loadBandSpan(spanType, stream);
    }
    
    
    
    static BandSpan loadBandSpan(byte[] spanType, DataInput stream)
    throws IOException, InvalidSpanException
    {
        if (ContiguousBandSpan.isSpanType(spanType))
        {
            return new ContiguousBandSpan(spanType, stream);
        }
        else if (SeparateBandSpan.isSpanType(spanType))
        {
            return new SeparateBandSpan(spanType, stream);
        }
        else
        {
            // Unknown tag: returns null rather than throwing, with the tag's 4 bytes already
            // consumed from the stream, so callers must check for null.
            return null;
        }
    }
    
    
    static BandSpan createBandSpan(long startTime, long endTime, int clusterId, 
                                   int seqNo, boolean isContiguous)
    {
        // isContiguous selects the subclass; the other arguments are passed through unchanged.
        if (isContiguous)
        {
            return new ContiguousBandSpan(startTime, endTime, clusterId, seqNo);
        }
        else
        {
            return new SeparateBandSpan(startTime, endTime, clusterId, seqNo);
        }
    }

    
    public PacketRange createSeparate(PacketRange range)
    {
        // Wraps the given range in a SeparateBandSpan; createContiguous below does the same for
        // the contiguous kind.
        return new SeparateBandSpan(range);
    }

    
    public PacketRange createContiguous(PacketRange range)
    {
        return new ContiguousBandSpan(range);
    }
    
}
