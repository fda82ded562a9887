/*
 * Implements open by file id: it lists the existing subfiles for that id and the .store extension
 * in the directory, then passes them to the subclass's array-based open.
 */
package ca.syberia.store.file;

import ca.syberia.io.MultiMappedFile;
import ca.syberia.io.ThreadedRandomAccessFile;

import java.io.File;
import java.io.IOException;

public abstract class AbstractFileFactory implements FileFactory
{

	public ThreadedRandomAccessFile open(File a_dir, String a_fileId, 
		boolean a_isReadOnly) throws IOException
	{
		String[] aSubFiles = MultiMappedFile.getExistingFileNames(a_dir.getAbsolutePath(), a_fileId, FILE_EXTENSION);
		return open(a_dir, aSubFiles, a_isReadOnly);
	}
}
