/*
 * Looks up one position for a band at a given time from a store and picks a search strategy by
 * band type. Non-time-series bands are searched forward from the time in widening windows.
 * Time-series bands either ask the store for the most recent matching packet in the hour before,
 * or scan the exact instant with a packet handler. addPositions runs one lookup, keeps a found
 * position or a caught StoreException or IOException, and tells the caller whether to keep
 * searching; checkPositionResults then turns what was kept into a position, a thrown exception or
 * null.
 */
package ca.syberia.store.handler;

import ca.syberia.field.BandId;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.matcher.NpPacketMatcher;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.RecentPacketGetStore;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateOverflowException;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BandPositionCollector<S extends RecentPacketGetStore> {
    private static final String AT = " @ ";

    /**
     * One hour; it is also the last and widest forward window for instantaneous bands.
     */
    static final long BACKWARDS_SEARCH_INTERVAL_NANOS = (long) Time.hoursToNanos(1.0);

    // successively wider windows searched after the requested time for
    // instantaneous bands
    static final long[] INTERVALS_FOR_POSITION_SEARCHING = {Time.minutesToNanos(1),
            Time.minutesToNanos(30), BACKWARDS_SEARCH_INTERVAL_NANOS};

    /**
     * Results of addPositions: CONTINUE_SEARCH (true) when nothing was found, STOP_SEARCH (false)
     * once a position has been added.
     */
    protected static final Boolean CONTINUE_SEARCH = Boolean.TRUE;
    protected static final Boolean STOP_SEARCH = Boolean.FALSE;

    private static final String COULD_NOT_GET_MOST_RECENT_PACKET_LOCATION_FOR = "could not get most recent packet position for ";

    private final List<Exception> m_exceptions = new ArrayList<Exception>();
    private final List<Position> m_positions = new ArrayList<Position>(1);
    final BandId m_bandId;
    final long m_whenNanos;

    public BandPositionCollector(BandId bandId, long whenNanos) {
        m_bandId = bandId;
        m_whenNanos = whenNanos;
    }

    /**
     * hasFastSearchBackwards matters only for time-series bands.
     */
    private GetPositionFromStore createGetFromStore(boolean hasFastSearchBackwards) {

        if (!m_bandId.isTimeSeries()) {
            // for instantaneous bands, search forward from the requested time
            // in widening windows
            return new GetFromInstaneousBand();
        }
        if (hasFastSearchBackwards) {
            return new GetSearchingBackwards();
        }
        return new GetFromNonInstantaneousBand();
    }

    /**
     * StoreException and IOException are logged and kept, and the result says to continue;
     * CorruptedStoreException passes to the caller.
     */
    public final Boolean addPositions(S store) throws CorruptedStoreException {

        try {

            boolean hasFastSearchBackwards = isFastSeachBackwardsSupported(store);
            GetPositionFromStore getFromStore = createGetFromStore(hasFastSearchBackwards);

            Position position = getFromStore.get(store);

            if (position != null) {
                m_positions.add(position);
                return STOP_SEARCH;
            }
        } catch (StoreException e) {
            Log.warning(this, 3, COULD_NOT_GET_MOST_RECENT_PACKET_LOCATION_FOR
                    + m_bandId.toString() + AT + m_whenNanos, e);
            m_exceptions.add(e);
        } catch (IOException e) {
            Log.warning(this, 4, COULD_NOT_GET_MOST_RECENT_PACKET_LOCATION_FOR
                    + m_bandId.toString() + AT + m_whenNanos, e);
            m_exceptions.add(e);
        }
        return CONTINUE_SEARCH;
    }

    /**
     * Any non-null store counts as supporting backward search here; a subclass may override this.
     */
    protected boolean isFastSeachBackwardsSupported(S store) {
        return store != null;
    }

    class GetSearchingBackwards implements GetPositionFromStore {

        @Override
        public Position get(RecentPacketGetStore store) throws StoreException, IOException,
                CorruptedStoreException {

            NpPacketMatcher matcher = new NpPacketMatcher() {

                @Override
                public boolean matches(NPPacket packet) {
                    // Keeps packets at or before the requested time, so with the range below the
                    // store returns the latest such packet from the hour up to and including
                    // m_whenNanos.
                    return packet.getTime() <= m_whenNanos;
                }
            };
            InclusiveExclusiveTimeRange timeRange = new InclusiveExclusiveTimeRange(
                    m_whenNanos - BACKWARDS_SEARCH_INTERVAL_NANOS, m_whenNanos + 1);

            NPPacket result = store.getMostRecentMatchingPacket(m_bandId, matcher, timeRange);

            if (result == null) {
                return null;
            }
            return result.getPosition();
        }

    }

    abstract class AbstractGetPositionFromStore implements GetPositionFromStore {

        @Override
        public final Position get(RecentPacketGetStore store) throws StoreException, IOException,
                CorruptedStoreException {
            AbstractFindPositionAtSomeTimePacketHandler handler = createHandler();
            // Each pass queries the store over the strategy's next time range; the loop ends at
            // the first found position or when the strategy has no tries left.
            while (handler.getPosition() == null && hasAnotherTry()) {
                store.getUsingTime(handler, getTimeRange());
            }
            return handler.getPosition();
        }

        private AbstractFindPositionAtSomeTimePacketHandler createHandler() {
            if (!m_bandId.isTimeSeries()) {
                return new FindPositionAtAnyTimeAfter(m_bandId, m_whenNanos);
            }
            return new FindPositionAtSpecificTime(m_bandId, m_whenNanos);
        }

        protected abstract boolean hasAnotherTry();

        protected abstract TimeRange getTimeRange();
    }

    class GetFromNonInstantaneousBand extends AbstractGetPositionFromStore {

        private int m_count = 0;

        @Override
        protected TimeRange getTimeRange() {
            return new InclusiveExclusiveTimeRange(m_whenNanos, m_whenNanos + 1);
        }

        @Override
        protected boolean hasAnotherTry() {
            // The post-increment makes this true once and false after that, so there is exactly
            // one query, over the single instant [when, when + 1).
            return m_count++ < 1;
        }

    }

    class GetFromInstaneousBand extends AbstractGetPositionFromStore {

        private int m_timeSpanIndex = 0;

        @Override
        protected boolean hasAnotherTry() {
            return m_timeSpanIndex < INTERVALS_FOR_POSITION_SEARCHING.length;
        }

        @Override
        protected TimeRange getTimeRange() {
            // The index advances on each call, giving windows that reach 1 minute, 30 minutes and
            // 1 hour after the requested time; the +1 makes each window include its end offset.
            return new InclusiveExclusiveTimeRange(m_whenNanos, m_whenNanos
                    + INTERVALS_FOR_POSITION_SEARCHING[m_timeSpanIndex++] + 1);
        }

    }

    /**
     * The first position is returned only when no exception was kept. Any kept exception makes it
     * throw, with the last one as cause, even if a position was found. With no positions and no
     * exceptions it logs a warning and returns null.
     */
    public <K> Position checkPositionResults(BandId key, long whenNanos)
            throws PositionTimeRangesException {
        List<Position> positions = getPositions();
        List<Exception> exceptions = getExceptions();
        if (exceptions.isEmpty() && !positions.isEmpty()) {
            return positions.get(0);
        } else {
            String error = "Could not find any packet in Store for " + key.toString()
                    + " at " + attemptFormatNanos(whenNanos);
            if (!exceptions.isEmpty()) {
                // there was at least one exception, throw wrapping the last one
                Exception last = exceptions.get(exceptions.size() - 1);
                throw new PositionTimeRangesException(error
                        + " and at least one exception caught", last);

            }
            Log.warning(this, 7, error);
            return null;
        }
    }

    private static String attemptFormatNanos(long whenNanos) {

        try {
            // A time outside the formatter's range falls back to the raw nanosecond value.
            return DateFormats.getISO8601WithMillis().formatNanos(whenNanos);
        } catch (DateOverflowException e) {

            return "(overflowed date) " + whenNanos;
        }
    }

    interface GetPositionFromStore {

        Position get(RecentPacketGetStore store) throws StoreException, IOException,
                CorruptedStoreException;
    }

    public final List<Position> getPositions() {
        return m_positions;
    }

    public final List<Exception> getExceptions() {
        return m_exceptions;
    }

    static abstract class AbstractFindPositionAtSomeTimePacketHandler extends AbstractNpPacketHandler {

        private final long m_targetTimeNanos;

        private volatile Position m_position = null;

        protected AbstractFindPositionAtSomeTimePacketHandler(BandId band, long targetTimeNanos) {
            // The handler wants only this one band and does not index, so every packet it is given
            // reaches processPacket.
            super(Collections.singleton(band));
            m_targetTimeNanos = targetTimeNanos;
        }

        public Position getPosition() {
            return m_position;
        }

        @Override
        public boolean isDone() {
            // Reports done as soon as a position is found, as well as when the base done flag is
            // set.
            return super.isDone() || m_position != null;
        }

        @Override
        protected void processPacket(NPPacket packet) {
            if (isPacketTimeUseable(packet)) {
                Position packetLocation = packet.getPosition();
                // Only latitude and longitude are kept; a later usable packet replaces an earlier
                // result.
                m_position = new Position(packetLocation.getLatitudeDegrees(),
                        packetLocation.getLongitudeDegrees());
            }
        }

        protected final long getTargetTimeNanos() {
            return m_targetTimeNanos;
        }

        protected abstract boolean isPacketTimeUseable(NPPacket packet);
    }

    static final class FindPositionAtSpecificTime extends AbstractFindPositionAtSomeTimePacketHandler {

        public FindPositionAtSpecificTime(BandId band, long targetTimeNanos) {
            super(band, targetTimeNanos);
        }

        @Override
        protected boolean isPacketTimeUseable(NPPacket packet) {
            // A packet is usable only if its own time range contains the target instant.
            return packet.getTimeRange().contains(getTargetTimeNanos());
        }
    }

    static final class FindPositionAtAnyTimeAfter extends AbstractFindPositionAtSomeTimePacketHandler {

        public FindPositionAtAnyTimeAfter(BandId band, long targetTimeNanos) {
            super(band, targetTimeNanos);
        }

        @Override
        protected boolean isPacketTimeUseable(NPPacket packet) {
            // Any packet whose time is at or after the target time is usable.
            return packet.getTime() >= getTargetTimeNanos();
        }
    }
}
