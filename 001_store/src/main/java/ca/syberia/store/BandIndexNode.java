/*
 * Ties a band index to a byte address in an index file and writes it there as an int size prefix
 * followed by the index's own serialized bytes. Nodes order by address, so sorted collections of
 * them follow file position.
 */
package ca.syberia.store;

import ca.syberia.io.IntRandomAccessFile;
import ca.syberia.store.exception.CorruptedStoreException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BandIndexNode implements Comparable<BandIndexNode>
{
	// size prefix written as an int
	private static final int SIZE_OF_INDEX_SIZE = 4;

	private final BandIndex m_index;
	/**
	 * Volatile so that an address set by one thread through setAddress is seen by threads writing
	 * or comparing the node.
	 */
	private volatile int m_address;

	public BandIndexNode(final BandIndex index, final int address)
	{
		m_index = index;
		m_address = address;
	}

	public int getAddress()
	{
		return m_address;
	}

	public void setAddress(final int address)
	{
		m_address = address;
	}

	public BandIndex getIndex()
	{
		return m_index;
	}

	public void write(final IntRandomAccessFile file) throws IOException, CorruptedStoreException
	{
		final byte[] buffer = getNodeAsBytes();

		// Seek and write are paired under the file's lock, so another writer locking the same file
		// cannot move the pointer between them.
		synchronized (file)
		{
			file.seek(m_address);
			file.write(buffer);
		}
	}

	private byte[] getNodeAsBytes() throws IOException, CorruptedStoreException
	{
		final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		final DataOutputStream stream = new DataOutputStream(byteStream);

		// size() includes the 4-byte prefix, so an index reporting 100 bytes is written with a
		// prefix of 104.
		stream.writeInt(size());

		m_index.write(stream);

		return byteStream.toByteArray();
	}

	public int size()
	{
		return m_index.getSize() + SIZE_OF_INDEX_SIZE;
	}

	@Override
	public int compareTo(final BandIndexNode node)
	{
		final int address = node.getAddress();

		if (m_address > address)
		{
			return 1;
		}
		else if (m_address < address)
		{
			return -1;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public String toString()
	{
		return getIndex().getBandId().toString() + " @" + getAddress() + " " + size() + "bytes";
	}

}
