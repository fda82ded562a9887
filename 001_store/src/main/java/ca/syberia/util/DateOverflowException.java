package ca.syberia.util;

/**
 * A time cannot be expressed as a date.
 */
public class DateOverflowException extends RuntimeException
{
	public DateOverflowException(String a_message, Throwable a_cause)
	{
		super(a_message, a_cause);
	}
}
