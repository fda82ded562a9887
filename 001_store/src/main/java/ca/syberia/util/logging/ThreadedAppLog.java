package ca.syberia.util.logging;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * File log whose writing is done by a background thread, so logging never waits on the disk.
 * Messages still queued when the JVM exits are written by a shutdown hook.
 */
public class ThreadedAppLog extends FileLog
{
	/**
	 * Unbounded, so write never waits or fails for lack of room.
	 */
	private final BlockingQueue<String> m_queue = new LinkedBlockingQueue<>();
	private final Object m_writeLock = new Object();

	public ThreadedAppLog(String a_fileName)
	{
		super(a_fileName);
		final Thread writer = new Thread(this::writeQueued, "ThreadedAppLog " + a_fileName);
		// Daemon, so the writer does not keep the JVM alive; the shutdown hook writes what
		// remains.
		writer.setDaemon(true);
		writer.start();
		Runtime.getRuntime().addShutdownHook(new Thread(this::drain, "ThreadedAppLog drain " + a_fileName));
	}

	@Override
	protected void write(String a_text)
	{
		m_queue.add(a_text);
	}

	private void writeQueued()
	{
		try
		{
			while (true)
			{
				final String text = m_queue.take();
				// The lock keeps this thread and the shutdown hook from writing at the same time.
				synchronized (m_writeLock)
				{
					super.write(text);
					// Writes whatever else is queued in the same locked pass, without a take per
					// message.
					drain();
				}
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private void drain()
	{
		synchronized (m_writeLock)
		{
			for (String text = m_queue.poll(); text != null; text = m_queue.poll())
			{
				super.write(text);
			}
		}
	}
}
