package ca.syberia.util;

/**
 * System property readers; a missing or unusable value gives the default (with a warning when the
 * value was unusable).
 */
public final class PropertyHelper
{
	private PropertyHelper()
	{
	}

	public static int getIntegerProperty(String a_name, int a_defaultValue)
	{
		final String value = System.getProperty(a_name);
		if (value == null)
		{
			return a_defaultValue;
		}
		try
		{
			// Trimmed, so " 42 " reads as 42.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			Log.warning(PropertyHelper.class.getSimpleName(), 1, "Property " + a_name + "=" + value + " is not an integer, using " + a_defaultValue);
			return a_defaultValue;
		}
	}

	public static int getStrictlyPositiveIntegerProperty(String a_name, int a_defaultValue)
	{
		// Also returns the default when it is not positive itself; "0" or "-3" logs a warning and
		// gives a_defaultValue.
		final int value = getIntegerProperty(a_name, a_defaultValue);
		if (value > 0)
		{
			return value;
		}
		Log.warning(PropertyHelper.class.getSimpleName(), 2, "Property " + a_name + "=" + value + " must be > 0, using " + a_defaultValue);
		return a_defaultValue;
	}
}
