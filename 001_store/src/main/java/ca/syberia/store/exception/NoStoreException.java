package ca.syberia.store.exception;

/**
  This exception provides a user friendly message and a longer
  description.
 */
public class NoStoreException extends StoreBusyException
{
	/**
	 * Null when built without a short message, so callers showing it to users must check for null.
	 */
	private String m_shortMessage;
	
	public NoStoreException()
	{
	}

	public NoStoreException(String a_msg, String a_shortMsg)
	{
		super(a_msg);
		m_shortMessage = a_shortMsg;
	}
	
	public NoStoreException(String a_msg, String a_shortMsg, Throwable a_cause)
	{
		super(a_msg, a_cause);
		m_shortMessage = a_shortMsg;		
	}
	
	public NoStoreException(Throwable a_cause)
	{
		super(a_cause);
	}
	
	/**
	  This is the message that should be displayed to the end user.
	
	 @return message shown to the end user 
	*/
	public String getShortMessage()
	{
		// May be null; see m_shortMessage.
		return m_shortMessage; 
	}

}
