/*
 * Lets stream-based code read a RandomAccessIF from its pointer to its reported size. Reads
 * advance the file's own pointer. close is the inherited no-op, so the file stays open.
 */
package ca.syberia.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream reading a RandomAccessIF from its current pointer to its end.
 */
public class RandomAccess2InputStreamAdapter extends InputStream
{
	private final RandomAccessIF m_file;

	public RandomAccess2InputStreamAdapter(RandomAccessIF a_file)
	{
		m_file = a_file;
	}

	@Override
	public int read() throws IOException
	{
		return available() > 0 ? m_file.readUnsignedByte() : -1;
	}

	@Override
	public int read(byte[] a_bytes, int a_offset, int a_length) throws IOException
	{
		if (a_length == 0)
			return 0;
		// Never reads past the reported size; at or past the end the result is -1.
		final int length = Math.min(a_length, available());
		if (length <= 0)
			return -1;
		m_file.readFully(a_bytes, a_offset, length);
		return length;
	}

	@Override
	public int available() throws IOException
	{
		// Clipped to 0 through Integer.MAX_VALUE, so a pointer past the end gives 0 and a file
		// over 2 GB still reports a valid int.
		return (int) Math.max(0, Math.min(Integer.MAX_VALUE, m_file.getSize() - m_file.getPointer()));
	}
}
