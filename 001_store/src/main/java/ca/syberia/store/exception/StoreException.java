package ca.syberia.store.exception;

/**
 * Base of the store's exceptions; unchecked, since store operations throw it from deep in their call
 * chains without declaring it.
 */
public class StoreException extends RuntimeException
{
	/**
	 * Every constructor just passes through to RuntimeException, so callers need no throws clause.
	 */
	public StoreException()
	{
	}
	
	public StoreException(String a_message)
	{
		super(a_message);
	}
	
	public StoreException(String a_message, Throwable a_cause)
	{
		super(a_message, a_cause);
	}
	
	public StoreException(Throwable a_cause)
	{
		super(a_cause);
	}
}
