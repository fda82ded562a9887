package ca.syberia.store.listener;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.BoundedPosition;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.GapRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;
import ca.syberia.util.consumer.CountBufferedConsumer;

import java.util.Collection;
import java.util.List;

/**
 * Each listener buffers notifications in its own consumer queue and handles them later in process,
 * so the store does not wait on listener work.
 */
public abstract class StoreListener extends CountBufferedConsumer<StoreNotification>
{
    /**
     * ERROR covers both rejected packets and failed adds; only four types are counted by
     * StoreNotifier.
     */
    public enum NotificationType
    {
        ERROR,
        PACKETS_DELETED,
        PACKET_ADDED,
        GAP_CREATED,
        DUPLICATE_RETX_PACKETS_RECEIVED,
        DATA_SOURCE_DELETED,
        NEW_DATA_SOURCE,
        PACKET_RANGES_DELETED,
        PACKETS_DELETED_FROM_BAND,
        POSITION_WINDOW_COMPLETE,
    }


    public StoreListener(String name)
    {
        super(name);
    }

    /**
     * queueLength is forwarded to the buffering consumer to bound how many notifications may wait.
     */
    public StoreListener(String name, int queueLength)
    {
        super(name, queueLength);
    }


    /**
     * Only queues the notification; filtering by isNotificationNeeded is done by the caller,
     * StoreNotifier.
     */
    public void put(StoreNotification msg)
    {
        append(msg);
    }

    /**
     * Runs on the consumer side; a StoreException from one callback is logged and the notification
     * dropped so later ones are still handled.
     */
    @Override
    protected void process(StoreNotification obj)
    {
        try
        {
            obj.invokeListener(this);
        }
        catch(StoreException e)
        {
            Log.warning(this, 1, "This store notification will not happen due to the Store Exception.", e);
        }
    }


    /**
     * Tells whether a notification of a given type is wanted by this store listener.
     * Subclasses override this method to indicate their interest in certain events.
     *
     * @param type the type of notification in question
     * @return true if notification of this type is enabled for this store listener
     */
    protected abstract boolean isNotificationNeeded(NotificationType type);

    /**
     * When enabled via isNotificationNeeded, this method will notify
     * the listener when the store rejects a packet
     *
     * @param obj the object that was rejected
     */
    protected void packetRejectedNotify(NPPacket obj, int statusCode)
    {

    }

    /**
     * When enabled via isNotificationNeeded, this method will notify
     * the listener when the store fails adding a packet
     *
     * @param obj the object that could not be added
     */
    protected void packetAddFailedNotify(NPPacket obj, String message)
    {

    }

    /**
     * When enabled via isNotificationNeeded, this method will notify
     * the listener when X number of packets are deleted from the store
     *
     * @param deletedObjects the packets that were deleted from the store
     */
    protected void packetsDeletedNotify(Collection<NPPacket> deletedObjects)
    {

    }

    /**
     * Default does nothing; override to receive the deleted packet ranges of one band.
     */
    protected void packetRangesDeletedNotify(BandId bandId, List<PacketRange> info)
    {

    }

    /**
     * Default does nothing; override to learn that packets were removed from a band.
     */
    protected void packetsDeletedFromBandNotify(BandId bandId)
    {

    }

    /**
     * When enabled via isNotificationNeeded, this method will notify
     * the listener when a packet is added to the store
     *
     * @param obj the packet that was added to the store
     */
    protected void packetAddedNotify(NPPacket obj)
    {

    }

    /**
     * This method called when a gap is created
     */
    protected void gapCreatedNotify(BandId bandId, GapRange gap)
    {

    }

    /**
     * This method called when a duplicate re-transmission packet is received.
     */
    protected void duplicateRetxPacketReceivedNotify(BandId bandId)
    {

    }

    /**
     * This method is called when a data source has been deleted from the store
     */
    protected void deletedDataSourceNotify(InstrumentId dataSource)
    {

    }

    /**
     * This method is called when a data source has been added to the store
     */
    protected void newDataSourceNotify(InstrumentId dataSource)
    {

    }

    /**
     * Default does nothing; called when a position window for a band completes.
     */
    public void positionWindowComplete(BandId bandId, BoundedPosition position, TimeRange timeRange)
    {

    }
}
