/*
 * Static helpers that turn a retrieval store's per-band packet ranges into time ranges. They give
 * the available times for a band, optionally limited to a requested window, and a single span
 * covering a band or all bands. They also give the latest available end time. The class keeps no
 * state; every answer comes from calls on the given AbstractRetrievalStore. The per-band span
 * survives a TooManyGapsInStoreException by pushing its end forward with repeated queries that
 * start at the last end reached.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.range.EmptyTimeRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;

import java.util.ArrayList;
import java.util.List;

public class StoreAvailabilityHelper {

    private StoreAvailabilityHelper() {
    }

    /**
     * When the store has no ranges for the band, this returns an empty list with zero initial
     * capacity rather than null.
     */
    public static TimeRangeList getAvailableTimes(AbstractRetrievalStore store, BandId band) throws StoreException,
            TooManyGapsInStoreException {

        PacketRangeList<PacketRange> ranges = store.getAvailableRanges(band);

        if (ranges == null) {
            return new TimeRangeList(0);
        }
        else {
            return ranges.getTimeRanges();
        }
    }

    /**
     * An absent or undefined window returns the store's clone of all times for the band; unlike
     * the overload above, a null range list here gives null.
     */
    public static TimeRangeList getAvailableTimes(AbstractRetrievalStore store, BandId band, TimeRange time)
            throws StoreException, TooManyGapsInStoreException {
        if (time == null || time.isUndefined()) {
            return store.getAvailableTimesClone(band);
        }
        List<PacketRange> ranges = store.getAvailableRanges(band, time);

        if (ranges == null) {
            return null;
        }
        else {
            return new TimeRangeList(getAvailableTimesAsList(ranges));
        }
    }

    public static List<TimeRange> getAvailableTimesAsList(AbstractRetrievalStore store, BandId band, TimeRange time)
            throws StoreException, TooManyGapsInStoreException {
        List<PacketRange> availableRanges = store.getAvailableRanges(band, time);
        return getAvailableTimesAsList(availableRanges);
    }

    /**
     * Maps each packet range to its time in the same order, so the result has one entry per input
     * range; a null input throws NullPointerException.
     */
    private static List<TimeRange> getAvailableTimesAsList(List<PacketRange> availableRanges) {
        List<TimeRange> result = new ArrayList<TimeRange>(availableRanges.size());

        for (PacketRange range : availableRanges) {
            result.add(range.getTime());
        }
        return result;
    }

    public static TimeRange getOverallAvailableTime(AbstractRetrievalStore store, BandId band) throws StoreException {
        try {
            TimeRangeList availableTimes = store.getAvailableTimes(band);

            if (availableTimes != null && availableTimes.size() != 0) {
                // The first range serves only as a factory, so the span keeps the stored ranges'
                // TimeRange type; ranges [10,20) and [30,40) give create(10, 40).
                final TimeRange range = availableTimes.iterator().next();
                return range.create(availableTimes.getMinStart(), availableTimes.getMaxEnd());
            }
            return EmptyTimeRange.instance();
        }
        catch (TooManyGapsInStoreException e) {
            // Try and fudge the end data across the gap
            PacketRangeList<? extends PacketRange> rangesSoFar = new PacketRangeList(e.getRangesSoFar());
            // The start comes from the partial ranges collected before the exception, taken to be
            // non-empty.
            long start = rangesSoFar.getFirstRange().getStart();
            long end = rangesSoFar.getLastRange().getEndTime();
            boolean done = false;
            // Each pass asks for times from the current end to Long.MAX_VALUE; if that also hits
            // too many gaps, end moves to the last end of the new partial ranges and the loop asks
            // again until one query succeeds.
            while (!done) {
                try {
                    TimeRangeList availableTimes = store.getAvailableTimes(band, new InclusiveExclusiveTimeRange(end,
                            Long.MAX_VALUE));
                    // Math.max keeps the current end when the tail query finds nothing later.
                    end = Math.max(end, availableTimes.getMaxEnd());
                    done = true;
                }
                catch (TooManyGapsInStoreException e1) {
                    end = new PacketRangeList(e1.getRangesSoFar()).getLastRange().getEndTime();
                }
            }

            return rangesSoFar.getFirstRange().getTime().create(start, end);
        }

    }

    /**
     * Takes the smallest start and largest end over every band's span; a band with an early start
     * and another with a late end give one span bridging both.
     */
    public static TimeRange getOverallAvailableTime(AbstractRetrievalStore store) {

        long startTime = Long.MAX_VALUE;
        long endTime = Long.MIN_VALUE;

        TimeRange time = null;

        for (BandId band : store.getBandIds()) {
            time = store.getOverallAvailableTime(band);

            if (time.getStart() < startTime) {
                startTime = time.getStart();
            }

            if (time.getEnd() > endTime) {
                endTime = time.getEnd();
            }
        }

        // A null time means the store reported no bands; a combined 0 to 0 is also treated as
        // empty.
        if (time == null || (startTime == 0 && endTime == 0)) {
            return EmptyTimeRange.instance();
        }
        // The last band's span serves only as the factory for the combined range.
        return time.create(startTime, endTime);
    }

    public static long getMostRecentTime(AbstractRetrievalStore store, BandId band) {
        return store.getOverallAvailableTime(band).getEnd();
    }

}
