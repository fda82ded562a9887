package ca.syberia.store.exception;

/**
	StoreBusyException thrown when the store is currently being reindexed
 */
public class ReindexingStoreException extends StoreBusyException
{
	/**
	 * Creates an exception with neither message nor cause.
	 */
	public ReindexingStoreException()
	{
	}

	/**
	Creates a ReindexingStoreException without a cause.
	
	@param a_message  new message
	*/
	public ReindexingStoreException(String a_message)
	{
		super(a_message);
	}

	/**
	Creates a ReindexingStoreException with a prior cause.
	
	@param a_message  new message
	@param a_cause prior error
	*/
	public ReindexingStoreException(String a_message, Throwable a_cause)
	{
		super(a_message, a_cause);
	}

	/**
	Creates a ReindexingStoreException with a prior cause.
	
	@param a_cause prior error
	*/
	public ReindexingStoreException(Throwable a_cause)
	{
		super(a_cause);
	}
	
}
