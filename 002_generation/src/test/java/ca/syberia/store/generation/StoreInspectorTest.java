package ca.syberia.store.generation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import static org.junit.Assert.*;

/**
 * Inspects a generated store with StoreInspector and with StoreGenerator INSPECT.
 */
public class StoreInspectorTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private static String inspect(boolean a_throughGenerator, String... a_args) throws Exception
	{
		// main prints the report to System.out; the finally puts it back even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try
		{
			if (a_throughGenerator)
			{
				String[] args = new String[a_args.length + 1];
				args[0] = "inspect";
				System.arraycopy(a_args, 0, args, 1, a_args.length);
				StoreGenerator.main(args);
			}
			else
			{
				StoreInspector.main(a_args);
			}
		}
		finally
		{
			System.setOut(out);
		}
		// drops the log's lines, which carry their time
		return bytes.toString("UTF-8").replaceAll("(?m)^\\d{4}-.*\n", "");
	}

	/**
	 * With -D 5:1 one packet in six is dropped; the three bands take turns, so the third band loses
	 * every other packet, which the inspector shows as gaps, while the other bands have none.
	 */
	@Test
	public void showsSequencesAndDroppedPacketsAsGaps() throws Exception
	{
		File dir = new File(m_folder.getRoot(), "store");
		StoreGeneratorTest.generate(StoreGeneratorTest.args(dir, "-t", "sine", "-D", "5:1"));

		String report = inspect(false, "-d", dir.getPath(), "-f", "gen");
		// Both entry points must print the same report.
		assertEquals(report, inspect(true, "-d", dir.getPath(), "-f", "gen"));

		// Splits before each band's name line; the lookbehind keeps each newline with the block
		// before it.
		String[] bands = report.split("(?<=\n)(?=taurus_9000/)");
		assertEquals(6, bands.length);
		for (String band : bands)
		{
			String name = band.substring(0, band.indexOf('\n'));
			if (name.endsWith("/meta"))
			{
				// The metadata packet is numbered 1, METADATA_SEQ_NO.
				assertTrue(band, band.contains("starts at: 1\n") && band.contains("A total of 0 gaps detected\n"));
			}
			else if (name.endsWith("timeseries3"))
			{
				// Odd numbers 1 to 13 are lost. 1 to 11 are the six gaps; losing 13 leaves 12 as
				// the last packet, and the end is one past it.
				assertTrue(band, band.contains("starts at: 0\n") && band.contains("ends at: 13\n"));
				assertTrue(band, band.contains("A total of 6 gaps detected, here are the first few:\n"));
				assertTrue(band, band.contains(") #1-1\n") && band.contains(") #11-11\n") && !band.contains("#2-2"));
			}
			else
			{
				// 14 records numbered 0 to 13; the end is one past the last.
				assertTrue(band, band.contains("starts at: 0\n") && band.contains("ends at: 14\n"));
				assertTrue(band, band.contains("A total of 0 gaps detected\n"));
			}
		}
	}
}
