/*
 * Fans store notifications out to registered StoreListeners and counts how many want four of the
 * types. Registering adds a listener, counts the types it enables and starts it. Notifying asks
 * each listener per message and queues the object only where it is wanted. Removing a listener
 * reverses the counts and stops it, and the counters answer the is…Enabled queries.
 */
package ca.syberia.store.listener;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class StoreNotifier
{
    /**
     * LinkedHashSet keeps registration order, so queues are filled in that order, and adding a
     * listener already present leaves a single entry.
     */
    private final Set<StoreListener> m_listeners = new LinkedHashSet<StoreListener>();

    /**
     * Counts of registered listeners enabling each type; they stay correct only if
     * isNotificationNeeded answers the same way at registration and removal.
     */
    private int m_addedPacketListenerEnableCount = 0;
    private int m_deletedPacketListenerEnableCount = 0;
    private int m_deletedRangeListenerEnableCount = 0;
    private int m_positionWindowCompleteEnableCount = 0;

    /**
     * Checks if a given notification is wanted by the listeners, and if so, puts the
     * notification in their queue.
     *
     * @param msg the notification to be placed in the listeners' queue
     */
    public void notifyListeners(StoreNotification msg)
    {
        // The type is read once, and every listener that wants it gets the same notification
        // instance in its queue.
        StoreListener.NotificationType type = msg.getNotificationType();

        for(StoreListener listener: getListeners())
        {
            if(listener.isNotificationNeeded(type))
            {
                listener.put(msg);
            }
        }
    }

    public void stop()
    {
        for(StoreListener storeListener : getListeners())
        {
            storeListener.stop();
        }
    }

    public void registerListener(StoreListener listener)
    {
        getListeners().add(listener);

        if(listener.isNotificationNeeded(StoreListener.NotificationType.PACKET_RANGES_DELETED))
        {
            m_deletedRangeListenerEnableCount++;
        }

        if(listener.isNotificationNeeded(StoreListener.NotificationType.PACKETS_DELETED))
        {
            m_deletedPacketListenerEnableCount++;
        }

        if(listener.isNotificationNeeded(StoreListener.NotificationType.PACKET_ADDED))
        {
            m_addedPacketListenerEnableCount++;
        }

        if(listener.isNotificationNeeded(StoreListener.NotificationType.POSITION_WINDOW_COMPLETE))
        {
            m_positionWindowCompleteEnableCount++;
        }

		// Starting only when not alive lets a listener that is already running be registered
		// without being started a second time.
		if (!listener.isAlive())
		{
			listener.start();
		}
    }

    public void removeListener(StoreListener listener)
    {
        getListeners().remove(listener);
        // The listener is stopped even when it was not in the set.
        listener.stop();

        // Counters never go below zero: two PACKET_ADDED listeners give a count of 2, removing
        // both gives 0, and a third removal keeps 0.
        if(listener.isNotificationNeeded(StoreListener.NotificationType.PACKET_RANGES_DELETED) &&
                m_deletedRangeListenerEnableCount>0)
        {
            m_deletedRangeListenerEnableCount--;
        }

        if(listener.isNotificationNeeded(StoreListener.NotificationType.PACKETS_DELETED))
        {
            if(m_deletedPacketListenerEnableCount>0)
            {
                m_deletedPacketListenerEnableCount--;
            }
        }

        if(listener.isNotificationNeeded(StoreListener.NotificationType.PACKET_ADDED))
        {
            if(m_addedPacketListenerEnableCount>0)
            {
                m_addedPacketListenerEnableCount--;
            }
        }

        if(listener.isNotificationNeeded(StoreListener.NotificationType.POSITION_WINDOW_COMPLETE))
        {
            if(m_positionWindowCompleteEnableCount>0)
            {
                m_positionWindowCompleteEnableCount--;
            }
        }
    }

    /**
     * True while at least one registered listener enables PACKET_ADDED.
     */
    public boolean isAddedPacketListeningEnabled()
    {
        return m_addedPacketListenerEnableCount >0;
    }

    public boolean isDeletedPacketListeningEnabled()
    {
        return m_deletedPacketListenerEnableCount >0;
    }

    public boolean isDeletedRangeListeningEnabled()
    {
        return m_deletedRangeListenerEnableCount >0;
    }

    public boolean isPositionWindowCompleteEnabled()
    {
        return m_positionWindowCompleteEnableCount >0;
    }

    private Collection<StoreListener> getListeners()
    {
        return m_listeners;
    }
}
