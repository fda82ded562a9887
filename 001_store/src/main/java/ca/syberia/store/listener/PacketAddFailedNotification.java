/*
 * Notification that adding a packet failed, carrying the packet and a message that invokeListener
 * passes on to packetAddFailedNotify.
 */
package ca.syberia.store.listener;

import ca.syberia.packet.np.core.NPPacket;

public class PacketAddFailedNotification implements StoreNotification
{
    private final NPPacket m_obj;
    private final String m_message;

    public PacketAddFailedNotification(NPPacket obj, String message)
    {
        m_obj = obj;
        m_message = message;
    }

    /**
     * Shares the ERROR type with PacketRejectedNotification, so a listener cannot enable one
     * without the other.
     */
    @Override
    public StoreListener.NotificationType getNotificationType()
    {
        return StoreListener.NotificationType.ERROR;
    }

    @Override
    public void invokeListener(StoreListener listener)
    {
        listener.packetAddFailedNotify(m_obj, m_message);
    }
}
