package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;

import java.io.OutputStream;

/**
 * Consumer of the payloads of retrieved packets, registered for some payload names (or for all
 * other payloads when it names none).
 */
public interface PayloadHandler
{
	/**
	 * The payload names handled; null or empty for a default handler.
	 */
	NmxField[] getPayloadNames();

	/**
	 * The stream the handler writes its output to.
	 */
	void setOutputStream(OutputStream a_out);

	/**
	 * Called before the first payload.
	 */
	void init();

	/**
	 * Called when the payloads of a new band start.
	 */
	void startNextPayloadName();

	/**
	 * Called once per payload, after init and before finish.
	 */
	void processPayload(Payload a_payload, NPPacket a_packet);

	/**
	 * True when no more payloads are wanted.
	 */
	boolean isDone();

	/**
	 * Called after the last payload.
	 */
	void finish();
}
