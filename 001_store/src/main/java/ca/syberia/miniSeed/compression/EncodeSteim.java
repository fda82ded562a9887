package ca.syberia.miniSeed.compression;

import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.blockettes.DataOnlySEED_1000;
import ca.syberia.util.ByteArray;

import edu.iris.dmc.seedcodec.SteimException;
import edu.iris.dmc.seedcodec.SteimFrameBlock;
import edu.iris.dmc.seedcodec.Steim1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Streaming Steim-1 encoder: samples are queued and each time they fill a record of recordSize
 * bytes (64 bytes of header and blockette, then 64 byte frames) a DataRecord is added to
 * getDataRecords(). Samples that do not fill a record yet stay queued. Record start times count
 * from the first sample at time 0.
 */
public class EncodeSteim
{
	/**
	 * A Steim-1 frame holds at most 15 words of four 8-bit differences.
	 */
	private static final int MAX_SAMPLES_PER_FRAME = 60;
	private static final int FRAME_SIZE = 64;
	private static final int HEADER_SIZE = 64;

	private final int m_recordSize;
	private final int m_numFrames;
	private final double m_sampleRate;
	private final List<DataRecord> m_records = new ArrayList<DataRecord>();
	/**
	 * One more sample than a record can hold, so a full queue always fills a record.
	 */
	private final int[] m_queue;
	private int m_numQueued = 0;
	private int m_lastEncodedSample = 0;
	private long m_numEncoded = 0;
	/**
	 * Records are numbered from 1 unless startEncoding sets another number.
	 */
	private int m_nextSequenceNumber = 1;

	/**
	 * @param a_samples samples to start with, or null
	 * @param a_offset index of the first of those samples to encode
	 * @param a_recordSize size of a record in bytes
	 * @param a_sampleRate samples per second
	 */
	public EncodeSteim(final int[] a_samples, final int a_offset, final int a_recordSize, final double a_sampleRate)
	{
		m_recordSize = a_recordSize;
		// For example, a 512 byte record gives (512 - 64) / 64 = 7 frames. Integer division drops
		// a partial frame.
		m_numFrames = (a_recordSize - HEADER_SIZE) / FRAME_SIZE;
		if (m_numFrames < 1)
		{
			throw new IllegalArgumentException("Record size " + a_recordSize + " leaves no room for a data frame");
		}
		m_sampleRate = a_sampleRate;
		// With 7 frames the queue holds 7 * 60 + 1 = 421 samples.
		m_queue = new int[m_numFrames * MAX_SAMPLES_PER_FRAME + 1];
		if (a_samples != null)
		{
			// Samples from a_offset onward are encoded at once, so full records may already be
			// waiting in getDataRecords() after construction.
			for (int i = a_offset; i < a_samples.length; i++)
			{
				encodeSample(a_samples[i]);
			}
		}
	}

	/**
	 * Starts numbering the records from here on at the given sequence number.
	 */
	public void startEncoding(final int a_firstSequenceNumber)
	{
		m_nextSequenceNumber = a_firstSequenceNumber;
	}

	public void encodeSample(final int a_sample)
	{
		m_queue[m_numQueued++] = a_sample;
		if (m_numQueued == m_queue.length)
		{
			encodeRecord();
		}
	}

	/**
	 * Completed records not taken yet (DataRecords, oldest first); callers remove what they take.
	 */
	protected List getDataRecords()
	{
		return m_records;
	}

	private void encodeRecord()
	{
		final SteimFrameBlock frames;
		final byte[] data;
		try
		{
			// The last encoded sample is passed along, so the first difference continues from the
			// end of the previous record.
			frames = Steim1.encode(m_queue, m_numFrames, m_lastEncodedSample);
			data = frames.getEncodedData();
		}
		catch (final SteimException | IOException e)
		{
			throw new IllegalStateException("Steim-1 encoding failed", e);
		}
		// The frames may hold fewer samples than were queued, since large differences take more
		// bits; the samples left over stay queued for the next record.
		final int numSamples = frames.getNumSamples();
		final DataRecord record = new DataRecord();
		record.setSequenceNumber(m_nextSequenceNumber++);
		// Start time comes from the samples already encoded: at 100 samples/s, after 1200 samples
		// the next record starts at 12.0 s.
		record.setRecordStartTime(m_numEncoded / m_sampleRate);
		record.setNumberSamples(numSamples);
		// Rates of 1 or more are written as samples per second, rounded. Lower rates are written
		// as negative seconds per sample: 0.1 samples/s gives -10.
		if (m_sampleRate >= 1)
		{
			record.setSampleRateFactor((short) Math.round(m_sampleRate));
		}
		else
		{
			record.setSampleRateFactor((short) -Math.round(1 / m_sampleRate));
		}
		record.setSampleRateMultiplier((short) 1);
		final DataOnlySEED_1000 blockette = new DataOnlySEED_1000(DataOnlySEED_1000.STEIM_ONE);
		blockette.setDataRecordLength(m_recordSize);
		record.addBlockette(blockette);
		record.setDataBytes(new ByteArray(data));
		m_records.add(record);

		// Read before the shift below, which overwrites the front of the queue.
		m_lastEncodedSample = m_queue[numSamples - 1];
		m_numEncoded += numSamples;
		m_numQueued -= numSamples;
		// Moves the samples left over to the front of the queue.
		System.arraycopy(m_queue, numSamples, m_queue, 0, m_numQueued);
	}
}
