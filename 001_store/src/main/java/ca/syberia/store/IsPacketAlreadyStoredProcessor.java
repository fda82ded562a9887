/*
 * Decides, for one incoming packet and the band spans whose ranges contain it, whether the band
 * index already holds that packet. A contiguous packet with any containing span counts as already
 * stored; otherwise the band index checks for, and may repair, a sequence reset under a new
 * progress monitor. Results from separate span groups are merged by combine, and a retransmitted
 * duplicate raises a notification.
 */
package ca.syberia.store;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.handler.availability.CheckedAvailabilityProcessor;
import ca.syberia.store.spans.BandSpan;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.List;

final class IsPacketAlreadyStoredProcessor implements CheckedAvailabilityProcessor<BandSpan, IsPacketAlreadyStoredProcessor.PacketExisted, IOException>
{
    /**
     * processRanges itself yields only DID_NOT_EXIST or ALREADY_EXISTED; ADDED can come only from
     * the band index's sequence-reset check.
     */
    enum PacketExisted{ALREADY_EXISTED, DID_NOT_EXIST, ADDED};

    private final NPPacket m_packet;
    private final BandIndex m_bandIndex;

    IsPacketAlreadyStoredProcessor(final BandIndex index, final NPPacket packet) {
        m_bandIndex = index;
        m_packet = packet;
    }

    /**
     * Merges results across span groups. ALREADY_EXISTED wins over ADDED, and ADDED wins over
     * DID_NOT_EXIST. When result is DID_NOT_EXIST, other is returned unchanged.
     */
    public PacketExisted combine(final PacketExisted result, final PacketExisted other)
    {
        // For example, combine(ADDED, DID_NOT_EXIST) gives ADDED and combine(DID_NOT_EXIST,
        // ALREADY_EXISTED) gives ALREADY_EXISTED. A null result makes the switch throw
        // NullPointerException.
        switch(result)
        {
            case ALREADY_EXISTED:
                return PacketExisted.ALREADY_EXISTED;

            case ADDED:
                return other == PacketExisted.ALREADY_EXISTED ? other : PacketExisted.ADDED;

            default:
                return other;
        }
    }

    public PacketExisted processRanges(List<BandSpan> containingRanges) throws IOException, CorruptedStoreException
    {
        PacketExisted isSame = PacketExisted.DID_NOT_EXIST;

        // With no containing spans the packet is reported as new without consulting the band
        // index.
        if(!containingRanges.isEmpty() )
        {
            if(m_packet.isContiguous())
            {
                isSame = PacketExisted.ALREADY_EXISTED;
            }
            else
            {
                isSame = checkAndFixPreviouslyUndetectedSequenceReset(m_packet,
                        containingRanges);
            }

            if(isSame == PacketExisted.ALREADY_EXISTED)
            {
                // Only retransmissions found to be duplicates raise the notification.
                if(m_packet.isRetx()) {
                    m_bandIndex.getNotifier().notifyListeners(m_bandIndex.getDuplicateRetxPacketReceivedNotification());
                }
                return PacketExisted.ALREADY_EXISTED;
            }
        }
        return isSame;
    }

    PacketExisted checkAndFixPreviouslyUndetectedSequenceReset(
                                NPPacket packet,
                                List<BandSpan> containingRanges)
                    throws CorruptedStoreException
    {
        String progressName = "Check existing packet: " + getPacketDescription(packet);
        
        // A new monitor is made for each check, named after the packet.
        ProgressMonitor monitor = new ProgressMonitor(progressName, Log.UNKNOWN);
        return m_bandIndex.checkAndFixPreviouslyUndetectedSequenceReset(monitor, packet, containingRanges);
    }

    static String getPacketDescription(NPPacket newPacket)
    {
        // Always the band id; sequence number, ISO-8601 time with nanoseconds and a " ReTx" mark
        // are added only when debug logging is enabled.
        return newPacket.getBandId()
             + (Log.isDebug() ? " #" + newPacket.getSeqNo()
                                + " " + DateFormats.getISO8601WithNanos().formatNanos(newPacket.getTime())
                                + (newPacket.isRetx() ? " ReTx" : "")
                              : "");
    }
}
