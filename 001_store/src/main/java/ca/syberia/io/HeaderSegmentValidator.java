package ca.syberia.io;

/**
 * Accepts the segments that start with one of the given 4-byte start ids.
 */
public class HeaderSegmentValidator implements SegmentValidator
{
	private final byte[][] m_validIds;

	public HeaderSegmentValidator(byte[][] a_validIds)
	{
		m_validIds = a_validIds;
	}

	public boolean isValid(byte[] a_header)
	{
		// A null header is never valid.
		return Header.whichID(a_header, m_validIds) >= 0;
	}
}
