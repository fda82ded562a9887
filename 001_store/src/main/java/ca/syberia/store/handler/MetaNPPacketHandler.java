package ca.syberia.store.handler;

import ca.syberia.packet.np.core.NPPacket;

/**
 * 
 * Implementation of the NPPacketHandler interface which returns a meta packet associated
 * with the packet in the given NPPacket object.
 * 
 *
 */
public class MetaNPPacketHandler extends AbstractNpPacketHandler 
{
	/**
	 * Holds the best candidate so far: a packet whose sequence number equals m_packet's meta
	 * sequence number, and among those the latest one not after m_packet's time.
	 */
	private NPPacket m_metaPacket = null;
	private NPPacket m_packet = null;
	
	/**
	 * Constructs a new MetaNPPacketHandler and sets the appropriate band id and returns the meta packet
	 * associated with the NPPacket.
	 * 
	 * @param packet
	 */
	public MetaNPPacketHandler(final NPPacket packet)
	{
		super();
		// Only packets from the meta band are passed in, so processPacket sees meta packets only.
		addBandId(packet.getHeader().getMetaBandId());
		m_packet = packet;
	}
	
	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.AbstractNpPacketHandler#processPacket(ca.syberia.packet.np.core.NPPacket)
	 */
	protected void processPacket(final NPPacket possibleMetaPacket) 
	{
		//Check to see if the sequence number of the current possibleMetaPacket
		//is the meta seq number of this packet and keep it
		if (possibleMetaPacket.getSeqNo() == m_packet.getMetaSeqNo())
		{
			if (m_metaPacket == null)
			{
				// The first match is accepted whatever its time, even if it is later than
				// m_packet; a later match no later than m_packet then replaces it.
				m_metaPacket = possibleMetaPacket;
			}
			else
			{
				if (possibleMetaPacket.getTime() <= m_packet.getTime())
				{
					if (possibleMetaPacket.getTime() > m_metaPacket.getTime()
							|| m_metaPacket.getTime() > m_packet.getTime())
					{
						m_metaPacket = possibleMetaPacket;
					}
				}
			}
		}
		else
		{
			//It makes sure the most recent valid meta packet is retrieved
			if (m_metaPacket != null)
			{
				if (possibleMetaPacket.getTime() <= m_packet.getTime())
				{
					if (possibleMetaPacket.getTime() > m_metaPacket.getTime())
					{
						// A different packet that is newer but still no later than m_packet means
						// the held candidate was superseded. It is cleared so that a later match
						// can be taken.
						m_metaPacket = null;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the meta packet associated with the NPPacket.
	 * 
	 * @return meta packet associated with the NPPacket
	 */
	public NPPacket getMetaPacket()
	{
		return m_metaPacket;
	}

}
