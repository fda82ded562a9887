package ca.syberia.io;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A thread-safe random-access store file spread over one or more volume files.  The volumes are
 * plain files holding consecutive parts of the store: byte a of the store is in the first volume
 * whose end lies beyond a.  Each volume is read and written at explicit positions under its own
 * lock, so threads never share a file pointer.
 */
public class ThreadedRandomAccessFile
{
	static final int DEFAULT_WRITE_BUFFER_SIZE = 16384;
	static final int DEFAULT_READ_BUFFER_SIZE = 131072;

	private String m_directory;
	private String m_fileId;
	private String m_extension;
	private boolean m_readOnly;
	private boolean m_autoSync;
	private int m_writeBufferSize = DEFAULT_WRITE_BUFFER_SIZE;
	private int m_readBufferSize = DEFAULT_READ_BUFFER_SIZE;
	private long m_volumeSize;
	/**
	 * setLength publishes a new array instead of editing the old one, so readers copy this field
	 * once and work on one consistent list.
	 */
	private volatile Volume[] m_volumes = new Volume[0];

	/** One volume file and the store bytes [m_start, m_start + m_length) it holds. */
	private static final class Volume
	{
		final File m_file;
		final RandomAccessFile m_raf;
		final long m_start;
		/**
		 * Not final because setLength resizes the last volume in place under its lock.
		 */
		long m_length;

		Volume(File a_file, boolean a_readOnly, long a_start) throws IOException
		{
			m_file = a_file;
			m_raf = new RandomAccessFile(a_file, a_readOnly ? "r" : "rw");
			m_start = a_start;
			m_length = m_raf.length();
		}
	}

	/**
	 * For decorators, which hold no volumes of their own.
	 */
	protected ThreadedRandomAccessFile()
	{
	}

	/**
	 * Opens existing volume files.  The names are put in volume order ("x.store", "x-1.store",
	 * ...) whatever their order in the array.
	 */
	protected ThreadedRandomAccessFile(String a_dir, String[] a_subFileNames, int a_writeBufferSize,
			int a_readBufferSize, boolean a_readOnly, boolean a_autoSync) throws IOException
	{
		if (a_subFileNames == null || a_subFileNames.length == 0)
			throw new FileNotFoundException("No volume files given in " + a_dir);
		final String[] names = a_subFileNames.clone();
		// Sorting by volume index makes the accumulated starts follow store order.
		Arrays.sort(names, Comparator.comparingInt(MultiMappedFile::getVolumeIndex));
		// The file id and extension are taken from the first volume after sorting.
		init(a_dir, MultiMappedFile.getFileId(names[0]), MultiMappedFile.getExtension(names[0]),
				a_readOnly, a_autoSync);
		m_writeBufferSize = a_writeBufferSize;
		m_readBufferSize = a_readBufferSize;
		final Volume[] volumes = new Volume[names.length];
		long start = 0;
		try
		{
			for (int i = 0; i < names.length; i++)
			{
				volumes[i] = new Volume(new File(a_dir, names[i]), a_readOnly, start);
				// Each volume starts where the previous one ends, so volume sizes need not match.
				start += volumes[i].m_length;
			}
		}
		catch (IOException e)
		{
			// Volumes opened before the failure are closed. closeAll skips the null slots.
			closeAll(volumes);
			throw e;
		}
		m_volumes = volumes;
		// The first volume's length is taken as the volume size.
		m_volumeSize = volumes[0].m_length;
	}

	/**
	 * Creates the volume files of a new store of a_storeSize bytes, a_volumeSize bytes per volume
	 * (the last volume may be smaller).  Any existing volume files of a_fileId are deleted first.
	 */
	protected ThreadedRandomAccessFile(String a_dir, String a_fileId, String a_extension, long a_storeSize,
			long a_volumeSize, boolean a_autoSync) throws IOException
	{
		if (a_storeSize <= 0)
			throw new IOException("Invalid store size: " + a_storeSize);
		init(a_dir, a_fileId, a_extension, false, a_autoSync);
		// With no volumes open, setLength then creates every volume file afresh.
		MultiMappedFile.delete(a_dir, a_fileId, a_extension);
		setLength(a_storeSize, a_volumeSize);
	}

	private void init(String a_dir, String a_fileId, String a_extension, boolean a_readOnly, boolean a_autoSync)
	{
		m_directory = a_dir;
		m_fileId = a_fileId;
		m_extension = a_extension;
		m_readOnly = a_readOnly;
		m_autoSync = a_autoSync;
	}

	/**
	 * Reads up to a_length bytes at a_address.
	 *
	 * @return the number of bytes read, or -1 if a_address is at or past the end
	 */
	int read(long a_address, byte[] a_bytes, int a_offset, int a_length) throws IOException
	{
		final long length = getLength();
		if (a_address >= length)
			return a_length == 0 ? 0 : -1;
		// The count is clamped to the end of the file; the cast holds because the result is at
		// most a_length.
		final int total = (int) Math.min(a_length, length - a_address);
		access(a_address, a_bytes, a_offset, total, false);
		return total;
	}

	/**
	 * Writes a_length bytes at a_address; the store file never grows this way.
	 */
	void write(long a_address, byte[] a_bytes, int a_offset, int a_length) throws IOException
	{
		if (m_readOnly)
			throw new IOException("Store file " + m_fileId + " is read-only");
		// Writes must fit inside the current length, so the file never grows here.
		if (a_address < 0 || a_address + a_length > getLength())
			throw new EOFException("Writing " + a_length + " bytes @" + a_address + " beyond the end of " + m_fileId
					+ " (" + getLength() + " bytes)");
		access(a_address, a_bytes, a_offset, a_length, true);
	}

	/**
	 * Reads or writes a_length bytes at a_address, volume by volume.
	 */
	private void access(long a_address, byte[] a_bytes, int a_offset, int a_length, boolean a_write) throws IOException
	{
		for (int done = 0; done < a_length; )
		{
			final Volume volume = getVolume(a_address + done);
			final long position = a_address + done - volume.m_start;
			// A chunk stops at the volume end and the loop continues in the next volume. For
			// example, 100 bytes at 950 with 1000-byte volumes go 50 into each.
			final int chunk = (int) Math.min(a_length - done, volume.m_length - position);
			// The seek and the transfer share one lock so no other thread moves the file pointer
			// in between.
			synchronized (volume)
			{
				volume.m_raf.seek(position);
				if (a_write)
					volume.m_raf.write(a_bytes, a_offset + done, chunk);
				else
					volume.m_raf.readFully(a_bytes, a_offset + done, chunk);
			}
			done += chunk;
		}
	}

	private Volume getVolume(long a_address) throws IOException
	{
		for (Volume volume : m_volumes)
		{
			// Volumes are ordered by m_start, so the first whose end lies beyond the address holds
			// it.
			if (a_address < volume.m_start + volume.m_length)
				return volume;
		}
		throw new EOFException("Address " + a_address + " is beyond the end of " + m_fileId);
	}

	boolean isReadOnly()
	{
		return m_readOnly;
	}

	/** Size in bytes of the buffer used for bulk writes and segment copies. */
	int getWriteBufferSize()
	{
		return m_writeBufferSize;
	}

	/** Size in bytes of the buffer used for bulk reads and transfers. */
	int getReadBufferSize()
	{
		return m_readBufferSize;
	}

	public long getLength()
	{
		final Volume[] volumes = m_volumes;
		if (volumes.length == 0)
			return 0;
		final Volume last = volumes[volumes.length - 1];
		return last.m_start + last.m_length;
	}

	/**
	 * Resizes the store file to a_newSize bytes.  Growing first fills the last volume up to
	 * a_volumeSize, then adds volumes of a_volumeSize bytes; shrinking deletes the volumes past
	 * the new end and cuts the last one.  Existing volumes keep their place and size otherwise.
	 */
	public synchronized void setLength(long a_newSize, long a_volumeSize) throws IOException
	{
		if (m_readOnly)
			throw new IOException("Store file " + m_fileId + " is read-only");
		if (a_newSize <= 0)
			throw new IOException("Invalid store size: " + a_newSize);
		// A non-positive volume size puts the whole store in one volume.
		final long volumeSize = a_volumeSize > 0 ? a_volumeSize : a_newSize;
		Volume[] volumes = m_volumes;
		int count = volumes.length;
		// At least one volume is kept; volumes starting at or past the new end are removed.
		while (count > 1 && volumes[count - 1].m_start >= a_newSize)
			count--;
		for (int i = count; i < volumes.length; i++)
		{
			volumes[i].m_raf.close();
			volumes[i].m_file.delete();
		}
		volumes = Arrays.copyOf(volumes, count);
		long end = 0;
		if (count > 0)
		{
			final Volume last = volumes[count - 1];
			// When shrinking, the last volume is cut at the new end. When growing, it fills up to
			// the volume size but never shrinks. For example, volumes 100/100/50 growing to 400
			// with size 100 make the last 100 and add one more. Shrinking the same store to 150
			// drops the third volume and cuts the second to 50.
			final long lastLength = a_newSize <= getLength() ? a_newSize - last.m_start
					: Math.max(last.m_length, Math.min(volumeSize, a_newSize - last.m_start));
			synchronized (last)
			{
				last.m_raf.setLength(lastLength);
				last.m_length = lastLength;
			}
			end = last.m_start + lastLength;
		}
		while (end < a_newSize)
		{
			final File file = new File(m_directory, MultiMappedFile.getFileName(m_fileId, m_extension, volumes.length + 1));
			final Volume volume = new Volume(file, false, end);
			volume.m_raf.setLength(Math.min(volumeSize, a_newSize - end));
			// The actual length is read back from the file rather than assumed.
			volume.m_length = volume.m_raf.length();
			volumes = Arrays.copyOf(volumes, volumes.length + 1);
			volumes[volumes.length - 1] = volume;
			end += volume.m_length;
		}
		m_volumes = volumes;
		m_volumeSize = volumeSize;
	}

	public long getVolumeSize()
	{
		return m_volumeSize;
	}

	public String[] getVolumeFileNames()
	{
		final Volume[] volumes = m_volumes;
		final String[] names = new String[volumes.length];
		for (int i = 0; i < names.length; i++)
			names[i] = volumes[i].m_file.getAbsolutePath();
		return names;
	}

	public String getDirectory()
	{
		return m_directory;
	}

	public String getFileId()
	{
		return m_fileId;
	}

	/**
	 * @return the creation time of the first volume file, in nanoseconds since the epoch, as far
	 * as the file system records it; 0 if it cannot be read
	 */
	public long getCreationTime()
	{
		final Volume[] volumes = m_volumes;
		if (volumes.length == 0)
			return 0;
		try
		{
			final BasicFileAttributes attributes = Files.readAttributes(volumes[0].m_file.toPath(),
					BasicFileAttributes.class);
			return attributes.creationTime().to(TimeUnit.NANOSECONDS);
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	/**
	 * The number of volumes and the length; access counts and times come from the file tracing
	 * of ThreadedRandomAccessFileStats.
	 */
	public Map<String, Map<String, String>> getStatistics()
	{
		final Map<String, String> file = new LinkedHashMap<String, String>();
		file.put("Volumes", Integer.toString(m_volumes.length));
		file.put("Length", getLength() + " bytes");
		final Map<String, Map<String, String>> statistics = new LinkedHashMap<String, Map<String, String>>();
		statistics.put("Store File", file);
		return statistics;
	}

	/**
	 * Writes go straight to the volume files, so there is nothing to flush unless the file was
	 * opened with auto sync, in which case every flush also forces the data to disk.
	 */
	public void flush() throws IOException
	{
		// Only forced to disk when auto sync is on and the file is writable.
		if (m_autoSync && !m_readOnly)
			sync();
	}

	public void sync() throws IOException
	{
		for (Volume volume : m_volumes)
		{
			synchronized (volume)
			{
				// The lock keeps reads and writes on this volume out while it is forced to
				// storage.
				volume.m_raf.getFD().sync();
			}
		}
	}

	/**
	 * Closes the volume files; later reads and writes fail.
	 */
	public synchronized void close() throws IOException
	{
		closeAll(m_volumes);
	}

	/**
	 * Closes and deletes the volume files.
	 */
	public synchronized void delete() throws IOException
	{
		close();
		// m_volumes still lists the closed volumes, so each file is deleted.
		for (Volume volume : m_volumes)
		{
			// A file that is already gone counts as deleted.
			if (!volume.m_file.delete() && volume.m_file.exists())
				throw new IOException("Could not delete " + volume.m_file);
		}
	}

	private static void closeAll(Volume[] a_volumes) throws IOException
	{
		IOException error = null;
		for (Volume volume : a_volumes)
		{
			try
			{
				if (volume != null)
					volume.m_raf.close();
			}
			catch (IOException e)
			{
				// Closing continues so every volume gets a close attempt; the last error is
				// rethrown.
				error = e;
			}
		}
		if (error != null)
			throw error;
	}

	@Override
	public String toString()
	{
		return m_directory + File.separatorChar + m_fileId + m_extension;
	}
}
