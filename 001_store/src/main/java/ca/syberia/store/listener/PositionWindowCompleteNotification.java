/*
 * Notification that a position window in a band is complete, carrying the BandId, its
 * BoundedPosition and TimeRange; listeners that enable POSITION_WINDOW_COMPLETE receive all three
 * through positionWindowComplete.
 */
package ca.syberia.store.listener;

import ca.syberia.field.BandId;
import ca.syberia.geographic.BoundedPosition;
import ca.syberia.range.TimeRange;

public class PositionWindowCompleteNotification implements StoreNotification
{
    private final BandId m_bandId;
    private final BoundedPosition m_position;
    private final TimeRange m_timeRange;

    public PositionWindowCompleteNotification(BandId bandId, BoundedPosition position, TimeRange timeRange)
    {
        m_bandId = bandId;
        m_position = position;
        m_timeRange = timeRange;
    }

    @Override
    public StoreListener.NotificationType getNotificationType()
    {
        return StoreListener.NotificationType.POSITION_WINDOW_COMPLETE;
    }

    /**
     * Unlike the other callbacks, positionWindowComplete is public on StoreListener, so it can
     * also be called directly without the queue.
     */
    @Override
    public void invokeListener(StoreListener listener)
    {
        listener.positionWindowComplete(m_bandId,m_position,m_timeRange);
    }
}
