package ca.syberia.geographic;

import java.io.DataInput;
import java.io.IOException;

/**
 * Decodes positions from the 8-byte disk form written by Position.writeWithoutAltitude.
 */
public class PositionFactory
{
	/**
	 * Builds real positions; the stored "no location" value gives the "no location" position.
	 */
	public static final PositionFactory.PositionBuilder BUILDER = new PositionBuilder()
	{
		@Override
		public Position build(int a_latitudeMicrodegrees, int a_longitudeMicrodegrees)
		{
			// Either coordinate holding the marker makes the whole position "no location".
			if (a_latitudeMicrodegrees == Position.NULL_MICRODEGREES
				|| a_longitudeMicrodegrees == Position.NULL_MICRODEGREES)
			{
				return Position.NULL_LOCATION;
			}
			// Example: 45123457 gives 45.123457.
			return new Position(a_latitudeMicrodegrees / 1e6, a_longitudeMicrodegrees / 1e6);
		}
	};

	/**
	 * Builds nothing: every field read gives the shared "no location" position, so positions can be
	 * skipped over without creating objects.
	 */
	public static final PositionFactory.PositionBuilder NULL_BUILDER = new PositionBuilder()
	{
		@Override
		public Position build(int a_latitudeMicrodegrees, int a_longitudeMicrodegrees)
		{
			return Position.NULL_LOCATION;
		}
	};

	private static final PositionFactory INSTANCE = new PositionFactory();

	private PositionFactory()
	{
	}

	public static PositionFactory get()
	{
		return INSTANCE;
	}

	public Position readWithoutAltitude(byte[] a_buffer, int a_offset, PositionFactory.PositionBuilder a_builder)
	{
		return a_builder.build(readInt(a_buffer, a_offset), readInt(a_buffer, a_offset + 4));
	}

	public Position readWithoutAltitude(DataInput a_in, PositionFactory.PositionBuilder a_builder) throws IOException
	{
		// The latitude is read first; the stream holds latitude then longitude.
		int latitude = a_in.readInt();
		return a_builder.build(latitude, a_in.readInt());
	}

	public Position readWithoutAltitude(DataInput a_in) throws IOException
	{
		return readWithoutAltitude(a_in, BUILDER);
	}

	private static int readInt(byte[] a_buffer, int a_offset)
	{
		// Each byte is masked to stop sign extension before shifting.
		return ((a_buffer[a_offset] & 0xff) << 24) | ((a_buffer[a_offset + 1] & 0xff) << 16)
			| ((a_buffer[a_offset + 2] & 0xff) << 8) | (a_buffer[a_offset + 3] & 0xff);
	}

	/**
	 * Makes the Position for the decoded micro-degree values.
	 */
	public static interface PositionBuilder
	{
		Position build(int a_latitudeMicrodegrees, int a_longitudeMicrodegrees);
	}
}
