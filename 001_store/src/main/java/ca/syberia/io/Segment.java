package ca.syberia.io;

import java.io.IOException;

/**
 * One fixed-size segment of a store file, handed out by the {@link SegmentAllocator}.  Its
 * offsets are relative to the start of the segment.
 */
public interface Segment extends IntRandomAccessFile
{
	/**
	 * @return the index of the segment in the store file (0 is the band table segment)
	 */
	int getSegmentId();

	/**
	 * @return the byte offset of the segment in the whole store file
	 */
	long getAddress();

	/**
	 * The offset is still relative to the segment start, not to the store file.
	 */
	void seek(long a_address) throws IOException;

	/**
	 * Copies the content of a_source into this segment (as much of it as fits).
	 */
	void copyFrom(Segment a_source) throws IOException;
}
