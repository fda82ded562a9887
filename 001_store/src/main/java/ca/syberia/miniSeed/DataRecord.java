package ca.syberia.miniSeed;

import ca.syberia.miniSeed.blockettes.DataOnlySEED_1000;
import ca.syberia.util.ByteArray;

import edu.iris.dmc.seedcodec.CodecException;
import edu.iris.dmc.seedcodec.Steim1;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * A miniSEED data record: the 48 byte fixed header, blockette 1000 at 48 and the data frames
 * from 64. Station, location, channel and network codes are left blank.
 */
public class DataRecord
{
	/**
	 * Blockette 1000 follows the 48 byte fixed header directly. It takes 8 bytes, so bytes 56 to
	 * 63 stay zero.
	 */
	private static final int FIRST_BLOCKETTE = 48;
	private static final int DATA_BEGIN = 64;

	/**
	 * Records whose number is never set are numbered 1.
	 */
	private int m_sequenceNumber = 1;
	private double m_startTime;
	private short m_sampleRateFactor;
	private short m_sampleRateMultiplier;
	private int m_numSamples;
	private DataOnlySEED_1000 m_blockette;
	private byte[] m_data = new byte[0];
	private int[] m_samples;

	/**
	 * Sequence number written in the header (six digits).
	 */
	public void setSequenceNumber(final int a_sequenceNumber)
	{
		m_sequenceNumber = a_sequenceNumber;
	}

	public void setSampleRateFactor(final short a_factor)
	{
		m_sampleRateFactor = a_factor;
	}

	public void setSampleRateMultiplier(final short a_multiplier)
	{
		m_sampleRateMultiplier = a_multiplier;
	}

	/**
	 * Time of the first sample, seconds since the epoch.
	 */
	public void setRecordStartTime(final double a_epochSeconds)
	{
		m_startTime = a_epochSeconds;
	}

	public void setNumberSamples(final int a_numSamples)
	{
		m_numSamples = a_numSamples;
	}

	public int getNumberSamples()
	{
		return m_numSamples;
	}

	/**
	 * Sets the blockette 1000 that gives the data encoding (replacing an earlier one).
	 */
	public void addBlockette(final DataOnlySEED_1000 a_blockette)
	{
		m_blockette = a_blockette;
	}

	/**
	 * Sets the data frames (copied).
	 */
	public void setDataBytes(final ByteArray a_data)
	{
		// The bytes are copied, so later changes to a_data do not reach this record.
		m_data = a_data.get(0, a_data.getLength());
	}

	/**
	 * Decodes the data frames to getNumberSamples() samples, then given by getIntSamples(). Only
	 * Steim-1 (encoding 10 in blockette 1000) is supported.
	 *
	 * @param a_unused not used
	 */
	public void decodeToInt(final Object a_unused) throws SeedReaderException
	{
		if (m_blockette == null)
		{
			throw new SeedReaderException("No blockette 1000 gives the data encoding");
		}
		if (m_blockette.getEncodingFormat() != DataOnlySEED_1000.STEIM_ONE)
		{
			throw new SeedReaderException("Unsupported data encoding " + m_blockette.getEncodingFormat());
		}
		try
		{
			m_samples = Steim1.decode(m_data, m_numSamples, false);
		}
		catch (final CodecException | RuntimeException e)
		{
			throw new SeedReaderException("Cannot decode " + m_numSamples + " Steim-1 samples from " + m_data.length + " bytes: " + e, e);
		}
	}

	/**
	 * The samples decoded by decodeToInt, or null before.
	 */
	public int[] getIntSamples()
	{
		return m_samples;
	}

	/**
	 * The whole record: header, blockette and data.
	 */
	public ByteArray getBytes()
	{
		final byte[] bytes = new byte[DATA_BEGIN + m_data.length];
		final ByteBuffer header = ByteBuffer.wrap(bytes);
		// Keeps six digits: 1234567 is written as "234567". The header opens with these six
		// digits, the quality 'D' and a blank, 8 bytes in all.
		header.put(String.format("%06dD ", m_sequenceNumber % 1000000).getBytes(StandardCharsets.US_ASCII));
		// station, location, channel and network
		header.put("            ".getBytes(StandardCharsets.US_ASCII));
		// Uses floor, not truncation, so -0.25 s becomes second -1 plus 750,000,000 ns, and the
		// nano part is never negative.
		final long wholeSeconds = (long) Math.floor(m_startTime);
		final ZonedDateTime start = Instant.ofEpochSecond(wholeSeconds, Math.round((m_startTime - wholeSeconds) * 1e9)).atZone(ZoneOffset.UTC);
		header.putShort((short) start.getYear()).putShort((short) start.getDayOfYear());
		header.put((byte) start.getHour()).put((byte) start.getMinute()).put((byte) start.getSecond()).put((byte) 0);
		// The header keeps tenths of milliseconds: 123,456,789 ns is written as 1234.
		header.putShort((short) (start.getNano() / 100000));
		// The count is cast to short, so counts above 32767 do not fit.
		header.putShort((short) m_numSamples).putShort(m_sampleRateFactor).putShort(m_sampleRateMultiplier);
		// activity, I/O and quality flags
		header.put((byte) 0).put((byte) 0).put((byte) 0);
		// Number of blockettes that follow the header.
		header.put((byte) (m_blockette == null ? 0 : 1));
		// time correction
		header.putInt(0);
		// With no blockette the first-blockette offset is 0, and bytes 48 to 63 stay zero.
		header.putShort((short) DATA_BEGIN).putShort((short) (m_blockette == null ? 0 : FIRST_BLOCKETTE));
		if (m_blockette != null)
		{
			m_blockette.write(bytes, FIRST_BLOCKETTE);
		}
		System.arraycopy(m_data, 0, bytes, DATA_BEGIN, m_data.length);
		return new ByteArray(bytes);
	}

	/**
	 * Offset of the first data frame in getBytes().
	 */
	public int getDataBeginOffset()
	{
		return DATA_BEGIN;
	}
}
