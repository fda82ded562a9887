package ca.syberia.range;

/**
 * A range in both time and sequence number; PacketRange is the one kind there is.
 */
public interface TimeAndSequenceRange
{
}
