package ca.syberia.io;

import ca.syberia.util.BigEndian;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Divides a store file into fixed-size segments and keeps track of which are in use.
 * <p>
 * Layout: segment i holds the bytes [i * segmentSize, (i + 1) * segmentSize) of the file.  The
 * segments are followed by the overhead segments holding the allocation table: one byte per
 * segment (1 = used, 0 = free) starting right after the last segment, and a 12-byte trailer in
 * the last 12 bytes of the file: "SATB", the segment size and the number of segments (big-endian
 * ints).  A freed segment gets {@link #FREE_SEGMENT_ID} written at its start.
 * </p>
 * <p>
 * When a table is loaded, the validator decides: a segment is in use exactly when its header is
 * valid.  This also repairs a table that missed allocations or frees before a crash.
 * </p>
 */
public class SegmentAllocator
{
	public static final byte[] FREE_SEGMENT_ID = {'F', 'R', 'E', 'E'};

	private static final byte[] TABLE_ID = {'S', 'A', 'T', 'B'};
	private static final int TRAILER_LENGTH = 12;
	/**
	 * Must stay sorted ascending because isValidSegmentSize uses a binary search. These are the
	 * powers of two from 4096 to 67108864.
	 */
	private static final int[] VALID_SEGMENT_SIZES = {4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288,
			1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864};
	private static final int DEFAULT_READ_CACHE_SIZE = 1024;
	private static final byte USED = 1;

	private final ThreadedRandomAccessFile m_file;
	private final SegmentValidator m_validator;
	private int m_segmentSize;
	private byte[] m_used = new byte[0];
	private int m_numFree;
	/** No segment below this id is free. */
	private int m_nextAllocation;
	private boolean m_wasAbleToAllocate = true;
	private boolean m_dirty;
	private int m_writeBufferSize;
	private int m_readCacheSize = DEFAULT_READ_CACHE_SIZE;
	/** The most recently used Segment objects, so callers mostly share one object per id. */
	private final LinkedHashMap<Integer, Segment> m_segments = new LinkedHashMap<Integer, Segment>(64, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, Segment> a_eldest)
		{
			// The map is in access order, so the eldest entry is the least recently used one. Each
			// put evicts down to m_readCacheSize Segment objects.
			return size() > m_readCacheSize;
		}
	};

	/** One row of the allocation table. */
	public static class AllocationEntry
	{
		private final int m_segmentId;
		private final boolean m_used;

		AllocationEntry(int a_segmentId, boolean a_used)
		{
			m_segmentId = a_segmentId;
			m_used = a_used;
		}

		public boolean isUsed()
		{
			return m_used;
		}

		public int getSegmentId()
		{
			return m_segmentId;
		}

		@Override
		public String toString()
		{
			return "Segment #" + m_segmentId + (m_used ? " used" : " free");
		}
	}

	/**
	 * Creates a fresh allocation table.  A file that already has a table keeps its segment size.
	 * Segments with a valid header are taken as used; never used (all-zero) segments are marked
	 * with {@link #FREE_SEGMENT_ID}.
	 */
	public SegmentAllocator(ThreadedRandomAccessFile a_file, int a_segmentSize, SegmentValidator a_validator)
			throws IOException
	{
		m_file = a_file;
		m_validator = a_validator;
		m_writeBufferSize = a_file.getWriteBufferSize();
		// A trailer already in the file wins over a_segmentSize. An unreadable trailer or one with
		// an invalid size counts as none.
		final int[] trailer = readTrailer();
		m_segmentSize = trailer != null ? trailer[0] : a_segmentSize;
		if (!isValidSegmentSize(m_segmentSize))
			throw new SegmentAllocationException("Invalid segment size: " + m_segmentSize);
		// This depends on m_segmentSize, so it must come after the size is settled.
		final int numSegments = calculateNumSegments(a_file.getLength());
		if (numSegments < 1)
			throw new SegmentAllocationException("Store file of " + a_file.getLength() + " bytes is too small for "
					+ m_segmentSize + " byte segments");
		m_used = new byte[numSegments];
		validate(null, true);
		// Forced because on an all-zero file validate finds no flag to change and would otherwise
		// leave the table and trailer unwritten.
		m_dirty = true;
		flush();
	}

	/**
	 * Loads the allocation table of the file and checks it against the segment headers.
	 *
	 * @throws SegmentAllocationException if the file has no valid table
	 */
	public SegmentAllocator(ThreadedRandomAccessFile a_file, SegmentValidator a_validator, ProgressMonitor a_monitor)
			throws IOException, SegmentAllocationException
	{
		m_file = a_file;
		m_validator = a_validator;
		m_writeBufferSize = a_file.getWriteBufferSize();
		load(a_monitor);
	}

	/**
	 * Loads the allocation table of the file and checks it against the segment headers.
	 *
	 * @throws SegmentAllocationException if the file has no valid table
	 */
	public SegmentAllocator(ThreadedRandomAccessFile a_file, SegmentValidator a_validator)
			throws IOException, SegmentAllocationException
	{
		this(a_file, a_validator, null);
	}

	public static boolean isValidSegmentSize(int a_segmentSize)
	{
		return Arrays.binarySearch(VALID_SEGMENT_SIZES, a_segmentSize) >= 0;
	}

	public static int[] getValidSegmentSizes()
	{
		return VALID_SEGMENT_SIZES.clone();
	}

	/**
	 * @return the number of segments of a_segmentSize bytes the allocation table of a_numSegments
	 * segments takes
	 */
	public static int getNumOverheadSegments(int a_segmentSize, int a_numSegments)
	{
		// This is the ceiling of (segments + trailer) / segment size, computed in long so a count
		// near Integer.MAX_VALUE cannot overflow. For example, 10000 segments of 4096 bytes need
		// ceil(10012 / 4096) = 3 overhead segments.
		return (int) (((long) a_numSegments + TRAILER_LENGTH + a_segmentSize - 1) / a_segmentSize);
	}

	public int getSegmentSize()
	{
		return m_segmentSize;
	}

	public synchronized int getNumSegments()
	{
		return m_used.length;
	}

	public synchronized int getNumFreeSegments()
	{
		return m_numFree;
	}

	public synchronized int getNumUsedSegments()
	{
		return m_used.length - m_numFree;
	}

	public synchronized long getUsedSpace()
	{
		// The long cast keeps the product from overflowing an int.
		return (long) getNumUsedSegments() * m_segmentSize;
	}

	/**
	 * @return the largest store file in bytes: as many segments as an int can count
	 */
	public long getMaximumSize()
	{
		// With 4096-byte segments this is just under 8 TiB.
		return (long) Integer.MAX_VALUE * m_segmentSize;
	}

	/**
	 * @return the number of segments in a store file of a_size bytes, besides the overhead
	 * segments
	 */
	public int calculateNumSegments(long a_size)
	{
		// The count is capped so the segment count fits an int.
		final int total = (int) Math.min(Integer.MAX_VALUE, a_size / m_segmentSize);
		// This is the lowest possible estimate, since the overhead is computed for all segments.
		// The loop then adds segments while they and their overhead still fit. For example, a
		// 40960-byte file of 4096-byte segments has total 10, and 10 - 1 gives 9. Trying 10 plus 1
		// overhead exceeds 10, so the result stays 9.
		int numSegments = total - getNumOverheadSegments(m_segmentSize, total);
		while (numSegments + 1 + getNumOverheadSegments(m_segmentSize, numSegments + 1) <= total)
			numSegments++;
		// A file smaller than one segment gives total 0 and an estimate of -1, which is reported
		// as 0.
		return Math.max(0, numSegments);
	}

	/**
	 * Adapts the table to the new length of the file: added segments are free, segments past the
	 * new end are dropped.
	 */
	public synchronized void resetNumSegments() throws IOException
	{
		final int oldNumSegments = m_used.length;
		final int numSegments = calculateNumSegments(m_file.getLength());
		// New entries are 0 (free) and entries past the new end are cut off.
		m_used = Arrays.copyOf(m_used, numSegments);
		for (int id = oldNumSegments; id < numSegments; id++)
			writeFreeId(id);
		// Cached Segment objects for ids that no longer exist are dropped so they are never handed
		// out.
		m_segments.keySet().removeIf(a_id -> a_id >= numSegments);
		countFree();
		// The search start is kept within the new table.
		m_nextAllocation = Math.min(m_nextAllocation, numSegments);
		if (m_numFree > 0)
			m_wasAbleToAllocate = true;
		// The table address depends on the segment count, so the table is always rewritten at its
		// new place.
		m_dirty = true;
		flush();
	}

	public synchronized boolean hasAvailableSegments()
	{
		return m_numFree > 0;
	}

	/**
	 * @return false once an allocation found no free segment, until the file grows
	 */
	public synchronized boolean wasAbleToAllocate()
	{
		return m_wasAbleToAllocate;
	}

	/**
	 * Allocates the free segment with the lowest id.
	 *
	 * @throws UnavailableSegmentException if no segment is free
	 */
	public synchronized Segment allocate() throws IOException, SegmentAllocationException
	{
		// This relies on the rule that no segment below m_nextAllocation is free.
		int id = m_nextAllocation;
		while (id < m_used.length && m_used[id] == USED)
			id++;
		if (id >= m_used.length)
		{
			// This records that the whole table is used, so later calls skip the scan until a
			// deallocate lowers the mark.
			m_nextAllocation = m_used.length;
			m_wasAbleToAllocate = false;
			throw new UnavailableSegmentException("All " + m_used.length + " segments are in use");
		}
		return markUsed(id);
	}

	/**
	 * Allocates the given free segment.
	 */
	public synchronized Segment allocate(int a_segmentId) throws IOException, SegmentAllocationException
	{
		checkId(a_segmentId);
		// Unlike getSegmentForcibly, this never hands out a segment that is already used.
		if (m_used[a_segmentId] == USED)
			throw new SegmentAllocationException("Segment #" + a_segmentId + " is already allocated");
		return markUsed(a_segmentId);
	}

	/**
	 * Frees the segment and writes {@link #FREE_SEGMENT_ID} at its start.  Freeing a free segment
	 * or null does nothing more.
	 */
	public synchronized void deallocate(Segment a_segment) throws SegmentAllocationException
	{
		if (a_segment == null)
			return;
		final int id = a_segment.getSegmentId();
		checkId(id);
		try
		{
			// The marker is written even if the segment is already free.
			writeFreeId(id);
		}
		catch (IOException e)
		{
			throw new SegmentAllocationException("Could not free Segment #" + id, e);
		}
		// Counters change only for a used segment, so freeing twice does not inflate m_numFree.
		if (m_used[id] == USED)
		{
			m_used[id] = 0;
			m_numFree++;
			m_dirty = true;
		}
		// The search start is lowered so the next allocate finds this id.
		m_nextAllocation = Math.min(m_nextAllocation, id);
	}

	/**
	 * @return the allocated segment, or null if it is free or does not exist
	 */
	public synchronized Segment getSegment(int a_segmentId)
	{
		return isAllocated(a_segmentId) ? segment(a_segmentId) : null;
	}

	/**
	 * @return the segment even if it is free, and then marks it allocated (unless the file is
	 * read-only) so it is not handed out again; null if it does not exist
	 */
	public synchronized Segment getSegmentForcibly(int a_segmentId)
	{
		if (a_segmentId < 0 || a_segmentId >= m_used.length)
			return null;
		// On a read-only file the segment is returned without changing the table.
		if (m_used[a_segmentId] != USED && !m_file.isReadOnly())
			return markUsed(a_segmentId);
		return segment(a_segmentId);
	}

	/**
	 * @return segment 0, the band table segment, allocating it if needed; null if the file has no
	 * segments
	 */
	public synchronized Segment getFirstSegment() throws IOException, SegmentAllocationException
	{
		if (m_used.length == 0)
			return null;
		return m_used[0] == USED ? segment(0) : markUsed(0);
	}

	/**
	 * @return the first {@link Header#LENGTH} bytes of an allocated segment, or null if the
	 * segment is free or does not exist
	 */
	public byte[] readSegmentHeader(int a_segmentId) throws IOException
	{
		// Only the check holds the allocator lock; the file read runs outside it.
		synchronized (this)
		{
			if (!isAllocated(a_segmentId))
				return null;
		}
		return readHeader(a_segmentId);
	}

	public synchronized int[] getFreeSegments()
	{
		final int[] free = new int[m_numFree];
		int count = 0;
		// The scan stops as soon as m_numFree ids have been found.
		for (int id = 0; id < m_used.length && count < free.length; id++)
		{
			if (m_used[id] != USED)
				free[count++] = id;
		}
		return free;
	}

	/**
	 * @return true if a free segment lies below a used one
	 */
	public synchronized boolean isFragmented()
	{
		boolean seenFree = false;
		for (byte used : m_used)
		{
			if (used != USED)
				seenFree = true;
			else if (seenFree)
				return true;
		}
		return false;
	}

	/**
	 * Restarts the search for free segments at segment 0.
	 */
	public synchronized void resetNextAllocation()
	{
		m_nextAllocation = 0;
	}

	/**
	 * @return one entry per segment, indexed by segment id
	 */
	public synchronized List<SegmentAllocator.AllocationEntry> getEntriesList()
	{
		final List<AllocationEntry> entries = new ArrayList<AllocationEntry>(m_used.length);
		for (int id = 0; id < m_used.length; id++)
			entries.add(new AllocationEntry(id, m_used[id] == USED));
		return entries;
	}

	public ThreadedRandomAccessFile getFile()
	{
		return m_file;
	}

	/**
	 * @return bytes of the buffer used to copy segments
	 */
	public synchronized int getWriteBufferSize()
	{
		return m_writeBufferSize;
	}

	/**
	 * @return how many Segment objects are kept for reuse
	 */
	public synchronized int getReadCacheSize()
	{
		return m_readCacheSize;
	}

	public synchronized void setBufferSizes(int a_writeBufferSize, int a_readCacheSize)
	{
		m_writeBufferSize = Math.max(1, a_writeBufferSize);
		m_readCacheSize = Math.max(0, a_readCacheSize);
		// The key iterator runs eldest first, so the least recently used Segment objects go first.
		// A new write buffer size only reaches Segment objects created afterwards.
		final Iterator<Integer> ids = m_segments.keySet().iterator();
		while (m_segments.size() > m_readCacheSize && ids.hasNext())
		{
			ids.next();
			ids.remove();
		}
	}

	/**
	 * Streams a store file holding segments 0 up to the last used one, followed by their
	 * allocation table, in the layout of this class (a fragmented store also sends the free
	 * segments between used ones).  Writing the stream to volume files gives a store that opens.
	 *
	 * @return the number of bytes written
	 */
	public long writeUsedSegments(OutputStream a_out) throws IOException
	{
		final byte[] used;
		synchronized (this)
		{
			// Trailing free segments are left out. The flags are copied under the lock, and the
			// slow streaming runs without it.
			int numSegments = m_used.length;
			while (numSegments > 0 && m_used[numSegments - 1] != USED)
				numSegments--;
			used = Arrays.copyOf(m_used, numSegments);
		}
		final long segmentBytes = (long) used.length * m_segmentSize;
		// The buffer is at most one segment, so a chunk never needs more than the write buffer
		// size.
		final byte[] buffer = new byte[Math.min(m_segmentSize, getWriteBufferSize())];
		for (long done = 0; done < segmentBytes; done += buffer.length)
		{
			final int chunk = (int) Math.min(buffer.length, segmentBytes - done);
			if (m_file.read(done, buffer, 0, chunk) < chunk)
				throw new IOException("Could not read @" + done + " of " + m_file);
			a_out.write(buffer, 0, chunk);
		}
		// The table is padded to whole overhead segments so the trailer lands in the last 12
		// bytes, where readTrailer looks. For example, 3 used 4096-byte segments give a 4096-byte
		// table with flags at 0..2 and the trailer at 4084.
		final byte[] table = new byte[getNumOverheadSegments(m_segmentSize, used.length) * m_segmentSize];
		System.arraycopy(used, 0, table, 0, used.length);
		writeTrailer(table, table.length - TRAILER_LENGTH, used.length);
		a_out.write(table);
		a_out.flush();
		return segmentBytes + table.length;
	}

	/**
	 * Writes the allocation table if it changed, then flushes the file.
	 */
	public synchronized void flush() throws IOException
	{
		if (m_dirty && !m_file.isReadOnly())
		{
			// The table starts right after the last segment. The trailer goes at the very end of
			// the file, which may lie beyond the table.
			final long tableAddress = (long) m_used.length * m_segmentSize;
			m_file.write(tableAddress, m_used, 0, m_used.length);
			final byte[] trailer = new byte[TRAILER_LENGTH];
			writeTrailer(trailer, 0, m_used.length);
			m_file.write(m_file.getLength() - TRAILER_LENGTH, trailer, 0, TRAILER_LENGTH);
		}
		// This is cleared even when read-only, so changes on a read-only file are never written.
		m_dirty = false;
		m_file.flush();
	}

	/**
	 * Writes the table, then loads it again and checks it against the segment headers.
	 */
	public synchronized void reopen() throws IOException
	{
		flush();
		load(null);
	}

	/**
	 * Writes the table; the file itself stays open.
	 */
	public synchronized void close() throws IOException
	{
		flush();
		m_segments.clear();
	}

	private synchronized void load(ProgressMonitor a_monitor) throws IOException
	{
		final int[] trailer = readTrailer();
		if (trailer == null)
			throw new SegmentAllocationException("No allocation table in " + m_file);
		// Set before calculateNumSegments, which depends on it.
		m_segmentSize = trailer[0];
		final int numSegments = calculateNumSegments(m_file.getLength());
		// A file whose length no longer matches the table's count is rejected rather than guessed
		// at.
		if (trailer[1] != numSegments || numSegments < 1)
			throw new SegmentAllocationException("Allocation table of " + m_file + " is for " + trailer[1]
					+ " segments, but the file holds " + numSegments);
		final byte[] used = new byte[numSegments];
		if (m_file.read((long) numSegments * m_segmentSize, used, 0, numSegments) < numSegments)
			throw new SegmentAllocationException("Allocation table of " + m_file + " is cut short");
		// Any byte other than 0 or 1 means the table is not one this class wrote.
		for (byte flag : used)
		{
			if (flag != 0 && flag != USED)
				throw new SegmentAllocationException("Allocation table of " + m_file + " is corrupted");
		}
		m_used = used;
		// Cached Segment objects for ids that no longer exist are dropped.
		m_segments.keySet().removeIf(a_id -> a_id >= numSegments);
		// Free segments are not marked on load; only a fresh table does that.
		validate(a_monitor, false);
		// This writes any flags that validate repaired.
		flush();
	}

	/**
	 * Sets each segment used exactly when its header is valid, and writes
	 * {@link #FREE_SEGMENT_ID} into all-zero free segments when a_markNew.
	 */
	private void validate(ProgressMonitor a_monitor, boolean a_markNew) throws IOException
	{
		for (int id = 0; id < m_used.length; id++)
		{
			final byte[] header = readHeader(id);
			// The validator, not the stored table, decides which segments are used.
			final byte flag = m_validator.isValid(header) ? USED : 0;
			if (flag != m_used[id])
			{
				m_used[id] = flag;
				m_dirty = true;
			}
			// readHeader yields null when fewer than Header.LENGTH bytes remain. Arrays.equals is
			// then false, so nothing is written.
			if (a_markNew && flag != USED && Arrays.equals(header, new byte[Header.LENGTH]))
				writeFreeId(id);
			// Progress is reported every 1024 segments. For example, id 1023 of 4096 reports 24%.
			if (a_monitor != null && (id & 1023) == 1023)
				a_monitor.setPercentDone(this, (int) (100L * id / m_used.length));
		}
		countFree();
		// After repairs free segments may lie anywhere, so the next search starts at 0.
		m_nextAllocation = 0;
		if (a_monitor != null)
			a_monitor.setDone(this);
	}

	private void countFree()
	{
		int free = 0;
		for (byte used : m_used)
		{
			if (used != USED)
				free++;
		}
		m_numFree = free;
	}

	private Segment markUsed(int a_segmentId)
	{
		// Callers must pass a free segment, since m_numFree is decremented unconditionally.
		m_used[a_segmentId] = USED;
		m_numFree--;
		m_dirty = true;
		// The mark advances only from its own position. Allocating a higher id leaves lower free
		// segments reachable by the scan.
		if (a_segmentId == m_nextAllocation)
			m_nextAllocation++;
		return segment(a_segmentId);
	}

	private Segment segment(int a_segmentId)
	{
		Segment segment = m_segments.get(a_segmentId);
		if (segment == null)
		{
			segment = new FileSegment(m_file, a_segmentId, m_segmentSize, m_writeBufferSize);
			m_segments.put(a_segmentId, segment);
		}
		return segment;
	}

	private boolean isAllocated(int a_segmentId)
	{
		return a_segmentId >= 0 && a_segmentId < m_used.length && m_used[a_segmentId] == USED;
	}

	private void checkId(int a_segmentId)
	{
		if (a_segmentId < 0 || a_segmentId >= m_used.length)
			throw new SegmentAllocationException("No Segment #" + a_segmentId + " (" + m_used.length + " segments)");
	}

	private byte[] readHeader(int a_segmentId) throws IOException
	{
		final byte[] header = new byte[Header.LENGTH];
		if (m_file.read((long) a_segmentId * m_segmentSize, header, 0, header.length) < header.length)
			return null;
		return header;
	}

	private void writeFreeId(int a_segmentId) throws IOException
	{
		if (!m_file.isReadOnly())
			m_file.write((long) a_segmentId * m_segmentSize, FREE_SEGMENT_ID, 0, FREE_SEGMENT_ID.length);
	}

	/**
	 * @return {segment size, number of segments} from the trailer, or null if the file has none
	 */
	private int[] readTrailer() throws IOException
	{
		final byte[] trailer = new byte[TRAILER_LENGTH];
		// The result is null when the file is shorter than the trailer, the read falls short, or
		// the trailer lacks TABLE_ID.
		if (m_file.getLength() < TRAILER_LENGTH
				|| m_file.read(m_file.getLength() - TRAILER_LENGTH, trailer, 0, TRAILER_LENGTH) < TRAILER_LENGTH
				|| Header.whichID(trailer, new byte[][] {TABLE_ID}) != 0)
			return null;
		final int segmentSize = BigEndian.readInt(trailer, 4);
		return isValidSegmentSize(segmentSize) ? new int[] {segmentSize, BigEndian.readInt(trailer, 8)} : null;
	}

	private void writeTrailer(byte[] a_buffer, int a_offset, int a_numSegments)
	{
		// Layout is TABLE_ID at offset 0, the segment size at 4, and the segment count at 8.
		System.arraycopy(TABLE_ID, 0, a_buffer, a_offset, TABLE_ID.length);
		BigEndian.writeInt(a_buffer, a_offset + 4, m_segmentSize);
		BigEndian.writeInt(a_buffer, a_offset + 8, a_numSegments);
	}
}
