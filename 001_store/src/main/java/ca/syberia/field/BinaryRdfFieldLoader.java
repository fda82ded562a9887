package ca.syberia.field;

import java.nio.charset.StandardCharsets;

/**
 * Decodes NmxFields from the binary RDF encoding written by NmxField.write (see NmxField for the
 * layout). Stateless, so one instance is shared.
 */
public class BinaryRdfFieldLoader
{
	private static final BinaryRdfFieldLoader s_instance = new BinaryRdfFieldLoader();

	private BinaryRdfFieldLoader()
	{
	}

	public static BinaryRdfFieldLoader get()
	{
		return s_instance;
	}

	/**
	 * Decodes the field at offset of bytes; its getByteSize() tells how many bytes it took.
	 * Unknown types or tokens and truncated data throw FieldException.
	 */
	public NmxField load(byte[] a_bytes, int a_offset)
	{
		try {
			// An offset past the end throws here, and the catch below turns that into
			// FieldException.
			byte type = a_bytes[a_offset];
			switch (type) {
				case NmxField.TYPE_TOKEN: {
					// Token numbers take 2 unsigned bytes, so they range from 0 to 65535.
					int token = (int)getBigEndian(a_bytes, a_offset + 1, 2);
					NmxField field = PredefinedTokens.token(token);
					if (field == null)
						throw new FieldException("Unknown token " + token + " at offset " + a_offset);
					return field;
				}
				case NmxField.TYPE_NUMBER:
					return NmxNumber.get(getBigEndian(a_bytes, a_offset + 1, 8));
				case NmxField.TYPE_RESOURCE:
				case NmxField.TYPE_LITERAL: {
					// Lengths of 2^31 or more wrap to negative in the int cast and are rejected by
					// the check below.
					int length = (int)getBigEndian(a_bytes, a_offset + 1, 4);
					if (length < 0 || a_offset + 5 + length > a_bytes.length)
						throw new FieldException("Invalid field length " + length + " at offset " + a_offset);
					String text = new String(a_bytes, a_offset + 5, length, StandardCharsets.UTF_8);
					return type == NmxField.TYPE_RESOURCE ? NmxFieldFactory.loadResource(text) : NmxFieldFactory.loadLiteral(text);
				}
				default:
					throw new FieldException("Unknown field type " + type + " at offset " + a_offset);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new FieldException("Truncated field at offset " + a_offset, e);
		}
	}

	private static long getBigEndian(byte[] a_bytes, int a_offset, int a_length)
	{
		long value = 0;
		for (int i = 0; i < a_length; i++)
			value = (value << 8) | (a_bytes[a_offset + i] & 0xFF);
		return value;
	}
}
