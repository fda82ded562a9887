package ca.syberia.packet.np.core.one;

import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.NmxField;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of the fields of NP packet headers (band ids, meta band names, payload names) by their
 * encoded bytes, so scanning many packets of the same band decodes each field only once.
 */
public class NpStructureCache
{
	/**
	 * A store holds few bands; once this many different fields were seen (corrupt data), the
	 * cache starts again.
	 */
	private static final int MAX_FIELDS = 4096;

	private final Map<ByteBuffer, NmxField> m_fields = new ConcurrentHashMap<ByteBuffer, NmxField>();

	/**
	 * The field encoded in the given bytes (the bytes must not be changed afterwards).
	 */
	public NmxField getField(final byte[] a_encoded)
	{
		// Wrapped, not copied: ByteBuffer equality and hash follow the bytes, so equal encodings
		// share one entry, and changing the array later would change the key under the map.
		final ByteBuffer key = ByteBuffer.wrap(a_encoded);
		NmxField field = m_fields.get(key);
		if (field == null)
		{
			field = BinaryRdfFieldLoader.get().load(a_encoded, 0);
			// Clearing everything keeps the map bounded without tracking which entries are old.
			if (m_fields.size() >= MAX_FIELDS)
			{
				m_fields.clear();
			}
			m_fields.put(key, field);
		}
		return field;
	}
}
