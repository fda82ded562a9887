package ca.syberia.geographic.positiontr;

/**
 * Failure while working out position time ranges.
 */
public class PositionTimeRangesException extends Exception
{
	public PositionTimeRangesException(String a_message, Throwable a_cause)
	{
		super(a_message, a_cause);
	}

	/**
	 * As with Exception(Throwable), the message is taken from the cause.
	 */
	public PositionTimeRangesException(Throwable a_cause)
	{
		super(a_cause);
	}
}
