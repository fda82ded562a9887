/*
 * Reads and writes ints and longs most significant byte first at a given offset, with no bounds
 * check beyond Java's own. A long is split into two ints, high half first, so longs and ints share
 * one layout.
 */
package ca.syberia.util;

/**
 * Big-endian (network order) encoding of primitives in byte arrays, as used by every on-disk
 * header.
 */
public final class BigEndian
{
	private BigEndian()
	{
	}

	public static int readInt(byte[] a_buffer, int a_offset)
	{
		// Masking with 0xFF stops sign extension: byte 0x80 would otherwise become 0xFFFFFF80 and
		// spoil the higher bytes.
		return ((a_buffer[a_offset] & 0xFF) << 24) | ((a_buffer[a_offset + 1] & 0xFF) << 16)
				| ((a_buffer[a_offset + 2] & 0xFF) << 8) | (a_buffer[a_offset + 3] & 0xFF);
	}

	public static long readLong(byte[] a_buffer, int a_offset)
	{
		// The low int is masked to 32 bits so a negative low half cannot fill the high half with
		// ones.
		return ((long) readInt(a_buffer, a_offset) << 32) | (readInt(a_buffer, a_offset + 4) & 0xFFFFFFFFL);
	}

	public static long readLong(ByteArray a_buffer, int a_offset)
	{
		return readLong(a_buffer.getArray(), a_offset);
	}

	public static void writeInt(byte[] a_buffer, int a_offset, int a_value)
	{
		// Writing 0x01020304 gives bytes 01 02 03 04.
		a_buffer[a_offset] = (byte) (a_value >>> 24);
		a_buffer[a_offset + 1] = (byte) (a_value >>> 16);
		a_buffer[a_offset + 2] = (byte) (a_value >>> 8);
		a_buffer[a_offset + 3] = (byte) a_value;
	}

	public static void writeLong(byte[] a_buffer, int a_offset, long a_value)
	{
		writeInt(a_buffer, a_offset, (int) (a_value >>> 32));
		writeInt(a_buffer, a_offset + 4, (int) a_value);
	}
}
