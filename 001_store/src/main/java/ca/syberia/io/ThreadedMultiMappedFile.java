package ca.syberia.io;

import java.io.IOException;

/**
 * The store file over its volume files "&lt;fileId&gt;.store", "&lt;fileId&gt;-1.store", ... (see
 * {@link MultiMappedFile}), with configurable buffer sizes and optional sync on every flush.
 */
public class ThreadedMultiMappedFile extends ThreadedRandomAccessFile
{
	/**
	 * Opens existing volume files, in any order.
	 */
	public ThreadedMultiMappedFile(String a_dir, String[] a_subFileNames, boolean a_readOnly) throws IOException
	{
		this(a_dir, a_subFileNames, DEFAULT_WRITE_BUFFER_SIZE, DEFAULT_READ_BUFFER_SIZE, a_readOnly, false);
	}

	/**
	 * Opens existing volume files.
	 *
	 * @param a_writeBufferSize bytes of the buffer for bulk writes and segment copies
	 * @param a_readBufferSize bytes of the buffer for bulk reads and transfers
	 * @param a_autoSync if true, every flush forces the data to disk
	 */
	public ThreadedMultiMappedFile(String a_dir, String[] a_subFileNames, int a_writeBufferSize, int a_readBufferSize,
			boolean a_readOnly, boolean a_autoSync) throws IOException
	{
		super(a_dir, a_subFileNames, a_writeBufferSize, a_readBufferSize, a_readOnly, a_autoSync);
	}

	/**
	 * Creates the volume files of a new store of a_storeSize bytes in volumes of a_volumeSize
	 * bytes.
	 */
	public ThreadedMultiMappedFile(String a_dir, String a_fileId, String a_extension, long a_storeSize,
			long a_volumeSize, boolean a_autoSync) throws IOException
	{
		super(a_dir, a_fileId, a_extension, a_storeSize, a_volumeSize, a_autoSync);
	}

	/**
	 * Opens the existing volume files of a_fileId for reading and writing.
	 */
	public ThreadedMultiMappedFile(String a_dir, String a_fileId, String a_extension) throws IOException
	{
		// Opens for reading and writing; the volume names are found on disk.
		this(a_dir, MultiMappedFile.getExistingFileNames(a_dir, a_fileId, a_extension), false);
	}

	/**
	 * Copies a_numBytes from a_source at a_sourceAddress to this file at a_destAddress, stopping
	 * early at the end of the source.
	 *
	 * @return the number of bytes copied
	 */
	public long transferFrom(ThreadedMultiMappedFile a_source, long a_sourceAddress, long a_destAddress,
			long a_numBytes) throws IOException
	{
		// Copies go through a buffer of the read buffer size, one chunk per iteration.
		final byte[] buffer = new byte[getReadBufferSize()];
		long done = 0;
		while (done < a_numBytes)
		{
			final int read = a_source.read(a_sourceAddress + done, buffer, 0,
					(int) Math.min(buffer.length, a_numBytes - done));
			// A short read is still written. The next read at the source end returns -1 and ends
			// the loop.
			if (read < 0)
				break;
			write(a_destAddress + done, buffer, 0, read);
			done += read;
		}
		return done;
	}
}
