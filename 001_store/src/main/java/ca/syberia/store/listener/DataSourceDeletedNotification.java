/*
 * Notification that a data source was deleted: StoreNotifier filters it by its DATA_SOURCE_DELETED
 * type, and invokeListener then passes the inherited InstrumentId to deletedDataSourceNotify.
 */
package ca.syberia.store.listener;

import ca.syberia.field.InstrumentId;

public class DataSourceDeletedNotification extends AbstractDataSourceStoreNotification
{
    public DataSourceDeletedNotification(InstrumentId dataSource)
    {
        super(dataSource);
    }

    @Override
    public StoreListener.NotificationType getNotificationType()
    {
        return StoreListener.NotificationType.DATA_SOURCE_DELETED;
    }

    @Override
    public void invokeListener(StoreListener listener)
    {
        listener.deletedDataSourceNotify(getDataSource());
    }
}
