package ca.syberia.range;

/**
 * Callback for PacketRangeList.processRanges.
 */
public interface PacketRangeHandler<T>
{
	/**
	 * @return 0 to go on to the next range, anything else to stop
	 */
	int handle(T a_range);
}
