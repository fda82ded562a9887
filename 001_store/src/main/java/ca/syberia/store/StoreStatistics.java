/*
 * Gathers timings and counts for store operations (gets, puts, making space, flushes,
 * oldest-live-packet scans and available-position lookups) through package-private completed*
 * calls, and renders them on request as a map from section names to label/value maps. Get and put
 * figures live in their own helper objects. Make-space and internal-flush timings are also
 * expressed as a share of total put time. Store-dependent figures are read live from the FileStore
 * at report time and are left out or null when the store is null.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.TimeRange;
import ca.syberia.util.LongCounter;
import ca.syberia.util.Time;
import ca.syberia.util.statistics.StatisticsHelper;
import ca.syberia.util.statistics.TimeStatistics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StoreStatistics {

    //region members
    
    static final String STAT_STORE_GETS = "Store Gets";
    static final String STAT_STORE_MISC = "Misc";
    static final String STAT_POSITIONS_BY_INDEX = "by Index";
    static final String STAT_POSITIONS_BY_PACKET = "by Packet";
    static final String STAT_INTERNAL_FLUSH = "Internal Flush";
    static final String STAT_FLUSH = "Flush";
    static final String STAT_AVAILABLE_POSITIONS = "Available Positions Gets";

    public static final String OPEN = " (";
    
    enum PositionsMethod {
        BY_INDEX, BY_PACKET
    }
    
    // only report events that take at least this long (in milliseconds)
    static final long REPORT_LONG_PROCESS_THRESHOLD_MS = Time.secondsToMillis(30);

    /**
     * May be null, as when StoreServices builds statistics without a store; getStatistics checks
     * for this, while getNumBands and getMisc need it set.
     */
    private final FileStore m_store;

    private final StoreGetStatistics m_getStatistics = new StoreGetStatistics();
    private final StorePutStatistics m_putStatistics = new StorePutStatistics();

    /**
     * Declared after m_putStatistics because field initializers run in textual order and this one
     * reads the put statistics' total puts. The labels name its two figures: the time, and the
     * number of bands examined.
     */
    private final TimeStatistics m_makeSpace = new PartOfPutTimeStatistics(
            m_putStatistics.getAll().getPuts(), "Make Space ", "Bands Examined ");
    /**
     * The empty first label and "Iterations " name the elapsed time and the iteration count passed
     * to completedOldestLivePacketTime.
     */
    private final TimeStatistics m_oldestLivePacketTime =
            new TimeStatistics("", "Iterations ");
    private final TimeStatistics m_externalFlush =
            new TimeStatistics();
    private final TimeStatistics m_internalFlush = new PartOfPutTimeStatistics(
            m_putStatistics.getAll().getPuts());
    private final LongCounter m_positionsByIndex = new LongCounter();
    private final LongCounter m_positionsByPacket = new LongCounter();
    
    //endregion members

    //region construction

    public StoreStatistics(FileStore store) {
        m_store = store;

        // only report long processes
        m_makeSpace.setReportThreshold(REPORT_LONG_PROCESS_THRESHOLD_MS);
        // Flushes use the same thirty-second threshold as making space; no threshold is set here
        // for the oldest-live-packet timer.
        m_externalFlush.setReportThreshold(REPORT_LONG_PROCESS_THRESHOLD_MS);
        m_internalFlush.setReportThreshold(REPORT_LONG_PROCESS_THRESHOLD_MS);
    }

    //endregion construction

    //region accessors

    private BandManager getManager() {
        return m_store.getManager();
    }

    public int getNumBands() {
        return getManager().getNumBands();
    }

    //endregion accessors

    //region statistics

    public Map<String, Map<String, String>> getStatistics() {
        // A LinkedHashMap keeps the sections in the order they are put, which is the order in
        // which they are reported.
        final Map<String, Map<String, String>> statistics = new LinkedHashMap<>();

        if (m_store != null) {
            statistics.put(STAT_STORE_MISC, getMisc());
        }

        statistics.put("Making Space", m_makeSpace.getStatistics());

        statistics.putAll(m_putStatistics.getStatistics());

        statistics.put(STAT_STORE_GETS, m_getStatistics.getStatistics());

        final String STAT_OLDEST_LIVE_PACKET_TIME = "Oldest Live Packet Time";
        statistics.put(STAT_OLDEST_LIVE_PACKET_TIME, m_oldestLivePacketTime.getStatistics());
        statistics.put(STAT_FLUSH, m_externalFlush.getStatistics());
        statistics.put(STAT_INTERNAL_FLUSH, m_internalFlush.getStatistics());
        // With no store, the cluster-cache and chunk sections are still present but map to null,
        // unlike Misc and the file figures, which are omitted.
        statistics.put("Cluster Cache", m_store == null ? null
                : m_store.getServices().getClusterCache().getStatistics());
        statistics.put("SpanTable Chunks", m_store == null ? null : m_store.getServices().getSpanTableChunkCache().getStatistics());

        // Statistics for how many available positions runs used the index or the packet based method
        long byPacket = m_positionsByPacket.get();
        long byIndex = m_positionsByIndex.get();
        // Both shares use the same total; for example, 3 index runs and 1 packet run give a total
        // of 4 for each entry.
        long total = byIndex + byPacket;
        Map<String, String> positions = new LinkedHashMap<>(2);
        positions.put(STAT_POSITIONS_BY_INDEX, StatisticsHelper.getIsOf(byIndex, total));
        positions.put(STAT_POSITIONS_BY_PACKET, StatisticsHelper.getIsOf(byPacket, total));
        statistics.put(STAT_AVAILABLE_POSITIONS, positions);

        if (m_store != null)
            statistics.putAll(m_store.getFile().getStatistics());

        return statistics;
    }

    private Map<String, String> getMisc() {
        Map<String, String> misc = new LinkedHashMap<>();

        misc.put("Version", Integer.toString(getManager().getCurrentVersion()));
        misc.put("# Bands", Integer.toString(getManager().getNumBands()) + OPEN + getNumTimeSeriesBands() + " time series)");
        misc.put("# Data Sources", Integer.toString(m_store.getDataSources().size()));
        // The reindex count is read directly from the band manager's field rather than through a
        // method.
        misc.put("Reindexed", getManager().m_reindexCount + " times");
        int numUsedSegments = m_store.getNumUsedSegments();
        int numSegments = m_store.getAllocator().getNumSegments();
        misc.put("Used Segments", StatisticsHelper.getIsOf(numUsedSegments, numSegments));
        long usedSpace = m_store.getUsedSpace();
        long length = m_store.getFile().getLength();
        // Both byte counts are converted to gigabytes for display, while the percentage is
        // computed from the raw byte values.
        misc.put("Used Space", toGigabytes(usedSpace) + " of " + toGigabytes(length) + " GB (" + StatisticsHelper.getPercent(usedSpace, length) + ')');
        misc.put("Time Series", StatisticsHelper.getIsOf(m_putStatistics.getTimeSeriesNumPackets(),m_putStatistics.getTotalNumPackets()));

        return misc;
    }

    /**
     * @return the number of time series bands currently existing (0 if none).
     */
    private String getNumTimeSeriesBands() {
        // Walks every band id and counts the time-series ones. The result is returned as text
        // because it is only used inside the # Bands entry.
        int result = 0;
        for (BandId bandId : getManager().getBandIds()) {
            if (bandId.isTimeSeries())
                result++;
        }
        return Integer.toString(result);
    }

    private String toGigabytes(double bytes) {
        // Divides by 2^30, so 1,610,612,736 bytes becomes 1.5 before formatting.
        return StatisticsHelper.THREE_DECIMALS.format(bytes / (1L << 30));
    }

    //endregion statistics

    //region event recording

    final void completedGet(long elapsedTime, int numPackets, TimeRange time) {
        m_getStatistics.completedGet(elapsedTime, numPackets, time);
    }

    final void duplicatePacketCheckComplete(long elapsedTime, NPPacket packet,
                                            IsPacketAlreadyStoredProcessor.PacketExisted alreadyStored,
                                            int numChunksProcessed) {
        m_putStatistics.duplicatePacketCheckComplete(elapsedTime, packet, alreadyStored, numChunksProcessed);
    }

    final void completedPut(long elapsedTime, NPPacket packet) {
        m_putStatistics.completedPut(elapsedTime, packet);
    }

    final void completedMakeSpace(long elapsedTime, int bandsExamined) {
        m_makeSpace.completed(elapsedTime, bandsExamined);
    }

    final void completedOldestLivePacketTime(long elapsedTime, long numIterations) {
        m_oldestLivePacketTime.completed(elapsedTime, numIterations);
    }

    final void completedFlush(long elapsedTime) {
        m_externalFlush.completed(elapsedTime);
    }

    final void completedInternalFlush(long elapsedTime) {
        m_internalFlush.completed(elapsedTime);
    }

    final void completedAvailablePositions(PositionsMethod method) {
        // Each call increments exactly one of the two counters that feed the Available Positions
        // Gets section.
        switch (method) {
            case BY_INDEX:
                m_positionsByIndex.increment();
                break;
            case BY_PACKET:
                m_positionsByPacket.increment();
                break;
        }
    }

    //endregion event recording

    //region PartOfPutTimeStatistics

    static class PartOfPutTimeStatistics extends TimeStatistics {
        
        private static final String PERCENT_OF_TOTAL_PUT = "Percent of Total Put";
        
        private final TimeStatistics m_totalPut;
        
        /**
         * totalPut is the put timer whose first total becomes the denominator of the percentage
         * figure.
         */
        public PartOfPutTimeStatistics(TimeStatistics totalPut, String... labels) {
            super(labels);
            
            m_totalPut = totalPut;
        }

        //region TimeStatistics
        
        @Override
        protected void addStatistics(Map<String, String> statistics, int i) {
            if (i == 0) {
                // When no put time has been recorded the share is reported as N/A, which also
                // avoids dividing by zero. Otherwise, a total of 250 against a put total of 1000,
                // for example, is passed to getPercent as 250 of 1000.
                long totalStorePutTime = m_totalPut.getTotal(0);
                statistics.put(PERCENT_OF_TOTAL_PUT,
                        totalStorePutTime == 0 ? "N/A" : StatisticsHelper.getPercent(getTotal(0), totalStorePutTime));
            }
            
            super.addStatistics(statistics, i);
        }
        
        @Override
        protected void addStatisticLabels(List<String> labels, int i) {
            if (i == 0) {
                // The extra label is added only for the first figure, in the same position where
                // addStatistics puts its value, so labels and values stay aligned. For making
                // space it reads "Make Space Percent of Total Put".
                labels.add(getLabel(i) + PERCENT_OF_TOTAL_PUT);
            }
            
            super.addStatisticLabels(labels, i);
        }
        
        //endregion TimeStatistics
        
    }
    
    //endregion PartOfPutTimeStatistics

}
