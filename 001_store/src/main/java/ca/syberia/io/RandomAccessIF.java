package ca.syberia.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A random-access file with long offsets, read and written through DataInput and DataOutput at
 * its file pointer.
 */
public interface RandomAccessIF extends DataInput, DataOutput
{
	/**
	 * @return the size in bytes
	 */
	long getSize() throws IOException;

	/**
	 * The byte offset at which the next read or write happens.
	 */
	long getPointer() throws IOException;

	void seek(long a_address) throws IOException;

	/**
	 * Flushes buffered writes.
	 */
	void flush() throws IOException;
}
