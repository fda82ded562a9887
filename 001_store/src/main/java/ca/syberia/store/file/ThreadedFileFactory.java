/*
 * Opens or creates store files as ThreadedMultiMappedFile instances. FileFactory.DEFAULT selects
 * it when the store.file.factory property is "threaded", which is the default under gcj. Open and
 * create both pass FileStore.DO_AUTO_FILE_SYNC and both go through wrap.
 */
package ca.syberia.store.file;

import ca.syberia.io.ThreadedMultiMappedFile;
import ca.syberia.io.ThreadedRandomAccessFile;
import ca.syberia.io.ThreadedRandomAccessFileStats;
import ca.syberia.store.FileStore;

import java.io.File;
import java.io.IOException;

public class ThreadedFileFactory extends AbstractFileFactory
{

	public ThreadedFileFactory()
	{
	}

	public ThreadedRandomAccessFile open(File a_dir, String[] a_subFileNames, boolean a_isReadOnly) throws IOException
	{
		// Unlike create, open passes the existing subfile names plus two fixed numeric arguments.
		ThreadedRandomAccessFile aRaf = new ThreadedMultiMappedFile(a_dir.getAbsolutePath(), a_subFileNames, 4096 * 4, 4096 * 32, a_isReadOnly, FileStore.DO_AUTO_FILE_SYNC);
		return wrap(aRaf);
	}

	public ThreadedRandomAccessFile create(File a_dir, String a_fileId, long a_storeSize, long a_volumeSize) throws IOException
	{
		ThreadedRandomAccessFile aRaf = new ThreadedMultiMappedFile(a_dir.getAbsolutePath(), a_fileId,  FILE_EXTENSION, a_storeSize, a_volumeSize, FileStore.DO_AUTO_FILE_SYNC);
		return wrap(aRaf);
	}
	
	/**
	 * Adds a ThreadedRandomAccessFileStats decorator only when file tracing is enabled.
	 */
	private ThreadedRandomAccessFile wrap(ThreadedRandomAccessFile a_raf)
	{
		ThreadedRandomAccessFile aFile = a_raf;
		if (DO_FILE_TRACING)
			aFile = new ThreadedRandomAccessFileStats(aFile);
		
		return aFile;
	}
}
