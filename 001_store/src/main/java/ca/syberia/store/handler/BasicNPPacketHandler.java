package ca.syberia.store.handler;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.PayloadHandler;
import ca.syberia.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class will pass each packet off to the appropriate
 * registered packet handler that has registered itself for 
 * the payload names inside the packet.
 */
public class BasicNPPacketHandler extends AbstractNpPacketHandler
{

	
	/**
	 * Receives payloads whose name has no entry in m_payloadHandlers, and also payloads with a
	 * null name. It stays null until a handler with no payload names is added.
	 */
	private PayloadHandler m_defaultPayloadHandler;
	
	/**
	 * Maps each payload name to its handler. One handler registered for several names appears
	 * several times in values(), so the loops below call it once per name.
	 */
	private final Map<NmxField, PayloadHandler> m_payloadHandlers = new LinkedHashMap<NmxField, PayloadHandler>();
	
	/**
	 * This is always a DataOutputStream when set, and getNumBytesWritten depends on that cast.
	 */
	private OutputStream m_outStream;
	
	/**
	 * Constructs handler with no band ids.
	 */
	public BasicNPPacketHandler()
	{
		super();
	}
	
	/**
	 * Constructs handler with no band ids and sets the packet
	 * handler's output stream
	 * 
	 * @param out stream where packets should be written
	 */
	public BasicNPPacketHandler(final OutputStream out)
	{
		setOutputStream(out);
	}

	/**
	 * Constructs with the given band ids and output stream
	 * 
	 * @param channels band ids for packets that should be dumped to stream
	 * 		can be null for all channels
	 * @param out output stream that store will write packet data to 
	 */
	public BasicNPPacketHandler(final Collection<BandId> channels, final OutputStream out)
	{
		super(channels);
		setOutputStream(out);
	}
	
	/**
	 * Constructs with the given band ids and an uninitialized output stream.  
	 * No data will be dumped out until the OutputStream is initialized 
	 * @see setOutputStream(OutputStream)
	 * @see getOutputStream()
	 * 
	 * @param channels band ids for packets that should be dumped to stream
	 * 		can be null for all channels
	 */
	public BasicNPPacketHandler(final Collection<BandId> channels)
	{
		super(channels);
	}

	/**
	 * Reports the DataOutputStream count, which covers only bytes written through this wrapper
	 * since the last setOutputStream. Each call to setOutputStream wraps the stream again, so the
	 * count restarts from zero.
	 */
	public int getNumBytesWritten()
	{
		if (m_outStream == null)
		{
			return 0;
		}
		return ((DataOutputStream) m_outStream).size();
	}
	
	protected PayloadHandler getDefaultPayloadHandler() 
	{
		return m_defaultPayloadHandler;
	}

	/**
	 * Wraps the stream and passes the same wrapper to every handler already registered, so all
	 * output is counted in one place. Handlers added later receive it in addPayloadHandler.
	 */
	public void setOutputStream(final OutputStream out)
	{
		m_outStream = new DataOutputStream(out);
		
		for (Iterator<PayloadHandler> iter = m_payloadHandlers.values().iterator(); iter.hasNext();)
		{
			PayloadHandler handler = iter.next();
			handler.setOutputStream(m_outStream);
		}
		
		if (m_defaultPayloadHandler != null)
		{
			m_defaultPayloadHandler.setOutputStream(m_outStream);
		}
	}
	
	protected final OutputStream getOutputStream()
	{
		return m_outStream;
	}
	
	
	/**
	 * A handler with a null or empty name list replaces any earlier default handler. A name that
	 * is already mapped is rebound to this handler.
	 */
	public void addPayloadHandler(PayloadHandler handler)
	{
		// if we have already set the stream, set the stream for the handler we are adding
		if (m_outStream != null)
		{
			handler.setOutputStream(m_outStream);
		}
		
		// set either the handler for the specified payloads or set it as the default handler for all payloads
		if (handler.getPayloadNames() != null && handler.getPayloadNames().length > 0)
		{
			for (int i = 0; i < handler.getPayloadNames().length; i++)
			{
				m_payloadHandlers.put(handler.getPayloadNames()[i], handler);
			}
		}
		else 
		{
			m_defaultPayloadHandler = handler;
		}
	}
	
	
	public void finish()
	{
		// The payload handlers finish before the flush, so anything they buffer reaches the stream
		// before it is flushed.
		super.finish();
		
		for (Iterator<PayloadHandler> iter = m_payloadHandlers.values().iterator(); iter.hasNext();)
		{
			PayloadHandler handler = iter.next();
			handler.finish();
		}
		
		if (m_defaultPayloadHandler != null)
		{
			m_defaultPayloadHandler.finish();
		}
		
		try {
			// A handler whose output stream was never set has nothing to flush.
			if (m_outStream != null)
			{
				m_outStream.flush();
			}
		} catch (IOException e) {
			Log.warning(this,98, "Could not flush output stream", e);
		}
		if (Log.isVerbose())
		{
			Log.verbose(this, 99, "Packet Handler complete. "+getNumBytesWritten()+" bytes written to stream (" + this.getNumPacketsProcessed() + " packets)");
		}
	}
	
	/**
	 * Reports done when either the base handler is done or every payload handler is done.
	 */
	public boolean isDone()
	{
		boolean superIsDone = super.isDone();
		
		if (superIsDone == false)
		{
			return isPayloadHandlersDone();
		}
		
		return superIsDone;
		
	}

	/**
	 * @return true if all payload handlers, including a default payload 
	 * 		handler that must be set, are done
	 */
	protected boolean isPayloadHandlersDone()
	{
		for (Iterator<PayloadHandler> iter = m_payloadHandlers.values().iterator(); iter.hasNext();)
		{
			PayloadHandler handler = iter.next();			
			if (handler.isDone() == false)
			{
				return false;
			}
		}
		if (m_defaultPayloadHandler != null)
		{
			return m_defaultPayloadHandler.isDone();
		}
		else
		{
			return false;
		}
	}
	
	

	/**
	 * Each payload in a packet is routed on its own, so a single packet can reach several
	 * handlers. A payload with no matching handler goes to the default handler, and is dropped if
	 * that handler is absent or done.
	 */
	protected void processPacket(final NPPacket packet)
	{
				
		if ((packet.getPayloads() != null) && (packet.getPayloads().size() > 0))
		{
			for (final Payload payload : packet.getPayloads())
			{
				NmxField payloadName = payload.getName();

				if ((payloadName != null) && m_payloadHandlers.containsKey(payloadName))
				{	
					PayloadHandler payloadHandler = m_payloadHandlers.get(payloadName);
					if (payloadHandler.isDone() == false)
					{					
						payloadHandler.processPayload(payload, packet);
					}
				}
				else
				{
					if (m_defaultPayloadHandler != null && m_defaultPayloadHandler.isDone() == false)
					{
						m_defaultPayloadHandler.processPayload(payload, packet);
					}
				}	
			}
		}
	}
	
	/**
	 * The band count in this log message is 0 when getBandIds() is null, which means all bands.
	 */
	public void init()
	{		
		if(Log.isVerbose())
		{
			Log.verbose(this, 1, "Starting packet handler for " + (getBandIds() == null ? 0 : getBandIds().size()));
		}
		super.init();
		for(final Iterator<PayloadHandler> iter = this.m_payloadHandlers.values().iterator(); iter.hasNext(); ) 
		{
			final PayloadHandler payloadHandler = iter.next();
			payloadHandler.init();
		}
		if(this.m_defaultPayloadHandler != null) {
			this.m_defaultPayloadHandler.init();
		}
	}
	
	
	public void startNextBand(final BandId bandId)
	{
		super.startNextBand(bandId);
		for(final Iterator<PayloadHandler> iter = m_payloadHandlers.values().iterator(); iter.hasNext(); ) 
		{
			final PayloadHandler payloadHandler = iter.next();
			payloadHandler.startNextPayloadName();
		}
		
		if (m_defaultPayloadHandler != null)
		{
			m_defaultPayloadHandler.startNextPayloadName();
		}
		
	}
	
	
}
