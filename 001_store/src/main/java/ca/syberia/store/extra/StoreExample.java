package ca.syberia.store.extra;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.range.GapRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.FileStore;
import ca.syberia.store.handler.CollectionNPPacketHandler;
import ca.syberia.util.ByteArray;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.logging.PrintLog;

import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.dmc.seedcodec.SteimFrameBlock;

import java.io.File;

/**
  This class shows the main flow of a FileStore: it creates a new 8 MB store
  "example" in the directory (deleting an old one first), puts one minute of
  one-second time-series packets with sequence numbers 20-29 missing, gets the
  packets holding data of 00:00:10.5-00:00:14.5 back by time and prints the
  availability.

  StoreExample directory
 */
public class StoreExample
{
	private static final String LOGNAME = "StoreExample";
	private static final String FILE_ID = "example";
	/** 2007-01-01T00:00:00Z */
	private static final long START = 1167609600000000000L;
	/**
	 * Times in this example are nanoseconds since the epoch, so one second is 10^9.
	 */
	private static final long SECOND = 1000000000L;

	private StoreExample()
	{
	}

	public static void main(String[] args) throws Exception
	{
		// ensure the system has a log; only warnings, so the store's own messages stay quiet
		Log.installLog(new PrintLog());
		Log.setVerbosity(Log.WARNING);

		if (args.length != 1)
		{
			Log.error(LOGNAME, 0, "StoreExample directory");
			System.exit(1);
		}

		// The directory is created first so that deleteStore and the new store have somewhere to
		// work; an existing directory is left as it is.
		new File(args[0]).mkdirs();
		// Removes a store left by an earlier run, so the counts printed below cover only this
		// run's packets.
		FileStore.deleteStore(args[0], FILE_ID);
		// 8 MB store in one 8 MB volume of 64 KB segments
		FileStore aStore = new FileStore(args[0], FILE_ID, 8L << 20, 8L << 20, 64L << 10);
		// 8388608 / 65536 = 128 segments in the one volume. The store is closed in finally even if
		// a put or get throws.
		try
		{
			BandId aBand = BandId.get(InstrumentId.get("taurus_1234"), PredefinedTokens.BAND_TIME_SERIES_1);
			for (int seqNo = 0; seqNo < 60; seqNo++)
			{
				// Skipping sequence numbers 20 to 29 leaves ten missing seconds, which the gap
				// report at the end shows.
				if (seqNo < 20 || seqNo >= 30)
					aStore.put(createPacket(aBand, seqNo, START + seqNo * SECOND));
			}
			aStore.flush();

			// get the packets back by time
			CollectionNPPacketHandler aHandler = new CollectionNPPacketHandler();
			aHandler.addBandId(aBand);
			aHandler.init();
			// The range is inclusive-exclusive with half-second edges. Packet 10 covers 10.0 to
			// 11.0 and packet 14 covers 14.0 to 15.0, so both hold data inside it and #10 to #14
			// are expected.
			aStore.getUsingTime(aHandler, new InclusiveExclusiveTimeRange(START + 10 * SECOND + SECOND / 2,
					START + 14 * SECOND + SECOND / 2), false);
			System.out.println("Packets of " + aBand + " from 00:00:10.500 to 00:00:14.500:");
			for (NPPacket aPacket : aHandler.getResult())
			{
				System.out.println("  #" + aPacket.getSeqNo() + " at " + format(aPacket.getTime()));
			}

			// availability
			System.out.println("Bands: " + aStore.getBands());
			System.out.println("Packets: " + aStore.getNumberOfPackets(aBand));
			System.out.println("Available sequences: " + aStore.getAvailableSequencesClone(aBand));
			for (TimeRange aRange : aStore.getAvailableTimesClone(aBand))
				System.out.println("Available time: " + format(aRange.getStart()) + " to " + format(aRange.getEnd()));
			System.out.println("Data gaps: " + aStore.getNumDataGaps(aBand));
			for (GapRange aGap : aStore.getPacketGaps(aBand))
			{
				System.out.println("Gap: " + format(aGap.getStart()) + " to " + format(aGap.getEnd()) + ", missing #"
						+ aGap.getFirstSeqNo() + "-" + aGap.getLastSeqNo());
			}
		}
		finally
		{
			aStore.close();
		}
	}

	private static String format(long a_nanos)
	{
		// Packet times are nanoseconds, so formatNanos is used; format would read them as
		// milliseconds.
		return DateFormats.getISO8601WithMillis().formatNanos(a_nanos);
	}

	/**
	 * A packet of 100 Steim-1 samples at 100 samples per second, so one second long.
	 */
	private static NPPacket createPacket(BandId a_band, int a_seqNo, long a_time) throws Exception
	{
		int[] aSamples = new int[100];
		for (int i = 0; i < aSamples.length; i++)
			aSamples[i] = (int) (1000 * Math.sin((a_seqNo * 100 + i) * Math.PI / 50));
		SteimFrameBlock aFrames = Steim1.encode(aSamples, 7);
		NPPacket aPacket = NpPacketFactory.instance().create(a_seqNo, 1, a_time, new MapLocation(45.5, -75.25), a_band,
				PredefinedTokens.BAND_TIME_SERIES_1_META);
		// The sample count comes from the encoder's result, which reports how many samples the
		// frames actually hold.
		aPacket.addPayload(PayloadTwoFactory.instance().createSteimOne(aPacket.getHeader(),
				new ByteArray(aFrames.getEncodedData()), (short) 100, aFrames.getNumSamples()));
		return aPacket;
	}
}
