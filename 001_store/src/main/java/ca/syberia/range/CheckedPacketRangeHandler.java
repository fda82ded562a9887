package ca.syberia.range;

/**
 * Like PacketRangeHandler, but the handler may throw; the exception reaches the caller of
 * PacketRangeList.processRanges unchanged.
 */
public interface CheckedPacketRangeHandler<T>
{
	/**
	 * @return 0 to go on to the next range, anything else to stop
	 */
	int handle(T a_range) throws Exception;
}
