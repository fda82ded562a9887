package ca.syberia.packet.payload.one;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Creates and decodes the binary-RDF payloads. Body: the number of triples (short), then
 * subject, predicate and object of each as fields.
 */
public class PayloadOneFactory
{
	/**
	 * Kind byte of binary-RDF payloads in an encoded packet.
	 */
	public static final int BINARY_RDF = 1;

	private static final PayloadOneFactory INSTANCE = new PayloadOneFactory();

	private PayloadOneFactory()
	{
	}

	public static PayloadOneFactory instance()
	{
		return INSTANCE;
	}

	/**
	 * A binary-RDF payload for the packet with this header.
	 *
	 * @param a_tripleFields subject, predicate and object of each triple in turn
	 */
	public Payload createBinaryRdf(final NpHeader a_header, final NmxField a_name, final NmxField... a_tripleFields)
	{
		// Each triple takes three fields, so a partial triple is refused here rather than reaching
		// getTriples.
		if (a_tripleFields.length % 3 != 0)
		{
			throw new IllegalArgumentException(a_tripleFields.length + " fields do not make whole triples");
		}
		// Cloned so later changes to the caller's array do not reach the payload.
		return new BinaryRdfPayload(a_name, a_header, a_tripleFields.clone());
	}

	/**
	 * Decodes the body of a binary-RDF payload of the packet with this header.
	 */
	public Payload read(final NpHeader a_header, final NmxField a_name, final byte[] a_body) throws IOException
	{
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(a_body));
		// The count is read unsigned (0 to 65535) and times three gives the field count; a body
		// shorter than 2 bytes throws EOFException.
		final NmxField[] fields = new NmxField[3 * in.readUnsignedShort()];
		for (int i = 0; i < fields.length; i++)
		{
			fields[i] = NpPacketFactory.readField(in);
		}
		return new BinaryRdfPayload(a_name, a_header, fields);
	}

	private static final class BinaryRdfPayload extends AbstractBinaryRdfPayload
	{
		private final NmxField[] m_fields;
		private List<Triple> m_triples;

		BinaryRdfPayload(final NmxField a_name, final NpHeader a_header, final NmxField[] a_fields)
		{
			super(a_name, a_header);
			m_fields = a_fields;
		}

		@Override
		public synchronized Collection<?> getTriples()
		{
			// Built on the first call and then kept; synchronized so concurrent callers build and
			// see one list.
			if (m_triples == null)
			{
				final List<Triple> triples = new ArrayList<Triple>(m_fields.length / 3);
				for (int i = 0; i < m_fields.length; i += 3)
				{
					triples.add(TripleFactory.triple(m_fields[i], m_fields[i + 1], m_fields[i + 2]));
				}
				m_triples = triples;
			}
			return m_triples;
		}

		@Override
		protected int getKind()
		{
			return BINARY_RDF;
		}

		@Override
		protected int getBodySize()
		{
			// 2 bytes for the triple count, then each field's encoded size.
			int size = 2;
			for (final NmxField field : m_fields)
			{
				size += NpPacketFactory.getFieldSize(field);
			}
			return size;
		}

		@Override
		protected void writeBody(final DataOutput a_out) throws IOException
		{
			// Triple count as a 16-bit value, which read decodes unsigned.
			a_out.writeShort(m_fields.length / 3);
			for (final NmxField field : m_fields)
			{
				NpPacketFactory.writeField(a_out, field);
			}
		}
	}
}
