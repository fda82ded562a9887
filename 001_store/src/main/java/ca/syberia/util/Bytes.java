/*
 * Converts byte counts to and from 1024-based units by multiplying or dividing by fixed factors.
 * Multiplications are unchecked, so a result past Long.MAX_VALUE wraps.
 */
package ca.syberia.util;

/**
 * Byte size units, 1024-based (1 MB = 1048576 bytes).
 */
public final class Bytes
{
	private static final long KILOBYTE = 1024L;
	private static final long MEGABYTE = KILOBYTE * KILOBYTE;
	private static final long GIGABYTE = MEGABYTE * KILOBYTE;

	private Bytes()
	{
	}

	public static long kilobytesToBytes(long a_kilobytes)
	{
		return a_kilobytes * KILOBYTE;
	}

	public static long megabytesToBytes(long a_megabytes)
	{
		return a_megabytes * MEGABYTE;
	}

	public static long gigabytesToBytes(long a_gigabytes)
	{
		return a_gigabytes * GIGABYTE;
	}

	/**
	 * Whole megabytes, rounded down.
	 */
	public static long bytesToMegabytes(long a_bytes)
	{
		// Integer division truncates, so 1048575 bytes gives 0.
		return a_bytes / MEGABYTE;
	}
}
