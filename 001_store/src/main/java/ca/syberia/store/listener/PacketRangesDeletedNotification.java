/*
 * Notification that ranges of packets were deleted from one band; listeners that enable
 * PACKET_RANGES_DELETED receive the BandId and the range list through packetRangesDeletedNotify.
 */
package ca.syberia.store.listener;

import ca.syberia.field.BandId;
import ca.syberia.range.PacketRange;

import java.util.List;

public class PacketRangesDeletedNotification implements StoreNotification
{
    private final List<PacketRange> m_deletedRanges;
    private final BandId m_bandId;

    public PacketRangesDeletedNotification(BandId bandId, List<PacketRange> info)
    {
        // The list is stored as given, not copied, so changes the caller makes before the listener
        // processes it reach the listener.
        m_deletedRanges = info;
        m_bandId = bandId;
    }

    @Override
    public StoreListener.NotificationType getNotificationType()
    {
        return StoreListener.NotificationType.PACKET_RANGES_DELETED;
    }

    @Override
    public void invokeListener(StoreListener listener)
    {
        listener.packetRangesDeletedNotify(m_bandId, m_deletedRanges);
    }
}
