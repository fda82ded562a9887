/*
 * Notification carrying a packet just added to the store, held by reference; invokeListener passes
 * it to packetAddedNotify on listeners that enabled PACKET_ADDED.
 */
package ca.syberia.store.listener;

import ca.syberia.packet.np.core.NPPacket;

public class PacketAddedNotification implements StoreNotification
{
    private final NPPacket m_obj;

    public PacketAddedNotification(NPPacket obj)
    {
        m_obj = obj;
    }

    @Override
    public StoreListener.NotificationType getNotificationType()
    {
        return StoreListener.NotificationType.PACKET_ADDED;
    }

    @Override
    public void invokeListener(StoreListener listener)
    {
        listener.packetAddedNotify(m_obj);
    }
}
