package ca.syberia.io;

import java.io.IOException;

/**
 * The store file over its volume files, with default buffer sizes and no sync on flush.  Like
 * every ThreadedRandomAccessFile it may be used by many threads at once.
 */
public class ConcurrentMultiMappedFile extends ThreadedRandomAccessFile
{
	/**
	 * Opens existing volume files, in any order.
	 */
	public ConcurrentMultiMappedFile(String a_dir, String[] a_subFileNames, boolean a_readOnly) throws IOException
	{
		// Uses the default read and write buffer sizes. The volume order comes from the file
		// names, not from the order of a_subFileNames.
		super(a_dir, a_subFileNames, DEFAULT_WRITE_BUFFER_SIZE, DEFAULT_READ_BUFFER_SIZE, a_readOnly, false);
	}

	/**
	 * Creates the volume files of a new store of a_storeSize bytes in volumes of a_volumeSize
	 * bytes.
	 */
	public ConcurrentMultiMappedFile(String a_dir, String a_fileId, String a_extension, long a_storeSize,
			long a_volumeSize) throws IOException
	{
		// Creates a new store, unlike the constructor above, which opens existing volume files.
		super(a_dir, a_fileId, a_extension, a_storeSize, a_volumeSize, false);
	}
}
