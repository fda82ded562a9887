package ca.syberia.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.store.exception.InvalidSettingsException;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.ReadOnlyStoreException;
import ca.syberia.store.handler.CollectionNPPacketHandler;
import ca.syberia.util.ByteArray;

import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.dmc.seedcodec.SteimFrameBlock;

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
	private static final InstrumentId INSTRUMENT = InstrumentId.get("taurus_1234");
	public static final BandId BAND_1 = BandId.get(INSTRUMENT, PredefinedTokens.BAND_TIME_SERIES_1);
	private static final BandId BAND_2 = BandId.get(INSTRUMENT, PredefinedTokens.BAND_TIME_SERIES_2);
	/** 2007-01-01T00:00:00Z */
	private static final long START = 1167609600000000000L;
	private static final long SECOND = 1000000000L;
	/** about 1 KB each, so each band spans several 64 KB segments */
	private static final int PACKETS = 300;
	private static final String ID = "test";

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * One second of 100 sps Steim-1 data, built as StoreGenerator builds its packets.
	 */
	public static NPPacket packet(final BandId a_band, final NmxField a_metaBand, final int a_seqNo) throws Exception
	{
		final int[] samples = new int[100];
		for (int i = 0; i < samples.length; i++)
		{
			samples[i] = (int) (1000 * Math.sin((a_seqNo * 100 + i) / 15.0)) + a_metaBand.hashCode() % 100;
		}
		final SteimFrameBlock frames = Steim1.encode(samples, 15);
		final NPPacket packet = NpPacketFactory.instance().create(a_seqNo, 1, START + a_seqNo * SECOND,
				new MapLocation(45.5, -75.25), a_band, a_metaBand);
		packet.addPayload(PayloadTwoFactory.instance().createSteimOne(packet.getHeader(),
				new ByteArray(frames.getEncodedData()), (short) 100, frames.getNumSamples()));
		return packet;
	}

	/**
	 * A 16 MB store of two 8 MB volumes with 64 KB segments, holding PACKETS packets in each band,
	 * flushed but left open.
	 */
	private FileStore putPackets(final String a_dir, final List<NPPacket> a_band1, final List<NPPacket> a_band2) throws Exception
	{
		final FileStore store = new FileStore(a_dir, ID, 16 << 20, 8 << 20, 64 << 10);
		for (int seqNo = 0; seqNo < PACKETS; seqNo++)
		{
			a_band1.add(packet(BAND_1, PredefinedTokens.BAND_TIME_SERIES_1_META, seqNo));
			a_band2.add(packet(BAND_2, PredefinedTokens.BAND_TIME_SERIES_2_META, seqNo));
			assertTrue(store.put(a_band1.get(seqNo)));
			assertTrue(store.put(a_band2.get(seqNo)));
		}
		store.flush();
		return store;
	}

	private static CollectionNPPacketHandler handler(final BandId... a_bands)
	{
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
		assertEquals(new HashSet<BandId>(Arrays.asList(BAND_1, BAND_2)), a_store.getBandIds());

		final CollectionNPPacketHandler bySequence = handler(BAND_1);
		a_store.getUsingSequenceAndTime(bySequence, new SequenceRange(10, 250), null);
		assertEquals(a_band1.subList(10, 250), new ArrayList<NPPacket>(bySequence.getResult()));

		final CollectionNPPacketHandler byTime = handler(BAND_2);
		a_store.getUsingTime(byTime, new InclusiveExclusiveTimeRange(START + 20 * SECOND, START + 280 * SECOND), false);
		assertEquals(a_band2.subList(20, 280), new ArrayList<NPPacket>(byTime.getResult()));

		final CollectionNPPacketHandler both = new CollectionNPPacketHandler(false, false);
		both.addBandId(BAND_1);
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
		final String dir = m_folder.getRoot().getAbsolutePath();
		final List<NPPacket> band1 = new ArrayList<NPPacket>();
		final List<NPPacket> band2 = new ArrayList<NPPacket>();
		putPackets(dir, band1, band2).close();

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

	@Test
	public void flushedStoreNeverClosedOpensWithItsPackets() throws Exception
	{
		final List<NPPacket> band1 = new ArrayList<NPPacket>();
		final List<NPPacket> band2 = new ArrayList<NPPacket>();
		final FileStore store = putPackets(m_folder.newFolder("open").getAbsolutePath(), band1, band2);
		// the files of a store that was flushed but never closed, as after a crash: flush leaves
		// the band table consistent, so they open without a reindex
		final File copy = m_folder.newFolder("copy");
		for (final File file : new File(m_folder.getRoot(), "open").listFiles())
		{
			Files.copy(file.toPath(), new File(copy, file.getName()).toPath());
		}
		store.close();

		final FileStore reopened = new FileStore(copy.getAbsolutePath(), ID);
		try
		{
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
		final FileStore store = putPackets(m_folder.getRoot().getAbsolutePath(), new ArrayList<NPPacket>(), new ArrayList<NPPacket>());
		try
		{
			final CollectionNPPacketHandler handler = handler(BAND_1);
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
			new FileStore(new File(dir, "missing").getPath(), ID);
			fail("no store in a missing directory");
		}
		catch (final NoStoreException e)
		{
			// expected
		}

		final List<NPPacket> band1 = new ArrayList<NPPacket>();
		final List<NPPacket> band2 = new ArrayList<NPPacket>();
		putPackets(dir, band1, band2).close();
		final FileStore readOnly = new FileStore(dir, ID, true);
		try
		{
			readOnly.put(packet(BAND_1, PredefinedTokens.BAND_TIME_SERIES_1_META, PACKETS));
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
