/*
 * Notification that a gap appeared in a band, carrying the BandId and GapRange; once queued to a
 * listener that enables GAP_CREATED, invokeListener hands both to gapCreatedNotify.
 */
package ca.syberia.store.listener;

import ca.syberia.field.BandId;
import ca.syberia.range.GapRange;

public class GapCreatedNotification implements StoreNotification
{
    private final BandId m_bandId;
    private final GapRange m_gapRange;

    public GapCreatedNotification(BandId bandId, GapRange gap)
    {
        m_bandId = bandId;
        m_gapRange = gap;
    }

    /**
     * Only the band is exposed here; the GapRange reaches code only through gapCreatedNotify.
     */
    public BandId getBandId()
    {
        return m_bandId;
    }

    @Override
    public StoreListener.NotificationType getNotificationType()
    {
        return StoreListener.NotificationType.GAP_CREATED;
    }

    @Override
    public void invokeListener(StoreListener listener)
    {
        listener.gapCreatedNotify(m_bandId, m_gapRange);
    }
}
