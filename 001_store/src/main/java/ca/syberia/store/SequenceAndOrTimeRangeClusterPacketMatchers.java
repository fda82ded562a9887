package ca.syberia.store;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.handler.NpPacketHandler;

/**
 * Factory choosing the narrowest matcher for whichever of sequence and time ranges are defined.
 */
class SequenceAndOrTimeRangeClusterPacketMatchers
{
          
    static final SequenceAndOrTimeRangeClusterPacketMatcher ALWAYS = new AlwaysMatcher();
    
    private SequenceAndOrTimeRangeClusterPacketMatchers()
    {
    }
                
    public static SequenceAndOrTimeRangeClusterPacketMatcher create(final NpPacketHandler handler)
    {
        return create(handler.getSequence(), handler.getTime());
    }

    public static SequenceAndOrTimeRangeClusterPacketMatcher create(
            final SequenceRange sequenceRange, final TimeRange timeRange)
    {
        final boolean isTimeDefined = isTimeDefined(timeRange);
        final boolean isSequenceDefined = isSequenceDefined(sequenceRange);
        
        // A time range counts as undefined when null or marked undefined, so such a range is
        // treated as absent here.
        if (!isTimeDefined && isSequenceDefined)
        {
            //only sequence
            return new SequenceNoTimePacketMatcher(sequenceRange, timeRange);
        }
        else if (isTimeDefined && !isSequenceDefined)
        {
            //only time
            return new TimeNoSequencePacketMatcher(sequenceRange, timeRange);
        }
        else if (isTimeDefined & isSequenceDefined)
        {
            //time and sequence
            return new SequenceAndTimeRangePacketMatcher(sequenceRange, timeRange);
        }
        else
        {
            //neither
            return ALWAYS;
        }
    }

    static boolean isTimeDefined(final TimeRange timeRange)
    {
        return timeRange != null && !timeRange.isUndefined();
    }

    /**
     * Unlike time, any non-null sequence range counts as defined; there is no undefined state
     * checked.
     */
    static boolean isSequenceDefined(final SequenceRange sequenceRange)
    {
        return sequenceRange != null;
    }
    
    /**
     * Matches every packet; both range getters return null, so callers must not dereference them.
     */
    static class AlwaysMatcher implements SequenceAndOrTimeRangeClusterPacketMatcher
    {

        public SequenceRange getSequenceRange()
        {
            return null; //anything
        }

        public TimeRange getTimeRange()
        {
            return null; //anything
        }

        public boolean matches(final NPPacket packet)
        {
            return true;
        }

        public boolean matchesNoEndChecking(final NPPacket packet)
        {
            return matches(packet);
        }
    }

    /**
     * Requires the sequence range to contain the packet's number, then applies the inherited time
     * check.
     */
    static class SequenceAndTimeRangePacketMatcher extends TimeNoSequencePacketMatcher
    {
        public SequenceAndTimeRangePacketMatcher(final SequenceRange sequenceRange, final TimeRange timeRange)
        {
            super(sequenceRange, timeRange);
        }

        @Override
        public boolean matches(final NPPacket packet)
        {
            return getSequenceRange().contains(packet.getSeqNo()) && 
                super.matches(packet);
        }

        @Override
        public boolean matchesNoEndChecking(final NPPacket packet)
        { // same as matches, except the packet should not start or
         // end around the start or end of the time range
         // this allows us to
         // - quickly match the portion of a packet within the time range
         // without doing start or end packet cuts that may result in bits
         // handed to the user being cut

            return getSequenceRange().contains(packet.getSeqNo()) && 
               getTimeRange().contains(packet.getTime());

        }
    }

    static class TimeNoSequencePacketMatcher extends AbstractSequenceAndOrTimeRangePacketMatcher
    {
        public TimeNoSequencePacketMatcher(final SequenceRange sequenceRange, final TimeRange timeRange)
        {
            super(sequenceRange, timeRange);
        }

        public boolean matches(final NPPacket packet)
        {
            final TimeRange timeRange = getTimeRange();
            // A packet matches if its start lies in the range or its own time span overlaps it, so
            // packets straddling either end are included.
            return timeRange.contains(packet.getTime()) ||
                timeRange.doesOverlap(packet.getTimeRange());

        }

        public boolean matchesNoEndChecking(final NPPacket packet)
        {
            // same as matches, except the packet should not start or
            // end around the start or end of the time range
            // this allows us to
            // - quickly match the portion of a packet within the time range
            // without doing start or end packet cuts that may result in partial
            // packets being
            // handed to the user
            final long packetStartTime = packet.getTime();
            final TimeRange timeRange = getTimeRange();
            // Also accepts a packet starting right where the range adjoins it before, besides the
            // normal match.
            return timeRange.isAdjoiningBefore(packetStartTime) || matches(packet);
        }
    }

    static class SequenceNoTimePacketMatcher extends AbstractSequenceAndOrTimeRangePacketMatcher
    {
        public SequenceNoTimePacketMatcher(final SequenceRange sequenceRange,
                final TimeRange timeRange)
        {
            super(sequenceRange, timeRange);
        }
        
        public boolean matches(final NPPacket packet)
        {
            // Time is ignored entirely; only the sequence number decides.
            return getSequenceRange().contains(packet.getSeqNo());
        }

        public boolean matchesNoEndChecking(final NPPacket packet)
        { // same as matches, except the packet should not start or
         // end around the start or end of the time range
         // this allows us to
         // - quickly match the portion of a packet within the time range
         // without doing start or end packet cuts that may result in bits
         // handed to the user being cut

            return matches(packet);

        }
    }

    abstract static class AbstractSequenceAndOrTimeRangePacketMatcher implements
            SequenceAndOrTimeRangeClusterPacketMatcher
    {
        private final TimeRange m_time;
        private final SequenceRange m_sequence;

        protected AbstractSequenceAndOrTimeRangePacketMatcher(
                final SequenceRange sequence, final TimeRange time)
        {
            m_time = time;
            m_sequence = sequence;
        }

        public final SequenceRange getSequenceRange()
        {
            return m_sequence;
        }

        public final TimeRange getTimeRange()
        {
            return m_time;
        }
    }
}
