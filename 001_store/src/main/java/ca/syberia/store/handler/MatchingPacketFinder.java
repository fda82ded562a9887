package ca.syberia.store.handler;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.matcher.NpPacketMatcher;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.GetStore;
import ca.syberia.store.RecentPacketGetStore;
import ca.syberia.store.exception.StoreException;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Static utility methods for finding matching packets.
 * <p> 
 * The methods here use efficient backward searchs.
 * <p>
 * If more than one packet matches the criteria the time of the packet is used
 * as the decisive factor (not sequence number).
 */
public class MatchingPacketFinder
{
	
	/**
	 * Passing 0 gives an unlimited search only through the special case in
	 * getMostRecentMatchingPacket: 0 - 1 becomes the internal UNLIMITED_NUM_PACKETS value of -1.
	 */
	public static final int UNLIMITED_NUMBER_OF_PACKETS = 0;
	
	/**
	 * Not instantiable.
	 */
	private MatchingPacketFinder()
	{
		super();
	}
	
		
	/**
	 * Returns the most recent matching packet by searching backwards for the 
	 * given number of packets.  
	 * <p>
	 * Starts search from the most recent packet inclusive. 
	 * 
	 * @param store store on which operation performed
	 * @param band band id of the packet 
	 * @param matcher the matcher to use
	 * @param maxNumPacketsToSearch maximum number of packets to search through. Must not be negative;
	 * 		0 searches without limit.
	 * @param availability availability object that matches the get store.  
	 * 		Typically obtained by <code>getStore.getAvailability()</code>.
	 * 		 If null will assume no packets exist. 
	 * 
	 * @return the most recent matching packet for the given band
	 * 
	 * @throws StoreException starting packet for search was invalid
	 * @throws IOException problem reading packet
	 * 
	 */
	public static NPPacket getMostRecentMatchingPacket(RecentPacketGetStore store, BandId band, NpPacketMatcher matcher, int maxNumPacketsToSearch, PacketRangeList<PacketRange> availability)
		throws StoreException, IOException
	{
		if (maxNumPacketsToSearch < 0)
		{
			throw new IllegalArgumentException("Max number of packets to search "+maxNumPacketsToSearch+" must be positive");
		}
		
		//see if the most recent packet matches
		NPPacket packet = store.getMostRecentPacket(band);
		
		if (packet == null)
		{
			return null;
		}
		else if (matcher.matches(packet))
		{
			return packet;
		}
		else //search backwards for a packet
		{
			//search excluding the last packet, which was already checked
			return searchBackwardsExcludingLastPacket(store, band, matcher, new ParametersForSearchingBackwards(maxNumPacketsToSearch-1), availability);
		}

	}
	
	
	/**
	 * Returns the most recent matching packet by searching backwards 
	 * within the given time range.  
	 * <p>
	 * Starts search from inclusive the most recent packet in range. 
	 * 
	 * @param store store on which operation performed
	 * @param band band id of the packet 
	 * @param matcher the matcher to use
	 * @param range inclusive-exclusive range to search
	 * @param availability availability object that matches the get store.  
	 * 		Typically obtained by <code>getStore.getAvailability()</code>.
	 * 
	 * @return the most recent matching packet for the given band
	 * 
	 * @throws StoreException starting packet for search was invalid
	 * @throws IOException problem reading packet
	 * 
	 */
	public static NPPacket getMostRecentMatchingPacket(GetStore store, BandId band, 
			NpPacketMatcher matcher, InclusiveExclusiveTimeRange range, PacketRangeList<PacketRange> availability)
		throws StoreException, IOException
	{
		//search including the last packet in the requested range
		return searchBackwardsExcludingLastPacket(store, band, matcher, new ParametersForSearchingBackwards(range), availability);

	}
	


	/**
	 * Walks the availability ranges from newest to oldest and stops at the first match, or when a
	 * finite budget reaches zero. The params object is changed as the search goes.
	 */
	private static NPPacket searchBackwardsExcludingLastPacket(GetStore store, BandId band, 
		NpPacketMatcher matcher, ParametersForSearchingBackwards modifiableParams, PacketRangeList<PacketRange> availability) 
		throws StoreException, IOException
	{		
		if (availability == null)
		{
			return null;
		}

		List<PacketRange> packetRanges;
		//search the absolute ranges
		if (modifiableParams.getTimeRange() == null)
		{
			packetRanges = availability.getListClone();
		}
		//search the ranges intersecting our time range
		else
		{
			// The two -1 arguments set no limit on the number of ranges or gaps.
			packetRanges = availability.getPacketsAndGapsWithinLimits(modifiableParams.getTimeRange().getStart(), modifiableParams.getTimeRange().getEnd(), -1, -1).getListOfPacketRanges();
		}

		// Only the count-limited search has already looked at the newest packet, so only that
		// search skips it. A time-range search starts with the last packet in the range included.
		boolean skipNextPacket = modifiableParams.getTimeRange() == null;
		
		for (ListIterator<PacketRange> iter = packetRanges.listIterator(packetRanges.size()); iter.hasPrevious();)
		{			
			PacketRange packetRange = iter.previous();
			
			if (skipNextPacket)
			{
				skipNextPacket = false;
				//we can skip this entire block, don't process it
				if (packetRange.getFirstSeqNo() == packetRange.getLastSeqNo())
				{
					continue;
				}
				else
				{
					//skip the last packet of this block, our caller already processed it
					packetRange = packetRange.createPacketRange(packetRange.getStartTime(), packetRange.getEndTime(), 
							packetRange.getFirstSeqNo(), packetRange.getLastSeqNo()-1);
				}
			}
			
			NPPacket packet = searchPacketRangeBackwards(store, packetRange, band, matcher, modifiableParams);
			if (packet != null)
			{
				return packet;
			}
			else if (modifiableParams.isSearchUnlimited() == false && modifiableParams.getMaxNumPacketsToSearch() <= 0)
			{
				//searched up the entire allotted number of packets
				return null;
			}
		}
		
		return null;
	}

	
	
	/**
	 * Reads the range in batches working downward from the end. The upper sequence bound is
	 * treated as exclusive, which is why it starts at last+1. Batches grow 4, 8, 16, 32, then stay
	 * at 64, but are capped by the remaining budget when the search is limited.
	 */
	private static NPPacket searchPacketRangeBackwards(final GetStore store, final PacketRange packetRange, final BandId band, 
			final NpPacketMatcher matcher, final ParametersForSearchingBackwards params) 
		throws StoreException, IOException
	{
		int endSeqNo = packetRange.getLastSeqNo() + 1;
		int maxNumPacketsToReadAtATime = 64;
		while (endSeqNo > packetRange.getFirstSeqNo() && (params.isSearchUnlimited() || params.getMaxNumPacketsToSearch() > 0))
		{
			
			if (params.isSearchUnlimited() == false)
			{
				// This cap is never lifted, so once the batch size has been lowered to match a
				// small remaining budget it only doubles again from that lower value.
				params.setNumPacketsToReadAtATime(Math.min(params.getNumPacketsToReadAtATime(), params.getMaxNumPacketsToSearch()));
			}
			
			
			int startSeqNo = Math.max(packetRange.getFirstSeqNo(), endSeqNo - params.getNumPacketsToReadAtATime());			
			
			// Packets are collected newest first, so the first match found in each batch is the
			// most recent one.
			CollectionNPPacketHandler handler = new CollectionNPPacketHandler(true, true);
			handler.init();
			handler.addBandId(band);
			store.getUsingSequenceAndTime(
					handler, new SequenceRange(startSeqNo, endSeqNo), 
					packetRange.getTime());
			NPPacket packet = passPacketsToPacketMatcher(handler.getResult(), matcher);
			if (packet != null)
			{
				return packet;
			}
			if (params.isSearchUnlimited() == false)
			{
				// The budget is charged by packets actually returned, not by the requested span.
				// Gaps in the range therefore do not use up the budget.
				params.setMaxNumPacketsToSearch(params.getMaxNumPacketsToSearch() - handler.getResult().size());
			}
			endSeqNo = startSeqNo;
			//gradually speed up the process of reading batches of packets
			params.setNumPacketsToReadAtATime(Math.min(2*params.getNumPacketsToReadAtATime(), maxNumPacketsToReadAtATime));
		}
		
		return null;
	}

	private static NPPacket passPacketsToPacketMatcher(final Collection<NPPacket> packets, NpPacketMatcher matcher)
	{
		for(final Iterator<NPPacket> iter = packets.iterator(); iter.hasNext(); ){
			NPPacket packet = iter.next();
			if (matcher.matches(packet))
			{
				return packet;
			}
		}
		return null;
	}

	/**
	 * Container class of parameters that keeps track of stuff that changes as the search continues
	 *
	 */
	private static class ParametersForSearchingBackwards
	{
		/**
		 * This shares the value -1 with maxNumPacketsToSearch - 1 when the caller passed 0. Any
		 * other negative count ends the search at once.
		 */
		private static final int UNLIMITED_NUM_PACKETS = -1;
		private static final int DEFAULT_NUM_PACKETS_TO_READ_AT_A_TIME = 4;

		private int m_maxNumPacketsToSearch;
		private int m_numPacketsToReadAtATime;
		private final InclusiveExclusiveTimeRange m_range;
		
		ParametersForSearchingBackwards(int maxNumPacketsToSearch)
		{
			this(maxNumPacketsToSearch, DEFAULT_NUM_PACKETS_TO_READ_AT_A_TIME);
		}
		
		ParametersForSearchingBackwards(int maxNumPacketsToSearch, int numPacketsToReadAtATime)
		{
			m_maxNumPacketsToSearch = maxNumPacketsToSearch;
			m_numPacketsToReadAtATime = numPacketsToReadAtATime;
			m_range = null;
		}
	
		ParametersForSearchingBackwards(InclusiveExclusiveTimeRange range)
		{
			this(range, DEFAULT_NUM_PACKETS_TO_READ_AT_A_TIME);
		}
		
		ParametersForSearchingBackwards(InclusiveExclusiveTimeRange range, int numPacketsToReadAtATime)
		{
			m_range = range;
			m_numPacketsToReadAtATime = numPacketsToReadAtATime;
			m_maxNumPacketsToSearch = UNLIMITED_NUM_PACKETS;
		}

		public boolean isSearchUnlimited()
		{
			return (m_maxNumPacketsToSearch == UNLIMITED_NUM_PACKETS);
		}

		public void setMaxNumPacketsToSearch(int maxNumPacketsToSearch)
		{
			m_maxNumPacketsToSearch = maxNumPacketsToSearch;
		}
		
		public int getMaxNumPacketsToSearch()
		{
			return m_maxNumPacketsToSearch;
		}
		
		public void setNumPacketsToReadAtATime(int numPacketsToReadAtATime)
		{
			m_numPacketsToReadAtATime = numPacketsToReadAtATime;
		}

		public int getNumPacketsToReadAtATime()
		{
			return m_numPacketsToReadAtATime;
		}

		TimeRange getTimeRange()
		{
			return m_range;
		}
	}
	
	
}
