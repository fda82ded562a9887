package ca.syberia.util;

import java.util.Arrays;

/**
 * Wrapper around a byte[] used for packet and disk buffers; the wrapped array is shared, not
 * copied, so callers may read into it directly.
 */
public class ByteArray
{
	private final byte[] m_bytes;

	public ByteArray(byte[] a_bytes)
	{
		m_bytes = a_bytes;
	}

	public byte get(int a_index)
	{
		return m_bytes[a_index];
	}

	/**
	 * @return a copy of a_length bytes starting at a_offset
	 */
	public byte[] get(int a_offset, int a_length)
	{
		// copyOfRange pads with zeros past the end of the array. It throws if a_offset is beyond
		// the length or a_length is negative.
		return Arrays.copyOfRange(m_bytes, a_offset, a_offset + a_length);
	}

	public int getLength()
	{
		return m_bytes.length;
	}

	public byte[] getArray()
	{
		// Returns the wrapped array itself, so writes through it change this ByteArray.
		return m_bytes;
	}
}
