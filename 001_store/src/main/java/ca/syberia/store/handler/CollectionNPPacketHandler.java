package ca.syberia.store.handler;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * <code>CollectionNPPacketHandler</code> will build a Collection of equivalent 
 * <code>NPPacket</code>s read from the store, either sorted or in the order they 
 * were read, and provides access to the collection after the read from the store 
 * has completed.
 * 
 * Cannot be reused until reset() is called.
 */
public class CollectionNPPacketHandler extends AbstractNpPacketHandler
{
	
	/**
	 * A TreeSet when sorted, otherwise an ArrayList. It is set to null by reset() until init() or
	 * processPacket rebuilds it.
	 */
	private Collection<NPPacket> m_result;
	private boolean m_sorted = true;
	private boolean m_reverse = false;

	public CollectionNPPacketHandler()
	{
		this(true, false);
	}
	
	/**
	 * When reverseOrder is true, the set is built reverse-ordered and isReverse() reports true; with
	 * sorted false it then becomes an unsorted list.
	 */
	public CollectionNPPacketHandler(boolean sorted, boolean reverseOrder)
	{
		if (!reverseOrder)
		{
			setSorted(sorted);
			if (m_result == null)
			{
				initResult();
			}
		}
		else 
		{
			m_reverse = true;
			// The comparator is an inner class, so it needs an instance and is created here, not
			// statically.
			m_result= new TreeSet<NPPacket>(new ReverseComparator());
			setSorted(sorted);
		}
	}
	
	/**
	 * Add a copy of the packet to the result collection.
	 * 
	 * @param packet packet to add to the collection
	 */
	protected void processPacket(final NPPacket packet)
	{
		if (getResult() == null)
		{
			initResult();
		}
	
		// A copy is stored, not the packet itself. In a TreeSet, a packet that compares equal to
		// one already stored (same time, end time and sequence number) is not added, so duplicates
		// are dropped.
		getResult().add(NpPacketFactory.instance().create(packet));
		
	}

	/**
	 * @return result of this CollectionNPPacketHandler
	 */
	public final Collection<NPPacket> getResult()
	{
		return m_result;
	}
	
	
	/**
	 * Empty the contents of current results and reinitialize this object.
	 */
	public void reset()
	{
		clearBands();
		m_result = null;
		this.init();
	}

	/**
	 * @param reverse if true put packets in reverse (most recent first), 
	 * 		otherwise put in time order
	 * 
	 * NB can only be set before get the results
	 */
	public void setReverse(boolean reverse)
	{
		boolean changed = !(reverse == m_reverse);
		m_reverse = reverse;
		
		if(changed)
		{
			// The current contents are carried over into the re-ordered collection, so results
			// already gathered survive the switch.
			initResult();
		}
		
	}
	
	
	/**
	 * Set to true if packets are to be stored sorted in time & sequence order 
	 * @param sorted if false just stores packets returned in the 
	 * 		order they were returned in, otherwise sorts by time
	 * 
	 * @see getResult()
	 */
	public final void setSorted(boolean sorted)
	{
		boolean changed = !(sorted == m_sorted);
		m_sorted = sorted;
		
		if(changed)
		{
			initResult();
		}
	}
	
	public final boolean isSorted()
	{
		return m_sorted;
	}
	
	public final boolean isReverse()
	{
		return m_reverse;
	}

	/**
	 * Turning sorting off keeps the current sorted order in the new ArrayList. Turning it on sorts
	 * and removes duplicates among the existing packets.
	 */
	private void initResult()
	{
		
		Collection<NPPacket> orig = getResult();

		if(isSorted())
		{
			if(isReverse())
			{
				m_result = new TreeSet<NPPacket>(new ReverseComparator());
			}
			else
			{
				m_result= new TreeSet<NPPacket>(new PacketComparator());
			}
		}
		else
		{
			m_result = new ArrayList<NPPacket>();
		}
		
		if(orig != null)
		{
			m_result.addAll(orig);
		}
		
	}


	/**
	 * Comparator for forward ordering
	 */
	public static class PacketComparator implements Comparator<NPPacket>
	{
		/**
		 * Compares the times of a set of packets.  If the times are equal
		 * the endTimes are compared, if these are equal as well the
		 * sequence numbers are compared (higher sequence numbers are considered
		 * greater.  Returns 0 if the compared packets are equal.
		 * 
		 * @param np1 the first packet to compare
		 * @param np2 the second packet to compare
		 * 
		 * @return 0 if the packets are equal,otherwise, return -1 if np1 is 
		 * 		less than np2, or 1 if np1 is greater than np2
		 */
		public int compare(NPPacket np1, NPPacket np2)
		{	
			if (np1.getTime() < np2.getTime())
			{
				return -1;
			}
			if (np1.getTime() > np2.getTime())
			{
				return 1;
			}
			
			if (np1.getEndTime() < np2.getEndTime())
			{
				return -1;
			}
			if (np1.getEndTime() > np2.getEndTime())
			{
				return 1;
			}			
			
			if (np1.getSeqNo() > np2.getSeqNo())
			{
				return 1;
			}
			if (np1.getSeqNo() < np2.getSeqNo())
			{
				return -1;
			}
			
			return 0;
		}			
	}
	
	/**
	 * Comparator for reverse ordering
	 */
	class ReverseComparator implements Comparator<NPPacket>
	{	
		/**
		 * Compares the times of a set of packets.  If the times are equal
		 * the endTimes are compared, if these are equal as well the
		 * sequence numbers are compared (higher sequence numbers are now 
		 * less than lower sequence numbers.    Returns 0 if the compared 
		 * packets are equal)
		 * 
		 * @param np1 the first packet to compare
		 * @param np2 the second packet to compare
		 * 
		 * @return 0 if the packets are equal, otherwise, return 1 if np1 is 
		 * 		less than np2, or -1 if np1 is greater than np2
		 */
		public int compare(NPPacket np1, NPPacket np2)
		{			
			if (np1.getTime() < np2.getTime())
			{
				return 1;
			}
			if (np1.getTime() > np2.getTime())
			{
				return -1;
			}
			
			if (np1.getEndTime() < np2.getEndTime())
			{
				return 1;
			}
			if (np1.getEndTime() > np2.getEndTime())
			{
				return -1;
			}
			
			if (np1.getSeqNo() > np2.getSeqNo())
			{
				return -1;
			}
			if (np1.getSeqNo() < np2.getSeqNo())
			{
				return 1;
			}
			
			return 0;
		}				
	}

	
}
