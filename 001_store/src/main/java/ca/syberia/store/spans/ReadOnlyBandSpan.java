/*
 * Read-only view of a band span: every setter and merge method throws
 * UnsupportedOperationException, so the wrapped span cannot be changed through this view.
 */
package ca.syberia.store.spans;

import ca.syberia.range.PacketRange;
import ca.syberia.store.ids.ClusterId;

public class ReadOnlyBandSpan
extends AbstractDelegatingBandSpan
{
    public ReadOnlyBandSpan(BandSpan delegate)
    {
        super(delegate);
    }

    /**
     * Returns the delegate's own copy without wrapping it, so the copy can be changed.
     */
    public BandSpan copy()
    {
    	return getDelegate().copy();
    }

    /**
     * Merging is refused along with every other mutator, including mergeDone, so a merge attempt
     * fails here.
     */
    public boolean merge(PacketRange range)
    {
        throw new UnsupportedOperationException();
    }

	public void mergeSeqNos(int firstSeqNo, int lastSeqNo)
	{
		throw new UnsupportedOperationException();
	}

	public void mergeTimes(long startTime, long endTime)
	{
		throw new UnsupportedOperationException();
	}

    public void mergeTimes(PacketRange node)
    {
		throw new UnsupportedOperationException();
    }

    public void setClusterId(ClusterId clusterId)
    {
		throw new UnsupportedOperationException();
    }

    public void setStartTime(long timeNanos)
    {
		throw new UnsupportedOperationException();
    }

    public void setEndTime(long timeNanos)
    {
		throw new UnsupportedOperationException();
    }

    public void setTime(long startTime, long endTime)
    {
		throw new UnsupportedOperationException();
    }

    public void setFirstSeqNo(int firstSeqNo)
    {
		throw new UnsupportedOperationException();
    }

    public void setLastSeqNo(int lastSeqNo)
    {
		throw new UnsupportedOperationException();
    }

    public void setSeqNo(int firstSeqNo, int lastSeqNo)
    {
 		throw new UnsupportedOperationException();
    }

	public void mergeDone(PacketRange range)
	{
		throw new UnsupportedOperationException();
	}
}
