/*
 * Implements the parts of a RetrievalStore that can be built from a few abstract lookups: band
 * ids, the most recent packet, packet retrieval by sequence and time, and a band's available
 * packet ranges. Many queries hand an anonymous processor to one of three ProcessAvailability
 * fields. Each field's supplier calls back into this store for packet ranges, merged available
 * times or packet gaps. The processor's processRanges turns one list into a partial result, and
 * combine merges two partial results. Band lookup by name, position lists and metadata lookup are
 * built on the same calls, and equality rests only on the store id.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.positiontr.PositionTimeRange;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerances;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.matcher.NpPacketMatcher;
import ca.syberia.range.AvailabilitySummary;
import ca.syberia.range.GapRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.InconsistentPacketRangeException;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeHelper;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.handler.MatchingPacketFinder;
import ca.syberia.store.handler.MetaNPPacketHandler;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.store.handler.availability.AvailableRangesProcessor;
import ca.syberia.store.handler.availability.AvailableTimesProcessor;
import ca.syberia.store.handler.availability.CheckedAvailableRangesProcessor;
import ca.syberia.store.handler.availability.CheckedAvailableTimesProcessor;
import ca.syberia.store.handler.availability.CheckedPacketGapsProcessor;
import ca.syberia.store.handler.availability.NumTimeGapsBuilder;
import ca.syberia.store.handler.availability.PacketGapsProcessor;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 *
 * Routines that could be implemented using other routines in the RetrievalStore interface.  This
 * may or may not be the most efficient methods to implement, but they will give the correct results,
 * which is the important thing.
 *
 */

public abstract class AbstractRetrievalStore
    implements RetrievalStore
{
    /** processes the available ranges */
    private      final ProcessAvailability<PacketRange> m_availableRangesProcessor
        = new ProcessAvailability<PacketRange>(new AvailableRangesSupplier());

    /**
     * processes the available times within a packetRangeList a given timeRanges
     */
    private final ProcessAvailability<TimeRange> m_availableTimesProcessor
        = new ProcessAvailability<TimeRange>(new AvailableTimesSupplier());

    /**
     * processes the GapRanges a given timeRanges
     */
    private final ProcessAvailability<GapRange> m_packetGapsProcessor
        = new ProcessAvailability<GapRange>(new PacketGapsSupplier());


    /** {@inheritDoc} Not supported. */
    public long getRetrievalMark() {
        // Always throws for this class; supportsRetrievalMark returns false here, so a caller that
        // checks it first never reaches this throw.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} Not supported. */
    public void setRetrievalMark(long valueNanos) {
        // Throws for every value, zero and negative ones included; a subclass that keeps a mark
        // has to override this, getRetrievalMark and supportsRetrievalMark together.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} returns false */
    public boolean supportsRetrievalMark() {
        return false;
    }

    /** {@inheritDoc}*/
    public abstract String getStoreId();

    /** {@inheritDoc}*/
    public abstract Set<BandId> getBandIds()
        throws StoreException;

    /** @inheritDoc */
    public abstract NPPacket getMostRecentPacket(BandId band)
        throws StoreException, IOException;

    /** {@inheritDoc} */
    public Set<BandId> getTimeSeriesBandIds()
        throws StoreException
    {
        // Filters getBandIds down to the bands whose isTimeSeries is true. The result is a new
        // HashSet, so it does not keep the order of getBandIds, and a store with no bands gives an
        // empty set.
        Set<BandId> result = new HashSet<BandId>();
        Set<BandId> bandIds = getBandIds();
        for (BandId bandId : bandIds) {
            if (bandId.isTimeSeries()) {
                result.add(bandId);
            }
        }
        return result;
    }

    /** {@inheritDoc} */
    public NPPacket getMostRecentMatchingPacket( final BandId band, final NpPacketMatcher matcher,
                                                 final int maxNumPacketsToSearch )
        throws StoreException, IOException
    {
        // The checked processAvailableRanges overload without a time runs over the store-wide
        // getOverallAvailableTime(), not the band's own. Each processRanges call passes the full
        // maxNumPacketsToSearch to MatchingPacketFinder, so the limit applies per list of ranges
        // handled rather than to the whole search.
        return processAvailableRanges(band, new CheckedAvailableRangesProcessor<NPPacket, IOException>() {

            @Override
            public NPPacket combine(NPPacket result, NPPacket other) {
                // A chunk without a matching packet gives null, and the other packet is kept. On
                // equal times the second packet is kept.
                return (result == null) ? other : (other == null || result.getTime() > other.getTime()) ? result : other;
            }

            @Override
            public NPPacket processRanges(List<PacketRange> availableRanges)
                throws IOException
            {
                // Wraps the chunk's list in a new PacketRangeList, the type the finder takes, and
                // passes the outer store through AbstractRetrievalStore.this rather than the
                // anonymous processor.
                return MatchingPacketFinder.getMostRecentMatchingPacket( AbstractRetrievalStore.this, band,
                                                                         matcher, maxNumPacketsToSearch,
                                                                         new PacketRangeList<PacketRange>( availableRanges ) );
            }});

    }

    /**
     * {@inheritDoc}
     */
    public NPPacket getMostRecentMatchingPacket( final BandId band, final NpPacketMatcher matcher,
                                                 final InclusiveExclusiveTimeRange range)
        throws StoreException, IOException
    {
        // Only ranges within the given half-open range reach the processor, and the same range is
        // also passed to MatchingPacketFinder. getPosition uses this overload with ALWAYS_MATCHER
        // for each compressed time range.
        return processAvailableRanges(band, range,
                new CheckedAvailableRangesProcessor<NPPacket, IOException>()
                {
                    public NPPacket combine( NPPacket result, NPPacket other)
                        throws IOException
                    {
                        // A chunk without a matching packet gives null, and the other packet is
                        // kept. On equal times the second packet is kept.
                        return (result == null) ? other : (other == null || result.getTime() > other.getTime()) ? result : other;
                    }

                    public NPPacket processRanges( List<PacketRange> availableRanges )
                        throws IOException
                    {
                        return MatchingPacketFinder.getMostRecentMatchingPacket( AbstractRetrievalStore.this,
                                                                                 band, matcher, range,
                                                                                 new PacketRangeList<PacketRange>( availableRanges ) );
                    }

                } );
    }

    /**{@inheritDoc}*/
    public abstract void getUsingSequenceAndTime( NpPacketHandler processor,
                                                  SequenceRange sequenceRange,
                                                  TimeRange timeRange)
        throws IOException, StoreException;

    /** Gets the available packet ranges for a band. */
    protected abstract PacketRangeList<PacketRange> getAvailableRanges(BandId band )
        throws StoreException, TooManyGapsInStoreException;

    /** {@inheritDoc} */
    public <V> V processAvailableRanges(BandId band,
                                        AvailableRangesProcessor<V> processor)
    {
        // Bounded by the band's own overall available time; the checked overload below uses the
        // store-wide time instead.
        return processAvailableRanges( band, getOverallAvailableTime(band), processor );
    }

    /** {@inheritDoc} */
    public <V,E extends Exception>V processAvailableRanges(BandId band,
                                                           CheckedAvailableRangesProcessor<V,E> processor)
        throws E
    {
        // Uses the store-wide getOverallAvailableTime(), not the band's, so a band whose data ends
        // earlier still gets a window reaching the store's end.
        return processAvailableRanges( band, getOverallAvailableTime(),processor );
    }

    /**
     * {@inheritDoc}
     */
    public <V,E extends Exception>V processAvailableRanges(BandId band,
                                                           TimeRange time,
                                                           CheckedAvailableRangesProcessor<V,E> processor)
        throws E
    {
        // A CorruptedStoreException from the run is rewrapped as StoreException, which is thrown
        // without being declared, so StoreException must be unchecked. Any other E thrown by the
        // processor propagates as is.
        try {
            return m_availableRangesProcessor.processAvailability( band, time, processor );
        } catch (CorruptedStoreException e) {
            throw new StoreException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    public <V> V processAvailableRanges(BandId band,
                                        TimeRange time,
                                        AvailableRangesProcessor<V> processor)
    {
        // Unlike the checked overload, nothing is caught or rewrapped here.
        return m_availableRangesProcessor.processAvailability( band, time, processor );
    }

    /** process the ranges backward from the end */
    protected <V> V processAvailableRangesBackward(BandId band,
                                                   AvailableRangesProcessor<V> processor)
    {
        // Backward scan over the band's own overall available time; the order of the scan comes
        // from processAvailabilityBackward.
        return processAvailableRangesBackward( band, getOverallAvailableTime(band), processor );
    }

    /** process the ranges backward from the end */
    protected <V> V processAvailableRangesBackward(BandId band,
                                                   TimeRange time,
                                                   AvailableRangesProcessor<V> processor)
    {
        return m_availableRangesProcessor.processAvailabilityBackward( band, time, processor );
    }

    /** An implementation of AvailabilitySupplier that retrieves availability ranges from
     * the retrieval store. */
    final class AvailableRangesSupplier extends AbstractRetrievalStoreAvailabilitySupplier<PacketRange>
    {
        /** @inheritDoc */
        public List<PacketRange> get( BandId band, TimeRange time )
            throws TooManyGapsInStoreException

        {
            // Calls the store's two-argument getAvailableRanges, so m_availableRangesProcessor
            // receives packet ranges for the requested band and time.
            return getAvailableRanges( band, time );
        }
    };

    /** Processes the packet gaps over the available time of the band. */
    protected <V> V processPacketGaps(BandId band,
                                      PacketGapsProcessor<V> processor)
    {
        // Covers the band's own overall available time; the checked overload below covers the
        // store-wide time.
        return processPacketGaps( band, getOverallAvailableTime(band), processor );
    }

    /** Processes the packet gaps over the overall available time of the store. */
    protected <V,E extends Exception> V processPacketGaps(BandId band,
                                                          CheckedPacketGapsProcessor<V,E> processor)
        throws E
    {
        return processPacketGaps( band, getOverallAvailableTime(),processor );
    }

    /**
     * Processes the packet gaps within the given time.
     */
    protected <V,E extends Exception> V processPacketGaps(BandId band,
                                                          TimeRange time,
                                                          CheckedPacketGapsProcessor<V,E> processor)
        throws E
    {
        try {
            // Same rewrapping as the checked processAvailableRanges: a CorruptedStoreException
            // becomes a StoreException.
            return m_packetGapsProcessor.processAvailability( band, time, processor );
        } catch (CorruptedStoreException e) {
            throw new StoreException( e );
        }
    }

    /**
     * Processes the packet gaps within the given time.
     */
    protected <V> V processPacketGaps(BandId band,
                                      TimeRange time,
                                      PacketGapsProcessor<V> processor)
    {
        return m_packetGapsProcessor.processAvailability( band, time, processor );
    }

    /** An implementation of AvailabilitySupplier that retrieves packet gaps from
     * the retrieval store. */
    final class PacketGapsSupplier extends AbstractRetrievalStoreAvailabilitySupplier<GapRange>
    {
        /** @inheritDoc */
        public List<GapRange> get( BandId band, TimeRange time )
            throws TooManyGapsInStoreException
        {
            // Only time.getStart() is used. getPacketGaps always runs to the end of the store-wide
            // available time, so the gaps supplied can reach past time.getEnd().
            return getPacketGaps( band, time.getStart() );
        }
    };

    /**
     * Get an AvailabilitySummary from the Store.
     */
    public AvailabilitySummary getAvailabilitySummary(final BandId band,
                                                      final AvailabilitySummary.AvailabilitySummaryParameters parameters)
    {
        // The window is half-open, from getSummaryStartNanos inclusive to getSummaryEndNanos
        // exclusive, and only ranges for it reach the processor.
        return m_availableRangesProcessor.processAvailability( band,
                                                               new InclusiveExclusiveTimeRange( parameters.getSummaryStartNanos(),
                                                                                                parameters.getSummaryEndNanos() ),
                                                               new AvailableRangesProcessor<AvailabilitySummary>() {
            @Override
            public AvailabilitySummary combine(AvailabilitySummary result, AvailabilitySummary other)
            {
                // isIgnoreTimeTears decides how the two partial summaries are joined; they are
                // passed as an array in the order result, other.
                return AvailabilitySummary.combine( parameters.isIgnoreTimeTears(), new AvailabilitySummary[] { result, other } );
            }

            @Override
            public AvailabilitySummary processRanges(List<PacketRange> availableRanges)
            {
                // Each chunk's summary is measured against the band's whole overall available
                // time, not the summary window.
                return new PacketRangeList( availableRanges ).getAvailabilitySummary( AbstractRetrievalStore.this.getOverallAvailableTime( band ),
                                                                                               parameters );
            }
        } );
    }

    /** {@inheritDoc} */
    public boolean isPositionIndexSupported()
    {
        return false;
    }

    /** {@inheritDoc} */
    public Map<BandId,PositionTimeRangeList> getAvailablePositions( Set<BandId> bandIds, TimeRangeList timeRanges,
                                                                    PositionTimeRangeListTolerances tolerances )
        throws IOException, StoreException, TooManyGapsInStoreException
    {
        // One entry per requested band, each computed on its own from that band's available
        // ranges. A band with no ranges in the requested times maps to an empty list, not null,
        // and an exception for any band aborts the whole call.
        Map<BandId,PositionTimeRangeList> result = new HashMap<BandId, PositionTimeRangeList>();
        for (BandId bandId : bandIds) {
            result.put(bandId, getPositionTimeRangesAvailable(bandId, timeRanges, tolerances));
        }
        return result;
    }

    /**
     * Get all the PositionTimeRanges for a band that match the given timeRanges within the given tolerances
     */
    private PositionTimeRangeList getPositionTimeRangesAvailable(BandId bandId,
                                                                 TimeRangeList timeRanges,
                                                                 PositionTimeRangeListTolerances tolerances)
        throws StoreException, IOException, TooManyGapsInStoreException
    {
        // Fetched once per band and reused for every requested time range, so all of them are
        // answered from the same PacketRangeList.
        PacketRangeList<PacketRange> availableRanges = getAvailableRanges(bandId);
        PositionTimeRangeList list = new PositionTimeRangeList();
        for (TimeRange timeRange : timeRanges) {
            // An end-inclusive range becomes half-open by adding one nanosecond to the end: [100,
            // 200] becomes [100, 201), which still includes 200. Any range that is not
            // end-inclusive must already be an InclusiveExclusiveTimeRange, or the cast below
            // throws ClassCastException.
            if (timeRange.isEndInclusive()) {
                timeRange = new InclusiveExclusiveTimeRange(timeRange.getStart(), timeRange.getEnd() + 1);
            }
            list.addAll(getPositionTimeRangesAvailable(bandId, availableRanges, (InclusiveExclusiveTimeRange) timeRange,
                    tolerances));
        }
        return list;
    }

    /**
     * Gets the position for each part of the packet range within overallTimeRange
     */
    private PositionTimeRangeList getPositionTimeRangesAvailable(BandId bandId,
                                                                 PacketRangeList<PacketRange> availableRanges,
                                                                 InclusiveExclusiveTimeRange overallTimeRange,
                                                                 PositionTimeRangeListTolerances tolerances)
        throws StoreException, IOException
    {
        // Only packet ranges within overallTimeRange are considered; with none, an empty list is
        // returned and no packet is read.
        List<PacketRange> packetRanges = availableRanges.getPacketRangeListWithinLimits(overallTimeRange);
        PositionTimeRangeList result = new PositionTimeRangeList();
        if (packetRanges.isEmpty()) {
            return result;
        }

        // compressPacketRanges folds the packet ranges into time ranges using the time-gap
        // tolerance. Each resulting range gets one position, that of its most recent packet found
        // by getPosition.
        for( InclusiveExclusiveTimeRange timeRange : PacketRangeHelper.compressPacketRanges(packetRanges,
                tolerances.getTimeGapToleranceNanos()) )
        {
            Position position = getPosition(bandId, timeRange);
            // A range with no packet found is logged and left out, and the remaining ranges still
            // get positions.
            if (position == null) {
                Log.error( this, 33, "No position found for given range. This should only happen if packets were wrapped out of the Store during the availability call" );
                continue;
            }
            result.add(new PositionTimeRange(timeRange, position));
        }
        return result;
    }

    /**
     * Finds the position of the most recent packet for the given band within the time range
     */
    private Position getPosition(BandId bandId, InclusiveExclusiveTimeRange timeRange)
        throws StoreException, IOException
    {
        // Searches the half-open range with NpPacketMatcher.ALWAYS_MATCHER; when no packet is
        // found, null is returned and the caller skips the range.
        NPPacket packet = getMostRecentMatchingPacket(bandId, NpPacketMatcher.ALWAYS_MATCHER, timeRange);
        return packet == null ? null : packet.getPosition();
    }

    /**{@inheritDoc}*/
    public TimeRange getOverallAvailableTime()
        throws StoreException
    {
        // Computed by StoreAvailabilityHelper from this store; several overloads above use this
        // store-wide range in place of a band's own.
        return StoreAvailabilityHelper.getOverallAvailableTime( this );
    }

    /**{@inheritDoc}*/
    public final BandId getBandId( String bandId )
    {
        // An exact match counts only if it is one of this store's bands. Otherwise, including when
        // BandId.get returns null, the slash-prefix search of getBandIdWithSlash decides, and that
        // can also give null.
        BandId id = BandId.get( bandId );
        if (id != null && getBandIds().contains( id ) ) {
            return id;
        }
        return getBandIdWithSlash( bandId );
    }

    /**{@inheritDoc}*/
    public final Set<BandId> getBandIds( String regex )
        throws StoreException
    {
        // Meta bands are included by default.
        return getBandIds( regex, true );
    }

    /**{@inheritDoc}*/
    public final Set<BandId> getBandIds( String regex,
					 boolean includeMeta)
        throws StoreException
    {
        // Matching uses StoreUtil.doesMatchSimple on the band's toString. The LinkedHashSet keeps
        // the order in which getBandIds iterates, null entries are skipped, and meta bands are
        // dropped only when includeMeta is false.
        Set<BandId> bands = getBandIds();
        Set<BandId> result = new LinkedHashSet<BandId>();
        for (BandId band : bands) {
            if( band != null) {
                if( StoreUtil.doesMatchSimple( band.toString(), regex )) {
                    if (includeMeta || !band.isMeta()) {
                        result.add( band );
                    }
                }
            }
        }
        return result;
    }

    /**{@inheritDoc}*/
    public TimeRange getOverallAvailableTime( BandId band )
        throws StoreException
    {
        return StoreAvailabilityHelper.getOverallAvailableTime( this, band );
    }

    /**{@inheritDoc}*/
    public long getOverallAvailableStartTime( BandId band )
        throws StoreException
    {
        return getOverallAvailableTime( band ).getStart();
    }

    /** {@inheritDoc} */
    public int getNumberOfPackets( BandId band )
        throws StoreException
    {
        // Sums the packet counts of the chunks, and an empty chunk counts zero. The sum is an int,
        // so a total above Integer.MAX_VALUE wraps around.
        return processAvailableRanges( band, new AvailableRangesProcessor<Integer>() {
            @Override
            public Integer combine(Integer result, Integer other)
            {
                return result + other;
            }

            @Override
            public Integer processRanges(List<PacketRange> availableRanges)
            {
                if( availableRanges.isEmpty() ) {
                    return 0;
                }
                return new PacketRangeList( availableRanges ).getNumPackets();
            }} ).intValue();
    }

    /** Gets the overall sequence range available for the band. */
    public SequenceRange getOverallAvailableSequence( BandId band )
        throws StoreException
    {
        // Takes the lowest start and the highest end over all chunks of the band.
        return processAvailableRanges( band, new AvailableRangesProcessor<SequenceRange>() {
            @Override
            public SequenceRange combine(SequenceRange result, SequenceRange other)
            {
                // -1 marks an undefined start or end, so it never wins the min or max. Combining
                // (-1, -1) with (5, 9) gives (5, 9), and (3, 7) with (5, 9) gives (3, 9).
                int first = (result.getStart() == -1)
                            ? other.getStart()
                            : (other.getStart() == -1)
                              ? result.getStart()
                              : Math.min( result.getStart(), other.getStart() );
                int last = (result.getEnd() == -1)
                           ? other.getEnd()
                           : (other.getEnd() == -1)
                             ? result.getEnd()
                             : Math.max( result.getEnd(), other.getEnd() );
                return new SequenceRange( first, last );
            }

            @Override
            public SequenceRange processRanges(List<PacketRange> availableRanges)
            {
                if( availableRanges.isEmpty() ) {
                    // An empty chunk gives a default-constructed SequenceRange rather than null,
                    // so combine never receives null from here.
                    return new SequenceRange();
                }
                return new PacketRangeList( availableRanges ).getOverallSequenceRange();
            }} );
    }

    /**{@inheritDoc}*/
    public long getMostRecentTime( BandId band )
    {
        return StoreAvailabilityHelper.getMostRecentTime( this, band );
    }

    /**{@inheritDoc}*/
    public abstract long getOldestLivePacketTime( BandId band )
        throws StoreException;

    /**{@inheritDoc}*/
    public abstract long getOldestLivePacketTime( ProgressMonitor monitor, BandId band )
        throws StoreException;

    /** Gets the available ranges in the store, merging all the ranges that do
     * not have a gap betwen them */
    protected TimeRangeList getAvailableTimes(BandId band)
        throws StoreException, TooManyGapsInStoreException
    {
        return StoreAvailabilityHelper.getAvailableTimes(this, band);
    }


    /** {@inheritDoc} */
    public <V> V processAvailableTimes(BandId band,
                                       AvailableTimesProcessor<V> processor)
    {
        // Covers the band's own overall available time; the checked overload covers the store-wide
        // time.
        return processAvailableTimes( band, getOverallAvailableTime( band ), processor );
    }

    /** {@inheritDoc} */
    public <V,E extends Exception> V processAvailableTimes(BandId band,
                                                           CheckedAvailableTimesProcessor<V,E> processor)
        throws E
    {
        return processAvailableTimes( band, getOverallAvailableTime(), processor );
    }


    /**
     * {@inheritDoc}
     */
    public <V> V processAvailableTimes(BandId band,
                                       TimeRange time,
                                       AvailableTimesProcessor<V> processor)
    {
        return m_availableTimesProcessor.processAvailability( band, time, processor );
    }

    /**
     * {@inheritDoc}
     */
    public <V,E extends Exception> V processAvailableTimes(BandId band,
                                                           TimeRange time,
                                                           CheckedAvailableTimesProcessor<V,E> processor)
        throws E
    {
        try {
            // As with the other checked processors, a CorruptedStoreException becomes a
            // StoreException.
            return m_availableTimesProcessor.processAvailability( band, time, processor );
        } catch (CorruptedStoreException e) {
            throw new StoreException( e );
        }
    }

    /** An implementation of AvailabilitySupplier that retrieves time ranges from
     * the retrieval store. */
    final class AvailableTimesSupplier extends AbstractRetrievalStoreAvailabilitySupplier<TimeRange>
    {
        public List<TimeRange> get( BandId band,
                                    TimeRange time )
            throws TooManyGapsInStoreException
        {
            // Supplies merged available times rather than raw packet ranges, so an
            // AvailableTimesProcessor sees one entry per merged run.
            return getAvailableTimesAsList( band, time );
        }
    };

    /**{@inheritDoc}*/
    public final List<GapRange> getPacketGaps( BandId band )
        throws StoreException
    {
        // A start of -1 lies before any non-negative time, so the window [-1, end) covers every
        // non-negative time up to the store-wide end.
        return getPacketGaps( band, -1 );
    }


    /**{@inheritDoc}*/
    public final List<GapRange> getPacketGaps( BandId band,
                                               long   startTime )
        throws StoreException
    {
        return getPacketGaps( band, startTime, PacketRangeList.DEFAULT_PARAMS_FOR_GET_GAPS );
    }

    /**{@inheritDoc}*/
    public final List<GapRange> getPacketGaps( BandId band,
                                               long startTime,
                                               final PacketRangeList.GapListParameters params )
        throws StoreException
    {
        try {
            // The end always comes from the store-wide available time, whatever band is asked for.
            long endTime = getOverallAvailableTime().getEnd();

            // When the start equals the end the window would be empty, so one nanosecond is added:
            // a start and end of 500 give [500, 501).
            endTime = (endTime == startTime) ? endTime + 1 : endTime;

            List<GapRange> result = processAvailableRanges( band,
                                                            new InclusiveExclusiveTimeRange( startTime, endTime ),
                                                            new AvailableRangesProcessor<List<GapRange>>() {

                @Override
                public List<GapRange> processRanges(List<PacketRange> availableRanges)
                {
                    // Each chunk's gaps are computed from that chunk's own ranges, using the same
                    // startTime and params for every chunk.
                    return new PacketRangeList( availableRanges ).getGaps( startTime, params );
                }

                @Override
                public List<GapRange> combine( List<GapRange> result,
                                               List<GapRange> other )
                {
                    // Builds a new list, sized for both, with result first and then other; neither
                    // input list is changed, and nothing is sorted or de-duplicated.
                    List<GapRange> combined = new ArrayList<GapRange>( result.size() + other.size() );
                    combined.addAll( result );
                    combined.addAll( other );
                    return combined;
                }
            } );

            // A null result is replaced by an immutable empty list, so callers never get null.
            if (result != null) {
                return result;
            }
            else {
                return Collections.emptyList();
            }
        } catch (InconsistentPacketRangeException e) {
            // The message shows the start time in ISO 8601 with milliseconds, and the original
            // exception is kept as the cause.
            throw new StoreException( "Could not calculate gaps for " + band + " starting at " +
                                      DateFormats.getISO8601WithMillis().formatNanos( startTime ),
                                      e );
        }
    }

    /** {@inheritDoc} */
    public int getNumDataGaps(BandId band)
        throws StoreException
    {
        // Counts gaps over the band's own overall available time and sums the chunk counts.
        return processPacketGaps( band, new PacketGapsProcessor<Integer>() {

            @Override
            public Integer combine(Integer result, Integer other)
            {
                return result + other;
            }

            @Override
            public Integer processRanges(List<GapRange> gaps)
            {
                int numGaps = 0;
                if( gaps.isEmpty() ) {
                    return 0;
                }
                for (GapRange gap : gaps) {
                    // A gap whose first and last sequence numbers are both zero or negative is not
                    // counted: (-1, 0) and (0, 0) are skipped, while (4, 7) and (-1, 3) are
                    // counted.
                    if( gap.getFirstSeqNo() <= 0 && gap.getLastSeqNo() <= 0) {
                        continue;
                    }
                    numGaps++;
                }
                return numGaps;
            }} ).intValue();
    }

    /**{@inheritDoc}*/
    public final TimeRangeList getTimeGaps( BandId band  )
        throws StoreException, TooManyGapsInStoreException
    {
        // Reads all of the band's ranges at once rather than through a processor; a null list from
        // the subclass gives an empty TimeRangeList.
        PacketRangeList<PacketRange> availableRanges = getAvailableRanges( band );
        if (availableRanges == null) {
            return new TimeRangeList();
        }

        return availableRanges.getTimeGaps();
    }

    /** {@inheritDoc} */
    public int getNumTimeGaps(BandId band)
        throws StoreException
    {
        // The per-chunk count and the way counts are merged both come from NumTimeGapsBuilder.
        return processAvailableRanges( band,
                                       new NumTimeGapsBuilder() ).intValue();
    }

    /** Gets the packet gaps of the band that are data gaps. */
    public final List<GapRange> getDataGaps( BandId band )
        throws StoreException
    {
        // Keeps only gaps with a negative first sequence number and a last sequence number of
        // exactly zero. For example, (-1, 0) is kept, while (4, 7) and (-1, -1) are dropped. The
        // list is sized for all the gaps but may end up smaller.
        List<GapRange> allGaps = getPacketGaps( band );
        List<GapRange> dataGaps = new ArrayList<GapRange>( allGaps.size() );
        for (GapRange gap : allGaps) {
            if( gap.getFirstSeqNo() < 0 &&
                gap.getLastSeqNo() == 0)
            {
                dataGaps.add( gap );
            }
        }
        return dataGaps;
    }

    /**{@inheritDoc}*/
    public final List<PacketRange> getAvailableRangesClone(BandId band)
        throws StoreException, TooManyGapsInStoreException
    {
        // Returns whatever getListClone gives; a null list from the subclass gives an immutable
        // empty list, which callers cannot add to.
        PacketRangeList<PacketRange> availableRanges = getAvailableRanges(band);
        if (availableRanges == null) {
            return Collections.emptyList();
        }
        return availableRanges.getListClone();
    }

    /** {@inheritDoc} */
    public void viewPacketRangesForward( BandId band,
                                         final PacketRangeList.RangeViewer viewer )
    {
        // The viewer is called once per chunk, each chunk wrapped in its own PacketRangeList.
        // combine returns null because the only effect is what the viewer does.
        processAvailableRanges( band, new AvailableRangesProcessor<Void>() {
            @Override
            public Void combine(Void result, Void other)
            {
                return null;
            }

            @Override
            public Void processRanges(List<PacketRange> availableRanges)
            {
                new PacketRangeList( availableRanges ).viewPacketRangesForward( viewer );
                return null;
            }} );

    }

    /** {@inheritDoc} */
    public void viewPacketRangesBackward( BandId band,
                                          final PacketRangeList.RangeViewer viewer )
    {
        // Like the forward view, but the chunks come from processAvailableRangesBackward and each
        // one is walked with viewPacketRangesBackward.
        processAvailableRangesBackward( band, new AvailableRangesProcessor<Void>() {
            @Override
            public Void combine(Void result, Void other)
            {
                return null;
            }

            @Override
            public Void processRanges(List<PacketRange> availableRanges)
            {
                new PacketRangeList( availableRanges ).viewPacketRangesBackward( viewer );
                return null;
            }} );
    }

    /** {@inheritDoc} */
    public final PacketRange getMostRecentAvailableRange(BandId band)
        throws StoreException
    {
        // Only the last 60 seconds before the store-wide end are searched: 60 * 1000000000
        // nanoseconds gives the window [end - 60000000000, end). A band with no ranges in that
        // window gives null.
        long end = getOverallAvailableTime().getEnd();
        return processAvailableRanges( band,
                                       new InclusiveExclusiveTimeRange( end - (60 * 1000000000l), end ),
                                       new AvailableRangesProcessor<PacketRange>() {

            @Override
            public PacketRange combine(PacketRange result, PacketRange other)
            {
                // A null argument means that chunk had no range, and the other one is kept.
                // Otherwise the range with the later start wins, and on equal starts the second
                // one wins.
                return (result == null) ? other : (other == null || result.getStart() > other.getStart()) ? result : other;
            }

            @Override
            public PacketRange processRanges(List<PacketRange> availableRanges)
            {
                if (availableRanges.isEmpty()) {
                    return null;
                }

                // The last element of the chunk's list is taken as that chunk's most recent range.
                return availableRanges.get( availableRanges.size() - 1 );
            }} );
    }

    /**{@inheritDoc}*/
    public TimeRangeList getAvailableTimes( BandId band,
                                            TimeRange timeRange)
        throws StoreException, TooManyGapsInStoreException
    {
        return StoreAvailabilityHelper.getAvailableTimes(this, band, timeRange);
    }

    /** Gets the available ranges in the store, merging all the ranges that
     * do not have a gap betwen them */
    final List<TimeRange> getAvailableTimesAsList( BandId band, TimeRange timeRange)
        throws StoreException, TooManyGapsInStoreException
    {
        return StoreAvailabilityHelper.getAvailableTimesAsList(this, band, timeRange);
    }




    /**
     * Return true if there are available packets that at least partially overlap
     * the Time Range of interest.
     */
    public final boolean isPartiallyAvailableTime( BandId band, final TimeRange time )
        throws StoreException
    {
        // A chunk answers true when any of its available times meets the query window, and combine
        // ORs the chunk answers.
        return processAvailableTimes( band,
				           time,
                                           new AvailableTimesProcessor<Boolean>()
        {
            public Boolean combine( Boolean result,
                                    Boolean other)
            {
                return result || other;
            }

            public Boolean processRanges(List<TimeRange> availableTimes) {
                long start = time.getStart();
                long end = time.getEnd();

                for (TimeRange range : availableTimes) {
                    // The four checks cover each way two ranges can meet: an available time
                    // containing the query's start or end, or the query containing the available
                    // time's start or end. For the query [100, 200), the available time [50, 150)
                    // passes the first check on 100, and [120, 130), lying inside, passes the
                    // third.
                    if (range.contains( start) ) {
                        return true;
                    }
                    if (range.contains( end ) ) {
                        return true;
                    }
                    if (time.contains( range.getStart() )) {
                        return true;
                    }
                    if (time.contains( range.getEnd() )) {
                        return true;
                    }
                }

                return false;
            }

        }).booleanValue();
    }

    /**
     * Return true if a there are available packets that completely overlap
     * the Time Range of interest.
     */
    public final boolean isAvailableTime( BandId band, final TimeRange time )
        throws StoreException
    {
        return processAvailableTimes( band,
                                      time,
                                      new AvailableTimesProcessor<Boolean>() {
            public Boolean combine( Boolean result, Boolean other ) {
                return result || other;
            }

            public Boolean processRanges(List<TimeRange> availableTimes) {
                // List.contains compares with equals, so a chunk answers true only when one of its
                // merged available times equals the requested range under TimeRange.equals. An
                // empty chunk answers false.
                if ( availableTimes.isEmpty() ) {
                    return false;
                }
                return availableTimes.contains( time );
            }
        }).booleanValue();
    }

    /**{@inheritDoc}*/
    public Set<InstrumentId> getDataSources()
        throws StoreException
    {
        // The HashSet collapses duplicates, so bands that share a data source add it once; the
        // capacity of 1 only sets the initial size.
        Set<InstrumentId> result = new HashSet<InstrumentId>( 1 );

        for (BandId bandId : getBandIds()) {
            result.add( bandId.getDataSource() );
        }

        return result;
    }

    /**{@inheritDoc}*/
    public final void getUsingTime( NpPacketHandler processor, TimeRange timeRange )
        throws IOException, StoreException
    {
        // Passes null as the sequence range, so the subclass's getUsingSequenceAndTime has to
        // accept a null there.
        getUsingSequenceAndTime( processor, null, timeRange );
    }

    /** Get the meta data bands.
     * @return a collection of BandIds. */
    public final Collection<BandId> getMetadataBandIds()
    {
        // A store that is not ready gives an immutable empty list without asking for band ids.
        if (!isReady()) {
            return Collections.emptyList();
        }

        // Half the band count is only an initial capacity; getBandIds is called again below to
        // iterate.
        Collection<BandId> result = new ArrayList<BandId>( getBandIds().size()/2 );

        for (BandId bandId : getBandIds()) {
            if( bandId.isMeta()) {
                result.add( bandId );
            }
        }

        return result;
    }

    /** Retrieve the meta data packet.
     * @param packet The NPPacket to get the meta data for.
     * @return An NPPacket of the meta data or null if it does not exst
     * @throws IOException There is an io problem. */
    public NPPacket getMetadataPacket( NPPacket packet )
        throws IOException
    {
        // The handler is fed by up to two retrievals, and getMetaPacket gives what it holds after
        // them.
        MetaNPPacketHandler handler = new MetaNPPacketHandler( packet );

        try {
            // The first pass asks for the single sequence number getMetaSeqNo as the range [seq,
            // seq + 1), at times from 0 through the packet's own time, since getTime() + 1 is the
            // exclusive end.
            getUsingSequenceAndTime( handler,
                                     new SequenceRange( packet.getMetaSeqNo(),
                                                        packet.getMetaSeqNo() + 1 ),
                                     new InclusiveExclusiveTimeRange( 0, packet.getTime() + 1));

            if ( handler.getMetaPacket() != null &&
                 handler.getMetaPacket().getTime() < packet.getTime()) {
                // When the first pass found a metadata packet older than the packet, the second
                // pass gives the handler every sequence number in the span from that packet's time
                // + 1 through the packet's own time.
                getUsingSequenceAndTime( handler,
                                         new SequenceRange( 0, Integer.MAX_VALUE ),
                                         new InclusiveExclusiveTimeRange( handler.getMetaPacket().getTime() + 1, packet.getTime() + 1));
            }
        }
        catch (NoStoreException e) {
            // A NoStoreException from either pass gives null.
            return null;
        }
        return  handler.getMetaPacket();
    }

    /** Gets the bandId given a string.  Returns null if it could not be distinguished
     * or there are no packets for that band.
     * @param bandId The String
     */
    protected final BandId getBandIdWithSlash( String bandId )
    {
        StringTokenizer tokenizer = new StringTokenizer( bandId, "/", true );
        if (tokenizer.hasMoreTokens()) {
            StringBuilder newBandId = new StringBuilder( tokenizer.nextToken() );
            while (tokenizer.hasMoreTokens()) {
                newBandId.append( tokenizer.nextToken() );
                Set<BandId> bands = getBandIds( newBandId.toString() + "*" );
                if (bands.size() == 1) {
                    return bands.iterator().next();
                }
            }
        }
        return null;
    }

    /** Gets this instances id. */
    public final String getId()
    {
        return getStoreId();
    }

    /**
     * {@inheritDoc} returns true.
     */
    public boolean canRetrievePackets()
    {
        return true;
    }

    /**
     * Returns true.
     */
    public boolean isRetrievalStoreOnly()
    {
        return true;
    }

    /**
     * do nothing.
     */
    public void open()
    {
    }

    /** Returns true if the store contains the band. */
    public final boolean hasBand(BandId band) {
        return getBandIds().contains(band);
    }

    /** {@inheritDoc} */
    public int hashCode()
    {
        // Hashes only the store id, in line with equals; a null store id throws
        // NullPointerException here.
        return getStoreId().hashCode();
    }

    /** {@inheritDoc}*/
    public boolean equals( Object obj )
    {
        if (obj instanceof RetrievalStore) {
            // Any RetrievalStore with an equal store id counts as equal, whatever its class; other
            // objects and null never do.
            return getStoreId().equals( ((RetrievalStore)obj).getStoreId() );
        }
        return false;
    }

    /** Gets the most recent time range of the bands containing the sequence range. */
    protected TimeRange getMostRecentTimeRange(Collection<BandId> bandIds,
                                               SequenceRange sequenceRange)
    {
        // Stays null when none of the bands yields a range for the sequence range.
        TimeRange range = null;

        for (BandId bandId : bandIds) {
            TimeRange bandRange = getMostRecentTimeRange( bandId, sequenceRange, null );
            // The band whose most recent range ends latest wins. On equal ends the earlier band in
            // iteration order is kept, and a band without the sequence range is passed over.
            if (bandRange != null && (range == null || bandRange.getEnd() > range.getEnd()) ) {
                range = bandRange;
            }
        }

        return range;
    }

    /** Gets the combined most recent time range of the bands containing the sequence range, up to endTime. */
    protected TimeRange getMostRecentTimeRange(Collection<BandId> bandIds,
                                               SequenceRange sequenceRange,
                                               long endTime)
    {
        // The running range is passed into each band's search and merged there, so the result
        // spans what every band contributed, with endTime given to each search; it is null if
        // nothing was found.
        TimeRange range = null;

        for (BandId bandId : bandIds) {
            range = getMostRecentTimeRange( bandId, sequenceRange, range, endTime );
        }

        return range;
    }

    /** Gets the most recent time range of the band containing the sequence range. */
    public TimeRange getMostRecentTimeRange(BandId bandId,
                                            SequenceRange sequenceRange)
    {
        return getMostRecentTimeRange( bandId, sequenceRange, null );
    }

    /**
     * Gets the most recent time range containing the sequence range
     *
     */
    private TimeRange getMostRecentTimeRange(BandId bandId,
                                             SequenceRange sequenceRange,
                                             TimeRange range)
    {
        // Long.MAX_VALUE as the end time sets no end-time limit on the search.
        return getMostRecentTimeRange( bandId, sequenceRange, range, Long.MAX_VALUE );
    }

    /** Merges the most recent time range containing the sequence range into the given range. */
    private TimeRange getMostRecentTimeRange(BandId bandId,
                                             SequenceRange sequenceRange,
                                             TimeRange range,
                                             long endTime)
    {
        // The band's whole available time is scanned backward; the range built so far is only
        // merged into the result.
        return processAvailableRangesBackward( bandId, new AvailableRangesProcessor<TimeRange>() {
            // Carried between the processRanges calls of one backward scan, so
            // continueGetMostRecentTimeRangeContaining can resume in the next chunk. Each call of
            // this method makes a new processor, so the array starts as null every time.
            private long[] m_times = null;

            @Override
            public TimeRange combine(TimeRange result, TimeRange other)
            {
                // On equal ends the earlier chunk's range is kept: it is scanned last, so it holds
                // the whole run found.
                return (result == null) ? other
                                      : (other == null) ? result
                                                       : ((result.getEnd() >= other.getEnd()) ? result : other);
            }

            @Override
            public TimeRange processRanges(List<PacketRange> availableRanges)
            {
                PacketRangeList<PacketRange> rangeList = new PacketRangeList( availableRanges );
                m_times = rangeList.continueGetMostRecentTimeRangeContaining( sequenceRange, endTime, m_times );
                TimeRange mostRecentTime = rangeList.makeMostRecentTimeRange( m_times );

                                TimeRange mostRecentTimeRange = range;

                // A missing or undefined time leaves the incoming range as the chunk's result,
                // which may itself be null.
                if (mostRecentTime != null && !mostRecentTime.isUndefined()) {
                    if (range == null) {
                        mostRecentTimeRange = mostRecentTime;
                    }
                    else {
                        // -1 marks a missing start or end, and then the incoming range's value is
                        // kept. Merging [100, 200) with a found [150, 300) gives [100, 300).
                        long start = (mostRecentTime.getStart() == -1)
                                      ? range.getStart()
                                      : Math.min( range.getStart(), mostRecentTime.getStart() );
                        long end = (mostRecentTime.getEnd() == -1)
                                    ? range.getEnd()
                                    : Math.max( range.getEnd(), mostRecentTime.getEnd() );
                        mostRecentTimeRange = new InclusiveExclusiveTimeRange( start, end );
                    }
                }

                return mostRecentTimeRange;
            }} );
    }


    /**
     * An implementation of AvailabilitySupplier where a real RetrievalStore does not
     * to implement the method getOverallAvailableTime(Band), since it is done in
     * this implementation
     */
    abstract class AbstractRetrievalStoreAvailabilitySupplier<T>
        implements ProcessAvailability.AvailabilitySupplier<T>
    {
        /** @inheritDoc */
        public final TimeRange getOverallAvailableTime( BandId band )
        {
            // Every supplier answers getOverallAvailableTime(band) from the outer store's method,
            // so a subclass overrides it in one place.
            return AbstractRetrievalStore.this.getOverallAvailableTime( band );
        }
    };
}
