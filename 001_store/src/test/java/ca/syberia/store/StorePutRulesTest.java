/*
 * Tests the rules that FileStore.put follows for duplicate and retransmitted packets, for gap
 * notifications and for deleting the oldest cluster when the store wraps. It also checks
 * IsPacketAlreadyStoredProcessor.combine and BandCache directly. Each test gets a new store from
 * setUp, and tearDown closes and deletes it. Stored packets are counted by reading the band back
 * by sequence, and notifications are checked through StoreMaintenanceTest.RecordingListener.
 */
package ca.syberia.store;

import static ca.syberia.store.TestPackets.BAND;
import static ca.syberia.store.TestPackets.BAND_2;
import static ca.syberia.store.TestPackets.LOCATION;
import static ca.syberia.store.TestPackets.SECOND;
import static ca.syberia.store.TestPackets.START;
import static ca.syberia.store.TestPackets.packet;
import static ca.syberia.store.TestPackets.put;
import static ca.syberia.store.TestPackets.retx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.range.SequenceRange;
import ca.syberia.store.IsPacketAlreadyStoredProcessor.PacketExisted;
import ca.syberia.store.handler.CollectionNPPacketHandler;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules puts rest on: duplicate and retransmitted packets are stored once, a retransmission
 * fills a gap without announcing one, and wrapping deletes the cluster with the oldest data and
 * tells the listeners.
 */
public class StorePutRulesTest
{
	private File m_dir;
	private FileStore m_store;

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

	private int countStored() throws Exception
	{
		final CollectionNPPacketHandler handler = new CollectionNPPacketHandler(false, false);
		handler.addBandId(BAND);
		handler.init();
		// The range 0 to 1000 covers every sequence number these tests put.
		m_store.getUsingSequence(handler, new SequenceRange(0, 1000));
		return handler.getResult().size();
	}

	@Test
	public void duplicateLiveAndRetransmittedPacketsAreNotStoredTwice() throws Exception
	{
		put(m_store, BAND, 0, 9);
		// Packet 5 is repeated live and packet 3 is repeated as a retransmission; neither should
		// be stored again.
		m_store.put(packet(BAND, 5));
		m_store.put(retx(packet(BAND, 3)));
		m_store.flush();
		// Packet 9 is put again after the flush, so a duplicate must also be caught once the
		// earlier data has been flushed.
		m_store.put(packet(BAND, 9));
		// The count stays at ten both in the band's count and in what can be read back.
		assertEquals(10, m_store.getNumberOfPackets(BAND));
		assertEquals(10, countStored());
	}

	@Test
	public void retransmittedPacketsFillGapsAndAnnounceNoGap() throws Exception
	{
		final StoreMaintenanceTest.RecordingListener listener = new StoreMaintenanceTest.RecordingListener();
		m_store.registerStoreListener(listener);
		put(m_store, BAND, 0, 4);
		put(m_store, BAND, 8, 9);
		// The retransmitted 6 fills only part of the gap 5 to 7, as the sequence ranges below
		// show.
		m_store.put(retx(packet(BAND, 6)));
		// a live packet 12 would announce the gap 10-11, a retransmitted one does not
		m_store.put(retx(packet(BAND, 12)));
		assertEquals("[0, 5) [6, 7) [8, 10) [12, 13)", m_store.getAvailableSequencesClone(BAND).toString());
		// 5 + 1 + 2 + 1 = 9 packets are stored.
		assertEquals(9, countStored());
		assertTrue(listener.await("added 12"));
		// The gap 5 to 7 was announced once, when packet 8 arrived; filling part of it does not
		// announce it again.
		assertEquals(1, listener.count("gap 5-7"));
		assertEquals(0, listener.count("gap 10-11"));
	}

	@Test
	public void wrappingDeletesTheClusterWithTheOldestDataAcrossBands() throws Exception
	{
		// A 1 MB store with 64 KB segments, so it fills and starts wrapping after a few hundred
		// packets.
		final FileStore store = new FileStore(m_dir.getPath(), "small", 1L << 20, 1L << 20, 64L << 10);
		try
		{
			final StoreMaintenanceTest.RecordingListener listener = new StoreMaintenanceTest.RecordingListener();
			store.registerStoreListener(listener);
			// BAND_2 holds data a day older than BAND's, although both are put in turn
			int seqNo = 0;
			while (!store.isWrapping())
			{
				store.put(packet(BAND, seqNo, START + seqNo * SECOND, LOCATION));
				store.put(packet(BAND_2, seqNo, START - 86400 * SECOND + seqNo * SECOND, LOCATION));
				seqNo++;
			}
			// 300 more packets of BAND force clusters to be deleted while the store wraps.
			for (int i = 0; i < 300; i++, seqNo++)
			{
				store.put(packet(BAND, seqNo, START + seqNo * SECOND, LOCATION));
			}
			// BAND still starts at 0 because the deleted clusters held BAND_2's older data, and
			// BAND_2 has lost its first packets.
			assertEquals(0, store.getOverallAvailableSequence(BAND).getStart());
			assertTrue(store.getOverallAvailableSequence(BAND_2).getStart() > 0);
			assertTrue(listener.await("deleted from " + BAND_2));
			assertTrue(listener.await("deleted packets"));
		}
		finally
		{
			store.close();
		}
	}

	@Test
	public void packetAlreadyStoredInOneSpanGroupWinsOverAddedInAnother()
	{
		// Both collaborators are null; only combine is called, and it uses neither.
		final IsPacketAlreadyStoredProcessor processor = new IsPacketAlreadyStoredProcessor(null, null);
		// ALREADY_EXISTED wins in either order.
		assertEquals(PacketExisted.ALREADY_EXISTED, processor.combine(PacketExisted.ADDED, PacketExisted.ALREADY_EXISTED));
		assertEquals(PacketExisted.ALREADY_EXISTED, processor.combine(PacketExisted.ALREADY_EXISTED, PacketExisted.ADDED));
	}

	@Test
	public void bandCacheKeepsAPacketStartingWithTheOldestOne() throws Exception
	{
		final BandCache cache = new BandCache();
		assertTrue(cache.add(packet(BAND, 0)));
		assertTrue(cache.add(packet(BAND, 1)));
		// packet 5 after a sequence reset, at packet 0's time
		assertTrue(cache.add(packet(BAND, 5, START, LOCATION)));
		// The same packet a second time is accepted, but the count stays at 3 packets.
		assertTrue(cache.add(packet(BAND, 5, START, LOCATION)));
		assertEquals(3, cache.numPackets());
		// Sequence number 5 returns the packet put at START, which ends one second later.
		assertEquals(START + SECOND, cache.getUsingSequence(new SequenceRange(5, 6)).get(0).getEndTime());
	}
}
