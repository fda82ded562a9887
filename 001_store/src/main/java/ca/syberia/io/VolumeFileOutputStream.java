/*
 * Splits one byte stream across numbered volume files of at most m_volumeSize bytes each. The
 * constructor first deletes the existing volume files for the fileId. write opens a volume only
 * when none is open or the current one is full, so an empty stream creates no file. Volume numbers
 * start at 1 and are named through MultiMappedFile.getFileName.
 */
package ca.syberia.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a streamed store file (see {@link SegmentAllocator#writeUsedSegments}) into the volume
 * files of a store: the bytes fill "&lt;fileId&gt;.store", then "&lt;fileId&gt;-1.store" and so on,
 * a_volumeSize bytes each.  Existing volume files of the fileId are deleted first.
 */
public class VolumeFileOutputStream extends OutputStream
{
	private final String m_directory;
	private final String m_fileId;
	private final String m_extension;
	private final long m_volumeSize;
	private OutputStream m_volume;
	private int m_numVolumes;
	/**
	 * Bytes written to the current volume, from 0 to m_volumeSize.
	 */
	private long m_volumeBytes;

	public VolumeFileOutputStream(String a_dir, String a_fileId, String a_extension, long a_volumeSize)
	{
		if (a_volumeSize <= 0)
			throw new IllegalArgumentException("Invalid volume size: " + a_volumeSize);
		m_directory = a_dir;
		m_fileId = a_fileId;
		m_extension = a_extension;
		m_volumeSize = a_volumeSize;
		MultiMappedFile.delete(a_dir, a_fileId, a_extension);
	}

	@Override
	public void write(int a_byte) throws IOException
	{
		write(new byte[] {(byte) a_byte}, 0, 1);
	}

	@Override
	public void write(byte[] a_bytes, int a_offset, int a_length) throws IOException
	{
		while (a_length > 0)
		{
			if (m_volume == null || m_volumeBytes == m_volumeSize)
				nextVolume();
			// The cast is within int range because the minimum never exceeds a_length. Example:
			// volume size 100, 30 bytes already written, 150 bytes to write: 70 bytes go here,
			// then 80 go into the next volume.
			final int chunk = (int) Math.min(a_length, m_volumeSize - m_volumeBytes);
			m_volume.write(a_bytes, a_offset, chunk);
			m_volumeBytes += chunk;
			a_offset += chunk;
			a_length -= chunk;
		}
	}

	private void nextVolume() throws IOException
	{
		if (m_volume != null)
			m_volume.close();
		m_numVolumes++;
		m_volume = new FileOutputStream(new File(m_directory, MultiMappedFile.getFileName(m_fileId, m_extension, m_numVolumes)));
		m_volumeBytes = 0;
	}

	@Override
	public void flush() throws IOException
	{
		if (m_volume != null)
			m_volume.flush();
	}

	@Override
	public void close() throws IOException
	{
		if (m_volume != null)
			m_volume.close();
		// After close, a further write opens the next numbered volume, not the closed one.
		m_volume = null;
	}
}
