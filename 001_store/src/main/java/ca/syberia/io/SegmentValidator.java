package ca.syberia.io;

/**
 * Decides from its first bytes whether a segment holds live content.  The SegmentAllocator uses
 * it when loading its table: a segment is in use exactly when its header is valid.
 */
public interface SegmentValidator
{
	/**
	 * @param a_header the first {@link Header#LENGTH} bytes of a segment
	 * @return true if the segment holds content that is in use
	 */
	boolean isValid(byte[] a_header);
}
