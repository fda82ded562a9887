package ca.syberia.store.generation;

import ca.syberia.field.BandId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.rdf.Triple;
import ca.syberia.store.FileStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Generates small stores (16 MB, 64 KB segments, a minute of data) the way StoreGenerator's main
 * does, and reads them back.
 */
public class StoreGeneratorTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	static void generate(String... a_args) throws Exception
	{
		new StoreGenerator(new StoreGeneratorSettings(a_args)).generate();
	}

	static String[] args(File a_dir, String... a_more)
	{
		List<String> args = new ArrayList<String>();
		// Every store is gen in a_dir: 16 MB, 8 MB volumes, 64 KB segments, one minute from the
		// test start.
		for (String arg : new String[] { "-o", a_dir.getPath() + ":gen", "-S", "16M", "-V", "8M", "-s", "64K",
				"-b", "2007-01-01", "00:00:00", "-d", "1:00", "-p", "50.5", "-l", "-100.25" })
		{
			args.add(arg);
		}
		// Extra arguments come after the fixed ones, so a later -b replaces the start.
		for (String arg : a_more)
		{
			args.add(arg);
		}
		return args.toArray(new String[args.size()]);
	}

	/**
	 * A minute of 100 sps sine gives 14 full 412-sample Steim1 records in each of the three
	 * time-series bands, numbered from 0 without gaps, each band with the metadata packet of its
	 * meta band.
	 */
	@Test
	public void generatesTimeSeriesBandsWithMetadata() throws Exception
	{
		File dir = new File(m_folder.getRoot(), "store");
		generate(args(dir, "-t", "sine", "2Hz", "500V"));

		FileStore store = new FileStore(dir.getPath(), "gen", true);
		try
		{
			// Three time-series bands and their three meta bands.
			assertEquals(6, store.getBandIds().size());
			assertEquals(3, store.getMetadataBandIds().size());
			for (BandId band : store.getTimeSeriesBandIds())
			{
				// 100 sps for 60 s gives 6000 samples; 6000 / 412 = 14.56, so 14 full records.
				assertEquals(14, store.getNumberOfPackets(band));
				assertEquals(0, store.getOverallAvailableSequence(band).getStart());
				assertTrue(store.getPacketGaps(band).isEmpty());
				assertEquals(1167609600000000000L, store.getOverallAvailableTime(band).getStart());

				NPPacket last = store.getMostRecentPacket(band);
				assertEquals(13, last.getSeqNo());
				// The metadata packet is dated at the start of the data.
				NPPacket meta = store.getMetadataPacket(last);
				assertEquals(last.getHeader().getMetaBandId(), meta.getBandId());
				assertTrue(meta.getBandId().isMeta());
				assertEquals(1167609600000000000L, meta.getTime());
				boolean timeSeries = false;
				for (Object triple : ((AbstractBinaryRdfPayload) meta.getPayloads().get(0)).getTriples())
				{
					assertEquals(band.toField(), ((Triple) triple).getSubjectField());
					timeSeries |= ((Triple) triple).getObjectField().equals(PredefinedTokens.PAYLOAD_TIME_SERIES);
				}
				assertTrue(timeSeries);
			}
		}
		finally
		{
			store.close();
		}
	}

	/**
	 * An existing store is refused unless --update-existing-store is given, which adds to it.
	 */
	@Test
	public void addsToExistingStoreOnlyWhenAsked() throws Exception
	{
		File dir = new File(m_folder.getRoot(), "store");
		generate(args(dir, "-t", "sine"));
		try
		{
			generate(args(dir, "-t", "sine"));
			fail("existing store overwritten");
		}
		catch (IllegalArgumentException e)
		{
			assertTrue(e.getMessage(), e.getMessage().endsWith(":gen already exists!"));
		}

		// A second minute starts where the first ended.
		generate(args(dir, "-b", "2007-01-01", "00:01:00", "-t", "sine", "--update-existing-store"));
		FileStore store = new FileStore(dir.getPath(), "gen", true);
		try
		{
			for (BandId band : store.getTimeSeriesBandIds())
			{
				// 14 records per minute, so 28 over the two runs.
				assertEquals(28, store.getNumberOfPackets(band));
				assertEquals(1167609600000000000L, store.getOverallAvailableTime(band).getStart());
				// A record spans 412 / 100 s = 4.12 s. The 14th record of the second minute starts
				// 13 x 4.12 s after its start.
				assertEquals(1167609660000000000L + 13 * 4120000000L, store.getMostRecentPacket(band).getTime());
			}
			for (BandId band : store.getMetadataBandIds())
			{
				// Each run adds one metadata packet.
				assertEquals(2, store.getNumberOfPackets(band));
			}
		}
		finally
		{
			store.close();
		}
	}

	/**
	 * -c sets the compression of random signals: steps within 8 bits (-c 4) pack four samples a
	 * word, so a minute of data takes about a quarter of the records that -c 1 takes.
	 */
	@Test
	public void compressionAppliesToRandomSignals() throws Exception
	{
		File packed = new File(m_folder.getRoot(), "packed");
		File loose = new File(m_folder.getRoot(), "loose");
		// A new level every sample. Under -c 4 the steps stay within 127, so four samples fit a
		// word and the minute still takes 14 records. Under -c 1 the jumps need whole words.
		generate(args(packed, "-t", "random", "100000V", "100Hz", "-c", "4"));
		generate(args(loose, "-t", "random", "100000V", "100Hz", "-c", "1"));

		FileStore packedStore = new FileStore(packed.getPath(), "gen", true);
		FileStore looseStore = new FileStore(loose.getPath(), "gen", true);
		try
		{
			// Both runs had the same arguments, so the band ids match in both stores.
			BandId band = packedStore.getTimeSeriesBandIds().iterator().next();
			assertEquals(14, packedStore.getNumberOfPackets(band));
			assertTrue(looseStore.getNumberOfPackets(band) > 50);
		}
		finally
		{
			packedStore.close();
			looseStore.close();
		}
	}
}
