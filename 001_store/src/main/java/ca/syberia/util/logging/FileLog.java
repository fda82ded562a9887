package ca.syberia.util.logging;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

/**
 * Log appending to a file, and by default also printing to the console.
 */
public class FileLog extends PrintLog
{
	private final PrintWriter m_file;
	private volatile boolean m_mirrorToScreen = true;

	/**
	 * @throws UncheckedIOException if the file cannot be opened for appending
	 */
	public FileLog(String a_fileName)
	{
		try
		{
			// The true flag appends to an existing file instead of truncating it.
			m_file = new PrintWriter(new FileWriter(a_fileName, true));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Cannot open log file " + a_fileName, e);
		}
	}

	/**
	 * Whether messages are also printed to the console.
	 */
	public void setMirrorToScreen(boolean a_mirror)
	{
		m_mirrorToScreen = a_mirror;
	}

	@Override
	protected void write(String a_text)
	{
		// Locked so lines from different threads do not interleave; flushed so the file is current
		// if the process dies.
		synchronized (m_file)
		{
			m_file.println(a_text);
			m_file.flush();
		}
		if (m_mirrorToScreen)
		{
			super.write(a_text);
		}
	}
}
