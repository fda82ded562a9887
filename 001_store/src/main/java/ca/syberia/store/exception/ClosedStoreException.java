/*
 * A StoreBusyException subtype for a closed store; each constructor only passes its message and
 * cause to the superclass.
 */
package ca.syberia.store.exception;

public class ClosedStoreException extends StoreBusyException
{
	public ClosedStoreException()
	{
	}
	
	public ClosedStoreException(String a_message)
	{
		super(a_message);
	}
	
	public ClosedStoreException(String a_message, Throwable a_cause)
	{
		super(a_message, a_cause);
	}
	
	public ClosedStoreException(Throwable a_cause)
	{
		super(a_cause);
	}
}
