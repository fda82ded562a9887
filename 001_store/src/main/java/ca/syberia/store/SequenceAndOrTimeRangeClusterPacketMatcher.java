package ca.syberia.store;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.matcher.NpPacketMatcher;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;

/**
 * Matcher that may filter by a sequence range, a time range, both, or neither; either getter
 * returns null when that dimension is not used.
 */
interface SequenceAndOrTimeRangeClusterPacketMatcher extends NpPacketMatcher
{
    /** Get the time range if we're matching for a time range.  May be <code>null</code>.
      * @return a time range if we're matching for a time range or <code>null</code> if we're not.
      */
    public abstract TimeRange getTimeRange();

    /** Get the sequence range if we're matching for a sequence range.  May be <code>null</code>.
      * @return a sequence range if we're matching for a sequence range or <code>null</code> if we're not.
      */
    public abstract SequenceRange getSequenceRange();


    /** Return true if the packet matches.  The packet should not start or
      *end around the start or end of the time range.  This allows the 
      *client to quickly match the portion of a packet within the time range
      *without the need to worry about the start or end of the packet
      * @return true if the packet matches - the packet should not start or
      *end around the start or end of the time range.  This allows the 
      *client to quickly match the portion of a packet within the time range
      *without the need to worry about the start or end of the packet.
      */
    public abstract boolean matchesNoEndChecking(NPPacket packet);
}
