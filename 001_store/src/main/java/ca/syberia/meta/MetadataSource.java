package ca.syberia.meta;

/**
 * Source of the metadata packets that describe data packets.
 */
public interface MetadataSource
{
}
