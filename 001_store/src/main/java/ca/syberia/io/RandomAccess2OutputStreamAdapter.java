/*
 * Lets stream-based code write into a RandomAccessIF at its pointer, moving that pointer; close is
 * the inherited no-op, so the file stays open.
 */
package ca.syberia.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream writing to a RandomAccessIF at its current pointer.
 */
public class RandomAccess2OutputStreamAdapter extends OutputStream
{
	private final RandomAccessIF m_file;

	public RandomAccess2OutputStreamAdapter(RandomAccessIF a_file)
	{
		m_file = a_file;
	}

	@Override
	public void write(int a_byte) throws IOException
	{
		// writeByte keeps only the low 8 bits, as OutputStream.write(int) requires.
		m_file.writeByte(a_byte);
	}

	@Override
	public void write(byte[] a_bytes, int a_offset, int a_length) throws IOException
	{
		m_file.write(a_bytes, a_offset, a_length);
	}

	@Override
	public void flush() throws IOException
	{
		m_file.flush();
	}
}
