/*
 * Base for notifications about one data source, keeping the InstrumentId given at construction for
 * subclasses to pass to their listener callback.
 */
package ca.syberia.store.listener;

import ca.syberia.field.InstrumentId;

public abstract class AbstractDataSourceStoreNotification implements StoreNotification
{
    private final InstrumentId m_dataSource;

    public AbstractDataSourceStoreNotification(InstrumentId dataSource)
    {
        m_dataSource = dataSource;
    }

    protected InstrumentId getDataSource()
    {
        return m_dataSource;
    }
}
