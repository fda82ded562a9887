/*
 * Puts PACKETS packets in each of two bands into a FileStore built by TestPackets. It then opens
 * the files again and reads the bands back by sequence range and by time range. Other cases open a
 * copy of the files taken after flush but before close, and ask for seq nos past the last packet.
 * The last case checks that a read-only store can neither be created where none exists nor take
 * packets, and that it leaves an existing store readable. putPackets leaves the store open, so
 * each test closes it.
 */
package ca.syberia.store;

import static ca.syberia.store.TestPackets.BAND;
import static ca.syberia.store.TestPackets.BAND_2;
import static ca.syberia.store.TestPackets.ID;
import static ca.syberia.store.TestPackets.SECOND;
import static ca.syberia.store.TestPackets.START;
import static ca.syberia.store.TestPackets.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.store.exception.InvalidSettingsException;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.ReadOnlyStoreException;
import ca.syberia.store.handler.CollectionNPPacketHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Packets put into a FileStore, made as MakeStore makes it, come back after the store is closed
 * and opened again.
 */
public class FileStorePutGetTest
{
	/** about 0.5 KB each, so each band spans a few 64 KB segments */
	private static final int PACKETS = 300;

	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so stores never share
	 * files.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * A 16 MB store of two 8 MB volumes with 64 KB segments, holding PACKETS packets in each band,
	 * flushed but left open.
	 */
	private FileStore putPackets(final File a_dir, final List<NPPacket> a_band1, final List<NPPacket> a_band2) throws Exception
	{
		// 16 << 20 is 16 * 1048576 bytes, that is 16 MB.
		final FileStore store = TestPackets.newStore(a_dir, 16 << 20);
		// Packets of both bands are put alternately, seq nos 0 to 299, and each put must return
		// true. The lists keep the packets in seq no order for the comparisons that follow.
		for (int seqNo = 0; seqNo < PACKETS; seqNo++)
		{
			a_band1.add(packet(BAND, seqNo));
			a_band2.add(packet(BAND_2, seqNo));
			assertTrue(store.put(a_band1.get(seqNo)));
			assertTrue(store.put(a_band2.get(seqNo)));
		}
		// The crash-copy test depends on this flush putting every packet on disk while the store
		// stays open.
		store.flush();
		return store;
	}

	private static CollectionNPPacketHandler handler(final BandId... a_bands)
	{
		// Collects packets of the given bands only.
		final CollectionNPPacketHandler handler = new CollectionNPPacketHandler();
		for (final BandId band : a_bands)
		{
			handler.addBandId(band);
		}
		return handler;
	}

	private static void assertBothBandsComeBack(final FileStore a_store, final List<NPPacket> a_band1, final List<NPPacket> a_band2)
			throws Exception
	{
		assertEquals(new HashSet<BandId>(Arrays.asList(BAND, BAND_2)), a_store.getBandIds());

		final CollectionNPPacketHandler bySequence = handler(BAND);
		// The seq range [10, 250) excludes its end, matching sublist(10, 250) of packets 10 to
		// 249. The null time range puts no limit on time.
		a_store.getUsingSequenceAndTime(bySequence, new SequenceRange(10, 250), null);
		assertEquals(a_band1.subList(10, 250), new ArrayList<NPPacket>(bySequence.getResult()));

		final CollectionNPPacketHandler byTime = handler(BAND_2);
		// The expected packets 20 to 279 assume that packet n of a band is timed START + n SECOND
		// and that the end is excluded.
		a_store.getUsingTime(byTime, new InclusiveExclusiveTimeRange(START + 20 * SECOND, START + 280 * SECOND), false);
		assertEquals(a_band2.subList(20, 280), new ArrayList<NPPacket>(byTime.getResult()));

		// Comparing as sets ignores the order of packets across bands. The size check of 600 then
		// catches any packet delivered twice, which a set would hide.
		final CollectionNPPacketHandler both = new CollectionNPPacketHandler(false, false);
		both.addBandId(BAND);
		both.addBandId(BAND_2);
		a_store.getUsingTime(both, new InclusiveExclusiveTimeRange(START, START + PACKETS * SECOND), false);
		final List<NPPacket> all = new ArrayList<NPPacket>(a_band1);
		all.addAll(a_band2);
		assertEquals(new HashSet<NPPacket>(all), new HashSet<NPPacket>(both.getResult()));
		assertEquals(2 * PACKETS, both.getResult().size());
	}

	@Test
	public void packetsOfTwoBandsComeBackBySequenceAndByTimeAfterReopening() throws Exception
	{
		final List<NPPacket> band1 = new ArrayList<NPPacket>();
		final List<NPPacket> band2 = new ArrayList<NPPacket>();
		// Closing the first store before opening a new FileStore on the same directory means the
		// test reads only what went to disk.
		putPackets(m_folder.getRoot(), band1, band2).close();

		final FileStore reopened = new FileStore(m_folder.getRoot().getPath(), ID);
		try
		{
			assertBothBandsComeBack(reopened, band1, band2);
		}
		finally
		{
			reopened.close();
		}
	}

	@Test
	public void flushedStoreNeverClosedOpensWithItsPackets() throws Exception
	{
		final List<NPPacket> band1 = new ArrayList<NPPacket>();
		final List<NPPacket> band2 = new ArrayList<NPPacket>();
		final FileStore store = putPackets(m_folder.newFolder("open"), band1, band2);
		// the files of a store that was flushed but never closed, as after a crash: flush leaves
		// the band table consistent, so they open without a reindex
		final File copy = m_folder.newFolder("copy");
		// The copy is made while the store is still open, so it holds only what flush wrote; the
		// original is closed afterwards.
		for (final File file : new File(m_folder.getRoot(), "open").listFiles())
		{
			Files.copy(file.toPath(), new File(copy, file.getName()).toPath());
		}
		store.close();

		final FileStore reopened = new FileStore(copy.getAbsolutePath(), ID);
		try
		{
			// The copy must open ready at once.
			assertTrue(reopened.isReady());
			assertBothBandsComeBack(reopened, band1, band2);
		}
		finally
		{
			reopened.close();
		}
	}

	@Test
	public void sequencesNotInTheStoreGiveNoPackets() throws Exception
	{
		final FileStore store = putPackets(m_folder.getRoot(), new ArrayList<NPPacket>(), new ArrayList<NPPacket>());
		try
		{
			final CollectionNPPacketHandler handler = handler(BAND);
			// Seq nos 300 to 309 are past the last packet, 299. The get must still finish the
			// handler, with nothing collected.
			store.getUsingSequenceAndTime(handler, new SequenceRange(PACKETS, PACKETS + 10), null);
			assertTrue(handler.isDone());
			assertTrue(handler.getResult().isEmpty());
		}
		finally
		{
			store.close();
		}
	}

	@Test
	public void readOnlyStoreIsNeitherCreatedNorWritten() throws Exception
	{
		final String dir = m_folder.getRoot().getAbsolutePath();
		try
		{
			// Opening read-only where no store exists is a settings error, and nothing is left on
			// disk.
			new FileStore(dir, ID, true);
			fail("a read-only store cannot be created");
		}
		catch (final InvalidSettingsException e)
		{
			// expected
		}
		assertFalse(FileStore.exists(dir, ID));
		try
		{
			// A directory that does not exist holds no store, so opening it fails even without
			// read-only.
			new FileStore(new File(dir, "missing").getPath(), ID);
			fail("no store in a missing directory");
		}
		catch (final NoStoreException e)
		{
			// expected
		}

		final List<NPPacket> band1 = new ArrayList<NPPacket>();
		final List<NPPacket> band2 = new ArrayList<NPPacket>();
		putPackets(new File(dir), band1, band2).close();
		final FileStore readOnly = new FileStore(dir, ID, true);
		try
		{
			// A read-only open of the now existing store refuses puts with ReadOnlyStoreException.
			readOnly.put(packet(BAND, PACKETS));
			fail("a read-only store takes no packets");
		}
		catch (final ReadOnlyStoreException e)
		{
			// expected
		}
		finally
		{
			readOnly.close();
		}
		// Opened writable again, the store still has every packet, so the read-only open changed
		// nothing.
		final FileStore reopened = new FileStore(dir, ID);
		try
		{
			assertBothBandsComeBack(reopened, band1, band2);
		}
		finally
		{
			reopened.close();
		}
	}
}
