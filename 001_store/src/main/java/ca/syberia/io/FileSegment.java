/*
 * Serves one fixed-size slice of a ThreadedRandomAccessFile as a DataInput and DataOutput with its
 * own int file pointer. Each read or write turns the pointer into an absolute file offset (segment
 * start plus pointer), checks it against the segment length and goes straight to the file, so
 * nothing is buffered here. Multi-byte values are big-endian and pass through one 8-byte scratch
 * array, so two threads must not use one object without locking.
 */
package ca.syberia.io;

import ca.syberia.util.BigEndian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A Segment reading and writing straight through to its store file, so every Segment object of
 * the same id sees the same bytes.  The file pointer is its own; callers sharing one object
 * synchronize on it.
 */
final class FileSegment implements Segment
{
	private final ThreadedRandomAccessFile m_file;
	private final int m_segmentId;
	private final long m_address;
	private final int m_size;
	private final int m_copyBufferSize;
	/**
	 * Used by every primitive read and write; its content is only valid until the next such call.
	 */
	private final byte[] m_scratch = new byte[8];
	/**
	 * Relative to the segment start; seek may set it past the end, after which reads return -1 or
	 * throw and writes throw.
	 */
	private int m_pointer;

	FileSegment(ThreadedRandomAccessFile a_file, int a_segmentId, int a_size, int a_copyBufferSize)
	{
		m_file = a_file;
		m_segmentId = a_segmentId;
		// Segments lie back to back at multiples of their size. The long cast keeps large ids from
		// overflowing: id 40000 with 65536-byte segments gives 2,621,440,000, above
		// Integer.MAX_VALUE.
		m_address = (long) a_segmentId * a_size;
		m_size = a_size;
		m_copyBufferSize = a_copyBufferSize;
	}

	public int getSegmentId()
	{
		return m_segmentId;
	}

	public long getAddress()
	{
		return m_address;
	}

	public int getLength()
	{
		return m_size;
	}

	public int getPointer()
	{
		return m_pointer;
	}

	/**
	 * Only negative offsets are rejected here; the upper bound is checked by each read or write.
	 */
	public void seek(int a_address) throws IOException
	{
		if (a_address < 0)
			throw new IOException("Negative seek " + a_address + " in " + this);
		m_pointer = a_address;
	}

	/**
	 * Offsets above Integer.MAX_VALUE are rejected before the narrowing cast, which would wrap
	 * them to a wrong value.
	 */
	public void seek(long a_address) throws IOException
	{
		if (a_address > Integer.MAX_VALUE)
			throw new IOException("Seek " + a_address + " beyond " + this);
		seek((int) a_address);
	}

	public void flush() throws IOException
	{
		m_file.flush();
	}

	/**
	 * Copies from the start of the source, not from its pointer, in chunks of at most
	 * m_copyBufferSize bytes. It writes by absolute address, so this segment's pointer does not
	 * move. For example, 10000 bytes with a 4096-byte buffer go as 4096, 4096 and 1808. The
	 * finally block puts the source pointer back even when a read or write fails.
	 */
	public void copyFrom(Segment a_source) throws IOException
	{
		final int length = Math.min(m_size, a_source.getLength());
		final byte[] buffer = new byte[Math.min(length, m_copyBufferSize)];
		final int sourcePointer = a_source.getPointer();
		try
		{
			a_source.seek(0);
			for (int done = 0; done < length; done += buffer.length)
			{
				final int chunk = Math.min(buffer.length, length - done);
				a_source.readFully(buffer, 0, chunk);
				m_file.write(m_address + done, buffer, 0, chunk);
			}
		}
		finally
		{
			a_source.seek(sourcePointer);
		}
	}

	public int read(byte[] a_bytes, int a_offset, int a_length) throws IOException
	{
		if (a_length == 0)
			return 0;
		// Clips the request to what is left, so a read at the end returns fewer bytes, as
		// RandomAccessFile.read does.
		final int length = Math.min(a_length, m_size - m_pointer);
		if (length <= 0)
			return -1;
		final int read = m_file.read(m_address + m_pointer, a_bytes, a_offset, length);
		// The pointer only moves by the count the file actually returned.
		if (read > 0)
			m_pointer += read;
		return read;
	}

	public void readFully(byte[] a_bytes) throws IOException
	{
		readFully(a_bytes, 0, a_bytes.length);
	}

	public void readFully(byte[] a_bytes, int a_offset, int a_length) throws IOException
	{
		// All or nothing: a request past the segment end and a short read from the file both
		// throw, and the pointer then stays where it was.
		if (a_length > m_size - m_pointer || m_file.read(m_address + m_pointer, a_bytes, a_offset, a_length) < a_length)
			throw new EOFException("Reading " + a_length + " bytes @" + m_pointer + " beyond the end of " + this);
		m_pointer += a_length;
	}

	private byte[] readScratch(int a_length) throws IOException
	{
		readFully(m_scratch, 0, a_length);
		return m_scratch;
	}

	public int skipBytes(int a_count)
	{
		// Never moves backwards or past the end; a negative count skips 0.
		final int skipped = Math.max(0, Math.min(a_count, m_size - m_pointer));
		m_pointer += skipped;
		return skipped;
	}

	public boolean readBoolean() throws IOException
	{
		return readByte() != 0;
	}

	public byte readByte() throws IOException
	{
		return readScratch(1)[0];
	}

	public int readUnsignedByte() throws IOException
	{
		return readByte() & 0xFF;
	}

	public short readShort() throws IOException
	{
		// The cast restores the sign: bytes FF FE give 65534, which becomes -2.
		return (short) readUnsignedShort();
	}

	public int readUnsignedShort() throws IOException
	{
		final byte[] b = readScratch(2);
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}

	public char readChar() throws IOException
	{
		return (char) readUnsignedShort();
	}

	public int readInt() throws IOException
	{
		return BigEndian.readInt(readScratch(4), 0);
	}

	public long readLong() throws IOException
	{
		return BigEndian.readLong(readScratch(8), 0);
	}

	public float readFloat() throws IOException
	{
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException
	{
		return Double.longBitsToDouble(readLong());
	}

	public String readLine() throws IOException
	{
		// Null only when already at the end; an empty line returns "".
		if (m_pointer >= m_size)
			return null;
		final StringBuilder line = new StringBuilder();
		while (m_pointer < m_size)
		{
			final int c = readUnsignedByte();
			if (c == '\n')
				break;
			if (c == '\r')
			{
				// A lone '\r' also ends the line; the byte read after it is given back by stepping
				// the pointer back when it is not '\n'.
				if (m_pointer < m_size && readUnsignedByte() != '\n')
					m_pointer--;
				break;
			}
			// Each byte becomes the char of the same value, as in ISO-8859-1.
			line.append((char) c);
		}
		return line.toString();
	}

	public String readUTF() throws IOException
	{
		// DataInputStream.readUTF reads the length and text through this object's DataInput
		// methods, so it moves the pointer and fails at the segment end like any other read.
		return DataInputStream.readUTF(this);
	}

	public void write(int a_byte) throws IOException
	{
		m_scratch[0] = (byte) a_byte;
		write(m_scratch, 0, 1);
	}

	public void write(byte[] a_bytes) throws IOException
	{
		write(a_bytes, 0, a_bytes.length);
	}

	public void write(byte[] a_bytes, int a_offset, int a_length) throws IOException
	{
		// A write that does not fit is refused before the file is touched, so no partial data is
		// written.
		if (a_length > m_size - m_pointer)
			throw new EOFException("Writing " + a_length + " bytes @" + m_pointer + " beyond the end of " + this);
		m_file.write(m_address + m_pointer, a_bytes, a_offset, a_length);
		m_pointer += a_length;
	}

	public void writeBoolean(boolean a_value) throws IOException
	{
		write(a_value ? 1 : 0);
	}

	public void writeByte(int a_value) throws IOException
	{
		write(a_value);
	}

	public void writeShort(int a_value) throws IOException
	{
		m_scratch[0] = (byte) (a_value >>> 8);
		m_scratch[1] = (byte) a_value;
		write(m_scratch, 0, 2);
	}

	public void writeChar(int a_value) throws IOException
	{
		writeShort(a_value);
	}

	public void writeInt(int a_value) throws IOException
	{
		BigEndian.writeInt(m_scratch, 0, a_value);
		write(m_scratch, 0, 4);
	}

	public void writeLong(long a_value) throws IOException
	{
		BigEndian.writeLong(m_scratch, 0, a_value);
		write(m_scratch, 0, 8);
	}

	public void writeFloat(float a_value) throws IOException
	{
		writeInt(Float.floatToIntBits(a_value));
	}

	public void writeDouble(double a_value) throws IOException
	{
		writeLong(Double.doubleToLongBits(a_value));
	}

	public void writeBytes(String a_text) throws IOException
	{
		// Keeps only the low 8 bits of each char, as DataOutput.writeBytes does.
		final byte[] bytes = new byte[a_text.length()];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) a_text.charAt(i);
		write(bytes);
	}

	public void writeChars(String a_text) throws IOException
	{
		for (int i = 0; i < a_text.length(); i++)
			writeChar(a_text.charAt(i));
	}

	public void writeUTF(String a_text) throws IOException
	{
		// Encodes into memory first, so the 2-byte length and the text go out in one write: a
		// string that does not fit fails before any of its bytes land.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(a_text.length() + 2);
		new DataOutputStream(bytes).writeUTF(a_text);
		write(bytes.toByteArray());
	}

	@Override
	public String toString()
	{
		return "Segment #" + m_segmentId + " @" + m_address;
	}
}
