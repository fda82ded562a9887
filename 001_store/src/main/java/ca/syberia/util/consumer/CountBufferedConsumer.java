package ca.syberia.util.consumer;

import ca.syberia.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Named consumer with its own queue, bounded by a count of items, and its own thread: append()
 * queues an item without waiting and process() later handles it on the consumer thread. When the
 * queue is full, new items are dropped (with a warning) rather than making the producer wait.
 * Items still queued when stopped stay queued for a later start().
 */
public abstract class CountBufferedConsumer<T>
{
	private static final int DEFAULT_QUEUE_LENGTH = 10000;
	/**
	 * Warns on the 1st, 1001st, 2001st... dropped item rather than on every one.
	 */
	private static final int DROP_WARNING_FREQUENCY = 1000;

	private final String m_name;
	private final BlockingQueue<T> m_queue;
	private volatile Thread m_thread;
	private long m_numDropped = 0;

	public CountBufferedConsumer(String a_name)
	{
		this(a_name, DEFAULT_QUEUE_LENGTH);
	}

	public CountBufferedConsumer(String a_name, int a_queueLength)
	{
		m_name = a_name;
		m_queue = new ArrayBlockingQueue<>(a_queueLength);
	}

	/**
	 * Queues a_item for process(), or drops it if the queue is full.
	 */
	public void append(T a_item)
	{
		// offer never waits, so producers are not held up by a slow process().
		if (!m_queue.offer(a_item))
		{
			final long numDropped;
			synchronized (this)
			{
				numDropped = ++m_numDropped;
			}
			if (numDropped % DROP_WARNING_FREQUENCY == 1)
			{
				Log.warning(this, 1, m_name + " queue is full (" + m_queue.size() + " items), " + numDropped + " items dropped so far");
			}
		}
	}

	/**
	 * Starts the consumer thread, unless it is already running.
	 */
	public synchronized void start()
	{
		if (isAlive())
		{
			return;
		}
		m_thread = new Thread(this::consume, m_name);
		// Daemon, so a running consumer does not keep the JVM alive.
		m_thread.setDaemon(true);
		m_thread.start();
	}

	/**
	 * Stops the consumer thread once the item it is processing, if any, is done.
	 */
	public synchronized void stop()
	{
		final Thread thread = m_thread;
		// Clearing m_thread first ends the loop even if the interrupt arrives while process() is
		// running.
		m_thread = null;
		if (thread != null)
		{
			thread.interrupt();
		}
	}

	public boolean isAlive()
	{
		final Thread thread = m_thread;
		return thread != null && thread.isAlive();
	}

	/**
	 * Handles one item on the consumer thread.
	 */
	protected abstract void process(T a_item);

	private void consume()
	{
		final Thread self = Thread.currentThread();
		// A thread replaced by stop() and start() finds m_thread no longer itself and exits.
		while (m_thread == self)
		{
			final T item;
			try
			{
				item = m_queue.take();
			}
			catch (InterruptedException e)
			{
				return;
			}
			try
			{
				process(item);
			}
			catch (RuntimeException e)
			{
				Log.error(this, 2, m_name + " failed to process " + item, e);
			}
		}
	}
}
