/*
 * Base of payloads carrying a token dictionary: it fixes the type token, and subclasses supply the
 * dictionary and the kind byte, body size and body writing that AbstractPayload encodes with.
 */
package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.TokenDictionary;
import ca.syberia.packet.np.core.NpHeader;

/**
 * Payload carrying a dictionary of numeric tokens.
 */
public abstract class AbstractTokenDictionaryPayload extends AbstractPayload
{
	/**
	 * Loaded once when the class initialises and returned by getType for every instance.
	 */
	public static final NmxField TYPE = NmxFieldFactory.loadResource("http://nmx.ca/09/media/tokenDictionary");

	protected AbstractTokenDictionaryPayload(final NmxField a_name, final NpHeader a_header)
	{
		super(a_name, a_header);
	}

	@Override
	public NmxField getType()
	{
		return TYPE;
	}

	public abstract TokenDictionary getTokens();
}
