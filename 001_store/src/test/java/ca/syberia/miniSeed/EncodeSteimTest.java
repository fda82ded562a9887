/*
 * Checks that EncodeSteim cuts a stream of samples into 512-byte records whose Steim-1 data
 * decodes back to the same samples, record after record, with none lost or repeated. It also
 * checks that DataRecord decoding refuses a record without blockette 1000 or with encoding 11.
 */
package ca.syberia.miniSeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.miniSeed.blockettes.DataOnlySEED_1000;
import ca.syberia.miniSeed.compression.EncodeSteim;
import ca.syberia.util.ByteArray;

import java.util.List;

import org.junit.Test;

public class EncodeSteimTest
{
	/**
	 * Subclassed only to reach the records kept by getDataRecords.
	 */
	private static final class Encoder extends EncodeSteim
	{
		Encoder()
		{
			super(null, 0, 512, 100.0);
		}

		List<?> records()
		{
			return getDataRecords();
		}
	}

	/**
	 * The data part of a record, decoded as StoreValidator does.
	 */
	private static int[] decode(final DataRecord a_record) throws SeedReaderException
	{
		final ByteArray bytes = a_record.getBytes();
		final int begin = a_record.getDataBeginOffset();
		final DataRecord data = new DataRecord();
		data.setNumberSamples(a_record.getNumberSamples());
		// Encoding 10 in blockette 1000 marks Steim-1 data, the only kind decoded here.
		data.addBlockette(new DataOnlySEED_1000(10));
		// Only the bytes from the data begin offset to the end of the record are decoded.
		data.setDataBytes(new ByteArray(bytes.get(begin, bytes.getLength() - begin)));
		data.decodeToInt(null);
		return data.getIntSamples();
	}

	@Test
	public void recordsFollowOnAndDecodeToTheSamples() throws Exception
	{
		final Encoder encoder = new Encoder();
		encoder.startEncoding(0);
		final int[] samples = new int[5000];
		for (int i = 0; i < samples.length; i++)
		{
			// small steps, then large ones, so records hold different numbers of samples
			samples[i] = i < 2500 ? (int) (100 * Math.sin(i / 20.0)) : (i % 7) * 1000000;
			encoder.encodeSample(samples[i]);
		}
		final List<?> records = encoder.records();
		int next = 0;
		for (final Object each : records)
		{
			final DataRecord record = (DataRecord) each;
			assertEquals(512, record.getBytes().getLength());
			final int[] decoded = decode(record);
			assertEquals(record.getNumberSamples(), decoded.length);
			for (final int sample : decoded)
			{
				// next runs on across records, so each record must start where the previous one
				// ended.
				assertEquals(samples[next++], sample);
			}
		}
		// only whole records are made; the rest of the samples waits for more
		assertTrue(records.size() > 5);
		assertTrue(samples.length - next < 7 * 60);
	}

	@Test
	public void onlySteimOneDataIsDecoded() throws Exception
	{
		final DataRecord record = new DataRecord();
		record.setNumberSamples(1);
		record.setDataBytes(new ByteArray(new byte[64]));
		try
		{
			record.decodeToInt(null);
			fail("no blockette 1000");
		}
		catch (final SeedReaderException e)
		{
			// expected
		}
		// Encoding 11 is Steim-2, which is refused even with the blockette present.
		record.addBlockette(new DataOnlySEED_1000(11));
		try
		{
			record.decodeToInt(null);
			fail("Steim-2 is not supported");
		}
		catch (final SeedReaderException e)
		{
			// expected
		}
	}
}
