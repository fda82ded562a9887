package ca.syberia.util;

import java.util.Collection;

public final class StringHelper
{
	private StringHelper()
	{
	}

	/**
	 * Joins the toString() of each item with a_separator between them.
	 */
	public static String join(String a_separator, Collection<?> a_items)
	{
		// A null item is appended as "null".
		final StringBuilder result = new StringBuilder();
		for (Object item : a_items)
		{
			if (result.length() > 0)
			{
				result.append(a_separator);
			}
			result.append(item);
		}
		return result.toString();
	}

	/**
	 * Left-pads with a_padChar to at least a_length characters; longer strings are kept whole.
	 */
	public static String padStartToLength(String a_s, int a_length, char a_padChar)
	{
		// Example: ("7", 3, '0') gives "007", and ("1234", 3, '0') stays "1234".
		final StringBuilder result = new StringBuilder(Math.max(a_length, a_s.length()));
		for (int i = a_s.length(); i < a_length; i++)
		{
			result.append(a_padChar);
		}
		return result.append(a_s).toString();
	}

	/**
	 * Right-pads with a_padChar, or truncates, to exactly a_length characters (for columns).
	 */
	public static String padToFixedLength(String a_s, int a_length, char a_padChar)
	{
		if (a_s.length() >= a_length)
		{
			// Example: ("abcdef", 4, ' ') gives "abcd"; ("ab", 4, '.') gives "ab..".
			return a_s.substring(0, a_length);
		}
		final StringBuilder result = new StringBuilder(a_length).append(a_s);
		while (result.length() < a_length)
		{
			result.append(a_padChar);
		}
		return result.toString();
	}
}
