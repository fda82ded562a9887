package ca.syberia.field;

/**
 * Error decoding or parsing a field. Unchecked, so it passes through code that loads fields
 * without declaring it.
 */
public class FieldException extends RuntimeException
{
	/**
	 * Used for malformed or truncated encoded fields.
	 */
	public FieldException(String a_message)
	{
		super(a_message);
	}

	/**
	 * Keeps the underlying error, such as an out-of-range read.
	 */
	public FieldException(String a_message, Throwable a_cause)
	{
		super(a_message, a_cause);
	}
}
