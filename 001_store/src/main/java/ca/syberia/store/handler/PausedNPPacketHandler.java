package ca.syberia.store.handler;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.Unwaiter;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

/**
 * Class which passes packets to a worker handler and pauses after a given
 * number of packets until unpause() is called.
 * Useful for testing.
 */
public class PausedNPPacketHandler extends AbstractNpPacketHandler
{

	private final AbstractNpPacketHandler m_handler;
	private final Unwaiter m_unwaiter;
	/**
	 * The pause happens when getNumPacketsProcessed() equals this value minus 1. A value of 0 or
	 * less never pauses during processing.
	 */
	private final int m_numPackets;
	
	/**
	 * 
	 * @param handler worker handler
	 * @param numPackets number of packets after which to pause
	 * @param unwaiter notified when pausing and when finished
	 */
	public PausedNPPacketHandler(AbstractNpPacketHandler handler, int numPackets, Unwaiter unwaiter)
	{
		super();
		m_handler =  handler;
		m_unwaiter = unwaiter;
		m_numPackets = numPackets;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.AbstractNpPacketHandler#processPacket(ca.syberia.packet.np.core.NPPacket)
	 */
	protected void processPacket(NPPacket packet)
	{
		// This calls the worker's processPacket directly, which skips the worker's own filtering
		// and counting in process().
		m_handler.processPacket(packet);
		
		Log.info(this, 1, "Got packet: " + packet + " " + DateFormats.getISO8601NoZone().format(packet.getTime()));
		// The pause check runs after the worker has handled the packet, so the worker already has
		// the packet when the waiting thread is woken.
		doWait();	
	}
	
	/**
	 * Makes sure that worker is finished but does not call unwait() (which 
	 * having that call could cause a nested call to this method after the worker is 
	 * already done cleaning up) until worker is done.
	 * 
	 * @see Unwaiter#unwait()
	 */
	public void finish()
	{
		// If finish is reached while the count sits at the pause point, it waits here too before
		// cleaning up.
		doWait();
		super.finish();
		m_handler.finish();
		// unwait is called only after the worker has finished, so a thread woken here sees the
		// finished state.
		m_unwaiter.unwait();
	}
	
	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.AbstractNpPacketHandler#isStarted()
	 */
	public boolean isStarted()
	{
		//Return true once any packet has been processed
		return (getNumPacketsProcessed() > 0);
	}
	
	/**
	 * @return true if the worker is done
	 * 
	 * @see ca.syberia.store.handler.NpPacketHandler#isDone()
	 */
	public boolean isDone()
	{
		return m_handler.isDone();
	}

	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.AbstractNpPacketHandler#getMonitor()
	 */
	public ProgressMonitor getMonitor()
	{
		return m_handler.getMonitor();
	}

	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.AbstractNpPacketHandler#setMonitor(ca.syberia.util.progress.ProgressMonitor)
	 */
	public void setMonitor(ProgressMonitor monitor)
	{
		m_handler.setMonitor(monitor);
	}

	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.AbstractNpPacketHandler#setMessage(java.lang.String)
	 */
	public void setMessage(String message)
	{
		m_handler.setMessage(message);
	}

	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.AbstractNpPacketHandler#setPercentDone(int)
	 */
	public void setPercentDone(int percentDone)
	{
		m_handler.setPercentDone(percentDone);
	}

	/**
	 * When the pause point has been reached, notify the unwaiter and put 
	 * this thread into a wait state until unpause() is called.
	 */
	private synchronized void doWait()
	{		
		// This check relies on getNumPacketsProcessed() not yet counting the current packet.
		if (getNumPacketsProcessed() == m_numPackets - 1)
		{
			m_unwaiter.unwait();
			try
			{
				// wait() can return without unpause() being called, either spuriously or on
				// interrupt, and the interrupt is swallowed here. In either case processing simply
				// continues.
				wait();
			} catch (InterruptedException e)
			{
				//Ignore
			}
		}
	}

	/**
	 * Forces this thread to return from it's current intentional wait 
	 * state.  Does nothing if this thread was not in a wait state.
	 */
	public synchronized void unpause()
	{
		notifyAll();
	}
	
}
