/*
 * Notification carrying the BandId of a duplicate retransmitted packet; listeners that enable
 * DUPLICATE_RETX_PACKETS_RECEIVED get it queued, and processing it calls
 * duplicateRetxPacketReceivedNotify with that band.
 */
package ca.syberia.store.listener;

import ca.syberia.field.BandId;

public class DuplicateRetxPacketReceivedNotification implements StoreNotification
{
    private final BandId m_bandId;

    public DuplicateRetxPacketReceivedNotification(BandId bandId)
    {
        m_bandId = bandId;
    }

    @Override
    public StoreListener.NotificationType getNotificationType()
    {
        return StoreListener.NotificationType.DUPLICATE_RETX_PACKETS_RECEIVED;
    }

    @Override
    public void invokeListener(StoreListener listener)
    {
        listener.duplicateRetxPacketReceivedNotify(m_bandId);
    }
}
