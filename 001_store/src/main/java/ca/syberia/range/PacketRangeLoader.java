package ca.syberia.range;

/**
 * Builds a T from a range of each kind; PacketRange.createPacketRange(loader) picks the method
 * that matches the range's kind.
 */
public interface PacketRangeLoader<T extends PacketRange>
{
	/**
	 * Called by SeparatePacketRange.createPacketRange; returns whatever type the loader builds.
	 */
	T createSeparate(PacketRange a_range);

	T createContiguous(PacketRange a_range);

	T createContiguousTolerance(PacketRange a_range);
}
