/*
 * Command object queued to a StoreListener: its type drives filtering, and invokeListener performs
 * the callback.
 */
package ca.syberia.store.listener;

public interface StoreNotification
{
    public StoreListener.NotificationType getNotificationType();

    public void invokeListener(StoreListener listener);
}
