package ca.syberia.io;

import ca.syberia.util.EqualsHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for the 4-byte ASCII start ids ("CHTB", "CLUS", "CSTB", "FREE", ...) found at the start
 * of segments and records.
 */
public class Header
{
	/** Length of a start id in bytes. */
	public static final int LENGTH = 4;

	/**
	 * The bytes as a printable String: printable ASCII is kept, any other byte is shown as \xNN.
	 */
	public static String makeString(byte[] a_bytes)
	{
		return a_bytes == null ? "null" : makeString(a_bytes, 0, a_bytes.length);
	}

	/**
	 * a_length bytes from a_offset as a printable String.  The range is clipped to the array, since
	 * this mostly runs while reporting corrupt data.
	 */
	public static String makeString(byte[] a_bytes, int a_offset, int a_length)
	{
		if (a_bytes == null)
			return "null";
		final int start = Math.max(0, a_offset);
		// For example, an offset of -2 and a length of 5 give start 0 and end 3, clipped to the
		// array length.
		final int end = Math.min(a_bytes.length, a_offset + Math.max(0, a_length));
		final StringBuilder result = new StringBuilder();
		for (int i = start; i < end; i++)
		{
			final int b = a_bytes[i] & 0xFF;
			// Only 32 to 126 are printed as they are. DEL and any byte of 128 or more are escaped,
			// so 0x0A shows as \x0A.
			if (b >= 32 && b < 127)
				result.append((char) b);
			else
				result.append(String.format("\\x%02X", b));
		}
		return result.toString();
	}

	/**
	 * Reads a_length bytes at the current position of the segment as a printable String.
	 */
	public static String readString(Segment a_segment, int a_length) throws IOException
	{
		final byte[] bytes = new byte[a_length];
		a_segment.readFully(bytes);
		return makeString(bytes);
	}

	/**
	 * @return the index of the id in a_ids that a_header starts with, or -1 if none matches
	 */
	public static int whichID(byte[] a_header, byte[][] a_ids)
	{
		if (a_header == null)
			return -1;
		for (int i = 0; i < a_ids.length; i++)
		{
			// The first id in a_ids that matches wins, so the order of a_ids decides between ids
			// that share a prefix.
			if (EqualsHelper.equals(a_header, 0, a_ids[i], 0, a_ids[i].length))
				return i;
		}
		return -1;
	}

	/**
	 * Reads the header at the current position of the segment.
	 *
	 * @return the index of the matching id in a_ids, or -1 if none matches
	 */
	public static int whichID(Segment a_segment, String[] a_ids) throws IOException
	{
		final byte[][] ids = new byte[a_ids.length][];
		int length = 0;
		for (int i = 0; i < ids.length; i++)
		{
			// ISO-8859-1 gives one byte per char.
			ids[i] = a_ids[i].getBytes(StandardCharsets.ISO_8859_1);
			length = Math.max(length, ids[i].length);
		}
		// Reads as many bytes as the longest id, so the segment pointer moves by that amount even
		// when nothing matches.
		final byte[] header = new byte[length];
		a_segment.readFully(header);
		return whichID(header, ids);
	}
}
