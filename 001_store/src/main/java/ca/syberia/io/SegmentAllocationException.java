package ca.syberia.io;

/**
 * A segment could not be allocated, freed or loaded.  Unchecked: the store declares it widely
 * but also calls the allocator from methods that only declare IOException.
 */
public class SegmentAllocationException extends RuntimeException
{
	public SegmentAllocationException(String a_message)
	{
		super(a_message);
	}

	/**
	 * Keeps the underlying failure as the cause, as deallocate does when writing the free marker
	 * fails.
	 */
	public SegmentAllocationException(String a_message, Throwable a_cause)
	{
		super(a_message, a_cause);
	}
}
