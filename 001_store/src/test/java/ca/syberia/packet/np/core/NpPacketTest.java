/*
 * Tests writing NPPacket objects and reading them back through NpPacketFactory. It covers the
 * static accessors that read single header fields from a buffer at an offset, reading a packet in
 * place over a shared buffer, and re-pointing one packet object at the next packet and copying it
 * off the buffer. It also covers refusing bytes that are not a whole known packet, and decoding
 * both payload kinds: Steim-1 time series and binary RDF metadata. Times are in nanoseconds, so
 * 100 samples at 100 samples per second add 1,000,000,000 to the end time.
 */
package ca.syberia.packet.np.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.MapLocation;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.blockettes.DataOnlySEED_1000;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.one.PayloadOneFactory;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.rdf.Triple;
import ca.syberia.util.ByteArray;

import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.dmc.seedcodec.SteimFrameBlock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

public class NpPacketTest
{
	private static final InstrumentId INSTRUMENT = InstrumentId.get("taurus_1234");
	private static final BandId BAND = BandId.get(INSTRUMENT, PredefinedTokens.BAND_TIME_SERIES_1);
	private static final BandId META_BAND = BandId.get(INSTRUMENT, PredefinedTokens.BAND_TIME_SERIES_1_META);
	private static final long TIME = 1500000000000000000L;

	/**
	 * A time-series packet at 100 sps holding the Steim-1 frames of the samples that fit in 7
	 * frames.
	 */
	static NPPacket createTimeSeriesPacket(final int a_seqNo, final long a_time, final int[] a_samples) throws Exception
	{
		// Only the samples that fit in 7 Steim-1 frames are encoded, and frames.getNumSamples
		// gives how many.
		final SteimFrameBlock frames = Steim1.encode(a_samples, 7);
		// The second argument becomes the meta sequence number, which is read back as 1.
		final NPPacket packet = NpPacketFactory.instance().create(a_seqNo, 1, a_time, new MapLocation(45.5, -75.25),
				BAND, PredefinedTokens.BAND_TIME_SERIES_1_META);
		packet.addPayload(PayloadTwoFactory.instance().createSteimOne(packet.getHeader(), new ByteArray(frames.getEncodedData()),
				(short) 100, frames.getNumSamples()));
		return packet;
	}

	private static int[] ramp(final int a_count)
	{
		final int[] samples = new int[a_count];
		for (int i = 0; i < a_count; i++)
		{
			// Values cycle through -500 to 499 in steps of 37; for i = 30, 1110 % 1000 - 500 gives
			// -390.
			samples[i] = (i * 37) % 1000 - 500;
		}
		return samples;
	}

	private static byte[] encode(final NPPacket... a_packets) throws Exception
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		for (final NPPacket packet : a_packets)
		{
			packet.write(out);
		}
		return bytes.toByteArray();
	}

	@Test
	public void packetWrittenToBufferIsReadBackThroughTheFactory() throws Exception
	{
		final NPPacket first = createTimeSeriesPacket(7, TIME, ramp(100));
		// The second packet starts at the first packet's end time.
		final NPPacket second = createTimeSeriesPacket(8, first.getEndTime(), ramp(50));
		final byte[] encoded = encode(first, second);
		// The packets are written back to back, with no padding between them.
		assertEquals(first.getSize() + second.getSize(), encoded.length);
		// packets at address 32 of a buffer, as in a cluster
		final byte[] raw = new byte[32 + encoded.length];
		System.arraycopy(encoded, 0, raw, 32, encoded.length);
		final ByteArray buffer = new ByteArray(raw);

		assertEquals(1, NpPacketFactory.getVersion(buffer, 32));
		assertEquals(BAND, NpPacketFactory.getBandId(buffer, 32));
		assertEquals(7, NpPacketFactory.getSeqNo(buffer, 32));
		assertEquals(TIME, NpPacketFactory.getTime(buffer, 32));
		assertEquals(first.getSize(), NpPacketFactory.getSize(buffer, 32));

		final NPPacket read = NpPacketFactory.instance().create(buffer, 32);
		assertEquals(first, read);
		assertEquals(first.getHeader(), read.getHeader());
		// Reading in place keeps a reference to the given buffer rather than a copy.
		assertSame(buffer, read.getByteArray());
		assertEquals(1, read.getMetaSeqNo());
		assertEquals(META_BAND, read.getHeader().getMetaBandId());
		assertEquals(45.5, read.getPosition().getLatitudeDegrees(), 1e-6);
		assertEquals(-75.25, read.getPosition().getLongitudeDegrees(), 1e-6);
		assertTrue(read.isContiguous());
		assertFalse(read.isRetx());
		assertEquals(TIME + 1000000000L, read.getEndTime());
		assertEquals(TIME, read.getPacketRange().getStartTime());
		assertEquals(TIME + 1000000000L, read.getPacketRange().getEndTime());
		assertFalse(read.getPacketRange().isInstantaneous());

		// re-pointing the same object at the next packet, and copying it off the buffer
		final int secondAddress = 32 + first.getSize();
		// resetToSimilarPacket returns the same object, which now reads the second packet at its
		// address.
		assertSame(read, read.resetToSimilarPacket(buffer, secondAddress, second.getSize()));
		assertEquals(second, read);
		// 50 more samples add half a second to the first packet's end: TIME + 1,500,000,000.
		assertEquals(TIME + 1500000000L, read.getEndTime());
		final NPPacket copy = NpPacketFactory.instance().create(read);
		// A copy made by the factory holds no buffer.
		assertNull(copy.getByteArray());
		assertEquals(second, copy);
		try
		{
			// A size that does not match the packet at that address throws NPException.
			read.resetToSimilarPacket(buffer, secondAddress, second.getSize() - 4);
			fail("a wrong packet size must be refused");
		}
		catch (final NPException e)
		{
			// expected
		}
	}

	@Test
	public void onlyTheMagicAndKnownVersionStartAPacket() throws Exception
	{
		// Only the byte 'N' followed by version 1 starts a known packet.
		assertTrue(NpPacketFactory.isKnownNp((byte) 'N', (byte) 1));
		assertFalse(NpPacketFactory.isKnownNp((byte) 'N', (byte) 2));
		assertFalse(NpPacketFactory.isKnownNp((byte) 0, (byte) 1));
		assertTrue(NpPacketFactory.isKnownNp(1));
		assertFalse(NpPacketFactory.isKnownNp(0));

		final ByteArray zeros = new ByteArray(new byte[64]);
		// Where there is no packet start, getVersion returns -1 while getSize throws.
		assertEquals(-1, NpPacketFactory.getVersion(zeros, 0));
		try
		{
			NpPacketFactory.getSize(zeros, 0);
			fail("no packet in zeros");
		}
		catch (final NPException e)
		{
			// expected
		}
		final byte[] truncated = encode(createTimeSeriesPacket(1, TIME, ramp(10)));
		try
		{
			// A buffer one byte short of the packet's size is refused rather than read past its
			// end.
			NpPacketFactory.instance().create(new ByteArray(Arrays.copyOf(truncated, truncated.length - 1)), 0);
			fail("a packet running past the buffer must be refused");
		}
		catch (final NPException e)
		{
			// expected
		}
	}

	@Test
	public void steimPayloadDecodesToTheSamples() throws Exception
	{
		// 300 samples may not all fit in 7 frames, so the checks below use the payload's own
		// sample count.
		final int[] samples = ramp(300);
		final byte[] encoded = encode(createTimeSeriesPacket(3, TIME, samples));
		final NPPacket read = NpPacketFactory.instance().create(new ByteArray(encoded), 0);
		assertEquals(1, read.getPayloads().size());
		final AbstractSteimTimeSeriesPayload payload = (AbstractSteimTimeSeriesPayload) read.getPayloads().get(0);
		assertEquals(PredefinedTokens.PAYLOAD_TIME_SERIES, payload.getName());
		assertEquals(TIME, payload.getStartTime());
		assertEquals(100, payload.getSampleRate().getFactor());
		assertEquals(1, payload.getSampleRate().getMultiplier());

		// decoded the way StoreValidator verifies it
		final DataOnlySEED_1000 blockette = new DataOnlySEED_1000(10);
		// The record length is set to the size of the Steim data, and encoding 10 means Steim-1.
		blockette.setDataRecordLength(payload.getSteimData().getLength());
		final DataRecord record = new DataRecord();
		record.setNumberSamples(payload.getNumSamples());
		record.addBlockette(blockette);
		record.setDataBytes(payload.getSteimData());
		record.decodeToInt(null);
		final int[] decoded = record.getIntSamples();
		assertEquals(payload.getNumSamples(), decoded.length);
		for (int i = 0; i < decoded.length; i++)
		{
			assertEquals(samples[i], decoded[i]);
		}
		// At 100 samples per second each sample adds 10,000,000 ns.
		assertEquals(TIME + payload.getNumSamples() * 10000000L, read.getEndTime());
	}

	@Test
	public void metadataPayloadKeepsItsTriples() throws Exception
	{
		final NmxField predicate = NmxFieldFactory.loadResource("http://nmx.ca/09/meta/test");
		// No location is given, so the packet read back reports a null location.
		final NPPacket packet = NpPacketFactory.instance().create(1, 1, TIME, null, META_BAND, PredefinedTokens.BAND_TIME_SERIES_1_META);
		packet.addPayload(PayloadOneFactory.instance().createBinaryRdf(packet.getHeader(), predicate,
				BAND.toField(), predicate, PredefinedTokens.PAYLOAD_TIME_SERIES,
				BAND.toField(), predicate, NmxNumber.get(42)));

		final NPPacket read = NpPacketFactory.instance().create(new ByteArray(encode(packet)), 0);
		assertEquals(packet, read);
		// A metadata packet is not contiguous and lasts no time: its end time equals its start and
		// its range is instantaneous.
		assertFalse(read.isContiguous());
		assertEquals(TIME, read.getEndTime());
		assertTrue(read.getPacketRange().isInstantaneous());
		assertTrue(read.getPosition().isNullLocation());
		assertEquals(1, read.getPayloadsByType(PredefinedTokens.MEDIA_TYPE_BRDF).size());
		final AbstractBinaryRdfPayload payload = (AbstractBinaryRdfPayload) read.getPayloads().get(0);
		assertEquals(AbstractBinaryRdfPayload.TYPE, payload.getType());
		assertEquals(META_BAND, ((NpHeader) payload.getHeader()).getBandId());
		assertEquals(1, payload.getSeqNo());
		// The two triples keep their order: the time-series token is the first object and the
		// number 42 the second.
		assertEquals(2, payload.getTriples().size());
		final Iterator<?> triples = payload.getTriples().iterator();
		assertEquals(PredefinedTokens.PAYLOAD_TIME_SERIES, ((Triple) triples.next()).getObjectField());
		assertEquals(NmxNumber.get(42), ((Triple) triples.next()).getObjectField());
	}
}
