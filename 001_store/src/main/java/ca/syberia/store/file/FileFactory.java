package ca.syberia.store.file;

import ca.syberia.io.ThreadedRandomAccessFile;
import ca.syberia.util.PlatformHelper;
import ca.syberia.util.PropertyHelper;

import java.io.File;
import java.io.IOException;

public interface FileFactory
{
	public static final String FILE_EXTENSION = ".store";
	
	/**
	 * Read once when the interface loads; tracing turns on when the property "file.tracing" is set
	 * to a non-zero integer.
	 */
	public static final boolean DO_FILE_TRACING = PropertyHelper.getIntegerProperty("file.tracing", 0) != 0;

	public static final String THREADED = "threaded";
	public static final String CONCURRENT = "concurrent";

	// the threaded factory is the default under gcj, otherwise the concurrent one
	public static final FileFactory DEFAULT = System.getProperty("store.file.factory",
		PlatformHelper.isGcj() ? THREADED : CONCURRENT).equals(THREADED) ? new ThreadedFileFactory() : new ConcurrentFileFactory();

/**
 * Opens an existing file with the fileId in the directory.  If
 * fileId is "5", then a file "blah/5.store" is opened and possibly "blah/5-1.store",
 * "blah/5-2.store" etc
 * 
 * @param a_dir directory of the file
 * @param a_fileId fileId of the file
 * @param a_isReadOnly  true if the file is to be open in readonly mode
 * @return ThreadedRandomAcceessFile suitable for a FileStore
 * @throws IOException
 */
	public ThreadedRandomAccessFile open(File a_dir, String a_fileId, 
		boolean a_isReadOnly) throws IOException;

	/**
	 * Opens a set of files.  The first file contained in the array is the 
	 * first subfile that is opened.  This first file can look like "XXXX.store"
	 * or "XXXX-1.store" in a multi-mapped environment.  
	 * 
	 * @param a_dir directory of the file
	 * @param a_subFileNames list of file names, typically the first
	 * one will look like "XXXX.store" and the second "XXXX-1.store"
	 * @param a_isReadOnly if true, the output is in readonly mode
	 * @return ThreadedRandomAccessFile suitable for a fileStore
	 * @throws IOException if anything goes wrong
	 */
	public ThreadedRandomAccessFile open(File a_dir, String[] a_subFileNames, boolean a_isReadOnly) throws IOException;
	
	/**
	 * Creates a new file called "fileId.store".  This will be a multi-mapped file and if
	 * a_storeSize > a_volumeSize, then names like "fileId-1.store", "fileId-2.store" will
	 * exist. 
	 * 
	 * @param a_dir directory of the file
	 * @param a_fileId Starting file for the output
	 * @return ThreadedRandomAccessFile suitable for a fileStore
	 * @throws IOException if anything goes wrong
	 */
	public  ThreadedRandomAccessFile create(File a_dir, String a_fileId, long a_storeSize, long a_volumeSize) throws IOException;

}
