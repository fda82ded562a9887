/*
 * Keeps an in-memory, ordered list of entries that map runs of consecutive packet sequence numbers
 * to the addresses where those packets are stored in a cluster. updateIndex either extends the
 * last entry or appends a new one. processAddresses copies the matching entries under the lock and
 * then walks their addresses through an IndexProcessor callback outside it. The list's own lock
 * guards every access to it, and getOldestTime and getEndTime scan all entries.
 */
package ca.syberia.store;

import ca.syberia.range.PacketRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class ClusterIndex
	{
	@GuardedBy("itself")
	private final LinkedList<ClusterIndexEntry> m_ranges = new LinkedList<ClusterIndexEntry>();
	
	public int size()
		{
		synchronized(m_ranges)
		    {
		    return m_ranges.size();
		    }
		}
	
	public void updateIndex(int address, PacketRange range, int packetSize)
		{
		synchronized(m_ranges)
		    {
            // Merging only touches the last entry, so an entry is extended only when the new range
            // continues the most recent one; otherwise the address given here starts a new entry.
            if(m_ranges.isEmpty() || !m_ranges.getLast().update(range, packetSize))
		        m_ranges.add(new ClusterIndexEntry(address, range, packetSize));
		    }
		}

	/**
	 * A null request selects every entry. Returns how many addresses were passed to the processor,
	 * which stops at the first address the processor answers with BREAK.
	 */
	public int processAddresses(IndexProcessor processor, PacketRange request) throws IOException
	    {
        Collection<ClusterIndexEntry> entries;
        synchronized(m_ranges)
            {
            entries = new ArrayList<ClusterIndexEntry>(m_ranges.size());
            
            for(ClusterIndexEntry e : m_ranges)
                {
                // only process stuff that relates to the packet range we were given
                if(request == null || e.hasSomeData(request))
                    entries.add(e);
                // else it's a request but it didn't match our cluster so ignore
                }
            }
        
        // Entries are walked after the lock is released, so a processor doing I/O does not block
        // updateIndex.
        return processEntries(processor, request, entries);
	    }

    private int processEntries(IndexProcessor processor, PacketRange request,
            Collection<ClusterIndexEntry> entries) throws IOException
        {
        int processed = 0;
        if(entries.size() > 0)
            {
            for(ClusterIndexEntry e : entries)
                {
                int[] addr = e.getAddresses(request);

                for(int a : addr)
                    {
                    // Counted before the call, so an address that answers BREAK is included in the
                    // returned total.
                    processed++;
                    if(processor.process(a, e.getPacketSize()) == IndexProcessor.ProcessResult.BREAK)
                        return processed;
                    }
                }
            }
        return processed;
        }

	/**
	 * The time of the oldest cluster
	 * @return time or Long.MAX_VALUE if no chunks yet written.
	 */
	public long getOldestTime()
		{
		// Stays Long.MAX_VALUE with no entries; getEndTime likewise returns Long.MIN_VALUE then.
		long oldest = Long.MAX_VALUE;
		
		synchronized(m_ranges)
			{
			for(ClusterIndexEntry e : m_ranges)
				{
				long start = e.getRange().getStartTime();
				if (start < oldest)
					oldest = start;
				}
			}
		
		return oldest;
		}

	/**
	 * The end time of the entire indexed cluster
	 */
	public long getEndTime()
		{
		long end = Long.MIN_VALUE;
		
		synchronized(m_ranges)
			{
			for(ClusterIndexEntry e : m_ranges)
				{
				long endTime = e.getRange().getEndTime();
				if (endTime > end)
				end = endTime;
				}
			}
		
		return end;
		}

    interface IndexProcessor
        {
        enum ProcessResult {CONTINUE, BREAK};
        ProcessResult process(int address, int packetSize) throws IOException;
        }
	
	/**
	 * Covers packets of one size stored back to back from m_address, so each sequence number's
	 * address is derived rather than stored.
	 */
	static class ClusterIndexEntry
		{
		private final int m_address;
		final private PacketRange m_range;
		private final int m_packetSize;
		
		public ClusterIndexEntry(int address, PacketRange range, int packetSize)
			{
			if (address < 0)
				throw new IllegalArgumentException("Illegal address: " + address);
			
            m_address = address;
            m_range = range;
            m_packetSize = packetSize;
			}

		/**
		 * On a merge the new range's address is never recorded, so a merge is only right when the
		 * packet sits directly after the entry's last one. The entry's own PacketRange object, the
		 * one passed to the constructor, is changed in place.
		 */
		boolean update(PacketRange newRange, int packetSize)
		    {
			// if packet size is different or entries don't adjoin then return false
		    if(packetSize != m_packetSize 
		            || !newRange.isAdjoiningAfter(m_range) 
		            || newRange.getFirstSeqNo() != m_range.getLastSeqNo() + 1)
		        return false;
		    
		    setEndTime(newRange.getEndTime());
		    setLastSeqNo(newRange.getLastSeqNo());

		    return true;
		    }

        PacketRange getRange()
			{
			return m_range;
			}
		
		int[] getAddresses(PacketRange request)
		    {
            if(!hasSomeData(request)) return null;

			int startSeq;
            int firstSeqNo;
            int lastSeqNo;

            if(request != null)
                {
                startSeq = request.getFirstSeqNo();
                firstSeqNo = Math.max(startSeq, m_range.getFirstSeqNo());
                // Example: an entry with seqs 10–19 at address 1000 and 100-byte packets, and a
                // request for 13–15, gives firstSeqNo 13 and an exclusive end of min(16, 20) = 16,
                // so three addresses: 1300, 1400, 1500.
                lastSeqNo = Math.min(request.getLastSeqNo()+1, m_range.getLastSeqNo()+1);   // add 1 for count
		        }
		    else
		        {
		        startSeq = m_range.getFirstSeqNo();
		        firstSeqNo = m_range.getFirstSeqNo();
		        lastSeqNo = m_range.getLastSeqNo() + 1;
		        }

		    int[] ret = new int[lastSeqNo - firstSeqNo];
		    int offset;
		    
		    // A request starting before the entry, say at seq 5, begins at m_address, since the
		    // first matching packet is the entry's first.
		    if(startSeq >= m_range.getFirstSeqNo())
		        offset = m_address + ((startSeq - m_range.getFirstSeqNo()) * m_packetSize);
		    else
		        offset = m_address;
		    
			for(int i = 0; i < ret.length; i++)
				{
                ret[i] = offset;
                offset += m_packetSize;
				}

		    return ret;
	        }

        /**
         * A null request matches; otherwise some overlap, or containment in either direction, is
         * required.
         */
        boolean hasSomeData(PacketRange request)
            {
            // if request doesn't overlap & entire cluster isn't within request we can drop
            
            if(request != null 
                    && !request.doesOverlap(m_range) 
                    && !request.contains(m_range) 
                    && !m_range.contains(request)) 
                return false;
            
            return true;
            }
			
		private void setEndTime(long time)
			{
			m_range.setEndTime(time);
			}
		
		private void setLastSeqNo(int lastSeq)
			{
			m_range.setLastSeqNo(lastSeq);
			}

		public int getPacketSize()
			{
			return m_packetSize;
			}
		
		@Override
		public String toString()
			{
			return m_range.toString() + " @" + m_address;
			}

		}
	
	}
