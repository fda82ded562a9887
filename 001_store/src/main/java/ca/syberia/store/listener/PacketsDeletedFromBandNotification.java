/*
 * Notification that packets were deleted from a band, carrying only the BandId; listeners that
 * enable PACKETS_DELETED_FROM_BAND receive it through packetsDeletedFromBandNotify.
 */
package ca.syberia.store.listener;

import ca.syberia.field.BandId;

public class PacketsDeletedFromBandNotification implements StoreNotification
{
    private final BandId m_bandId;

    public PacketsDeletedFromBandNotification(BandId bandId)
    {
        m_bandId = bandId;
    }

    @Override
    public StoreListener.NotificationType getNotificationType()
    {
        return StoreListener.NotificationType.PACKETS_DELETED_FROM_BAND;
    }

    @Override
    public void invokeListener(StoreListener listener)
    {
        listener.packetsDeletedFromBandNotify(m_bandId);
    }
}
