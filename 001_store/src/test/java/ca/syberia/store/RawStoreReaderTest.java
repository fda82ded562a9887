/*
 * Tests that RawStoreReader rebuilds a store from the raw volume files of another. Each test fills
 * a store with fillStore and runs the reader, either in this JVM through main or in a child JVM
 * through runMain. It then opens the output store and compares every band with the expected list
 * from packets, read back through getAll. damageFirstPacket works on the volume file of a closed
 * store, so it must run after fillStore and before the reader. The static helpers are
 * package-visible so that other tests can share them.
 */
package ca.syberia.store;

import static ca.syberia.store.TestPackets.BAND;
import static ca.syberia.store.TestPackets.BAND_2;
import static ca.syberia.store.TestPackets.ID;
import static ca.syberia.store.TestPackets.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.range.SequenceRange;
import ca.syberia.store.handler.CollectionNPPacketHandler;
import ca.syberia.util.ByteArray;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RawStoreReader rebuilds a store from the raw volume files of another: the same bands and
 * packets, a damaged packet costing only itself; its command line rejects what it does not know.
 * The helpers here are shared with StoreValidatorTest.
 */
public class RawStoreReaderTest
{
	/**
	 * Both the number of packets put per band and the exclusive end of the sequence range getAll
	 * asks for, so a read covers exactly sequence numbers 0 to 199.
	 */
	private static final int PACKETS = 200;
	/**
	 * damageFirstPacket looks for cluster tags only at multiples of this size, so it has to equal
	 * the segment size of the stores under test; readsAVolumeShorterThanOneBlock passes it to its
	 * store for the same reason.
	 */
	private static final int SEGMENT_SIZE = 64 << 10;

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the in and out folders
	 * never carry over between tests.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * A closed 8 MB store of one volume, one block of RawStoreReader's, and 64 KB segments in
	 * a_dir, holding PACKETS packets in each of two bands.
	 */
	static void fillStore(final File a_dir) throws Exception
	{
		// Each put must be accepted; a refused packet would show up later as a missing packet in
		// the rebuilt store and be blamed on the reader.
		final FileStore store = TestPackets.newStore(a_dir);
		for (int seqNo = 0; seqNo < PACKETS; seqNo++)
		{
			assertTrue(store.put(packet(BAND, seqNo)));
			assertTrue(store.put(packet(BAND_2, seqNo)));
		}
		// Closed before returning, so callers read or change the volume files of a store that is
		// no longer in use.
		store.close();
	}

	/**
	 * Overwrites the start of the first packet of the first cluster in the volume.
	 *
	 * @return that packet, as it was
	 */
	static NPPacket damageFirstPacket(final File a_volume) throws Exception
	{
		// Opened read-write because the same file is first scanned, then parsed and then
		// overwritten.
		try (RandomAccessFile file = new RandomAccessFile(a_volume, "rw"))
		{
			final byte[] tag = new byte[4];
			// Looks only at segment starts. For example, if the first segment is not a cluster,
			// the next check is at 65536 and the packet sits at 65536 + CLUSTER_HEADER_SIZE.
			for (long segment = 0; segment < file.length(); segment += SEGMENT_SIZE)
			{
				file.seek(segment);
				file.readFully(tag);
				// The first four bytes of a cluster segment read as CLUS in ASCII; any other
				// segment is skipped.
				if ("CLUS".equals(new String(tag, StandardCharsets.US_ASCII)))
				{
					final long address = segment + ClusterHeader.CLUSTER_HEADER_SIZE;
					final byte[] bytes = new byte[4096];
					file.seek(address);
					file.readFully(bytes);
					// The packet is parsed before the bytes are overwritten, so the caller knows
					// which packet to expect missing; 4096 bytes must hold the whole packet.
					final NPPacket packet = NpPacketFactory.instance().create(new ByteArray(bytes), 0);
					file.seek(address);
					// Eight 0xFF bytes replace the start of the packet so that it no longer
					// parses.
					file.write(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 });
					return packet;
				}
			}
		}
		// Failing here stops a test from passing without any damage having been done.
		throw new AssertionError("no cluster in " + a_volume);
	}

	static List<NPPacket> getAll(final FileStore a_store, final BandId a_band) throws Exception
	{
		final CollectionNPPacketHandler handler = new CollectionNPPacketHandler();
		handler.addBandId(a_band);
		// No time range is passed, so only the sequence range limits the read. The result is
		// copied into a list because the tests compare it in order with packets().
		a_store.getUsingSequenceAndTime(handler, new SequenceRange(0, PACKETS), null);
		return new ArrayList<NPPacket>(handler.getResult());
	}

	static List<NPPacket> packets(final BandId a_band) throws Exception
	{
		// Rebuilds the expected packets with the same packet() calls fillStore used, so equality
		// depends on packet() giving equal packets for equal arguments.
		final List<NPPacket> result = new ArrayList<NPPacket>();
		for (int seqNo = 0; seqNo < PACKETS; seqNo++)
		{
			result.add(packet(a_band, seqNo));
		}
		return result;
	}

	/**
	 * Runs the class's main in a new JVM in a_dir, where its log files go.
	 *
	 * @return the exit code, then what it printed
	 */
	static String[] runMain(final File a_dir, final Class<?> a_main, final String... a_args) throws Exception
	{
		// Uses the java binary of the running JVM and the current class path, so the child sees
		// the same classes as the test.
		final List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), a_main.getName()));
		command.addAll(Arrays.asList(a_args));
		// The working directory is a_dir, so relative paths in the arguments resolve there; stderr
		// is merged into stdout so usage and error messages are captured too.
		final Process process = new ProcessBuilder(command).directory(a_dir).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe while this
		// process waits for it to exit.
		final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(process.waitFor()), output };
	}

	@Test
	public void rebuildsTheSameBandsAndPacketsInANewStore() throws Exception
	{
		final File in = m_folder.newFolder("in");
		fillStore(in);
		// The output folder already exists and holds a file, so the test can check that the reader
		// clears it.
		final File out = m_folder.newFolder("out");
		final File old = new File(out, "old.txt");
		assertTrue(old.createNewFile());

		RawStoreReader.main(new String[] { "-i", in.getPath(), "-o", out.getPath() });

		assertFalse("the output folder is emptied first", old.exists());
		final FileStore store = new FileStore(out.getPath(), ID, true);
		try
		{
			assertEquals(new HashSet<BandId>(Arrays.asList(BAND, BAND_2)), store.getBandIds());
			assertEquals(packets(BAND), getAll(store, BAND));
			assertEquals(packets(BAND_2), getAll(store, BAND_2));
		}
		finally
		{
			store.close();
		}
	}

	@Test
	public void aDamagedPacketCostsOnlyItself() throws Exception
	{
		final File in = m_folder.newFolder("in");
		fillStore(in);
		final NPPacket damaged = damageFirstPacket(new File(in, ID + ".store"));
		// The output folder is not created beforehand, so the reader has to create it.
		final File out = new File(m_folder.getRoot(), "out");

		RawStoreReader.main(new String[] { "-i", in.getPath(), "-o", out.getPath() });

		final FileStore store = new FileStore(out.getPath(), ID, true);
		try
		{
			for (final BandId band : Arrays.asList(BAND, BAND_2))
			{
				final List<NPPacket> expected = packets(band);
				// List.remove drops at most one equal packet and leaves the list as it was when
				// none matches, so the same call works for both bands.
				expected.remove(damaged);
				assertEquals(expected, getAll(store, band));
			}
		}
		finally
		{
			store.close();
		}
	}

	@Test
	public void unknownOptionGivesUsageAndMissingInputStops() throws Exception
	{
		// Runs in a child JVM because the exit code and the printed usage can only be seen from
		// outside.
		final String[] unknown = runMain(m_folder.getRoot(), RawStoreReader.class, "-i", "in", "-x");
		assertEquals("255", unknown[0]);
		assertTrue(unknown[1], unknown[1].contains("Unknown option: -x"));
		assertTrue(unknown[1], unknown[1].contains("RawStoreReader [options]"));

		final String[] missing = runMain(m_folder.getRoot(), RawStoreReader.class, "-i", "nowhere", "-o", "out");
		assertEquals("255", missing[0]);
		assertTrue(missing[1], missing[1].contains("nowhere does not exist"));
		// The missing input is reported before anything is written, so no output folder appears.
		assertFalse(new File(m_folder.getRoot(), "out").exists());
	}

	@Test
	public void readsAStoreFileNamedWithoutAFolder() throws Exception
	{
		final File in = m_folder.newFolder("in");
		fillStore(in);
		final File out = new File(m_folder.getRoot(), "out");

		// The working directory is the input folder, so only the bare file name is given; the
		// success message prints the absolute path it resolved.
		final String[] result = runMain(in, RawStoreReader.class, "-i", ID + ".store", "-o", out.getPath());
		assertEquals(result[1], "0", result[0]);
		assertTrue(result[1], result[1].contains("Done Processing file: " + new File(in, ID + ".store").getAbsolutePath()));
		assertTrue(out.list().length > 0);
	}

	@Test
	public void readsAVolumeShorterThanOneBlock() throws Exception
	{
		final File in = m_folder.newFolder("in");
		// A 4 MB store is smaller than the 8 MB that fillStore's stores use, and only one band is
		// filled.
		final FileStore small = new FileStore(in.getPath(), ID, 4L << 20, 4L << 20, SEGMENT_SIZE);
		for (int seqNo = 0; seqNo < PACKETS; seqNo++)
		{
			assertTrue(small.put(packet(BAND, seqNo)));
		}
		small.close();
		final File out = new File(m_folder.getRoot(), "out");

		RawStoreReader.main(new String[] { "-i", in.getPath(), "-o", out.getPath() });

		final FileStore store = new FileStore(out.getPath(), ID, true);
		try
		{
			assertEquals(packets(BAND), getAll(store, BAND));
		}
		finally
		{
			store.close();
		}
	}
}
