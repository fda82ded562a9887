/*
 * Filters band spans by cluster before handing them to the subclass's handleSpan. A null cluster
 * id accepts every span; otherwise a span from another cluster counts as 0 and handleSpan is not
 * called.
 */
package ca.syberia.store.spans;

import ca.syberia.range.PacketRangeHandler;
import ca.syberia.store.ids.ClusterId;

public abstract class BandSpanHandler implements PacketRangeHandler<BandSpan> 
{
    private final ClusterId m_clusterId;
    
    protected BandSpanHandler(ClusterId clusterId)
    {
        m_clusterId = clusterId;
    }

    protected abstract int handleSpan(BandSpan span);

    @Override
    public final int handle(BandSpan span) 
    {
        return (m_clusterId == null || span.getClusterId().equals(m_clusterId)) ? handleSpan(span) : 0;
    } 
}
