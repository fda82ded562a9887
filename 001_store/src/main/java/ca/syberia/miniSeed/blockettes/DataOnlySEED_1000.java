package ca.syberia.miniSeed.blockettes;

/**
 * SEED blockette 1000 (Data Only SEED): the encoding format of the data (10 = Steim-1) and the
 * record length. The data is always written big-endian.
 */
public class DataOnlySEED_1000
{
	public static final int STEIM_ONE = 10;
	private static final int TYPE = 1000;

	private final int m_encodingFormat;
	private int m_dataRecordLength;

	public DataOnlySEED_1000(final int a_encodingFormat)
	{
		m_encodingFormat = a_encodingFormat;
	}

	public int getEncodingFormat()
	{
		return m_encodingFormat;
	}

	public void setDataRecordLength(final int a_length)
	{
		m_dataRecordLength = a_length;
	}

	/**
	 * Writes the blockette (8 bytes) at offset; SEED keeps the record length as the power of
	 * two that holds it.
	 */
	public void write(final byte[] a_bytes, final int a_offset)
	{
		// Blockette type 1000, high byte first.
		a_bytes[a_offset] = (byte) (TYPE >> 8);
		a_bytes[a_offset + 1] = (byte) TYPE;
		// Offset of the next blockette; 0 means none follows.
		a_bytes[a_offset + 2] = 0;
		a_bytes[a_offset + 3] = 0;
		a_bytes[a_offset + 4] = (byte) m_encodingFormat;
		// Word order 1 means big-endian.
		a_bytes[a_offset + 5] = 1;
		// Exponent of the smallest power of two that holds the length: 512 gives 9, 500 gives 9,
		// 4096 gives 12; a length of 0 or 1 gives 0.
		a_bytes[a_offset + 6] = (byte) (m_dataRecordLength <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(m_dataRecordLength - 1));
		a_bytes[a_offset + 7] = 0;
	}
}
