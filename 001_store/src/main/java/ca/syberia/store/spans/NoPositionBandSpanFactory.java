/*
 * Factory for spans without position: every load hook returns the span unchanged, so decoding
 * stops after the base span fields. Its span size is the base size alone.
 */
package ca.syberia.store.spans;

import ca.syberia.geographic.Position;

import java.io.DataInput;

public class NoPositionBandSpanFactory 
extends BandSpanFactory 
{
    public static final BandSpanFactory INSTANCE = new NoPositionBandSpanFactory();

    private NoPositionBandSpanFactory()
    {
    }
    
    @Override
    public boolean hasPosition() 
    {
    	return false;
    }

	@Override
	public int getSpanSize() 
	{
		return AbstractBandSpan.BAND_SPAN_SIZE;
	}

	@Override
	protected BandSpan load(BandSpan span) 
	{
		return span;
	}

	/**
	 * Reads nothing more from the stream, so the next record starts right after the base span
	 * fields.
	 */
	@Override
	protected BandSpan load(DataInput stream, BandSpan result)
	{
	   return result;	
	}

	@Override
	protected BandSpan load(byte[] buf, int off, BandSpan result) 
	{
		return result;
	}
    
	@Override
	protected BandSpan load(Position position, BandSpan result) 
	{
		return result;
	}	
}
