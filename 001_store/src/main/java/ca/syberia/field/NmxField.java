package ca.syberia.field;

import ca.syberia.util.ByteArray;

import java.nio.charset.StandardCharsets;

/**
 * A field of the NMX binary RDF encoding: a resource (URI or vocabulary name), a literal string or
 * a number. Fields are immutable and compared by kind and text. Predefined tokens (see
 * PredefinedTokens) are single instances, so they can also be compared with ==.
 * <p>Binary form (big-endian), as written by write() and read by BinaryRdfFieldLoader:
 * <ul>
 * <li>TOKEN: type byte, 2-byte token number of a predefined token</li>
 * <li>RESOURCE, LITERAL: type byte, 4-byte length, UTF-8 text</li>
 * <li>NUMBER: type byte, 8-byte value</li>
 * </ul>
 */
public class NmxField
{
	static final byte TYPE_TOKEN = 1;
	static final byte TYPE_RESOURCE = 2;
	static final byte TYPE_LITERAL = 3;
	static final byte TYPE_NUMBER = 4;

	private final byte m_kind;
	private final String m_text;
	/** Token number of a predefined token, -1 for any other field. */
	private final int m_token;
	/** UTF-8 text of resources and literals, null for numbers. */
	private final byte[] m_utf8;

	NmxField(byte a_kind, String a_text, int a_token)
	{
		m_kind = a_kind;
		m_text = a_text;
		m_token = a_token;
		// Encoded once here, so getByteSize and write agree on the length.
		m_utf8 = a_kind == TYPE_NUMBER ? null : a_text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Encoded size in bytes.
	 */
	public int getByteSize()
	{
		// Tokens are 3 bytes whatever their text length: type plus a 2-byte number.
		if (m_token >= 0)
			return 3;
		if (m_kind == TYPE_NUMBER)
			return 9;
		// Example: the literal "abc" takes 5 + 3 = 8 bytes.
		return 5 + m_utf8.length;
	}

	/**
	 * Writes the encoded field, getByteSize() bytes, into the buffer's array at offset.
	 */
	public void write(ByteArray a_buffer, int a_offset)
	{
		byte[] bytes = a_buffer.getArray();
		// Tested before the kind, so predefined tokens are written as their number even though
		// their kind is resource.
		if (m_token >= 0) {
			bytes[a_offset] = TYPE_TOKEN;
			putBigEndian(bytes, a_offset + 1, m_token, 2);
		} else if (m_kind == TYPE_NUMBER) {
			bytes[a_offset] = TYPE_NUMBER;
			// Number fields are built by NmxNumber, which is why this cast holds.
			putBigEndian(bytes, a_offset + 1, ((NmxNumber)this).longValue(), 8);
		} else {
			bytes[a_offset] = m_kind;
			putBigEndian(bytes, a_offset + 1, m_utf8.length, 4);
			System.arraycopy(m_utf8, 0, bytes, a_offset + 5, m_utf8.length);
		}
	}

	private static void putBigEndian(byte[] a_bytes, int a_offset, long a_value, int a_length)
	{
		// Fills from the last byte backwards, so 258 in 2 bytes gives 0x01 0x02.
		for (int i = a_length - 1; i >= 0; i--) {
			a_bytes[a_offset + i] = (byte)a_value;
			a_value >>>= 8;
		}
	}

	/**
	 * True if the field is a number (then castable to NmxNumber).
	 */
	public boolean isNumber()
	{
		return m_kind == TYPE_NUMBER;
	}

	/**
	 * True for resources (URIs and predefined tokens), false for literals and numbers.
	 */
	public boolean isResource()
	{
		return m_kind == TYPE_RESOURCE;
	}

	int getToken()
	{
		return m_token;
	}

	/**
	 * Equal to a field of the same kind and text, and to a String of the same text (payload type
	 * constants may be plain strings).
	 */
	@Override
	public boolean equals(Object a_other)
	{
		if (a_other == this)
			return true;
		if (a_other instanceof String)
			return m_text.equals(a_other);
		if (!(a_other instanceof NmxField))
			return false;
		NmxField other = (NmxField)a_other;
		// Kind is compared, so a literal and a resource with the same text differ.
		return m_kind == other.m_kind && m_text.equals(other.m_text);
	}

	@Override
	public int hashCode()
	{
		// Equal fields have equal text, so hashing the text alone is consistent with equals.
		return m_text.hashCode();
	}

	/**
	 * The text: URI, token name, string or decimal number.
	 */
	@Override
	public String toString()
	{
		return m_text;
	}
}
