/*
 * Thread-safe counters for store puts and their duplicate-packet checks, each kept for three
 * buckets: all packets, time-series bands and other bands. Each recorded packet goes to the all
 * bucket and to one band bucket, chosen by BandId.isTimeSeries. Each duplicate-check bucket is
 * built on the put timings of its matching put bucket. getStatistics renders both families as text
 * tables with a header row, then one row per label whose three columns are padded and split by " |
 * ".
 */
package ca.syberia.store;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.StringHelper;
import ca.syberia.util.statistics.ActionStatistics;
import ca.syberia.util.statistics.StatisticsHelper;
import ca.syberia.util.statistics.TimeStatistics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class StorePutStatistics {

    static final String STAT_HEADER_ALL_DATA = "All Data Puts";
    static final String STAT_HEADER_TIMESERIES = "Time Series Puts";
    static final String STAT_HEADER_NON_TIMESERIES = "Non-Time Series Puts";

    static final String STAT_MAX_STORE_PUT_TIME = "Max Store Put ";
    static final String STAT_MIN_STORE_PUT_TIME = "Min Store Put ";
    static final String STAT_AVG_STORE_PUT_TIME = "Avg Store Put ";
    static final String STAT_TOTAL_STORE_PUT_TIME = "Total Store Put ";
    static final String STAT_TOTAL_PACKETS = "Total packets";

    /**
     * Field initializers run in order, so the put buckets must stay declared before the
     * duplicate-check buckets that read their getPuts.
     */
    @GuardedBy("this")
    private final PutStatistics m_allPuts = new PutStatistics();
    @GuardedBy("this")
    private final PutStatistics m_timeSeriesPuts = new PutStatistics();
    @GuardedBy("this")
    private final PutStatistics m_nonTimeSeriesPuts = new PutStatistics();
    @GuardedBy("this")
    private final DuplicateCheckStatistics m_allDuplicate = new DuplicateCheckStatistics(m_allPuts.getPuts());
    @GuardedBy("this")
    private final DuplicateCheckStatistics m_timeSeriesDuplicate = new DuplicateCheckStatistics(m_timeSeriesPuts.getPuts());
    @GuardedBy("this")
    private final DuplicateCheckStatistics m_nonTimeSeriesDuplicate = new DuplicateCheckStatistics(m_nonTimeSeriesPuts.getPuts());

    /**
     * Each packet is counted twice: once in the all bucket and once in exactly one band bucket.
     */
    synchronized void completedPut(long elapsedMillis, NPPacket packet) {
        m_allPuts.packetProcessed(packet, elapsedMillis);

        if (packet.getBandId().isTimeSeries()) {
            m_timeSeriesPuts.packetProcessed(packet, elapsedMillis);
        }
        else {
            m_nonTimeSeriesPuts.packetProcessed(packet, elapsedMillis);
        }
    }

    synchronized void duplicatePacketCheckComplete(long elapsedMillis, NPPacket packet,
            IsPacketAlreadyStoredProcessor.PacketExisted alreadyStored, int numChunksProcessed) {
        m_allDuplicate.duplicatePacketCheckComplete(packet, elapsedMillis, alreadyStored, numChunksProcessed);
        if (packet.getBandId().isTimeSeries()) {
            m_timeSeriesDuplicate.duplicatePacketCheckComplete(packet, elapsedMillis, alreadyStored, numChunksProcessed);
        }
        else {
            m_nonTimeSeriesDuplicate.duplicatePacketCheckComplete(packet, elapsedMillis, alreadyStored,
                numChunksProcessed);
        }
    }

    /**
     * Returns the bucket itself, not a snapshot.
     */
    public PutStatistics getAll() {
        return m_allPuts;
    }

    long getTotalPutTime() {
        return m_allPuts.getTotalPutTime();
    }

    long getTotalNumPackets() {
        return m_allPuts.getTotalNumPackets();
    }

    long getTimeSeriesNumPackets() {
        return m_timeSeriesPuts.getTotalNumPackets();
    }

    public synchronized Map<String, Map<String, String>> getStatistics() {
        Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
        result.put("Puts", getStatistics(m_allPuts, m_timeSeriesPuts, m_nonTimeSeriesPuts));
        result.put("Duplicate Packet Checks",
            getStatistics(m_allDuplicate, m_timeSeriesDuplicate, m_nonTimeSeriesDuplicate));
        return result;
    }

    /**
     * The three objects must give values in the same order and count as allPuts' labels. Row i
     * pairs label i with value i from each column, and a missing value throws
     * IndexOutOfBoundsException.
     */
    private Map<String, String> getStatistics(LabelledStatistics allPuts, LabelledStatistics timeSeriesPuts,
            LabelledStatistics nonTimeSeriesPuts) {
        Map<String, String> statistics = new LinkedHashMap<String, String>();

        // The header's key is the empty string, so with insertion order it comes before every
        // labelled row.
        statistics.put("", pad("All | ") + pad("Time Series | ") + pad("Non-Time Series"));
        List<String> all = allPuts.getStatistics();
        List<String> timeSeries = timeSeriesPuts.getStatistics();
        List<String> nonTimeSeries = nonTimeSeriesPuts.getStatistics();

        int index = 0;
        for (String label : allPuts.getStatisticLabels()) {
            StringBuilder row = new StringBuilder();
            row.append(pad(all.get(index)));
            row.append(" | ");
            row.append(pad(timeSeries.get(index)));
            row.append(" | ");
            row.append(pad(nonTimeSeries.get(index)));
            statistics.put(label, row.toString());
            index++;
        }

        return statistics;
    }

    private String pad(String string) {
        // Pads at the start to a width of 15, right-aligning values in each column.
        return StringHelper.padStartToLength(string, 15, ' ');
    }

    /**
     * Labels and values are parallel lists: the value at position i belongs to the label at
     * position i.
     */
    static interface LabelledStatistics {

        List<String> getStatisticLabels();

        List<String> getStatistics();
    }

    /**
     * One bucket of put timings: every put is timed together with its packet size, then also timed
     * as either live or retransmitted.
     */
    static class PutStatistics implements LabelledStatistics {

        /**
         * Total 0 of m_puts is elapsed time; total 1 is the summed packet sizes.
         */
        private static final int PUT_TIME_INDEX = 0;
        private final TimeStatistics m_puts = new TimeStatistics("All Time ", "Packet Sizes ");
        private final TimeStatistics m_live = new TimeStatistics("Live Time ");
        private final TimeStatistics m_retx = new TimeStatistics("ReTx Time ");

        public TimeStatistics getPuts() {
            return m_puts;
        }

        public long getTotalPutTime() {
            return m_puts.getTotal(PUT_TIME_INDEX);
        }

        public long getTotalNumPackets() {
            return m_puts.getCount();
        }

        /**
         * The leading "ReTx packets" label pairs with the ratio added first in getStatistics; the
         * order of the later label groups must also match the value groups there.
         */
        public List<String> getStatisticLabels() {
            List<String> labels = new ArrayList<String>();

            labels.add("ReTx packets");
            m_puts.addStatisticLabels(labels);
            m_live.addStatisticLabels(labels);
            m_retx.addStatisticLabels(labels);

            return labels;
        }

        public List<String> getStatistics() {
            List<String> result = new ArrayList<String>();
            // Ratio of retransmitted puts to all puts, built with StatisticsHelper.getIsOf.
            result.add(StatisticsHelper.getIsOf(m_retx.getCount(), m_puts.getCount()));

            result.addAll(m_puts.getStatistics().values());
            result.addAll(m_live.getStatistics().values());
            result.addAll(m_retx.getStatistics().values());
            return result;
        }

        /**
         * Every packet goes to exactly one of live or retx, so their counts add up to the count in
         * m_puts.
         */
        public void packetProcessed(NPPacket packet, long elapsedMillis) {
            m_puts.completed(elapsedMillis, packet.getSize());

            if (packet.isRetx()) {
                m_retx.completed(elapsedMillis);
            }
            else {
                m_live.completed(elapsedMillis);
            }
        }

    }

    /**
     * One bucket of duplicate-packet check figures: time and chunks scanned per check, timing of
     * the checks that found the packet already stored, and a plain count of checks on
     * retransmitted packets.
     */
    static class DuplicateCheckStatistics implements LabelledStatistics {

        private static final String IS_DUPLICATE = "Is Duplicate";

        private final StoreStatistics.PartOfPutTimeStatistics m_duplicatePacketChecks;
        private final ActionStatistics m_duplicatePacketChecksAlreadyStored;
        /**
         * Counted by hand rather than timed; it is changed only from the outer class's
         * synchronized methods.
         */
        private long m_duplicatePacketCheckReTx = 0;

        public DuplicateCheckStatistics(TimeStatistics puts) {
            m_duplicatePacketChecks = new StoreStatistics.PartOfPutTimeStatistics(puts, "Time ", "Num Chunks ");
            m_duplicatePacketChecksAlreadyStored = new StoreStatistics.PartOfPutTimeStatistics(puts, IS_DUPLICATE);
        }

        public List<String> getStatisticLabels() {

            List<String> labels = new ArrayList<String>();
            m_duplicatePacketChecks.addStatisticLabels(labels);
            // The "Is Duplicate" label sits between the two timing groups, matching the ratio
            // added between them at 515.
            labels.add(IS_DUPLICATE);
            m_duplicatePacketChecksAlreadyStored.addStatisticLabels(labels);
            labels.add("ReTx");
            return labels;
        }

        public List<String> getStatistics() {
            List<String> result = new ArrayList<String>();
            long numDuplicateChecks = m_duplicatePacketChecks.getCount();
            result.addAll(m_duplicatePacketChecks.getStatistics().values());

            // With no checks yet, "N/A" takes the place of a ratio over zero.
            result.add(numDuplicateChecks == 0 ? "N/A" : StatisticsHelper.getIsOf(
                m_duplicatePacketChecksAlreadyStored.getCount(), numDuplicateChecks));
            result.addAll(m_duplicatePacketChecksAlreadyStored.getStatistics().values());
            result.add(numDuplicateChecks == 0 ? "N/A" : StatisticsHelper.getIsOf(m_duplicatePacketCheckReTx,
                numDuplicateChecks));

            return result;
        }

        public void duplicatePacketCheckComplete(NPPacket packet, long elapsedMillis,
                IsPacketAlreadyStoredProcessor.PacketExisted alreadyStored, int numChunksProcessed) {
            m_duplicatePacketChecks.completed(elapsedMillis, numChunksProcessed);

            // Only ALREADY_EXISTED counts as a duplicate; any other result is timed only in the
            // overall checks.
            if (alreadyStored == IsPacketAlreadyStoredProcessor.PacketExisted.ALREADY_EXISTED) {
                m_duplicatePacketChecksAlreadyStored.completed(elapsedMillis);
            }
            if (packet.isRetx()) {
                m_duplicatePacketCheckReTx++;
            }

        }

    }
}
