package ca.syberia.store.exception;

/**
	Exception for internal failures within the Store Library.  The
	cause of these exceptions indicates flaws with the indexes or the code and
	usually aren't recoverable.
 */
public class InternalStoreException extends Exception
{
	/**
		Creates an InternalStoreException
		
		@param a_message  message describing why this exception was thrown
		@param a_cause  prior Exception that caused this exception to be thrown
	*/
	public InternalStoreException(String a_message, Throwable a_cause)
	{
		// Keeps the original exception so the flaw can be traced to its source.
		super(a_message, a_cause);
	}

	/**
		Creates an InternalStoreException
		
		@param a_message  message describing why this exception was thrown
	*/
	public InternalStoreException(String a_message)
	{
		// Use when the fault is found directly, with no prior exception.
		super(a_message);
	}
}
