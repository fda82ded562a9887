package ca.syberia.store.extra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.field.BandId;
import ca.syberia.store.FileStore;
import ca.syberia.store.TestPackets;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MakeStore run as README gives it: dir:id storeSize volumeSize segmentSize.
 */
public class MakeStoreTest
{
	/**
	 * Sizes are plain byte counts: 16 << 20 is 16777216. This is two volumes of 8 MB.
	 */
	private static final String STORE_SIZE = Integer.toString(16 << 20);
	private static final String VOLUME_SIZE = Integer.toString(8 << 20);
	private static final String SEGMENT_SIZE = Integer.toString(64 << 10);
	private static final BandId BAND = TestPackets.BAND;

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private static String[] files(final File a_dir)
	{
		final String[] names = a_dir.list();
		// The listing is sorted so the comparison does not depend on directory order.
		Arrays.sort(names);
		return names;
	}

	/**
	 * Opens the store, checks which bands it holds, and puts one packet into it.
	 */
	private static void checkBandsAndPut(final String a_dir, final String a_id, final boolean a_expectBand) throws Exception
	{
		final FileStore store = new FileStore(a_dir, a_id);
		try
		{
			assertEquals(a_expectBand ? Collections.singleton(BAND) : Collections.emptySet(), store.getBandIds());
			assertTrue(store.put(TestPackets.packet(BAND, 0)));
		}
		finally
		{
			store.close();
		}
	}

	@Test
	public void makesAStoreAndAgainAFreshOneAndRefusesAWrongSizeWord() throws Exception
	{
		final File dir = m_folder.getRoot();
		final String place = dir.getPath() + ":abc";
		MakeStore.main(new String[] {place, STORE_SIZE, VOLUME_SIZE, SEGMENT_SIZE});
		// Two volumes are id.store and id-1.store. "abc-1" sorts first because '-' comes before
		// '.'.
		assertArrayEquals(new String[] {"abc-1.store", "abc.store"}, files(dir));
		assertEquals(8 << 20, new File(dir, "abc.store").length());
		assertEquals(8 << 20, new File(dir, "abc-1.store").length());
		checkBandsAndPut(dir.getPath(), "abc", false);
		// The second open sees the packet put by the first, so the put survived the close.
		checkBandsAndPut(dir.getPath(), "abc", true);

		// again on the same place: the old store and its packet are gone
		MakeStore.main(new String[] {place, STORE_SIZE, VOLUME_SIZE, SEGMENT_SIZE});
		assertArrayEquals(new String[] {"abc-1.store", "abc.store"}, files(dir));
		checkBandsAndPut(dir.getPath(), "abc", false);

		// a size that is not a number of bytes fails before the old store is touched
		try
		{
			MakeStore.main(new String[] {place, "16M", VOLUME_SIZE, SEGMENT_SIZE});
			fail("16M is not a size in bytes");
		}
		catch (final NumberFormatException e)
		{
			// expected: MakeStore does not catch it
		}
		// The store still holds the packet put after the remake, so the failed run left it as it
		// was.
		checkBandsAndPut(dir.getPath(), "abc", true);
	}

	@Test
	public void withoutAFileIdTheDefaultStoreIsReplaced() throws Exception
	{
		final File dir = m_folder.getRoot();
		MakeStore.main(new String[] {dir.getPath(), STORE_SIZE, VOLUME_SIZE, SEGMENT_SIZE});
		// With no ":id" the file id is NmxVolume.
		assertArrayEquals(new String[] {"NmxVolume-1.store", "NmxVolume.store"}, files(dir));
		checkBandsAndPut(dir.getPath(), null, false);

		// a smaller store in its place: the old second volume is removed with the old store
		MakeStore.main(new String[] {dir.getPath(), VOLUME_SIZE, VOLUME_SIZE, SEGMENT_SIZE});
		// An 8 MB store fits in one volume, so only one file remains.
		assertArrayEquals(new String[] {"NmxVolume.store"}, files(dir));
		checkBandsAndPut(dir.getPath(), null, false);
	}

	@Test
	public void aMissingDirectoryEndsWithAnErrorStatus() throws Exception
	{
		final File missing = new File(m_folder.getRoot(), "missing");
		// in its own JVM, since MakeStore exits
		final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), MakeStore.class.getName(),
				missing.getPath() + ":abc", STORE_SIZE, VOLUME_SIZE, SEGMENT_SIZE).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(1, process.waitFor());
		// The failed run must not create the directory.
		assertFalse(missing.exists());
		assertFalse(FileStore.exists(missing.getPath(), "abc"));
	}
}
