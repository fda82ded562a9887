/*
 * Exercises SegmentAllocator over a store split into volumes: handing out and freeing segments,
 * and keeping its table across a close and reopen. It also covers rebuilding from segment headers
 * when the table is stale or missing, growing and shrinking with the file, and streaming the used
 * segments into a new store. A segment counts as used when its first four bytes match a header the
 * validator knows, and a segment never written reads as FREE_SEGMENT_ID. The table sits in
 * overhead segments at the end of the file, so 21 segments' worth of bytes give 20 usable ones.
 */
package ca.syberia.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SegmentAllocatorTest
{
	private static final int SIZE = 4096;
	private static final byte[] TABLE = {'C', 'H', 'T', 'B'};
	private static final byte[] CLUSTER = {'C', 'L', 'U', 'S'};
	/**
	 * When headers are scanned, only segments that start with one of these two 4-byte tags are
	 * taken as used.
	 */
	private static final SegmentValidator VALIDATOR = new HeaderSegmentValidator(new byte[][] {TABLE, CLUSTER});

	@Rule
	public final TemporaryFolder m_folder = new TemporaryFolder();

	private String m_dir;

	@Before
	public void setUp() throws Exception
	{
		m_dir = m_folder.newFolder().getPath();
	}

	/** A store of 20 segments plus its table, in volumes that cut through segments. */
	private ThreadedRandomAccessFile create() throws Exception
	{
		return new ThreadedMultiMappedFile(m_dir, "s", ".store", 21 * SIZE, 3 * SIZE + 100, false);
	}

	private ThreadedRandomAccessFile open() throws Exception
	{
		return new ConcurrentMultiMappedFile(m_dir, MultiMappedFile.getExistingFileNames(m_dir, "s", ".store"), false);
	}

	private static Segment cluster(SegmentAllocator a_allocator, int a_value) throws Exception
	{
		final Segment segment = a_allocator.allocate();
		segment.write(CLUSTER);
		segment.writeInt(a_value);
		return segment;
	}

	private static byte[] header(Segment a_segment) throws Exception
	{
		final byte[] header = new byte[4];
		a_segment.seek(0);
		a_segment.readFully(header);
		return header;
	}

	@Test
	public void allocationsAndFreesSurviveReopen() throws Exception
	{
		ThreadedRandomAccessFile file = create();
		SegmentAllocator allocator = new SegmentAllocator(file, SIZE, VALIDATOR);
		assertEquals(20, allocator.getNumSegments());
		// getSegmentForcibly returns a segment even while it is free, so its header can be read.
		assertArrayEquals(SegmentAllocator.FREE_SEGMENT_ID, header(allocator.getSegmentForcibly(7)));
		allocator.deallocate(allocator.getSegment(7));
		allocator.getFirstSegment().write(TABLE);
		for (int i = 1; i <= 5; i++)
			assertEquals(i, cluster(allocator, i * 10).getSegmentId());
		allocator.deallocate(allocator.getSegment(2));
		assertNull(allocator.getSegment(2));
		assertArrayEquals(SegmentAllocator.FREE_SEGMENT_ID, header(allocator.getSegmentForcibly(2)));
		// getSegment returns null for a free segment, so this second free passes null and leaves
		// the counts as they were.
		allocator.deallocate(allocator.getSegment(2));
		assertTrue(allocator.isFragmented());
		// 20 segments, less the table segment 0 and clusters 1, 3, 4 and 5, leaves 15 free.
		assertEquals(15, allocator.getNumFreeSegments());
		allocator.close();
		file.close();

		file = open();
		// Without a size argument, the segment size is read back from the stored table.
		allocator = new SegmentAllocator(file, VALIDATOR);
		assertEquals(SIZE, allocator.getSegmentSize());
		assertEquals(15, allocator.getNumFreeSegments());
		assertNull(allocator.readSegmentHeader(2));
		assertArrayEquals(CLUSTER, allocator.readSegmentHeader(3));
		final Segment segment = allocator.getSegment(5);
		segment.seek(4);
		assertEquals(50, segment.readInt());
		// Allocation reuses the lowest free id, 2, before moving on to 6.
		assertEquals(2, allocator.allocate().getSegmentId());
		assertEquals(6, allocator.allocate().getSegmentId());
		file.close();
	}

	@Test
	public void loadingTrustsSegmentHeadersOverAnUnflushedTable() throws Exception
	{
		ThreadedRandomAccessFile file = create();
		SegmentAllocator allocator = new SegmentAllocator(file, SIZE, VALIDATOR);
		allocator.getFirstSegment().write(TABLE);
		// The table is flushed here, before the cluster and the second allocation, and later the
		// file is closed without closing the allocator.
		allocator.flush();
		cluster(allocator, 1);
		allocator.allocate(); // never written
		file.close();

		file = open();
		allocator = new SegmentAllocator(file, VALIDATOR);
		// Segments 0 and 1 carry known headers. Segment 2 was allocated but never written, so it
		// loads as free and heads the free list.
		assertEquals(2, allocator.getNumUsedSegments());
		assertEquals(2, allocator.getFreeSegments()[0]);
		assertEquals(2, allocator.getEntriesList().stream().filter(SegmentAllocator.AllocationEntry::isUsed).count());
		file.close();
	}

	@Test
	public void missingTableFailsToLoadAndAFreshOneFindsTheSegments() throws Exception
	{
		ThreadedRandomAccessFile file = create();
		SegmentAllocator allocator = new SegmentAllocator(file, SIZE, VALIDATOR);
		allocator.getFirstSegment().write(TABLE);
		cluster(allocator, 1);
		allocator.close();
		// Zeroing the last four bytes, the table's trailer, makes loading fail.
		file.write(file.getLength() - 4, new byte[4], 0, 4);
		try
		{
			new SegmentAllocator(file, VALIDATOR);
			fail("loaded a table without trailer");
		}
		catch (SegmentAllocationException e)
		{
		}
		// Passing the size builds a fresh table by scanning headers, and the scan finds segments 0
		// and 1.
		allocator = new SegmentAllocator(file, SIZE, VALIDATOR);
		assertEquals(2, allocator.getNumUsedSegments());
		assertEquals(2, allocator.allocate().getSegmentId());
		file.close();
	}

	@Test
	public void resizingKeepsSegmentsAndMatchesTheTrimmerSizes() throws Exception
	{
		ThreadedRandomAccessFile file = create();
		SegmentAllocator allocator = new SegmentAllocator(file, SIZE, VALIDATOR);
		for (int n = 1; n < 3 * SIZE; n += 997)
		{
			// The bytes for n data segments plus their overhead segments map back to exactly n.
			final long size = (long) (n + SegmentAllocator.getNumOverheadSegments(SIZE, n)) * SIZE;
			assertEquals(n, allocator.calculateNumSegments(size));
		}
		allocator.getFirstSegment().write(TABLE);
		for (int i = 1; i < 20; i++)
			cluster(allocator, i);
		assertFalse(allocator.hasAvailableSegments());
		try
		{
			allocator.allocate();
			fail("allocated from a full store");
		}
		catch (UnavailableSegmentException e)
		{
			assertFalse(allocator.wasAbleToAllocate());
		}

		// Growing the file is not seen until resetNumSegments is called; 31 segments' worth of
		// bytes then give 30 usable, with the 10 new ones free.
		file.setLength(31 * SIZE, 3 * SIZE + 100);
		allocator.resetNumSegments();
		assertEquals(30, allocator.getNumSegments());
		assertEquals(10, allocator.getNumFreeSegments());
		assertTrue(allocator.wasAbleToAllocate());
		final byte[] added = new byte[4];
		// The first added segment starts at 20 * SIZE and already reads as free.
		file.read(20L * SIZE, added, 0, 4);
		assertArrayEquals(SegmentAllocator.FREE_SEGMENT_ID, added);

		for (int i = 10; i < 20; i++)
			allocator.deallocate(allocator.getSegment(i));
		// With segments 10 to 19 freed, the store can shrink to 10 usable segments with none free.
		file.setLength(11 * SIZE, 3 * SIZE + 100);
		allocator.resetNumSegments();
		assertEquals(10, allocator.getNumSegments());
		assertEquals(0, allocator.getNumFreeSegments());
		allocator.close();
		file.close();

		file = open();
		allocator = new SegmentAllocator(file, VALIDATOR);
		assertEquals(10, allocator.getNumUsedSegments());
		final Segment segment = allocator.getSegment(9);
		segment.seek(4);
		assertEquals(9, segment.readInt());
		file.close();
	}

	@Test
	public void streamedUsedSegmentsOpenAsAStore() throws Exception
	{
		final ThreadedRandomAccessFile file = create();
		final SegmentAllocator allocator = new SegmentAllocator(file, SIZE, VALIDATOR);
		allocator.getFirstSegment().write(TABLE);
		for (int i = 1; i <= 4; i++)
			cluster(allocator, i);
		allocator.deallocate(allocator.getSegment(2));
		final String target = m_folder.newFolder().getPath();
		final VolumeFileOutputStream out = new VolumeFileOutputStream(target, "d", ".store", 2 * SIZE);
		final long written = allocator.writeUsedSegments(out);
		out.close();
		// Segments 0 to 4 are written, with freed segment 2 kept as a gap so ids do not shift,
		// plus one table segment: 6 * SIZE in all.
		assertEquals(6 * SIZE, written);

		final ThreadedRandomAccessFile copy = new ThreadedMultiMappedFile(target, "d", ".store");
		assertEquals(written, copy.getLength());
		final SegmentAllocator loaded = new SegmentAllocator(copy, VALIDATOR);
		assertEquals(5, loaded.getNumSegments());
		assertArrayEquals(new int[] {2}, loaded.getFreeSegments());
		final Segment segment = loaded.getSegment(4);
		segment.seek(4);
		assertEquals(4, segment.readInt());
		copy.close();
		file.close();
	}
}
