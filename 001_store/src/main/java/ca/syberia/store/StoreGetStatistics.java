/*
 * Thread-safe accumulator of retrieval timings. Each completed get adds its elapsed time and
 * packet count, and a bounded request also adds its requested span. getStatistics renders these,
 * plus an average time per packet and the share of unbounded requests, into an ordered
 * label-to-text map.
 */
package ca.syberia.store;

import ca.syberia.range.TimeRange;
import ca.syberia.util.Time;
import ca.syberia.util.datetime.ElapsedTimeFormat;
import ca.syberia.util.statistics.StatisticsHelper;
import ca.syberia.util.statistics.TimeStatistics;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
final class StoreGetStatistics {

    static final String STATS_PACKETS_FOUND = "Packets Found";
    static final String STATS_PROCESSING_TIME = "Processing Time";
    static final String STATS_TIME_REQUESTED = "Time Requested";
    static final String STAT_AVG_TIME_PER_PACKET = "Avg Time Per Packet";

    @GuardedBy("this")
    private final TimeStatistics m_getRequests = new TimeStatistics(STATS_PROCESSING_TIME, STATS_PACKETS_FOUND);
    @GuardedBy("this")
    private final TimeStatistics m_millisRequested = new TimeStatistics(STATS_TIME_REQUESTED);

    private static final String ZERO = "0";

    /**
     * Windows with an end of -1, Long.MAX_VALUE or Long.MIN_VALUE add no span, so getStatistics
     * counts them as unbounded requests.
     */
    synchronized void completedGet(long elapsedMillis, int numPacketsProcessed, TimeRange time) {
        m_getRequests.completed(elapsedMillis, numPacketsProcessed);
        if (time != null && time.getStart() != -1L && time.getEnd() != -1L
                && time.getEnd() != Long.MAX_VALUE && time.getStart() != Long.MIN_VALUE) {
            m_millisRequested.completed(time.getSpanMillis());
        }
    }

    public synchronized Map<String, String> getStatistics() {
        Map<String, String> stats = new LinkedHashMap<String, String>();
        m_getRequests.addStatistics(stats);
        // Total 1 is the packet count and total 0 the elapsed millis, following the constructor's
        // order. For example 500 ms over 1000 packets gives 500,000,000 ns / 1000 = 500,000 ns.
        // Zero packets gives "0" instead of dividing by zero.
        long numPackets = m_getRequests.getTotal(1);
        stats.put(STAT_AVG_TIME_PER_PACKET, numPackets == 0 ? ZERO : ElapsedTimeFormat
                .formatNanos(Time.millisToNanos(m_getRequests.getTotal(0)) / numPackets));
        m_millisRequested.addStatistics(stats);
        // Unbounded requests (all gets less the bounded ones) counted against all gets.
        stats.put("Total Unbounded Requests", StatisticsHelper.getIsOf(m_getRequests.getCount() - m_millisRequested.getCount(), m_getRequests
                .getCount()));
        return stats;
    }

}
