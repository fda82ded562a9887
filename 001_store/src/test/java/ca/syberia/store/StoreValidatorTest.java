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
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void findsAGoodStoreValidAndReportsADamagedCluster() throws Exception
	{
		final File store = m_folder.newFolder("store");
		RawStoreReaderTest.fillStore(store);

		final String[] good = RawStoreReaderTest.runMain(m_folder.getRoot(), StoreValidator.class, "-i", "store", "-e", "-v", "-p");
		assertTrue(good[1], good[1].contains("STORE IS VALID!"));
		// each span table's header counts the spans then walked, those of its current cluster too
		final Matcher spans = Pattern.compile("\\((\\d+) total spans\\)[^*]*\\*\\*\\* SpanTable #\\d+ complete\\. (\\d+) ").matcher(good[1]);
		assertTrue(good[1], spans.find());
		do
		{
			assertEquals(spans.group(), spans.group(1), spans.group(2));
		}
		while (spans.find());
		assertTrue(good[1], good[1].contains(" 400 Packets."));
		assertTrue(good[1], good[1].contains(TestPackets.BAND + " ") && good[1].contains("200 packets"));
		assertFalse(good[1], good[1].contains("Error"));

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
		assertEquals("255", result[0]);
		assertTrue(result[1], result[1].contains("Unknown option: -x"));
		assertTrue(result[1], result[1].contains("Usage:  StoreValidator"));
	}
}
