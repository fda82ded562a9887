package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.matcher.NpPacketMatcher;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.store.exception.StoreException;

import java.io.IOException;

/** 
 * Identifies stores that can retrieve the most recent packet.
 * 
 */
public interface RecentPacketGetStore extends GetStore {

	/**
	 * Retrieve the most recent packet for the specified bandId.
	 * 
	 * @param bandId
	 * @return NpPacket, null if packet not found.
	 */
	public NPPacket getMostRecentPacket(BandId bandId) throws StoreException, IOException;
	
	/**
	 * Returns the newest packet of bandId within range that the matcher accepts.
	 */
	public NPPacket getMostRecentMatchingPacket(BandId bandId, NpPacketMatcher matcher, InclusiveExclusiveTimeRange range) throws StoreException, IOException;

}
