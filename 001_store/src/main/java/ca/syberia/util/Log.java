package ca.syberia.util;

import ca.syberia.util.logging.LogVerbosity;
import ca.syberia.util.logging.PrintLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * Process-wide application log. A message has a source (the calling object, or a name), a code
 * numbering the message within its source, and a level; levels are ints where smaller is more
 * verbose, so setVerbosity(0) logs everything. Until a log is installed, messages go to the
 * console; the default verbosity is INFO.
 */
public final class Log
{
	public static final int DEBUG = 0;
	public static final int VERBOSE = 1;
	public static final int INFO = 2;
	public static final int WARNING = 3;
	public static final int ERROR = 4;
	public static final int FATAL = 5;
	/** Marker for an unknown quantity (for example the total of a ProgressMonitor). */
	public static final int UNKNOWN = -1;

	/**
	 * Volatile so installLog and setVerbosity take effect on all threads without locking.
	 */
	private static volatile PrintLog s_log = new PrintLog();
	private static volatile int s_verbosity = INFO;

	private Log()
	{
	}

	/**
	 * Installs the log that receives all later messages (PrintLog, FileLog or ThreadedAppLog).
	 */
	public static void installLog(PrintLog a_log)
	{
		s_log = a_log;
	}

	/**
	 * Messages below a_verbosity are dropped.
	 */
	public static void setVerbosity(int a_verbosity)
	{
		s_verbosity = a_verbosity;
	}

	/**
	 * @param a_name one of DEBUG, VERBOSE, INFO, WARNING, ERROR or FATAL, in any case
	 * @throws IllegalArgumentException for any other name
	 */
	public static int parseVerbosity(String a_name)
	{
		// Locale.ROOT keeps the upper-casing independent of the default locale, and trim accepts "
		// info ".
		return LogVerbosity.valueOf(a_name.trim().toUpperCase(Locale.ROOT)).getSeverity();
	}

	public static boolean isDebug()
	{
		return s_verbosity <= DEBUG;
	}

	public static boolean isVerbose()
	{
		return s_verbosity <= VERBOSE;
	}

	public static boolean isInfo()
	{
		return s_verbosity <= INFO;
	}

	/**
	 * @return a_message, a line break and the stack trace of a_t
	 */
	public static String appendStackTrace(String a_message, Throwable a_t)
	{
		final StringWriter text = new StringWriter();
		// A null message gives an empty first line rather than the text "null".
		text.write(a_message == null ? "" : a_message);
		text.write(System.lineSeparator());
		if (a_t != null)
		{
			// Autoflush so the whole trace reaches the StringWriter.
			a_t.printStackTrace(new PrintWriter(text, true));
		}
		return text.toString();
	}

	public static void debug(Object a_source, int a_code, String a_message)
	{
		log(DEBUG, a_source, a_code, a_message, null);
	}

	public static void verbose(Object a_source, int a_code, String a_message)
	{
		log(VERBOSE, a_source, a_code, a_message, null);
	}

	public static void verbose(Object a_source, int a_code, String a_message, Throwable a_t)
	{
		log(VERBOSE, a_source, a_code, a_message, a_t);
	}

	public static void info(Object a_source, int a_code, String a_message)
	{
		log(INFO, a_source, a_code, a_message, null);
	}

	public static void warning(Object a_source, int a_code, String a_message)
	{
		log(WARNING, a_source, a_code, a_message, null);
	}

	public static void warning(Object a_source, int a_code, String a_message, Throwable a_t)
	{
		log(WARNING, a_source, a_code, a_message, a_t);
	}

	public static void error(Object a_source, int a_code, String a_message)
	{
		log(ERROR, a_source, a_code, a_message, null);
	}

	public static void error(Object a_source, int a_code, String a_message, Throwable a_t)
	{
		log(ERROR, a_source, a_code, a_message, a_t);
	}

	public static void fatal(Object a_source, int a_code, String a_message)
	{
		log(FATAL, a_source, a_code, a_message, null);
	}

	/**
	 * Logs a message at a level given as an int (for the progress and throttle helpers).
	 */
	public static void log(int a_level, Object a_source, int a_code, String a_message, Throwable a_t)
	{
		// Filtering happens here first; the installed PrintLog may drop more with its own
		// verbosity. For example, with verbosity WARNING (3), info (2) is dropped and error (4) is
		// passed on.
		if (a_level >= s_verbosity)
		{
			s_log.log(a_level, a_source, a_code, a_message, a_t);
		}
	}
}
