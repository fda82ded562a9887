package ca.syberia.util.logging;

import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

/**
 * Log printing to the console, one line per message:
 * "2007-01-31T12:00:00.250 INFO    BandManager#105 message", followed by the stack trace if any.
 * Also the base of the file logs, which override write().
 */
public class PrintLog
{
	/**
	 * DEBUG, the lowest level, so by default this log drops nothing that Log passes on.
	 */
	private volatile int m_verbosity = Log.DEBUG;

	/**
	 * Messages below a_verbosity are dropped by this log, on top of the filtering by
	 * Log.setVerbosity.
	 */
	public void setVerbosity(int a_verbosity)
	{
		m_verbosity = a_verbosity;
	}

	public void log(int a_level, Object a_source, int a_code, String a_message, Throwable a_t)
	{
		if (a_level < m_verbosity)
		{
			return;
		}
		final String line = DateFormats.getISO8601WithMillis().format(System.currentTimeMillis()) + ' '
				+ String.format("%-7s ", LogVerbosity.nameOf(a_level)) + getSourceName(a_source) + '#' + a_code + ' ' + a_message;
		// trim drops the line break left after the stack trace so write adds exactly one.
		write(a_t == null ? line : Log.appendStackTrace(line, a_t).trim());
	}

	/**
	 * Writes one formatted message.
	 */
	protected void write(String a_text)
	{
		System.out.println(a_text);
	}

	private static String getSourceName(Object a_source)
	{
		if (a_source == null || a_source instanceof String)
		{
			return String.valueOf(a_source);
		}
		final String name = a_source.getClass().getName();
		// Strips the package; a nested class keeps its Outer$Inner form.
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
