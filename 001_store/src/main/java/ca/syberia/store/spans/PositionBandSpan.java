/*
 * Attaches a trimmed-mean position to a delegated band span and keeps it up to date as spans
 * merge. It also writes the position after the base span record in both the byte-array and stream
 * forms. A window-complete observer, if supplied, is called with the bounded position together
 * with this span's time. The stream layout is the same one PositionBandSpanParser reads back.
 */
package ca.syberia.store.spans;

import ca.syberia.geographic.BoundedPosition;
import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.TrimmedMeanPosition;
import ca.syberia.range.PacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.BigEndian;

import java.io.DataOutput;
import java.io.IOException;

public class PositionBandSpan 
extends AbstractPositionBandSpan 
{
	/**
	 * Holds the running position, bounding box and count that mergeDone updates and writePosition
	 * writes.
	 */
	private final TrimmedMeanPosition m_position;

	PositionBandSpan(
	        BandSpan bandSpan,
	        WindowCompleteAndTimeObserver observer)
	{
		super(bandSpan);
        m_position = new TrimmedMeanPosition(wrapObserver(observer));
	}
    
    PositionBandSpan(
        BandSpan bandSpan, 
        Position position, 
        WindowCompleteAndTimeObserver observer)
    {
    	super(bandSpan);
        m_position = new TrimmedMeanPosition(position, wrapObserver(observer));
    }
    
    PositionBandSpan(
    		BandSpan span,
            BoundedPosition boundedPosition,
            int count,
            WindowCompleteAndTimeObserver observer)
    {
    	super(span);
        m_position = new TrimmedMeanPosition(boundedPosition, count, wrapObserver(observer));
    }
    
    private PositionBandSpan(
    		BandSpan span,
            TrimmedMeanPosition position)
    {
    	super(span);
        m_position = position;
    }
    
    /**
     * Adapts the two-argument observer to the one-argument callback that TrimmedMeanPosition
     * expects, adding this span's time when it fires. A null observer stays null.
     */
    private TrimmedMeanPosition.WindowCompleteObserver wrapObserver(WindowCompleteAndTimeObserver observer)
    {
    	return observer == null ? null : 
			new TrimmedMeanPosition.WindowCompleteObserver()
			{
				@Override
				public void windowComplete(BoundedPosition boundedPosition) 
				{
					observer.windowComplete(boundedPosition, PositionBandSpan.this.getTime());
				}			
    	};    	
    }

    public void setPosition(Position position)
    {
        m_position.setPosition(position);
    }

	/**
	 * The copy shares the delegate object but gets its own TrimmedMeanPosition built from this
	 * one.
	 */
	public PositionBandSpan copy()
	{
		return new PositionBandSpan(getDelegate(), new TrimmedMeanPosition(m_position));
	}

	/**
	 * range must be a PositionBandSpan, or the cast throws ClassCastException; its position is fed
	 * into this span's trimmed mean.
	 */
	public void mergeDone(PacketRange range)
	{
	    PositionBandSpan span = (PositionBandSpan) range;
	    m_position.update(span.getPosition());
	}

	public int write(byte[] bytes, int offset)
	{
		// Base record first, then the position record at the offset just after it.
		int count = super.write(bytes, offset);
	    writePosition(bytes, offset + count);
	    // position, north-east and south-west corners (8 bytes each) plus the count
	    count += POSITION_SIZE;
	    return count;
	}

	@Override
	public void write(DataOutput file) throws IOException 
	{
		super.write(file);
		writePosition(file);
	}
	
	/**
	 * Layout starting at offset n: position at n, north-east corner at n+8, south-west corner at
	 * n+16, then the count as a big-endian int at n+24.
	 */
	private void writePosition(byte[] bytes, int offset) 
	{
			
			m_position.getPosition().writeWithoutAltitude(bytes, offset);
			offset += 8;
			
			MapRegion box= m_position.getBoundingBox();
			box.getNorthEast().write(bytes, offset);
			offset += 8;
			box.getSouthWest().write(bytes, offset);
			offset += 8;
			
			BigEndian.writeInt(bytes, offset, m_position.getCount());
	}	
	/**
	 * Writes the same four fields in the same order that PositionBandSpanParser.readPosition reads
	 * them, so a change to either side must be matched on the other.
	 */
	protected void writePosition(DataOutput file) 
		throws IOException 
	{
			
			m_position.getPosition().writeWithoutAltitude(file);
			
			MapRegion box= m_position.getBoundingBox();
			
			box.getNorthEast().writeWithoutAltitude(file);
			box.getSouthWest().writeWithoutAltitude(file);
			
			file.writeInt(m_position.getCount());
	}
	
	@Override
	public Position getPosition()
	{
	   return m_position.getPosition();
	}

	@Override
	public double getBoundingRadiusMetres()
	{
		return m_position.getBoundingRadiusMetres();
	}

	/**
	 * Gets the bounded position when a trimmed-mean window completes, together with the time of
	 * the span it belongs to.
	 */
	public interface WindowCompleteAndTimeObserver
	{
	    void windowComplete(BoundedPosition boundedPosition, TimeRange time);
	}
}
