package ca.syberia.io;

/**
 * No free segment is left in the store file; the store makes space and tries again.
 */
public class UnavailableSegmentException extends SegmentAllocationException
{
	/**
	 * The message goes unchanged to SegmentAllocationException.
	 */
	public UnavailableSegmentException(String a_message)
	{
		super(a_message);
	}
}
