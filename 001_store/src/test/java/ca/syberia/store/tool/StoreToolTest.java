/*
 * Checks StoreTool's four tasks end to end and the rules StoreToolSettings applies to arguments.
 * Most task tests build source stores with store(), run a task through run() the way main does,
 * then reopen the result with assertAnswers and compare the band set, the sequence numbers
 * returned in order and the packet count of each band. Argument tests call parseArguments and
 * isValid directly and match each StoreToolException message exactly. Two tests start main in a
 * child JVM, through main(), to see its exit status and usage text.
 */
package ca.syberia.store.tool;

import static ca.syberia.store.TestPackets.BAND;
import static ca.syberia.store.TestPackets.BAND_2;
import static ca.syberia.store.TestPackets.SECOND;
import static ca.syberia.store.TestPackets.START;
import static ca.syberia.store.TestPackets.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.SequenceRange;
import ca.syberia.store.FileStore;
import ca.syberia.store.handler.CollectionNPPacketHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * StoreTool's copy, trim, merge and reindex run as main runs them (parseArguments, isValid,
 * doTask) on stores filled by put, and the argument rules of StoreToolSettings.
 */
public class StoreToolTest
{
	/**
	 * Packets per band; with one packet a second from START, seqNo n covers START + n s to START +
	 * n + 1 s.
	 */
	private static final int PACKETS = 1000;

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/** A closed 16 MB store of two 8 MB volumes and 64 KB segments, PACKETS packets in each band. */
	private String store(final String a_name, final BandId... a_bands) throws Exception
	{
		final File dir = m_folder.newFolder(a_name);
		final FileStore store = new FileStore(dir.getPath(), "test", 16L << 20, 8L << 20, 64L << 10);
		// Bands are interleaved by seqNo, so every band holds the same 0..PACKETS-1; every put
		// must be accepted.
		for (int seqNo = 0; seqNo < PACKETS; seqNo++)
		{
			for (final BandId band : a_bands)
			{
				assertTrue(store.put(packet(band, seqNo)));
			}
		}
		// Closed before any task runs, so the tools open the store themselves.
		store.close();
		return dir.getPath();
	}

	private static void run(final String... a_args) throws Exception
	{
		// Parse, validate, run: the order main uses; a task run on settings that are not valid
		// fails the test here instead of inside doTask.
		final StoreToolSettings settings = StoreTool.parseArguments(a_args);
		assertTrue(settings.isValid());
		StoreTool.doTask(settings);
	}

	/** The sequence numbers of the band the store answers with, in order. */
	private static List<Integer> seqNos(final FileStore a_store, final BandId a_band) throws Exception
	{
		final CollectionNPPacketHandler handler = new CollectionNPPacketHandler();
		handler.addBandId(a_band);
		a_store.getUsingSequence(handler, new SequenceRange(0, Integer.MAX_VALUE));
		final List<Integer> seqNos = new ArrayList<Integer>();
		for (final NPPacket packet : handler.getResult())
		{
			seqNos.add(packet.getSeqNo());
		}
		return seqNos;
	}

	private static List<Integer> all()
	{
		final List<Integer> seqNos = new ArrayList<Integer>();
		for (int seqNo = 0; seqNo < PACKETS; seqNo++)
		{
			seqNos.add(seqNo);
		}
		return seqNos;
	}

	/**
	 * Every listed band, and no other, must be in the store, each answering all of a_seqNos in
	 * order with a matching packet count.
	 */
	private static void assertAnswers(final String a_dir, final List<Integer> a_seqNos, final BandId... a_bands)
			throws Exception
	{
		final FileStore store = new FileStore(a_dir, "test", true);
		try
		{
			assertEquals(new HashSet<BandId>(Arrays.asList(a_bands)), store.getBandIds());
			for (final BandId band : a_bands)
			{
				assertEquals(a_seqNos, seqNos(store, band));
				assertEquals(a_seqNos.size(), store.getNumberOfPackets(band));
			}
		}
		finally
		{
			store.close();
		}
	}

	@Test
	public void copiesTheWholeStoreOrOnlyATimeRange() throws Exception
	{
		final String in = store("in", BAND, BAND_2);

		final String whole = new File(m_folder.getRoot(), "whole").getPath();
		run("copy", "-i", in + ":test", "-o", whole + ":test");
		assertAnswers(whole, all(), BAND, BAND_2);

		// 00:06:40 to 00:10:00 holds packets 400 to 599; whole clusters around them are copied
		final String part = new File(m_folder.getRoot(), "part").getPath();
		run("copy", "-i", in + ":test", "-o", part + ":test", "-s", "2007-01-01T00:06:40", "-e", "2007-01-01T00:10:00");
		final FileStore copy = new FileStore(part, "test", true);
		try
		{
			assertEquals(new HashSet<BandId>(Arrays.asList(BAND, BAND_2)), copy.getBandIds());
			final List<Integer> seqNos = seqNos(copy, BAND);
			// Every packet from 400 to 599 must be there, but since copying goes by whole clusters
			// the copy may hold a few more on either side.
			assertTrue(seqNos.toString(), seqNos.containsAll(all().subList(400, 600)));
			// Yet the copy is smaller than the whole: neither packet 0 nor packet 999 is in it.
			assertTrue(seqNos.toString(), seqNos.get(0) > 0 && seqNos.get(seqNos.size() - 1) < PACKETS - 1);
			// BAND_2 answers the same numbers as BAND.
			assertEquals(seqNos, seqNos(copy, BAND_2));
			assertEquals(seqNos.size(), copy.getNumberOfPackets(BAND));
		}
		finally
		{
			copy.close();
		}
	}

	@Test
	public void trimShrinksTheVolumesToTheUsedSegments() throws Exception
	{
		final String dir = store("trim", BAND);
		run("trim", "-i", dir + ":test");
		// Only volume files count; other files in the folder are ignored.
		final File[] volumes = new File(dir).listFiles((a_dir, a_name) -> a_name.endsWith(".store"));
		assertEquals(1, volumes.length);
		// The 16 MB, two-volume store comes down to one volume under 2 MB, since 1000 packets use
		// few segments.
		assertTrue(volumes[0].length() < 2L << 20);
		assertAnswers(dir, all(), BAND);
	}

	@Test
	public void mergeBringsTheSourceBandsIntoTheDestination() throws Exception
	{
		final String src = store("src", BAND_2);
		final String dest = store("dest", BAND);
		run("merge", "-i", src + ":test", "-o", dest + ":test");
		assertAnswers(dest, all(), BAND, BAND_2);
		// The source keeps all its packets after the merge.
		assertAnswers(src, all(), BAND_2);
	}

	@Test
	public void reindexRebuildsIndexesThatAnswerAsBefore() throws Exception
	{
		final String dir = store("reindex", BAND, BAND_2);
		// No file id given; the store in the folder is found by its volume file.
		run("reindex", "-i", dir);
		assertAnswers(dir, all(), BAND, BAND_2);
	}

	@Test
	public void copyWithoutOutputIsNotValidAndGivesItsError() throws Exception
	{
		final String in = store("in", BAND);
		final StoreToolSettings settings = StoreTool.parseArguments(new String[] {"copy", "-i", in});
		// Without -o the settings parse but are not valid, and doTask still refuses them with the
		// error below.
		assertFalse(settings.isValid());
		try
		{
			StoreTool.doTask(settings);
			fail();
		}
		catch (StoreToolException e)
		{
			assertEquals("You must specify an output directory!", e.getMessage());
		}
	}

	/** Runs StoreTool's main in its own JVM, in the temporary folder; returns exit code and output. */
	private String main(final String... a_args) throws Exception
	{
		final List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), StoreTool.class.getName()));
		command.addAll(Arrays.asList(a_args));
		final Process process = new ProcessBuilder(command).directory(m_folder.getRoot())
				.redirectErrorStream(true).start();
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream())
		{
			in.transferTo(output);
		}
		// Exit code, a space, then all of stdout and stderr mixed.
		return process.waitFor() + " " + output;
	}

	@Test
	public void noArgumentsOrSettingsThatAreNotValidPrintTheUsage() throws Exception
	{
		final String usage = "Usage: StoreTool <task> [options]";
		final String noArguments = main();
		// Both with no arguments and with settings that are not valid, main prints the usage and
		// exits 255.
		assertTrue(noArguments, noArguments.startsWith("255 ") && noArguments.contains(usage));
		final String noOutput = main("copy", "-i", store("in", BAND));
		assertTrue(noOutput, noOutput.startsWith("255 ") && noOutput.contains(usage));
	}

	@Test
	public void parsesTasksOptionsAndTimes() throws Exception
	{
		final StoreToolSettings settings = StoreTool.parseArguments(new String[] {
				"MERGE", "-s", "2007-01-01", "00:00:10", "-e", "2007-01-01T00:00:20.5"});
		// The task name is matched regardless of case.
		assertEquals(StoreTool.TASK_MERGE, settings.getTask());
		// the two time words after -s are read as one time: 10 s past START; -e keeps its fraction
		assertEquals(START + 10 * SECOND, settings.getRange().getStart());
		// 20.5 s past START is 20,500,000,000 ns; the fraction survives parsing.
		assertEquals(START + 20500000000L, settings.getRange().getEnd());
		// The end time is excluded from the range.
		assertFalse(settings.getRange().isEndInclusive());
		// with no times the range covers all times
		final StoreToolSettings noTimes = StoreTool.parseArguments(new String[] {"reindex"});
		assertEquals(StoreTool.TASK_REINDEX, noTimes.getTask());
		// With no -s or -e the range is open at both ends.
		assertEquals(Long.MIN_VALUE, noTimes.getRange().getStart());
		assertEquals(Long.MAX_VALUE, noTimes.getRange().getEnd());
	}

	@Test
	public void rejectsArgumentsThatAreNotValid() throws Exception
	{
		final String[][] cases = {
				{"bogus"}, {"-i", "in"}, {"copy", "-x"}, {"copy", "-i"}, {"copy", "-s", "yesterday"}};
		final String[] messages = {
				"Unknown task: bogus", "First argument must be a task to perform: copy, trim, merge, reindex",
				"Unknown option: -x", "Error! Missing parameters for option: -i", "Error: Invalid time format: yesterday"};
		// Each case must throw from parseArguments with the message at the same index.
		for (int i = 0; i < cases.length; i++)
		{
			try
			{
				StoreTool.parseArguments(cases[i]);
				fail(Arrays.toString(cases[i]));
			}
			catch (StoreToolException e)
			{
				assertEquals(messages[i], e.getMessage());
			}
		}
		final StoreToolSettings backwards = StoreTool.parseArguments(new String[] {
				"copy", "-s", "2007-01-02T00:00:00", "-e", "2007-01-01T00:00:00"});
		try
		{
			// A backwards range parses without error; the check only happens when the range is
			// asked for.
			backwards.getRange();
			fail();
		}
		catch (StoreToolException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("Specified End Time: 2007-01-01T00:00:00.000 is before"));
		}
	}

	@Test
	public void resolvesInputAndOutputStoresByTask() throws Exception
	{
		final String in = store("in", BAND);
		final String other = store("other", BAND);

		// without file ids the input takes the id of its volume file and the output follows it
		final StoreToolSettings copy = StoreTool.parseArguments(new String[] {
				"copy", "-input", in, "-o", new File(m_folder.getRoot(), "new").getPath()});
		assertTrue(copy.isValid());
		assertEquals("test", copy.getInputLocation().getFileId());
		assertEquals("test", copy.getOutputLocation().getFileId());
		// Validating a copy creates its output folder when that folder is missing.
		assertTrue(new File(m_folder.getRoot(), "new").isDirectory());

		// copy must not overwrite a store, merge must merge into one, the input must be a folder
		final String empty = m_folder.newFolder("empty").getPath();
		final File missing = new File(m_folder.getRoot(), "missing");
		final String[][] cases = {
				{"copy", "-i", in, "-o", other},
				{"merge", "-i", in, "-o", empty + ":test"},
				{"trim", "-i", new File(m_folder.getRoot(), "none").getPath()},
				{"trim", "-i", in + ":nothere"},
				{"merge", "-i", in, "-o", missing.getPath() + ":test"},
				{"merge", "-i", in, "-o", empty},
				{"trim", "-i", m_folder.newFile("file").getPath()},
				{"merge", "-i", in, "-o", in + ":te"}};
		final String[] messages = {
				"Output Store: " + other + ":test already exists!",
				"Store to merge into: " + empty + ":test does not exist!",
				"Input Directory: none does not exist!",
				"Input Store with fileId: nothere does not exist in " + new File(in).getAbsolutePath(),
				"Store to merge into: " + missing.getPath() + " does not exist!",
				"Store to merge into: " + empty + " does not exist!",
				"Input Directory: file does not exist!",
				"Store to merge into: " + in + ":te does not exist!"};
		for (int i = 0; i < cases.length; i++)
		{
			try
			{
				// The exception may come from parsing or from isValid; either way its message must
				// match.
				StoreTool.parseArguments(cases[i]).isValid();
				fail(Arrays.toString(cases[i]));
			}
			catch (StoreToolException e)
			{
				assertEquals(messages[i], e.getMessage());
			}
		}
		// Unlike the copy above, a merge target that does not exist is never created.
		assertFalse(missing.exists());
		// trim takes no output store.
		assertNull(StoreTool.parseArguments(new String[] {"trim"}).getOutputLocation());
		// no -i and no "store" directory in the working directory
		final String noInput = main("trim");
		// main runs in the temporary root, which holds no folder named "store".
		assertTrue(noInput, noInput.startsWith("255 ") && noInput.contains("No input store given, and none found in directory: store"));
	}

	@Test
	public void substoreOfSomeBandsHoldsOnlyThoseBands() throws Exception
	{
		final String in = store("in", BAND, BAND_2);
		final String out = new File(m_folder.getRoot(), "some").getPath();
		final FileStore store = new FileStore(in, "test", true);
		// no time range: all of it
		store.startSubstore(out, "test", null, Arrays.asList(BAND));
		// The substore is written by a background task, so the test waits for it before closing.
		store.waitForTaskCompletion(50);
		store.close();
		// The output holds only BAND, with all 1000 of its packets.
		assertAnswers(out, all(), BAND);
	}

	@Test
	public void copiesAStoreWithTheSegmentsOfADeletedBandFree() throws Exception
	{
		final String in = store("in", BAND, BAND_2);
		final FileStore store = new FileStore(in, "test", false);
		// Deleting BAND leaves only BAND_2 for the copy to carry over.
		store.delete(BAND);
		store.close();
		final String out = new File(m_folder.getRoot(), "out").getPath();
		run("copy", "-i", in + ":test", "-o", out + ":test");
		assertAnswers(out, all(), BAND_2);
	}
}
