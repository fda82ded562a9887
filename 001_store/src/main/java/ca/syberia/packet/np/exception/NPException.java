package ca.syberia.packet.np.exception;

/**
 * A malformed or unreadable NP packet. Unchecked, so packet scans can let it through methods
 * without a throws clause and catch it where a bad spot can be skipped.
 */
public class NPException extends RuntimeException
{

	public NPException(final String a_message)
	{
		super(a_message);
	}

	/**
	 * Keeps the cause so its stack trace survives the wrapping.
	 */
	public NPException(final String a_message, final Throwable a_cause)
	{
		super(a_message, a_cause);
	}

}
