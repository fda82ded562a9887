package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpPacketFactory;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Base of the payloads: a name, the header of the packet it belongs to, and its encoding in the
 * packet (kind byte, name field, body length, body).
 */
public abstract class AbstractPayload implements Payload
{
	private final NmxField m_name;
	private final NpHeader m_header;

	protected AbstractPayload(final NmxField a_name, final NpHeader a_header)
	{
		m_name = a_name;
		m_header = a_header;
	}

	public NmxField getName()
	{
		return m_name;
	}

	/**
	 * The payload type token (one of the TYPE constants of the payload classes).
	 */
	public abstract NmxField getType();

	/**
	 * Encoded size in bytes.
	 */
	public int size()
	{
		// Kind byte, encoded name, 4-byte body length, body; must match what write emits, e.g. a
		// 10-byte name and 50-byte body give 65.
		return 1 + NpPacketFactory.getFieldSize(m_name) + 4 + getBodySize();
	}

	/**
	 * Writes the encoded payload (size() bytes).
	 */
	public void write(final DataOutput a_out) throws IOException
	{
		// The kind goes first so the decoder can pick the factory before reading the rest.
		a_out.writeByte(getKind());
		NpPacketFactory.writeField(a_out, m_name);
		a_out.writeInt(getBodySize());
		writeBody(a_out);
	}

	protected NpHeader getPacketHeader()
	{
		return m_header;
	}

	/**
	 * Kind byte telling the packet decoder which factory reads the body.
	 */
	protected abstract int getKind();

	protected abstract int getBodySize();

	protected abstract void writeBody(DataOutput a_out) throws IOException;
}
