package ca.syberia.store.handler;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.PacketRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Collection;

/**
 * Handles NPPackets when they are read from the store.
 * 
 *
 */
public interface NpPacketHandler
{

 
	/**
	 * @return a new instance of this class with an empty collection of channels
	 */
	public NpPacketHandler cloneHandler();
	
	/**
	 * Called once after the attempted reading of packets for each band id
	 * has completed
	 * 
	 * @see init()
	 * @see startNextBand()
	 */
	public abstract void finish();

	/**
	 * @return the collection of band ids this handler was constructed with.  If null all channels are handled.
	 */
	public abstract Collection<BandId> getBandIds();

	/**
	 * Does any setup required before the get from the store for this band starts.
	 * Called once for each channel before the packets are read in.
	 * 
	 * @see finish()
	 * @see process(NPPacket)
	 */
	public abstract void init();

	/**
	 * @return true if this handler wants to remove duplicate packets (uses the last copy passed in response to the get)
	 */
	public abstract boolean isRemoveDuplicates();

	/**
	 * @param packet Process this packet passed in response to the get request
	 */
	public abstract void process(final NPPacket packet);

	
	/**
	 * Sets the band ids for this handler.
	 * 
	 * @param bandIds set of ids
	 */
	public abstract void setBandIds(final Collection<BandId> bandIds);

	
	/**
	 * Adds the band ids for this handler.
	 * 
	 * @param bandIds packet string
	 */
	public abstract void setBands(final Collection<String> bandIds);

	
	/**
	 * Called before reading any packets for this band begins.
	 * Called once for each band before init() is called
	 *
	 * @see finish()
	 * @see process(NPPacket)
	 */
	public abstract void startNextBand(BandId bandId);
	

	/**
	 * @return the request for this handler
	 */
	public abstract PacketRange getRequest();

	/**
	 * @return the time request for this handler
	 */
	public abstract TimeRange getTime();

	
	/**
	 * @return get number of packets processed
	 */	
	public abstract int getNumPacketsProcessed();
	
	
	/** 
	 * Intended for use by handlers dealing with a single band.
	 * 
	 * @return the number of packets processed for the current handler band
	 */
	public abstract int getNumPacketsProcessedInBand();

	
	/**
	 * @param time the time range to set
	 * @param sequence the sequence range to set
	 */
	public abstract void setRequest(TimeRange time, SequenceRange sequence);


	/**
	 * @return the current sequence of this handler
	 */
	public abstract SequenceRange getSequence();
	

	/**
	 * Unregister all currently registered band ids.
	 */
	public abstract void clearBands();

	
	/**
	 * Adds the band id as one of the bands for this handler.
	 * @param band
	 */
	public abstract void addBandId(final BandId band);
	

	/**
	 * Adds the string of band names to this handler.
	 * 
	 * @param band
	 */
	
	public abstract void addBandName(final String band);
	
	
	/**
	 * @return progress monitor
	 */
	public abstract ProgressMonitor getMonitor();
	
	/**
	 * @param monitor
	 */
	public abstract void setMonitor(final ProgressMonitor monitor);
	
	/**
	 * Set the monitor's progress to "value"
	 * 
	 * @param value the value to set
	 */
	public abstract void setPercentDone(final int value);
	
	
	/**
	 * Set the monitor's progress message to "message"
	 * 
	 * @param message the message to set
	 */
	public abstract void setMessage(final String message);
	
	/**
	 * @return true if this handler is done processing packets and does not need to
	 * 		continue being called, otherwise keeps being called until finish is called
	 */
	public abstract boolean isDone();
	
	/**
	 * Returns the band passed to the most recent startNextBand call.
	 */
	public abstract BandId getCurrentBandId();
}
