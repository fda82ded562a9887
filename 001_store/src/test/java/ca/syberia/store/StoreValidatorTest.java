/*
 * Runs StoreValidator's main through RawStoreReaderTest.runMain, whose result the tests read as
 * the exit code in element 0 and the printed output in element 1. Stores are filled in folders
 * under the rule's root, then bytes of their volume file are overwritten, and the assertions check
 * the report text for the valid verdict, packet totals or the matching error. damagePacket finds
 * the first segment tagged CLUS and writes into its header or one of its first two packets, so
 * each damage lands at a known place.
 */
package ca.syberia.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.packet.np.core.NPPacket;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * StoreValidator, run as from the command line (in its own JVM, as it installs a log file and
 * exits on bad options), walks a good store without error and reports a damaged cluster.
 */
public class StoreValidatorTest
{
	/**
	 * A fresh root for each test; runMain is given this root, so the relative name "store" passed
	 * with -i resolves to the folder made in it.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void findsAGoodStoreValidAndReportsADamagedCluster() throws Exception
	{
		final File store = m_folder.newFolder("store");
		RawStoreReaderTest.fillStore(store);

		// A full run with -e, -v and -p must print the verdict, the span counts checked below and
		// the packet totals.
		final String[] good = RawStoreReaderTest.runMain(m_folder.getRoot(), StoreValidator.class, "-i", "store", "-e", "-v", "-p");
		assertTrue(good[1], good[1].contains("STORE IS VALID!"));
		// each span table's header counts the spans then walked, those of its current cluster too
		final Matcher spans = Pattern.compile("\\((\\d+) total spans\\)[^*]*\\*\\*\\* SpanTable #\\d+ complete\\. (\\d+) ").matcher(good[1]);
		// At least one header-and-completion pair must be found, or the loop below would check
		// nothing.
		assertTrue(good[1], spans.find());
		do
		{
			// The count in a span table's header (group 1) must equal the count reported when that
			// table completes (group 2); [^*]* keeps a match from running across another table's
			// asterisk line, so each pair belongs to one table.
			assertEquals(spans.group(), spans.group(1), spans.group(2));
		}
		while (spans.find());
		// 400 packets in all, of which 200 are in BAND.
		assertTrue(good[1], good[1].contains(" 400 Packets."));
		assertTrue(good[1], good[1].contains(TestPackets.BAND + " ") && good[1].contains("200 packets"));
		assertFalse(good[1], good[1].contains("Error"));

		// damageFirstPacket returns the packet it damaged, whose band must then be named in the
		// error report.
		final NPPacket damaged = RawStoreReaderTest.damageFirstPacket(new File(store, TestPackets.ID + ".store"));
		final String[] bad = RawStoreReaderTest.runMain(m_folder.getRoot(), StoreValidator.class, "-i", "store");
		assertTrue(bad[1], bad[1].contains("Error Summary"));
		assertTrue(bad[1], bad[1].contains(damaged.getBandId() + " ") && bad[1].contains("Cluster reports start time"));
		assertFalse(bad[1], bad[1].contains("STORE IS VALID!"));
	}

	@Test
	public void reportsASegmentOfUnknownType() throws Exception
	{
		final File store = m_folder.newFolder("store");
		RawStoreReaderTest.fillStore(store);
		try (RandomAccessFile file = new RandomAccessFile(new File(store, TestPackets.ID + ".store"), "rw"))
		{
			// segment 1 of 64 KB
			file.seek(64 << 10);
			// The four bytes overwrite the segment's type tag, the same four bytes damagePacket
			// reads to find clusters.
			file.write("JUNK".getBytes(StandardCharsets.US_ASCII));
		}

		final String[] bad = RawStoreReaderTest.runMain(m_folder.getRoot(), StoreValidator.class, "-i", "store");
		assertTrue(bad[1], bad[1].contains("Unknown segment type: JUNK"));
		assertTrue(bad[1], bad[1].contains("Error Summary"));
	}

	@Test
	public void unknownOptionGivesUsage() throws Exception
	{
		final String[] result = RawStoreReaderTest.runMain(m_folder.getRoot(), StoreValidator.class, "-i", "store", "-x");
		// Bad options end the JVM with status 255, which runMain returns as text.
		assertEquals("255", result[0]);
		assertTrue(result[1], result[1].contains("Unknown option: -x"));
		assertTrue(result[1], result[1].contains("Usage:  StoreValidator"));
	}

	@Test
	public void logAllDataAndBandOptionsCheckOnlyTheClustersTheyRead() throws Exception
	{
		RawStoreReaderTest.fillStore(m_folder.newFolder("store"));

		// no log band: log-only mode reads no cluster and compares no span table
		final String[] logs = RawStoreReaderTest.runMain(m_folder.getRoot(), StoreValidator.class, "-i", "store", "-l");
		assertTrue(logs[1], logs[1].contains("STORE IS VALID!"));
		// -a prints the payloads, so the payload type shows up next to the total.
		final String[] all = RawStoreReaderTest.runMain(m_folder.getRoot(), StoreValidator.class, "-i", "store", "-a");
		assertTrue(all[1], all[1].contains("TimeSeriesPayload") && all[1].contains(" 400 Packets."));
		assertTrue(all[1], all[1].contains("STORE IS VALID!"));
		final String[] band = RawStoreReaderTest.runMain(m_folder.getRoot(), StoreValidator.class, "-i", "store", "-bands", TestPackets.BAND.toString(), "-e");
		// With the band filter only BAND's 200 of the 400 packets are counted.
		assertTrue(band[1], band[1].contains(" 200 Packets.") && band[1].contains("STORE IS VALID!"));
	}

	@Test
	public void summarisesASpanTableWhoseClusterIsGone() throws Exception
	{
		final File store = m_folder.newFolder("store");
		// Ten packets in each of two bands, so each band's data fits in one small cluster.
		final FileStore small = TestPackets.newStore(store);
		TestPackets.put(small, TestPackets.BAND, 0, 9);
		TestPackets.put(small, TestPackets.BAND_2, 0, 9);
		small.close();
		// the only cluster of a band, which the first span of its span table points to
		damagePacket(new File(store, TestPackets.ID + ".store"), -1, 0, "JUNK".getBytes(StandardCharsets.US_ASCII));

		final String[] bad = RawStoreReaderTest.runMain(m_folder.getRoot(), StoreValidator.class, "-i", "store", "-e");
		// The span table still points at the destroyed cluster, so its band cannot be resolved,
		// and the report must show it as unknown without failing on a null.
		assertTrue(bad[1], bad[1].contains("Unknown band id for span table") && bad[1].contains("* C unknown"));
		assertTrue(bad[1], bad[1].contains("Error Summary"));
		assertFalse(bad[1], bad[1].contains("NullPointerException"));
	}

	@Test
	public void aPacketThatCannotBeReadCostsOnlyItself() throws Exception
	{
		final File store = m_folder.newFolder("store");
		RawStoreReaderTest.fillStore(store);
		// the second packet's size (1 MB) runs past the cluster
		damagePacket(new File(store, TestPackets.ID + ".store"), 1, 4, (byte) 0, (byte) 16, (byte) 0, (byte) 0);
		// The bytes 0, 16, 0, 0 read as a big-endian int give 0x00100000 = 1048576; only that
		// packet drops out, 400 becomes 399.
		final String[] sized = RawStoreReaderTest.runMain(m_folder.getRoot(), StoreValidator.class, "-i", "store", "-e");
		assertTrue(sized[1], sized[1].contains(" 399 Packets."));

		final File single = m_folder.newFolder("single");
		// A store with a single packet, so the first cluster holds just that packet.
		final FileStore one = TestPackets.newStore(single);
		assertTrue(one.put(TestPackets.packet(TestPackets.BAND, 0)));
		one.close();
		// the only packet of its cluster claims two payloads
		damagePacket(new File(single, TestPackets.ID + ".store"), 0, 3, (byte) 2);
		final String[] unread = RawStoreReaderTest.runMain(m_folder.getRoot(), StoreValidator.class, "-i", "single", "-e");
		// The error names the cluster and the run still reaches its summary.
		assertTrue(unread[1], unread[1].contains("Cluster #") && unread[1].contains("Error Summary"));
		assertFalse(unread[1], unread[1].contains("NullPointerException"));
	}

	/**
	 * Writes a_bytes at a_offset into packet a_packet (0 or 1; -1 for the header) of the first
	 * cluster in the volume of 64 KB segments.
	 */
	private static void damagePacket(final File a_volume, final int a_packet, final int a_offset, final byte... a_bytes) throws Exception
	{
		try (RandomAccessFile file = new RandomAccessFile(a_volume, "rw"))
		{
			final byte[] tag = new byte[4];
			// Steps through this one volume file a 64 KB segment at a time, reading each segment's
			// four-byte tag.
			for (long segment = 0; segment < file.length(); segment += 64 << 10)
			{
				file.seek(segment);
				file.readFully(tag);
				if ("CLUS".equals(new String(tag, StandardCharsets.US_ASCII)))
				{
					// -1 targets the cluster header itself; 0 and above start just past the
					// header, where the first packet begins.
					long address = a_packet < 0 ? segment : segment + ClusterHeader.CLUSTER_HEADER_SIZE;
					if (a_packet > 0)
					{
						// The int at offset 4 of the first packet is its size; aligning it as the
						// flusher does gives the start of the next packet, and any a_packet above
						// 0 skips only this one packet.
						file.seek(address + 4);
						address += AbstractPacketFlusher.align(file.readInt());
					}
					file.seek(address + a_offset);
					file.write(a_bytes);
					// Only the first cluster is changed.
					return;
				}
			}
		}
		// Reached when no segment in the file is tagged CLUS.
		throw new AssertionError("no cluster in " + a_volume);
	}
}
