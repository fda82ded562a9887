package ca.syberia.store;

import static ca.syberia.store.TestPackets.BAND;
import static ca.syberia.store.TestPackets.SECOND;
import static ca.syberia.store.TestPackets.START;
import static ca.syberia.store.TestPackets.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.store.exception.ReindexingStoreException;
import ca.syberia.store.file.FileFactory;
import ca.syberia.store.handler.CollectionNPPacketHandler;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The stand-alone StoreReindexer, the reindex of one band, resizing a store below its used size or
 * its minimum, reindexes that cannot start, resume or find nothing, and requests for no bands or
 * meeting a corrupted cluster.
 */
public class StoreTasksTest
{
	/**
	 * The segment size these stores are laid out in; file addresses and sizes below are counted in
	 * it.
	 */
	private static final long SEGMENT = 64L << 10;

	private File m_dir;

	@Before
	public void setUp() throws Exception
	{
		m_dir = TestPackets.tempDir();
	}

	@After
	public void tearDown()
	{
		TestPackets.delete(m_dir);
	}

	/**
	 * Reads every BAND sequence number, in the order the store returns them.
	 */
	private static List<Integer> seqNos(final FileStore a_store) throws Exception
	{
		final CollectionNPPacketHandler handler = new CollectionNPPacketHandler();
		handler.addBandId(BAND);
		a_store.getUsingSequence(handler, new SequenceRange(0, Integer.MAX_VALUE));
		final List<Integer> seqNos = new ArrayList<Integer>();
		for (final NPPacket packet : handler.getResult())
		{
			seqNos.add(packet.getSeqNo());
		}
		return seqNos;
	}

	/** Runs the class's main in its own JVM, in the store's folder; returns exit code and output. */
	private String main(final Class<?> a_class, final String... a_args) throws Exception
	{
		final List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), a_class.getName()));
		command.addAll(Arrays.asList(a_args));
		// The child runs in the store's folder, and its error output is merged into the text
		// returned.
		final Process process = new ProcessBuilder(command).directory(m_dir).redirectErrorStream(true).start();
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream())
		{
			// The output is read to the end before waitFor, so a full pipe cannot stall the child.
			in.transferTo(output);
		}
		// The result looks like "0 ...": exit code, a space, then the output.
		return process.waitFor() + " " + output;
	}

	@Test
	public void reindexerRebuildsTheStoreAndTellsItSucceeded() throws Exception
	{
		final FileStore store = TestPackets.newStore(m_dir);
		put(store, BAND, 0, 999);
		// The store is closed before another JVM opens its files.
		store.close();

		final String output = main(StoreReindexer.class, m_dir.getPath(), "test");
		assertTrue(output, output.startsWith("0 ") && output.contains("Start Reindexing all bands"));
		assertTrue(output, output.trim().endsWith("Reindex complete and Successful"));
		final FileStore reindexed = new FileStore(m_dir.getPath(), "test", true);
		try
		{
			assertEquals(1000, seqNos(reindexed).size());
			assertEquals(1000, reindexed.getNumberOfPackets(BAND));
		}
		finally
		{
			reindexed.close();
		}

		// Without the store name, the reindexer prints its usage and exits with 255.
		final String usage = main(StoreReindexer.class, m_dir.getPath());
		assertTrue(usage, usage.startsWith("255 Store Reindexer Usage:"));
	}

	@Test
	public void reindexingOneBandCountsItsPacketsOnce() throws Exception
	{
		final FileStore store = TestPackets.newStore(m_dir);
		try
		{
			put(store, BAND, 0, 999);
			// a band found corrupted is reindexed on its own, over the count it had
			store.getManager().reindex(BAND);
			assertEquals(1000, seqNos(store).size());
			assertEquals(1000, store.getNumberOfPackets(BAND));
		}
		finally
		{
			store.close();
		}
	}

	@Test
	public void shrinkingBelowTheUsedSizeFreesTheOldestClustersFirst() throws Exception
	{
		final FileStore store = TestPackets.newStore(m_dir);
		try
		{
			put(store, BAND, 0, 5999);
			store.flush();
			final int usedSegments = store.getNumUsedSegments();
			// 6000 packets take more than 24 segments, so 16 segments is below the used size.
			assertTrue(usedSegments + " used", usedSegments > 24);

			store.startResize(16 * SEGMENT, 16 * SEGMENT);
			store.waitForTaskCompletion(50);

			// the 16 segments hold the table's overhead segment and 15 segments of the newest data
			assertEquals(16 * SEGMENT, store.getSize());
			// 16 segments of file, less the table's segment, leave 15 for data.
			assertEquals(15, store.getAllocator().getNumSegments());
			final List<Integer> kept = seqNos(store);
			assertTrue(kept.size() + " kept", kept.size() > 0 && kept.size() < 6000);
			assertEquals(5999, (int) kept.get(kept.size() - 1));
			// The kept numbers run without a hole: last minus first is the count minus one, e.g.
			// 5000-5999 holds 1000.
			assertEquals(kept.size() - 1, kept.get(kept.size() - 1) - kept.get(0));
			// Reopening shows the resize was written to the file, not just held in memory.
			store.close();
			store.open();
			assertEquals(kept, seqNos(store));
		}
		finally
		{
			store.close();
		}
	}

	@Test
	public void resizingBelowTheMinimumFailsAndLeavesTheStore() throws Exception
	{
		final FileStore store = TestPackets.newStore(m_dir);
		try
		{
			put(store, BAND, 0, 99);
			// one band needs 3 segments; 3 segments of file leave 2 besides the table
			final ProgressMonitor monitor = store.startResize(3 * SEGMENT, 3 * SEGMENT);
			store.waitForTaskCompletion(50);
			assertFalse(monitor.isSuccessful());
			assertEquals("Must have at least " + 3 * SEGMENT + "bytes", monitor.getException().getMessage());
			// The size stays at newStore's 8 MB and all 100 packets remain.
			assertEquals(8L << 20, store.getSize());
			assertEquals(100, seqNos(store).size());
		}
		finally
		{
			store.close();
		}
	}

	@Test
	public void shrinkingAFullStoreMovesMoreClustersThanItFreed() throws Exception
	{
		// 2 MB of 64 KB segments is 32 segments; one for the table leaves 31.
		final FileStore store = TestPackets.newStore(m_dir, 2L << 20);
		try
		{
			// the 4000 packets fill the 31 segments
			put(store, BAND, 0, 3999);
			store.flush();
			assertEquals(0, store.getAllocator().getNumFreeSegments());
			// 20 segments are kept: the oldest clusters are freed, the newer ones above them
			// outnumber the freed slots
			final ProgressMonitor monitor = store.startResize(21 * SEGMENT, 21 * SEGMENT);
			store.waitForTaskCompletion(50);
			assertTrue(String.valueOf(monitor.getException()), monitor.isSuccessful());
			assertEquals(20, store.getAllocator().getNumSegments());
			final List<Integer> kept = seqNos(store);
			assertEquals(3999, (int) kept.get(kept.size() - 1));
			assertEquals(kept.size() - 1, kept.get(kept.size() - 1) - kept.get(0));
		}
		finally
		{
			store.close();
		}
	}

	/** Writes the bytes into the store's file at the address. */
	private void write(final long a_address, final byte[] a_bytes) throws Exception
	{
		try (RandomAccessFile file = new RandomAccessFile(new File(m_dir, "test.store"), "rw"))
		{
			file.seek(a_address);
			file.write(a_bytes);
		}
	}

	@Test
	public void aReindexThatCannotReopenTheFileEndsAndTheStoreCloses() throws Exception
	{
		final FileStore store = TestPackets.newStore(m_dir);
		put(store, BAND, 0, 99);
		store.flush();
		// a flag in the allocation table that is neither used nor free
		final int numSegments = store.getAllocator().getNumSegments();
		// The table follows the numSegments data segments with one flag byte per segment; this is
		// the last segment's byte.
		write(numSegments * SEGMENT + numSegments - 1, new byte[] {5});
		final ProgressMonitor monitor = store.startReindex();
		store.waitForTaskCompletion(50);
		assertFalse(monitor.isSuccessful());
		assertFalse(store.isReindexInProgress());
		// the flag is put right so that the store closes cleanly
		write(numSegments * SEGMENT + numSegments - 1, new byte[] {0});
		store.close();
	}

	@Test
	public void reindexingAStoreWithoutPositionsKeepsItWithout() throws Exception
	{
		final FileStore store = new FileStore(new ProgressMonitor("Open Store"), m_dir.getPath(), "test", 8L << 20,
				8L << 20, SEGMENT, false, false, FileFactory.DEFAULT);
		try
		{
			put(store, BAND, 0, 999);
			assertFalse(store.isPositionIndexSupported());
			// the reindex of a band found corrupted
			store.getManager().reindex(BAND);
			assertFalse(store.isPositionIndexSupported());
			assertEquals(1000, seqNos(store).size());
		}
		finally
		{
			store.close();
		}
	}

	@Test
	public void reindexesWithNothingToRestore() throws Exception
	{
		final FileStore store = TestPackets.newStore(m_dir);
		try
		{
			// a band that is not in the table, on a store with no clusters
			final ProgressMonitor monitor = new ProgressMonitor("Reindex");
			store.getManager().reindex(monitor, BAND);
			assertTrue(String.valueOf(monitor.getException()), monitor.isSuccessful());

			// a resumed reindex that had done every cluster
			put(store, BAND, 0, 999);
			store.flush();
			final ReindexStatus status = new ReindexStatus(m_dir, true);
			// Ten clusters are to be done and none is yet.
			status.setReindexClusters(10);
			assertFalse(status.isReindexClustersDone());
			// Marking the segment count as done puts the resume past every cluster.
			status.setClusterDone(store.getAllocator().getNumSegments());
			store.getManager().reindex(status, null);
			assertTrue(String.valueOf(status.getProgressMonitor().getException()),
					status.getProgressMonitor().isSuccessful());
			assertEquals(1000, seqNos(store).size());

			// one that had done the last cluster does not count its packets again
			int last = store.getAllocator().getNumSegments() - 1;
			// Walks back from the last segment to the last one that starts with a cluster header.
			while (!Arrays.equals(ClusterHeader.START_ID, store.getAllocator().readSegmentHeader(last)))
			{
				last--;
			}
			final ReindexStatus atLast = new ReindexStatus(m_dir, true);
			atLast.setReindexClusters(10);
			atLast.setClusterDone(last);
			store.getManager().reindex(atLast, null);
			// Still 1000, not 1000 plus the last cluster's packets a second time.
			assertEquals(1000, store.getNumberOfPackets(BAND));
		}
		finally
		{
			store.close();
		}
	}

	@Test
	public void aRequestForNoBandsGetsNothingAndOneMeetingACorruptedClusterFails() throws Exception
	{
		final FileStore store = TestPackets.newStore(m_dir);
		put(store, BAND, 0, 999);
		final CollectionNPPacketHandler none = new CollectionNPPacketHandler();
		// An empty band set, not an unset one.
		none.setBandIds(new HashSet<BandId>());
		// The sequence range is null, so only the time range selects packets.
		store.getUsingSequenceAndTime(none, null, new InclusiveExclusiveTimeRange(START, START + 1000 * SECOND));
		assertTrue(none.getResult().isEmpty());

		// a cluster whose segment now starts as a span table
		int cluster = 1;
		while (!Arrays.equals(ClusterHeader.START_ID, store.getAllocator().readSegmentHeader(cluster)))
		{
			cluster++;
		}
		// The file is changed only while the store is closed, then reopened to read the damage.
		store.close();
		write(cluster * SEGMENT, BandSpanTable.START_ID);
		store.open();
		try
		{
			seqNos(store);
			fail();
		}
		catch (ReindexingStoreException e)
		{
			// the store reindexes
		}
		finally
		{
			// Waits for the reindex the failed read started, before the store is closed.
			store.getManager().waitForReindexCompletion();
			store.close();
		}
	}
}
