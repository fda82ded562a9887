package ca.syberia.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Naming of the volume files of a store.  Volume 1 of fileId "5" is "5.store", volume 2 is
 * "5-1.store", volume 3 "5-2.store" and so on; the volumes are consecutive.
 */
public class MultiMappedFile
{
	private MultiMappedFile()
	{
	}

	/**
	 * @return the names (not paths) of the existing volume files in volume order; empty if the
	 * first volume does not exist
	 */
	public static String[] getExistingFileNames(String a_dir, String a_fileId, String a_extension)
	{
		final List<String> names = new ArrayList<String>();
		// Stops at the first missing volume. If "5-1.store" is missing, "5-2.store" is not listed,
		// and delete leaves it too.
		for (int index = 1; ; index++)
		{
			final String name = getFileName(a_fileId, a_extension, index);
			if (!new File(a_dir, name).isFile())
				break;
			names.add(name);
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * @return true if the first volume file exists
	 */
	public static boolean fileExists(String a_dir, String a_fileId, String a_extension)
	{
		return new File(a_dir, getFileName(a_fileId, a_extension, 1)).isFile();
	}

	/**
	 * Deletes all the existing volume files.
	 */
	public static void delete(String a_dir, String a_fileId, String a_extension)
	{
		for (String name : getExistingFileNames(a_dir, a_fileId, a_extension))
			new File(a_dir, name).delete();
	}

	/**
	 * @param a_index 1-based volume number; 1 (or less) is the first volume
	 * @return the name of that volume file
	 */
	public static String getFileName(String a_fileId, String a_extension, int a_index)
	{
		if (a_index <= 1)
			return a_fileId + a_extension;
		// For example, index 3 of fileId "5" with ".store" gives "5-2.store".
		return a_fileId + '-' + (a_index - 1) + a_extension;
	}

	/**
	 * @return the fileId of a volume file name: the name without its extension and without a
	 * "-N" volume suffix
	 */
	public static String getFileId(String a_volumeFileName)
	{
		final String name = stripExtension(a_volumeFileName);
		final int dash = getSuffixDash(name);
		return dash < 0 ? name : name.substring(0, dash);
	}

	/**
	 * @return the 0-based position of a volume file name among the volumes of its store
	 */
	static int getVolumeIndex(String a_volumeFileName)
	{
		final String name = stripExtension(a_volumeFileName);
		final int dash = getSuffixDash(name);
		// "5-2.store" gives 2 and "5.store" gives 0. Because the suffix has at most 9 digits,
		// parseInt stays within int range.
		return dash < 0 ? 0 : Integer.parseInt(name.substring(dash + 1));
	}

	/**
	 * @return the extension of a volume file name, from its last '.', or "" if it has none
	 */
	static String getExtension(String a_volumeFileName)
	{
		// Drops any directory part, so a path works as well as a bare name.
		final String name = new File(a_volumeFileName).getName();
		final int dot = name.lastIndexOf('.');
		// The dot > 0 test means a name such as ".store" counts as having no extension.
		return dot > 0 ? name.substring(dot) : "";
	}

	private static String stripExtension(String a_volumeFileName)
	{
		final String name = new File(a_volumeFileName).getName();
		return name.substring(0, name.length() - getExtension(name).length());
	}

	/**
	 * @return the position of the '-' of a "-N" volume suffix, or -1 if there is none
	 */
	private static int getSuffixDash(String a_name)
	{
		final int dash = a_name.lastIndexOf('-');
		final String digits = a_name.substring(dash + 1);
		// A dash at position 0 is not a suffix, so "-3" stays a whole fileId. More than 9 digits
		// could overflow an int.
		if (dash <= 0 || digits.isEmpty() || digits.length() > 9)
			return -1;
		for (int i = 0; i < digits.length(); i++)
		{
			if (!Character.isDigit(digits.charAt(i)))
				return -1;
		}
		return dash;
	}
}
