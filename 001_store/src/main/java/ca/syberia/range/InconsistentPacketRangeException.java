package ca.syberia.range;

/**
 * Thrown when a range list meets a range that cannot be right, such as one ending before it
 * starts.
 */
public class InconsistentPacketRangeException extends RuntimeException
{
	/**
	 * Unchecked, so PacketRangeList.add throws it without declaring it.
	 */
	public InconsistentPacketRangeException(String a_msg)
	{
		super(a_msg);
	}
}
