package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.util.ByteArray;

import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.dmc.seedcodec.SteimFrameBlock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * Builds time-series packets the way StoreGenerator does (NpPacketFactory, a Steim-1 payload of
 * 100 samples at 100 sps, so each packet spans one second) and small stores in temporary folders.
 */
public final class TestPackets
{
	/**
	 * Packets are built for a single instrument, so every band here shares one source.
	 */
	static final InstrumentId SOURCE = InstrumentId.get("taurus_1234");
	public static final BandId BAND = BandId.get(SOURCE, PredefinedTokens.BAND_TIME_SERIES_1);
	public static final BandId BAND_2 = BandId.get(SOURCE, PredefinedTokens.BAND_TIME_SERIES_2);
	static final BandId META_BAND = BandId.get(SOURCE, PredefinedTokens.BAND_TIME_SERIES_1_META);
	/** 2007-01-01T00:00:00Z */
	public static final long START = 1167609600000000000L;
	/**
	 * Times are nanoseconds since the epoch. START is 1167609600 s times this value.
	 */
	public static final long SECOND = 1000000000L;
	static final MapLocation LOCATION = new MapLocation(45.5, -75.25);
	static final String ID = "test";

	private TestPackets()
	{
	}

	/** Packet seqNo of the band, starting at START + seqNo seconds. */
	public static NPPacket packet(final BandId a_band, final int a_seqNo) throws Exception
	{
		// Packets are one second apart: seqNo 5 starts at START + 5,000,000,000 ns. SECOND is a
		// long, so the product never overflows an int.
		return packet(a_band, a_seqNo, START + a_seqNo * SECOND, LOCATION);
	}

	static NPPacket packet(final BandId a_band, final int a_seqNo, final long a_time, final MapLocation a_location) throws Exception
	{
		final int[] samples = new int[100];
		for (int i = 0; i < samples.length; i++)
		{
			// Samples change with seqNo so packets differ. For non-negative seqNo they stay in
			// -500..499; seqNo 0, i 1 gives 37 - 500 = -463.
			samples[i] = (a_seqNo * 7 + i * 37) % 1000 - 500;
		}
		final SteimFrameBlock frames = Steim1.encode(samples, 7);
		final NPPacket packet = NpPacketFactory.instance().create(a_seqNo, 1, a_time, a_location, a_band,
				PredefinedTokens.BAND_TIME_SERIES_1_META);
		// The sample count is taken from the encoded block, not from samples.length.
		packet.addPayload(PayloadTwoFactory.instance().createSteimOne(packet.getHeader(),
				new ByteArray(frames.getEncodedData()), (short) 100, frames.getNumSamples()));
		return packet;
	}

	/** The packet flagged as retransmitted (flag bit 2 of byte 2 of the encoded packet). */
	static NPPacket retx(final NPPacket a_packet) throws Exception
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		a_packet.write(new DataOutputStream(out));
		final byte[] bytes = out.toByteArray();
		// The OR keeps the other flags of that byte. Parsing the bytes again makes the flag come
		// from the encoded form.
		bytes[2] |= 2;
		return NpPacketFactory.instance().create(new ByteArray(bytes), 0);
	}

	/** Puts packets first..last of the band. */
	static void put(final PutStore a_store, final BandId a_band, final int a_first, final int a_last) throws Exception
	{
		for (int seqNo = a_first; seqNo <= a_last; seqNo++)
		{
			a_store.put(packet(a_band, seqNo));
		}
	}

	static File tempDir() throws Exception
	{
		return Files.createTempDirectory("storetest").toFile();
	}

	/** A new 8 MB store of 64 KB segments in the folder. */
	static FileStore newStore(final File a_dir) throws Exception
	{
		return newStore(a_dir, 8L << 20);
	}

	/** A new store of the size, in 8 MB volumes of 64 KB segments, in the folder. */
	static FileStore newStore(final File a_dir, final long a_size) throws Exception
	{
		// The store size is divided into 8 MB volumes: 8 MB gives one volume file, 16 MB gives
		// two.
		return new FileStore(a_dir.getPath(), ID, a_size, 8L << 20, 64L << 10);
	}

	static void delete(final File a_file)
	{
		// listFiles is null for a plain file, which is then just deleted. A failed delete is
		// ignored.
		final File[] children = a_file.listFiles();
		if (children != null)
		{
			for (final File child : children)
			{
				delete(child);
			}
		}
		a_file.delete();
	}
}
