/*
 * Wraps another file and forwards each overridden call to it, timing reads, writes, flushes and
 * syncs with System.nanoTime. Each timed call adds its count, bytes and elapsed nanoseconds to one
 * of four Counters once the wrapped call returns; a call that throws is not counted. getStatistics
 * reports the counters next to the wrapped file's own statistics.
 */
package ca.syberia.io;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Wraps a ThreadedRandomAccessFile and records how many reads, writes, flushes and syncs go
 * through it and how long they take (file tracing).
 */
public class ThreadedRandomAccessFileStats extends ThreadedRandomAccessFile
{
	private final ThreadedRandomAccessFile m_file;
	private final Counter m_reads = new Counter();
	private final Counter m_writes = new Counter();
	private final Counter m_flushes = new Counter();
	private final Counter m_syncs = new Counter();

	/** Count, bytes and time of one kind of access. */
	private static final class Counter
	{
		/**
		 * AtomicLong fields let concurrent callers add without a lock, though the three fields are
		 * not updated together as one step.
		 */
		final AtomicLong m_count = new AtomicLong();
		final AtomicLong m_bytes = new AtomicLong();
		final AtomicLong m_nanos = new AtomicLong();

		/**
		 * The elapsed time runs from a_startNanos to now, so callers take the start time just
		 * before the wrapped call.
		 */
		void add(long a_bytes, long a_startNanos)
		{
			m_count.incrementAndGet();
			m_bytes.addAndGet(a_bytes);
			m_nanos.addAndGet(System.nanoTime() - a_startNanos);
		}

		@Override
		public String toString()
		{
			final long count = m_count.get();
			// The count check avoids dividing by zero. Example: 4 calls and 10,000,000 ns give "10
			// ms, 2500 us each".
			return count + " (" + m_bytes.get() + " bytes, " + m_nanos.get() / 1000000L + " ms, "
					+ (count == 0 ? 0 : m_nanos.get() / count / 1000L) + " us each)";
		}
	}

	public ThreadedRandomAccessFileStats(ThreadedRandomAccessFile a_file)
	{
		m_file = a_file;
	}

	@Override
	int read(long a_address, byte[] a_bytes, int a_offset, int a_length) throws IOException
	{
		final long start = System.nanoTime();
		final int read = m_file.read(a_address, a_bytes, a_offset, a_length);
		// A negative return value, such as an end-of-file result, still counts as a call but adds
		// 0 bytes.
		m_reads.add(Math.max(read, 0), start);
		return read;
	}

	@Override
	void write(long a_address, byte[] a_bytes, int a_offset, int a_length) throws IOException
	{
		final long start = System.nanoTime();
		m_file.write(a_address, a_bytes, a_offset, a_length);
		// The requested length is counted, since the wrapped write returns no byte count.
		m_writes.add(a_length, start);
	}

	@Override
	boolean isReadOnly()
	{
		return m_file.isReadOnly();
	}

	@Override
	int getWriteBufferSize()
	{
		return m_file.getWriteBufferSize();
	}

	@Override
	int getReadBufferSize()
	{
		return m_file.getReadBufferSize();
	}

	@Override
	public long getLength()
	{
		return m_file.getLength();
	}

	@Override
	public void setLength(long a_newSize, long a_volumeSize) throws IOException
	{
		m_file.setLength(a_newSize, a_volumeSize);
	}

	@Override
	public long getVolumeSize()
	{
		return m_file.getVolumeSize();
	}

	@Override
	public String[] getVolumeFileNames()
	{
		return m_file.getVolumeFileNames();
	}

	@Override
	public String getDirectory()
	{
		return m_file.getDirectory();
	}

	@Override
	public String getFileId()
	{
		return m_file.getFileId();
	}

	@Override
	public long getCreationTime()
	{
		return m_file.getCreationTime();
	}

	/**
	 * The statistics of the wrapped file plus a "File Tracing" group.
	 */
	@Override
	public Map<String, Map<String, String>> getStatistics()
	{
		// The tracing group is put into the map the wrapped file returns, so that map must accept
		// put.
		final Map<String, Map<String, String>> statistics = m_file.getStatistics();
		final Map<String, String> tracing = new LinkedHashMap<String, String>();
		tracing.put("Reads", m_reads.toString());
		tracing.put("Writes", m_writes.toString());
		tracing.put("Flushes", m_flushes.toString());
		tracing.put("Syncs", m_syncs.toString());
		statistics.put("File Tracing", tracing);
		return statistics;
	}

	@Override
	public void flush() throws IOException
	{
		final long start = System.nanoTime();
		m_file.flush();
		// Flushes and syncs move no counted bytes, so only their number and time are kept.
		m_flushes.add(0, start);
	}

	@Override
	public void sync() throws IOException
	{
		final long start = System.nanoTime();
		m_file.sync();
		m_syncs.add(0, start);
	}

	@Override
	public void close() throws IOException
	{
		m_file.close();
	}

	@Override
	public void delete() throws IOException
	{
		m_file.delete();
	}

	@Override
	public String toString()
	{
		return m_file.toString();
	}
}
