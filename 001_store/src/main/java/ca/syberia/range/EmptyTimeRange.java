package ca.syberia.range;

/**
 * The range holding no time. It reads as 0 to 0, the value written for "no time" in band index
 * headers; create() on it gives an ordinary half-open range.
 */
public class EmptyTimeRange extends InclusiveExclusiveTimeRange
{
	private static final EmptyTimeRange INSTANCE = new EmptyTimeRange();

	private EmptyTimeRange()
	{
		super(0L, 0L);
	}

	public static TimeRange instance()
	{
		return INSTANCE;
	}

	@Override
	public boolean isEmpty()
	{
		// Always empty, set here rather than taken from the 0 to 0 bounds.
		return true;
	}

	@Override
	public String toString()
	{
		return "[empty]";
	}
}
