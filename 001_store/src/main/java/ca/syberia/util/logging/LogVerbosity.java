package ca.syberia.util.logging;

import ca.syberia.util.Log;

/**
 * Log levels by name, as given on command lines.
 */
public enum LogVerbosity
{
	DEBUG(Log.DEBUG),
	VERBOSE(Log.VERBOSE),
	INFO(Log.INFO),
	WARNING(Log.WARNING),
	ERROR(Log.ERROR),
	FATAL(Log.FATAL);

	private final int m_severity;

	LogVerbosity(int a_severity)
	{
		m_severity = a_severity;
	}

	/**
	 * @return the Log level, for Log.setVerbosity
	 */
	public int getSeverity()
	{
		return m_severity;
	}

	/**
	 * Package-private for PrintLog; an unknown level prints as its number, e.g. 7 gives "7".
	 */
	static String nameOf(int a_severity)
	{
		for (LogVerbosity verbosity : values())
		{
			if (verbosity.m_severity == a_severity)
			{
				return verbosity.name();
			}
		}
		return Integer.toString(a_severity);
	}
}
