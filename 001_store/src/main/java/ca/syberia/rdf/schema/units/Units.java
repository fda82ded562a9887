package ca.syberia.rdf.schema.units;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

import java.util.Locale;

/**
 * Formats values in the best-fitting multiple of their unit.
 */
public class Units
{
	private static final String[] BYTE_SYMBOLS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
	private static final String[] SI_PREFIXES = {"", "k", "M", "G", "T", "P", "E"};

	private Units()
	{
	}

	/**
	 * The value in the largest multiple of the unit that keeps it at least 1, with the given
	 * number of significant digits (all integer digits are kept): bytes use 1024-based multiples
	 * (1288490189 bytes with 3 digits gives "1.20 GB"), other units SI prefixes before the unit
	 * text. Values below one multiple are printed whole.
	 */
	public static String getBestUnitsString(NmxNumber a_value, NmxField a_unit, int a_digits)
	{
		boolean bytes = a_unit == PredefinedTokens.NMX_UNIT_BYTES;
		double base = bytes ? 1024 : 1000;
		long value = a_value.longValue();
		double scaled = value;
		int exponent = 0;
		// Caps the exponent at the last symbol so the index stays inside both arrays.
		while (Math.abs(scaled) >= base && exponent < BYTE_SYMBOLS.length - 1) {
			scaled /= base;
			exponent++;
		}
		// Other units put the prefix directly before the unit's text.
		String symbol = bytes ? BYTE_SYMBOLS[exponent] : SI_PREFIXES[exponent] + a_unit;
		// A value below one multiple, such as 999 bytes, prints as a whole number with no
		// decimals.
		if (exponent == 0)
			return value + " " + symbol;
		// With 3 digits, a scaled value of 1.2 has 1 integer digit and gets 2 decimals, while
		// 123.4 gets 0.
		int integerDigits = Math.abs(scaled) < 10 ? 1 : Math.abs(scaled) < 100 ? 2 : 3;
		int decimals = Math.max(0, a_digits - integerDigits);
		// Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
		return String.format(Locale.ROOT, "%." + decimals + "f %s", scaled, symbol);
	}
}
