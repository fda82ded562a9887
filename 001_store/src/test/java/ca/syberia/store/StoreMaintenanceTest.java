/*
 * Tests FileStore maintenance: deleting one band, the maps returned by getStatistics, resizing in
 * both directions, streaming the used segments to a VolumeFileOutputStream, listener notifications
 * and reindexing one band. Each test gets a new store in a temporary folder from setUp, and
 * tearDown closes and deletes it. RecordingListener keeps the notifications it receives as strings
 * and is also used by StorePutRulesTest. Resize and streaming are started as tasks and waited for
 * with waitForTaskCompletion before their results are checked.
 */
package ca.syberia.store;

import static ca.syberia.store.TestPackets.BAND;
import static ca.syberia.store.TestPackets.BAND_2;
import static ca.syberia.store.TestPackets.SOURCE;
import static ca.syberia.store.TestPackets.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.io.VolumeFileOutputStream;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.GapRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.handler.CollectionNPPacketHandler;
import ca.syberia.store.listener.StoreListener;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Deleting a band, statistics, resizing, streaming a store out and listeners.
 */
public class StoreMaintenanceTest
{
	private File m_dir;
	private FileStore m_store;

	/**
	 * Records the notifications it gets, one line each.
	 */
	static final class RecordingListener extends StoreListener
	{
		/**
		 * Guarded by synchronizing on the list itself, because notifications may arrive on a
		 * thread other than the test's.
		 */
		final List<String> m_events = new ArrayList<String>();

		RecordingListener()
		{
			super("recording");
		}

		@Override
		protected boolean isNotificationNeeded(final NotificationType a_type)
		{
			// Asks for every notification type, so no event is filtered out before it reaches the
			// record methods.
			return true;
		}

		private void record(final String a_event)
		{
			synchronized (m_events)
			{
				m_events.add(a_event);
			}
		}

		@Override
		protected void packetAddedNotify(final NPPacket a_packet)
		{
			record("added " + a_packet.getSeqNo());
		}

		@Override
		protected void newDataSourceNotify(final InstrumentId a_dataSource)
		{
			record("source " + a_dataSource);
		}

		@Override
		protected void packetsDeletedNotify(final Collection<NPPacket> a_deleted)
		{
			// Only tells an empty delete from a non-empty one; the tests wait for "deleted
			// packets".
			record(a_deleted.isEmpty() ? "deleted none" : "deleted packets");
		}

		@Override
		protected void packetsDeletedFromBandNotify(final BandId a_bandId)
		{
			record("deleted from " + a_bandId);
		}

		@Override
		protected void gapCreatedNotify(final BandId a_bandId, final GapRange a_gap)
		{
			record("gap " + a_gap.getFirstSeqNo() + "-" + a_gap.getLastSeqNo());
		}

		/** Waits up to 10 s for the event. */
		boolean await(final String a_event) throws InterruptedException
		{
			// Polls 1000 times with a 10 ms sleep. It returns as soon as the event has been seen
			// once, so tests need not assume a notification has arrived when put returns.
			for (int i = 0; i < 1000; i++)
			{
				if (count(a_event) > 0)
				{
					return true;
				}
				Thread.sleep(10);
			}
			return false;
		}

		int count(final String a_event)
		{
			synchronized (m_events)
			{
				int count = 0;
				for (final String event : m_events)
				{
					// Counts exact string matches only, so "gap 5-7" does not match "gap 5-70".
					count += event.equals(a_event) ? 1 : 0;
				}
				return count;
			}
		}
	}

	@Before
	public void setUp() throws Exception
	{
		m_dir = TestPackets.tempDir();
		m_store = TestPackets.newStore(m_dir);
	}

	@After
	public void tearDown()
	{
		m_store.close();
		TestPackets.delete(m_dir);
	}

	private static int count(final FileStore a_store, final BandId a_band) throws Exception
	{
		final CollectionNPPacketHandler handler = new CollectionNPPacketHandler();
		handler.addBandId(a_band);
		// The handler is initialised before it is passed to the store, as every test here does.
		handler.init();
		// The sequence range runs up to Integer.MAX_VALUE, so every packet of the band is counted.
		a_store.getUsingSequence(handler, new SequenceRange(0, Integer.MAX_VALUE));
		return handler.getResult().size();
	}

	@Test
	public void deletesABand() throws Exception
	{
		put(m_store, BAND, 0, 9);
		put(m_store, BAND_2, 0, 9);
		m_store.delete(BAND);
		assertFalse(m_store.getBandIds().contains(BAND));
		assertEquals(0, count(m_store, BAND));
		// The other band keeps all ten of its packets.
		assertEquals(10, count(m_store, BAND_2));
	}

	@Test
	public void statisticsCountPutsAndGets() throws Exception
	{
		put(m_store, BAND, 0, 9);
		// One get by sequence, so the get statistics have a single request of ten packets to
		// report.
		count(m_store, BAND);
		final Map<String, String> gets = m_store.getStatistics().get(StoreStatistics.STAT_STORE_GETS);
		assertEquals("10", gets.get(StoreGetStatistics.STATS_PACKETS_FOUND + " Total"));
		// the get by sequence was resolved to a bounded time range
		assertTrue(gets.toString(), gets.get("Total Unbounded Requests").startsWith("0 of 1 "));
		// The trailing space keeps a count such as 100 from matching.
		assertTrue(m_store.getStatistics().get("Puts").get("All Time Count").trim().startsWith("10 "));
		assertEquals("2 segments", m_store.getStatistics(BAND).get("Disk Usage"));
	}

	@Test
	public void resizesTheStoreAndKeepsItsData() throws Exception
	{
		put(m_store, BAND, 0, 499);
		// Grows the store to 12 MB and then shrinks it to 4 MB. Each resize runs as a task and is
		// waited for before the size is read.
		m_store.startResize(12L << 20, 12L << 20);
		m_store.waitForTaskCompletion(50);
		assertEquals(12L << 20, m_store.getSize());
		m_store.startResize(4L << 20, 4L << 20);
		m_store.waitForTaskCompletion(50);
		assertEquals(4L << 20, m_store.getSize());
		// All 500 packets are still there after the shrink.
		assertEquals(500, count(m_store, BAND));
	}

	@Test
	public void streamsTheUsedSegmentsIntoAStoreThatOpens() throws Exception
	{
		put(m_store, BAND, 0, 99);
		final File dir = TestPackets.tempDir();
		try
		{
			// The volumes get the FileStore extension in their own folder, so the FileStore opened
			// below under the name copy finds them.
			final VolumeFileOutputStream out = new VolumeFileOutputStream(dir.getPath(), "copy", FileStore.FILE_EXTENSION, 8L << 20);
			final ProgressMonitor monitor = m_store.startStreamingStore(new ProgressMonitor("stream"), out);
			m_store.waitForTaskCompletion(50);
			// Closed only after the streaming task has finished, and before the copy is opened.
			out.close();
			assertEquals(100, monitor.getPercentDone());
			final FileStore copy = new FileStore(dir.getPath(), "copy", true);
			try
			{
				assertEquals(100, count(copy, BAND));
			}
			finally
			{
				copy.close();
			}
		}
		finally
		{
			TestPackets.delete(dir);
		}
	}

	@Test
	public void listenersHearOfAddedPacketsNewSourcesAndGaps() throws Exception
	{
		final RecordingListener listener = new RecordingListener();
		m_store.registerStoreListener(listener);
		// Packets 0 to 4 and then 8 to 9 leave 5 to 7 missing, which is announced as a gap.
		put(m_store, BAND, 0, 4);
		put(m_store, BAND, 8, 9);
		put(m_store, BAND_2, 0, 0);
		// A band of another instrument, so its data source is new and is announced.
		m_store.put(TestPackets.packet(BandId.get(InstrumentId.get("taurus_5678"), PredefinedTokens.BAND_TIME_SERIES_1), 0));
		// Waits for the last packet of BAND before the counts are checked.
		assertTrue(listener.await("added 9"));
		assertTrue(listener.await("gap 5-7"));
		assertTrue(listener.await("source taurus_5678"));
		// the first band of a source announces it, later bands of the same source do not
		assertEquals(1, listener.count("source " + SOURCE));
	}

	@Test
	public void statisticsWithAChunkCachedWithoutSpans() throws Exception
	{
		put(m_store, BAND, 0, 9);
		final StoreServices services = m_store.getServices();
		// the cache takes a chunk with no span list
		services.getSpanTableChunkCache().put(new MetaBandIndex.SpanTableChunk(services.getStoreIds().createSpanTableId(1), 0, 0,
				new ArrayList<TimeRange>()), null, 0);
		// The statistics still report a span count, here 0.
		assertTrue(m_store.getStatistics().get("SpanTable Chunks").get("Spans").startsWith("0 "));
	}

	@Test
	public void reindexingOneBandKeepsItsSpansAndSegments() throws Exception
	{
		for (int seqNo = 0; seqNo < 3000; seqNo += 10)
		{
			// Runs of five packets every ten sequence numbers: 300 runs, 1500 packets, with a gap
			// between each two runs.
			put(m_store, BAND, seqNo, seqNo + 4);
		}
		final Map<String, String> before = m_store.getStatistics(BAND);
		// the table is cleared and filled again from the band's clusters
		m_store.getManager().reindex(BAND);
		final Map<String, String> after = m_store.getStatistics(BAND);
		// Rebuilding the index gives the same span count and disk usage as before.
		assertEquals(before.get("Spans"), after.get("Spans"));
		assertEquals(before.get("Disk Usage"), after.get("Disk Usage"));
		assertEquals(1500, count(m_store, BAND));
	}
}
