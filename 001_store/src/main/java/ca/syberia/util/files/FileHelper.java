package ca.syberia.util.files;

import java.io.File;
import java.nio.file.Files;

public final class FileHelper
{
	private FileHelper()
	{
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 *
	 * @return true if a_file no longer exists
	 */
	public static boolean deleteFile(File a_file)
	{
		// A link is deleted itself, never what it points to.
		final File[] children = Files.isSymbolicLink(a_file.toPath()) ? null : a_file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				// Failures on children are ignored; the parent's delete then fails if anything is
				// left.
				deleteFile(child);
			}
		}
		// Also true when a_file was already gone or deleted by someone else meanwhile.
		return a_file.delete() || !a_file.exists();
	}

	/**
	 * @return the size in bytes of the partition holding a_path, or -1 if it cannot be determined
	 */
	public static long getTotalSpace(String a_path)
	{
		final long totalSpace = new File(a_path).getTotalSpace();
		// File.getTotalSpace returns 0 when the path names no partition.
		return totalSpace > 0 ? totalSpace : -1;
	}
}
