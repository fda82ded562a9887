package ca.syberia.miniSeed;

/**
 * SEED data that cannot be decoded.
 */
public class SeedReaderException extends Exception
{

	public SeedReaderException(final String a_message)
	{
		super(a_message);
	}

	/**
	 * Keeps the decoder failure as the cause.
	 */
	public SeedReaderException(final String a_message, final Throwable a_cause)
	{
		super(a_message, a_cause);
	}

}
