/*
 * Tests how a store file is laid out over numbered volume files. It covers volume naming, reads
 * and writes that cross volume boundaries, and reopening from names given in any order. It also
 * covers growing and shrinking by adding and deleting volumes, and a FileSegment that reads and
 * writes only within its own bounds.
 */
package ca.syberia.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoreFileTest
{
	@Rule
	public final TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void volumeNamesMapBackToTheirFileId()
	{
		assertEquals("5.store", MultiMappedFile.getFileName("5", ".store", 1));
		// The first volume has no suffix; volume n after it is named with -(n-1).
		assertEquals("5-1.store", MultiMappedFile.getFileName("5", ".store", 2));
		assertEquals("5", MultiMappedFile.getFileId("5.store"));
		assertEquals("5", MultiMappedFile.getFileId("5-2.store"));
		// A hyphen followed by text that is not a volume number stays part of the id.
		assertEquals("a-b", MultiMappedFile.getFileId("a-b.store"));
	}

	@Test
	public void bytesSpanVolumesAndSurviveReopenAndResize() throws Exception
	{
		final String dir = m_folder.newFolder().getPath();
		ThreadedRandomAccessFile file = new ThreadedMultiMappedFile(dir, "s", ".store", 25000, 10000, false);
		assertArrayEquals(new String[] {"s.store", "s-1.store", "s-2.store"},
				MultiMappedFile.getExistingFileNames(dir, "s", ".store"));
		// 25000 bytes in 10000-byte volumes give 10000, 10000 and the remaining 5000.
		assertEquals(5000, new File(dir, "s-2.store").length());
		final byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		// Bytes 9000 to 11999 cross the boundary between the first two volumes at 10000.
		file.write(9000, data, 0, data.length);
		file.close();

		// names in any order, as StoreValidator passes them
		file = new ConcurrentMultiMappedFile(dir, new String[] {"s-2.store", "s.store", "s-1.store"}, false);
		assertEquals(25000, file.getLength());
		final byte[] read = new byte[data.length];
		assertEquals(read.length, file.read(9000, read, 0, read.length));
		assertArrayEquals(data, read);

		file.setLength(42000, 10000);
		assertEquals(10000, new File(dir, "s-2.store").length());
		// Growing to 42000 fills s-2 to 10000, adds a full s-3 and leaves 2000 for s-4.
		assertEquals(2000, new File(dir, "s-4.store").length());
		file.setLength(15000, 10000);
		// Shrinking to 15000 deletes s-2 onward and leaves 5000 in s-1; the bytes below 15000 are
		// kept.
		assertArrayEquals(new String[] {"s.store", "s-1.store"}, MultiMappedFile.getExistingFileNames(dir, "s", ".store"));
		assertEquals(15000, file.getLength());
		file.read(9000, read, 0, read.length);
		assertArrayEquals(data, read);
		try
		{
			// A write ending at 17000, past the 15000-byte end, throws EOFException instead of
			// growing the file.
			file.write(14000, data, 0, data.length);
			fail("wrote past the end");
		}
		catch (EOFException e)
		{
		}
		file.delete();
		assertEquals(0, MultiMappedFile.getExistingFileNames(dir, "s", ".store").length);
	}

	@Test
	public void segmentReadsAndWritesWithinItsBounds() throws Exception
	{
		final String dir = m_folder.newFolder().getPath();
		final ThreadedRandomAccessFile file = new ThreadedMultiMappedFile(dir, "s", ".store", 3 * 4096, 5000, false);
		final Segment segment = new FileSegment(file, 1, 4096, 1024);
		// The last 16 bytes are filled exactly by an int (4), a long (8), a short (2) and an empty
		// UTF string, which is only its 2-byte length.
		segment.seek(4096 - 16);
		segment.writeInt(-7);
		segment.writeLong(Long.MIN_VALUE + 3);
		segment.writeShort(0xBEEF);
		segment.writeUTF("");
		try
		{
			segment.writeInt(1);
			fail("wrote past the segment end");
		}
		catch (EOFException e)
		{
		}
		final Segment other = new FileSegment(file, 1, 4096, 1024);
		other.seek(4096L - 16);
		assertEquals(-7, other.readInt());
		assertEquals(Long.MIN_VALUE + 3, other.readLong());
		assertEquals(0xBEEF, other.readUnsignedShort());
		assertEquals("", other.readUTF());
		// At the segment end a read returns -1, as an InputStream does.
		assertEquals(-1, other.read(new byte[4], 0, 4));

		final Segment copy = new FileSegment(file, 2, 4096, 1024);
		// Copies the contents of segment 1 into segment 2, which then reads back the same values.
		copy.copyFrom(segment);
		copy.seek(4096 - 16);
		assertEquals(-7, copy.readInt());
		file.delete();
	}
}
