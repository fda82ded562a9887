package ca.syberia.store.exception;

/**
	This store is marked as paused and is currently closed.  
	The store will be opened at a future time
 */
public class PausedStoreException extends StoreBusyException
{

	/**
	 * Thrown while the store is paused; callers may retry later, since a paused store is expected
	 * to reopen.
	 */
	public PausedStoreException()
	{
	}
	
	public PausedStoreException(String a_message)
	{
		super(a_message);
	}
	
	public PausedStoreException(String a_message, Throwable a_cause)
	{
		super(a_message, a_cause);
	}
	
	public PausedStoreException(Throwable a_cause)
	{
		super(a_cause);
	}
}
