package ca.syberia.util;

/**
 * Little-endian (least significant byte first) encoding of primitives in byte arrays.
 */
public final class LittleEndian
{
	private LittleEndian()
	{
	}

	public static void writeShort(byte[] a_buffer, int a_offset, short a_value)
	{
		// The low byte goes first: 0x1234 at offset 4 stores 0x34 in [4] and 0x12 in [5]; both
		// indexes must be in range.
		a_buffer[a_offset] = (byte) a_value;
		a_buffer[a_offset + 1] = (byte) (a_value >>> 8);
	}
}
