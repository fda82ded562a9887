/*
 * Opens or creates store files as ConcurrentMultiMappedFile instances, using the directory's
 * absolute path. FileFactory.DEFAULT selects this factory unless the threaded one is chosen.
 */
package ca.syberia.store.file;

import ca.syberia.io.ConcurrentMultiMappedFile;
import ca.syberia.io.ThreadedRandomAccessFile;
import ca.syberia.io.ThreadedRandomAccessFileStats;

import java.io.File;
import java.io.IOException;

public class ConcurrentFileFactory extends AbstractFileFactory
{

	public ThreadedRandomAccessFile open(File a_dir, String[] a_subFileNames, boolean a_isReadOnly) throws IOException
	{
		return wrap(new ConcurrentMultiMappedFile(a_dir.getAbsolutePath(), a_subFileNames,  a_isReadOnly));
	}

	public ThreadedRandomAccessFile create(File a_dir, String a_fileId, long a_storeSize, long a_volumeSize) throws IOException
	{
		return wrap(new ConcurrentMultiMappedFile(a_dir.getAbsolutePath(), a_fileId,  FileFactory.FILE_EXTENSION, a_storeSize, a_volumeSize));
	}

	/**
	 * When the file.tracing property is nonzero, the file is wrapped in a
	 * ThreadedRandomAccessFileStats decorator; otherwise it is returned unchanged.
	 */
	private ThreadedRandomAccessFile wrap(ThreadedRandomAccessFile a_raf)
	{
		ThreadedRandomAccessFile aFile = a_raf;
		if (FileFactory.DO_FILE_TRACING)
			aFile = new ThreadedRandomAccessFileStats(aFile);
		
		return aFile;
	}
}
