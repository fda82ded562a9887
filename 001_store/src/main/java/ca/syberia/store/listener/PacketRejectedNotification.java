/*
 * Notification that the store rejected a packet, carrying the packet and an int status code that
 * invokeListener passes to packetRejectedNotify.
 */
package ca.syberia.store.listener;

import ca.syberia.packet.np.core.NPPacket;

public class PacketRejectedNotification implements StoreNotification
{
    private final NPPacket m_obj;
    private final int m_statusCode;

    public PacketRejectedNotification(NPPacket obj, int statusCode)
    {
        m_obj = obj;
        m_statusCode = statusCode;
    }

    /**
     * ERROR is shared with PacketAddFailedNotification, so filtering by type cannot tell the two
     * apart.
     */
    @Override
    public StoreListener.NotificationType getNotificationType()
    {
        return StoreListener.NotificationType.ERROR;
    }

    @Override
    public void invokeListener(StoreListener listener)
    {
        listener.packetRejectedNotify(m_obj, m_statusCode);
    }
}
