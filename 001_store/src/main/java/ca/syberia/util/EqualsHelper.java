package ca.syberia.util;

import java.util.Objects;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class EqualsHelper
{
	private EqualsHelper()
	{
	}

	/**
	 * @return true if both are null or a_a.equals(a_b)
	 */
	public static boolean equalsCheckingNull(Object a_a, Object a_b)
	{
		return Objects.equals(a_a, a_b);
	}

	/**
	 * Compares a_length bytes of a_a from a_aOffset with those of a_b from a_bOffset; a range
	 * running past either array is unequal.
	 */
	public static boolean equals(byte[] a_a, int a_aOffset, byte[] a_b, int a_bOffset, int a_length)
	{
		// A zero a_length inside both arrays compares nothing and gives true.
		if (a_aOffset < 0 || a_bOffset < 0 || a_aOffset + a_length > a_a.length || a_bOffset + a_length > a_b.length)
		{
			return false;
		}
		// Stops at the first differing byte.
		for (int i = 0; i < a_length; i++)
		{
			if (a_a[a_aOffset + i] != a_b[a_bOffset + i])
			{
				return false;
			}
		}
		return true;
	}
}
