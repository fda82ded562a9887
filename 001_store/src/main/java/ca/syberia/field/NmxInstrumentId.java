package ca.syberia.field;

import java.io.File;

/**
 * NMX instrument id, parsed from names such as store file names.
 */
public class NmxInstrumentId extends InstrumentId
{
	private NmxInstrumentId(String a_id)
	{
		super(a_id);
	}

	/**
	 * Parses the id from a file name: the directory, the extension and the "-N" number of a
	 * multi-mapped sub file are dropped, so "dir/taurus_9000-2.store" gives "taurus_9000".
	 */
	public static NmxInstrumentId parseId(String a_name)
	{
		String id = new File(a_name).getName();
		int dot = id.lastIndexOf('.');
		// A dot at position 0 is kept, so a name like ".store" stays whole.
		if (dot > 0)
			id = id.substring(0, dot);
		int dash = id.lastIndexOf('-');
		// Only a non-empty all-digit suffix is dropped: "a-b-3" gives "a-b", while "taurus-x" is
		// unchanged.
		if (dash > 0 && dash < id.length() - 1 && id.substring(dash + 1).chars().allMatch(Character::isDigit))
			id = id.substring(0, dash);
		return new NmxInstrumentId(id);
	}

	/**
	 * The id as a string.
	 */
	public String getString()
	{
		return toString();
	}
}
