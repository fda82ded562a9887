/*
 * Checks that a MapRectangle grows to hold the positions given to extend and counts its edges as
 * inside. It also checks that taking a union leaves it unchanged, and that it writes to a stream
 * as two 8-byte corners, north-east then south-west, which read back exactly.
 */
package ca.syberia.geographic;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.Assert.*;

public class MapRectangleTest
{
	@Test
	public void containsIncludesEdgesAndExtendGrows()
	{
		MapRectangle box = new MapRectangle();
		assertFalse(box.contains(new Position(0.0, 0.0)));
		box.extend(new Position(45.0, -75.0));
		box.extend(new Position(46.0, -74.0));
		// A NaN position leaves the bounds as they were: the center checked below is still the
		// midpoint of the two real corners.
		box.extend(new Position(Double.NaN, Double.NaN));

		// The point (45.0, -74.0) lies on the south and east edges, and edges count as inside.
		assertTrue(box.contains(new Position(45.0, -74.0)));
		assertTrue(box.contains(new Position(45.5, -74.5)));
		assertFalse(box.contains(new Position(46.1, -74.5)));
		assertFalse(box.contains(new Position(45.5, -73.9)));
		assertFalse(box.contains(new Position(Double.NaN, Double.NaN)));
		// The center is the midpoint of the corners: (45 + 46) / 2 = 45.5 and (-75 + -74) / 2 =
		// -74.5.
		assertEquals(new Position(45.5, -74.5), box.getCenter());

		MapRegion union = box.union(new MapRectangle(new Position(47.0, -70.0), new Position(47.0, -70.0)));
		assertEquals(new Position(47.0, -70.0), union.getNorthEast());
		assertEquals(new Position(45.0, -75.0), union.getSouthWest());
		// union returns a new region, and the receiver keeps its own north-east corner.
		assertEquals(new Position(46.0, -74.0), box.getNorthEast());
	}

	/**
	 * The stream form is 16 bytes (two 8-byte corners) and reads back, an empty rectangle too; the
	 * byte-array form of a position matches its stream form.
	 */
	@Test
	public void writeReadsBack() throws IOException
	{
		MapRectangle box = new MapRectangle(new Position(45.123456, -74.5), new Position(-10.0, -75.654321));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		box.write(out);
		new MapRectangle().write(out);
		// Two rectangles of 16 bytes each; an empty rectangle takes 16 bytes as well.
		assertEquals(32, bytes.size());

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		MapRectangle read = new MapRectangle(in);
		assertEquals(box.getNorthEast(), read.getNorthEast());
		assertEquals(box.getSouthWest(), read.getSouthWest());
		MapRectangle empty = new MapRectangle(in);
		assertTrue(empty.getCenter().isNullLocation());
		assertEquals(0.0, empty.getBoundingRadiusMetres(), 0.0);

		byte[] array = new byte[10];
		box.getSouthWest().write(array, 2);
		byte[] stream = bytes.toByteArray();
		for (int i = 0; i < 8; i++)
		{
			// Bytes 8 to 15 of the stream are the south-west corner of the first rectangle, so the
			// array form must match them byte for byte.
			assertEquals(stream[8 + i], array[2 + i]);
		}
		Position position = PositionFactory.get().readWithoutAltitude(array, 2, PositionFactory.BUILDER);
		// -10.0 degrees is -10,000,000 microdegrees, and -75.654321 is -75,654,321.
		assertEquals(-10000000, position.getLatitudeMicrodegrees());
		assertEquals(-75654321, position.getLongitudeMicrodegrees());
	}
}
