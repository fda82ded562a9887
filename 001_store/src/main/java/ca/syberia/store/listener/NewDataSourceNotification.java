/*
 * Notification that a data source was added; it is queued only to listeners that enable
 * NEW_DATA_SOURCE, and invokeListener passes the inherited InstrumentId to newDataSourceNotify.
 */
package ca.syberia.store.listener;

import ca.syberia.field.InstrumentId;

public class NewDataSourceNotification extends AbstractDataSourceStoreNotification
{
    public NewDataSourceNotification(InstrumentId dataSource)
    {
        super(dataSource);
    }

    @Override
    public StoreListener.NotificationType getNotificationType()
    {
        return StoreListener.NotificationType.NEW_DATA_SOURCE;
    }

    @Override
    public void invokeListener(StoreListener listener)
    {
        listener.newDataSourceNotify(getDataSource());
    }
}
