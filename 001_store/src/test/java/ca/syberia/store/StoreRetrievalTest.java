/*
 * Tests reading packets back out of a FileStore through handlers and finder methods. setUp puts
 * packets 0 to 19 of BAND, each starting at START + n seconds and lasting one second, then flushes
 * the store and clears its cache so that reads come from the clusters. Each test passes a handler,
 * created and initialised, to a get method and checks the sequence numbers it collected. Tests
 * that need other data put extra packets of BAND_2, meta packets or a separate larger store.
 * tearDown closes the store and deletes its folder.
 */
package ca.syberia.store;

import static ca.syberia.store.TestPackets.BAND;
import static ca.syberia.store.TestPackets.BAND_2;
import static ca.syberia.store.TestPackets.META_BAND;
import static ca.syberia.store.TestPackets.SECOND;
import static ca.syberia.store.TestPackets.SOURCE;
import static ca.syberia.store.TestPackets.START;
import static ca.syberia.store.TestPackets.packet;
import static ca.syberia.store.TestPackets.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.syberia.field.BandId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.matcher.NpPacketMatcher;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.handler.AbstractNpPacketHandler;
import ca.syberia.store.handler.CollectionNPPacketHandler;
import ca.syberia.store.handler.MatchingPacketFinder;
import ca.syberia.store.handler.MetaNPPacketHandler;
import ca.syberia.store.handler.StoreNPPacketHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Getting packets back out of a FileStore: by time (a packet partly in the range counts), by
 * sequence and time, into another store, the most recent (matching) packet, meta packets and the
 * band and data source lists.
 */
public class StoreRetrievalTest
{
	private File m_dir;
	private FileStore m_store;

	@Before
	public void setUp() throws Exception
	{
		m_dir = TestPackets.tempDir();
		m_store = TestPackets.newStore(m_dir);
		put(m_store, BAND, 0, 19);
		// served from the clusters on disk, not from the band caches
		m_store.flush();
		m_store.clearCache();
	}

	@After
	public void tearDown()
	{
		m_store.close();
		TestPackets.delete(m_dir);
	}

	private static List<Integer> seqNos(final Collection<NPPacket> a_packets)
	{
		// Keeps the order in which the handler collected the packets, so the tests also check
		// their order.
		final List<Integer> result = new ArrayList<Integer>();
		for (final NPPacket packet : a_packets)
		{
			result.add(packet.getSeqNo());
		}
		return result;
	}

	private static CollectionNPPacketHandler handler(final BandId a_band)
	{
		final CollectionNPPacketHandler handler = new CollectionNPPacketHandler();
		handler.addBandId(a_band);
		// Every handler is initialised before it is passed to the store.
		handler.init();
		return handler;
	}

	@Test
	public void getsPacketsByTime() throws Exception
	{
		final CollectionNPPacketHandler handler = handler(BAND);
		// The range starts 1 ms into packet 10 and ends 1 ms before packet 13: 9 ends at 10 s and
		// 13 starts at 13 s, so only 10 to 12 overlap it.
		m_store.getUsingTime(handler, new InclusiveExclusiveTimeRange(START + 10 * SECOND + 1, START + 13 * SECOND - 1));
		assertEquals(Arrays.asList(10, 11, 12), seqNos(handler.getResult()));
	}

	@Test
	public void getsPacketsBySequenceAndTime() throws Exception
	{
		final CollectionNPPacketHandler handler = handler(BAND);
		// Sequences 0 to 19 are narrowed by time from 18 s on, which leaves 18 and 19.
		m_store.getUsingSequenceAndTime(handler, new SequenceRange(0, 20),
				new InclusiveExclusiveTimeRange(START + 18 * SECOND, START + 30 * SECOND));
		assertEquals(Arrays.asList(18, 19), seqNos(handler.getResult()));
	}

	@Test
	public void copiesPacketsIntoAnotherStoreThroughAStoreHandler() throws Exception
	{
		final File dir = TestPackets.tempDir();
		final FileStore target = TestPackets.newStore(dir);
		try
		{
			final AbstractNpPacketHandler putter = new AbstractNpPacketHandler()
			{
				@Override
				protected void processPacket(final NPPacket a_packet)
				{
					try
					{
						// Each packet is rebuilt through the factory before it goes into the other
						// store.
						target.put(NpPacketFactory.instance().create(a_packet));
					}
					catch (final Exception e)
					{
						// processPacket cannot throw checked exceptions, so a failed put is
						// rethrown unchecked.
						throw new IllegalStateException(e);
					}
				}
			};
			putter.addBandId(BAND);
			// The handler passes packets to putter while holding the target store's handler lock.
			final StoreNPPacketHandler handler = new StoreNPPacketHandler(target, putter, target.getHandlerLock());
			handler.init();
			// Packet 4 covers 4 to 5 s and overlaps a range ending 1 ms before 5 s, so packets 0
			// to 4 are copied.
			m_store.getUsingTime(handler, new InclusiveExclusiveTimeRange(START, START + 5 * SECOND - 1), false);
			assertEquals(5, target.getNumberOfPackets(BAND));
			final CollectionNPPacketHandler result = handler(BAND);
			target.getUsingSequence(result, new SequenceRange(0, 100));
			assertEquals(Arrays.asList(0, 1, 2, 3, 4), seqNos(result.getResult()));
		}
		finally
		{
			target.close();
			TestPackets.delete(dir);
		}
	}

	@Test
	public void findsTheMostRecentPacketAndMatchingPacket() throws Exception
	{
		assertEquals(19, m_store.getMostRecentPacket(BAND).getSeqNo());
		// The newest multiple of 7 among 0 to 19 is 14.
		final NPPacket even = MatchingPacketFinder.getMostRecentMatchingPacket(m_store, BAND,
				a_packet -> a_packet.getSeqNo() % 7 == 0, 0, m_store.getAvailableRanges(BAND));
		assertEquals(14, even.getSeqNo());
		// a limited search looks at the most recent packets only: 19-15 holds no multiple of 7
		assertNull(MatchingPacketFinder.getMostRecentMatchingPacket(m_store, BAND,
				a_packet -> a_packet.getSeqNo() % 7 == 0, 5, m_store.getAvailableRanges(BAND)));
		assertEquals(14, MatchingPacketFinder.getMostRecentMatchingPacket(m_store, BAND,
				a_packet -> a_packet.getSeqNo() % 7 == 0, 6, m_store.getAvailableRanges(BAND)).getSeqNo());
		// Even packets wholly or partly in [0, 12 s): 11 is odd and 12 starts at the end, so 10 is
		// found.
		final NPPacket inRange = MatchingPacketFinder.getMostRecentMatchingPacket(m_store, BAND,
				a_packet -> a_packet.getSeqNo() % 2 == 0,
				new InclusiveExclusiveTimeRange(START, START + 12 * SECOND), m_store.getAvailableRanges(BAND));
		assertEquals(10, inRange.getSeqNo());
	}

	@Test
	public void findsTheMetaPacketOfAPacket() throws Exception
	{
		for (int seqNo = 0; seqNo < 3; seqNo++)
		{
			// Meta packets 0, 1 and 2 at 0, 5 and 10 s.
			m_store.put(NpPacketFactory.instance().create(seqNo, seqNo, START + seqNo * 5 * SECOND, null, META_BAND,
					PredefinedTokens.BAND_TIME_SERIES_1_META));
		}
		// packet 7 (metaSeqNo 1) is at START + 7 s, after meta packet 1 (5 s), before meta packet 2 (10 s)
		final MetaNPPacketHandler handler = new MetaNPPacketHandler(packet(BAND, 7));
		handler.init();
		// The time range covers all three meta packets.
		m_store.getUsingTime(handler, new InclusiveExclusiveTimeRange(START, START + 15 * SECOND), false);
		assertNotNull(handler.getMetaPacket());
		assertEquals(START + 5 * SECOND, handler.getMetaPacket().getTime());
	}

	@Test
	public void listsBandsAndDataSources() throws Exception
	{
		put(m_store, BAND_2, 0, 2);
		assertEquals(new HashSet<BandId>(Arrays.asList(BAND, BAND_2)), m_store.getBandIds());
		assertEquals(new HashSet<String>(Arrays.asList(BAND.toString(), BAND_2.toString())), m_store.getBands());
		// Both bands have the same data source, so it is listed once.
		assertEquals(new HashSet<Object>(Arrays.asList(SOURCE)), new HashSet<Object>(m_store.getDataSources()));
	}

	@Test
	public void getsBySequenceFromBandsThatHoldItAtOtherTimesOrNotAtAll() throws Exception
	{
		// BAND_2 holds packets 0-2 and 30-32, from START + 100 s on
		for (final int seqNo : new int[] { 0, 1, 2, 30, 31, 32 })
		{
			m_store.put(packet(BAND_2, seqNo, START + (100 + seqNo) * SECOND, TestPackets.LOCATION));
		}
		// The range 0 to 2 is asked of both bands. BAND holds it from START and BAND_2 from START
		// + 100 s, and the time range from -1 to 200 s covers both.
		final CollectionNPPacketHandler both = handler(BAND);
		both.addBandId(BAND_2);
		m_store.getUsingSequenceAndTime(both, new SequenceRange(0, 3), new InclusiveExclusiveTimeRange(-1, START + 200 * SECOND));
		final List<Integer> seqNos = seqNos(both.getResult());
		// Sorted because the order in which the two bands deliver their packets is not checked.
		Collections.sort(seqNos);
		assertEquals(Arrays.asList(0, 0, 1, 1, 2, 2), seqNos);
		// only one of the two bands holds 10-12, and only the other 30-32
		for (final int first : new int[] { 10, 30 })
		{
			final CollectionNPPacketHandler handler = handler(BAND);
			handler.addBandId(BAND_2);
			m_store.getUsingSequence(handler, new SequenceRange(first, first + 3));
			// Each range is found in the one band that holds it.
			assertEquals(Arrays.asList(first, first + 1, first + 2), seqNos(handler.getResult()));
		}
	}

	@Test
	public void findsTheMostRecentRangesAndMatchingPacketOfABandWithTooManyRangesForOneQuery() throws Exception
	{
		// one-packet ranges 0.25 ms apart, twice as many as a query gives and one more, are read
		// by parts of time; the part after the band's last packet, up to BAND_2's, holds none
		final File dir = TestPackets.tempDir();
		// A 128 MB store holds the 2 * THRESHOLD + 1 packets.
		final FileStore store = TestPackets.newStore(dir, 128L << 20);
		try
		{
			final int last = 4 * TooManyGapsInStoreException.THRESHOLD;
			for (int seqNo = 0; seqNo <= last; seqNo += 2)
			{
				// Even sequence numbers at seqNo / 8000 s: 2 / 8000 s = 0.25 ms apart, each packet
				// a range of its own.
				store.put(packet(BAND, seqNo, START + seqNo * SECOND / 8000, TestPackets.LOCATION));
			}
			store.put(packet(BAND_2, 0, START + 57 * SECOND, TestPackets.LOCATION));
			// The newest range is the one-packet range of the last packet.
			assertEquals(last, store.getMostRecentAvailableRange(BAND).getFirstSeqNo());
			final NpPacketMatcher notLast = a_packet -> a_packet.getSeqNo() != last;
			// Leaving out the last packet makes the one before it, last - 2, the answer, both
			// without a limit and within a time range.
			assertEquals(last - 2, store.getMostRecentMatchingPacket(BAND, notLast, 0).getSeqNo());
			assertEquals(last - 2, store.getMostRecentMatchingPacket(BAND, notLast,
					new InclusiveExclusiveTimeRange(START, START + 58 * SECOND)).getSeqNo());
			// the run of all the band's sequence numbers starts with its first packet
			assertEquals(START, store.getMostRecentTimeRange(BAND, new SequenceRange(0, last + 1)).getStart());
			final List<Long> starts = new ArrayList<Long>();
			// Collects the start times in the order the ranges are visited.
			store.viewPacketRangesBackward(BAND, a_range -> starts.add(a_range.getStart()));
			final List<Long> newestFirst = new ArrayList<Long>(starts);
			newestFirst.sort(Collections.reverseOrder());
			// The visit order must equal the same starts sorted newest first.
			assertTrue("newest first", newestFirst.equals(starts));
		}
		finally
		{
			store.close();
			TestPackets.delete(dir);
		}
	}
}
