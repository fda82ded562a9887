/*
 * Wraps the EncodeSteim base so a caller can feed samples, take finished DataRecords off the front
 * of the base's record list, and keep per-stream counters. After each extracted record, the caller
 * reads the sequence number, increments it, and adds the record's sample count, as StoreGenerator
 * does.
 */
package ca.syberia.store.generation;

import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.compression.EncodeSteim;

/**
 * Steim1 encoder that also keeps track of the packet sequence number and of the number of
 * samples committed in extracted data records.
 */
public class
SteimOneEncoder
extends EncodeSteim
{
	static final int[] NULL_INT_ARRAY = null;

	private int m_packetSequenceNumber = 0;
	private long m_numberOfCommittedSamples = 0;

	public
	SteimOneEncoder( final int recordSize,
					 final double sampleRate,
					 final int initialPacketSequenceNumber )
	{
		super( NULL_INT_ARRAY, 0, recordSize, sampleRate );
		m_packetSequenceNumber = initialPacketSequenceNumber;
	}

	public int
	getPacketSequenceNumber()
	{
		return m_packetSequenceNumber;
	}

	public void
	incrementPacketSequenceNumber()
	{
		++m_packetSequenceNumber;
	}

	public boolean
	hasCompletedDataRecord()
	{
		return getDataRecords().size() > 0;
	}

	public DataRecord
	extractDataRecord()
	{
		// Removes from the front, so records come out in the order they were appended. Callers
		// check hasCompletedDataRecord first, since remove(0) on an empty list throws.
		return (DataRecord)getDataRecords().remove(0);
	}

	public long
	getNumberOfCommittedSamples()
	{
		return m_numberOfCommittedSamples;
	}

	public void
	updateNumberOfCommittedSamples( final DataRecord dataRecord )
	{
		// The running total drives packet time stamps: at 100 samples per second with 412 samples
		// committed, the next packet is stamped 412 * 1000 / 100 = 4120 ms after the start time.
		m_numberOfCommittedSamples += dataRecord.getNumberSamples();
	}
}
