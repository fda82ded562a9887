/*
 * Scans indexed packets, cluster by cluster, reading only each packet's start time and sequence
 * number. It stops once one packet's values equal both the range's start time and its first
 * sequence number. startNextCluster must be called before process so that offsets resolve against
 * the right cluster. The packet count and the match flag carry over from one cluster to the next.
 */
package ca.syberia.store;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.range.PacketRange;
import ca.syberia.util.ByteArray;

import java.io.IOException;

final class SameExistingPacketIndexProcessor implements ClusterIndex.IndexProcessor
{
    /**
     * The reused disk buffer holds the leading bytes of a packet, and the sequence number and time
     * are decoded from offset 0.
     */
    private static final int MAX_BYTES_NEED_TO_READ_PACKET_TIME_AND_SEQUENCE = 32;
    private final PacketRange m_packetRange;
    private final ByteArray m_buffer = new ByteArray(new byte[MAX_BYTES_NEED_TO_READ_PACKET_TIME_AND_SEQUENCE]);
    private int m_numPacketsProcessed = 0;
    private Cluster m_cluster;
    private boolean m_doesMatch = false;

    SameExistingPacketIndexProcessor(final PacketRange packetRange)
    {
        m_packetRange = packetRange;
    }

    public int getNumPacketsProcessed()
    {
        return m_numPacketsProcessed;
    }

    public PacketRange getPacketRange()
    {
        return m_packetRange;
    }

    public boolean isDoesMatch()
    {
        return m_doesMatch;
    }

    public void startNextCluster(final Cluster cluster)
    {
        m_cluster = cluster; 
    }

    public ProcessResult process(final int offset, final int length) throws IOException
    {
        final long time;
        final int seqNo;
        // A packet still buffered in memory is read as an object; otherwise only its leading bytes
        // are copied into m_buffer, which is overwritten on every call.
        if (m_cluster.isBufferedInMemory(offset))
        {
            final NPPacket packet = m_cluster.getBufferedPacketFromMemory(offset);
            time = packet.getTime();
            seqNo = packet.getSeqNo();
        }
        else
        {
            m_cluster.getDiskBuffer(offset, m_buffer);
            seqNo = NpPacketFactory.getSeqNo(m_buffer, 0);
            time = NpPacketFactory.getTime(m_buffer, 0);
        }
        
        m_numPacketsProcessed++;
        // The OR-assignment makes the flag sticky: once one packet matches, the flag stays true,
        // and every later call returns BREAK, even in later clusters.
        m_doesMatch |= (time == m_packetRange.getTime().getStart() && seqNo == m_packetRange.getFirstSeqNo());  
        
        return m_doesMatch ? ProcessResult.BREAK : ProcessResult.CONTINUE;
    }
}
