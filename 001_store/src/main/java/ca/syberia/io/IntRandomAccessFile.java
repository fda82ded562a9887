package ca.syberia.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A random-access file addressed by int offsets, read and written through DataInput and
 * DataOutput at its file pointer.
 */
public interface IntRandomAccessFile extends DataInput, DataOutput
{
	/**
	 * Moves the file pointer to a_address.
	 */
	void seek(int a_address) throws IOException;

	/**
	 * The offset from the start at which the next read or write happens.
	 */
	int getPointer() throws IOException;

	/**
	 * @return the length in bytes
	 */
	int getLength();

	/**
	 * Reads up to a_length bytes, as RandomAccessFile.read does.
	 *
	 * @return the number of bytes read, or -1 at the end of the file
	 */
	int read(byte[] a_bytes, int a_offset, int a_length) throws IOException;

	/**
	 * Flushes buffered writes.
	 */
	void flush() throws IOException;
}
