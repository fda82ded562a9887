package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;

/**
 * A payload of an NP packet.
 */
public interface Payload
{
	/**
	 * The payload name, which payload handlers are registered for.
	 */
	NmxField getName();
}
