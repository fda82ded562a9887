package ca.syberia.packet.np.exception;

/**
 * Creates NPExceptions.
 */
public class NpExceptionFactory
{
	private static final NpExceptionFactory INSTANCE = new NpExceptionFactory();

	private NpExceptionFactory()
	{
	}

	public static NpExceptionFactory instance()
	{
		return INSTANCE;
	}

	/**
	 * A new exception naming where the problem was found, wrapping the original one.
	 */
	public NPException create(final String a_message, final NPException a_cause)
	{
		// Appends the cause's message, so nested wraps read outermost place first; a null cause
		// throws NullPointerException here.
		return new NPException(a_message + ": " + a_cause.getMessage(), a_cause);
	}

}
