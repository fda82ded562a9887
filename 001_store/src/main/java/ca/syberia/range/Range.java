package ca.syberia.range;

/**
 * A range with a long start and end: nanoseconds since the epoch for time ranges.
 */
public interface Range
{
	long getStart();

	/**
	 * End of the range; TimeRange leaves it out (half-open).
	 */
	long getEnd();
}
