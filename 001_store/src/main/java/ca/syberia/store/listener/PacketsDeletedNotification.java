/*
 * Notification listing deleted packets; listeners that enable PACKETS_DELETED receive the list
 * through packetsDeletedNotify, which accepts it as a Collection.
 */
package ca.syberia.store.listener;

import ca.syberia.packet.np.core.NPPacket;

import java.util.List;

public class PacketsDeletedNotification implements StoreNotification
{
    private final List<NPPacket> m_deletedObjects;

    public PacketsDeletedNotification(List<NPPacket> deleted)
    {
        // The list is kept by reference, not copied.
        m_deletedObjects = deleted;
    }

    @Override
    public StoreListener.NotificationType getNotificationType()
    {
        return StoreListener.NotificationType.PACKETS_DELETED;
    }

    @Override
    public void invokeListener(StoreListener listener)
    {
        listener.packetsDeletedNotify(m_deletedObjects);
    }
}
