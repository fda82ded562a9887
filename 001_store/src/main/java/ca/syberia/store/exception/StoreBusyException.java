package ca.syberia.store.exception;

/**
	An exceptions that occurs when the store can not be opened because the reindexer is
	currently running and only one process can be reindexing or working with the
	store files.
	
*/

public class StoreBusyException extends StoreException
{

	/**
	 * Base for the closed, paused, reindexing and no-store cases, so one catch handles every store
	 * that cannot be used now.
	 */
	public StoreBusyException()
	{
	}

	/**
		Creates a StoreBusyException with a new message and a prior cause.
		
		@param a_message  new message
		@param a_cause prior error
	*/
	public StoreBusyException(String a_message, Throwable a_cause)
	{
		super(a_message, a_cause);
	}

	/**
		Creates a StoreBusyException with a new message.
		
		@param a_message  new message
	*/
	public StoreBusyException(String a_message)
	{
		super(a_message);
	}
	
	/**
		Creates a StoreBusyException with a prior cause.
		
		@param a_cause prior error
	*/
	public StoreBusyException(Throwable a_cause)
	{
		super(a_cause);		
	}

}
