package ca.syberia.packet.block;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;

import java.util.NoSuchElementException;

/**
 * Walks the NP packets in a raw block of store data. Packets lie back to back, with padding,
 * headers or damaged data in between that is skipped by scanning for the next packet start whose
 * size fits in the block; a packet cut off by the end of the block is left for the next block.
 */
public class NpDataBlock
{
	private final byte[] m_block;
	private final ByteArray m_buffer;
	private int m_nextOffset = 0;
	private int m_endOfLastValidPacket = 0;

	public NpDataBlock(final byte[] a_block)
	{
		m_block = a_block;
		m_buffer = new ByteArray(a_block);
	}

	/**
	 * Moves on to the next packet start, if any.
	 */
	public boolean hasNextPacket()
	{
		// At least MIN_SIZE bytes must remain. This also keeps the two byte check in isPacketStart
		// inside the block.
		while (m_nextOffset + NpPacketFactory.MIN_SIZE <= m_block.length)
		{
			if (isPacketStart(m_nextOffset))
			{
				return true;
			}
			m_nextOffset++;
		}
		return false;
	}

	/**
	 * Decodes the next packet and moves past it. If it cannot be decoded (NPException) the walk
	 * moves on by one byte only, so the next call finds the next packet.
	 */
	public NPPacket getNextNpPacket()
	{
		if (!hasNextPacket())
		{
			throw new NoSuchElementException("No more packets in the block");
		}
		final int offset = m_nextOffset;
		// Set before decoding: if create throws, the next search starts one byte further on
		// instead of at the same offset again.
		m_nextOffset = offset + 1;
		final NPPacket packet = NpPacketFactory.instance().create(m_buffer, offset);
		// On success, the walk jumps over the whole packet.
		m_nextOffset = offset + packet.getSize();
		m_endOfLastValidPacket = m_nextOffset;
		return packet;
	}

	/**
	 * Offset in the block of the next packet (or of the next byte to look at).
	 */
	public int getNextOffset()
	{
		return m_nextOffset;
	}

	/**
	 * Offset just past the last packet decoded (0 if none was).
	 */
	public int getOffsetToEndOfLastValidPacket()
	{
		return m_endOfLastValidPacket;
	}

	private boolean isPacketStart(final int a_offset)
	{
		if (!NpPacketFactory.isKnownNp(m_block[a_offset], m_block[a_offset + 1]))
		{
			return false;
		}
		try
		{
			// A start whose size runs past the end of the block is not taken as a packet here, and
			// scanning goes on past it.
			return NpPacketFactory.getSize(m_buffer, a_offset) <= m_block.length - a_offset;
		}
		catch (final NPException e)
		{
			// a size below the smallest packet
			return false;
		}
	}
}
