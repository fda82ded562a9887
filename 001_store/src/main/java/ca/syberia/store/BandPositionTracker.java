package ca.syberia.store;

import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.Position;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * 
 * Interface for storing position information from a band and providing position
 * calculations for the same.
 * 
 */
public interface BandPositionTracker
{
	/**
	 * Update the position and geographic region based
	 * on the given position.
	 * 
	 * @param bandPosition The Band Position with time range 
	 * of the position information.
	 */
	void update(Position bandPosition);
	
	/**
	 * Set the positions from the given input stream.
	 * 
	 * @param inputStream The input stream from which positions
	 * will be set.
	 */
	void set(DataInput inputStream) throws IOException;
	
	/**
	 * Write the position to the output stream
	 * 
	 * @param out The output stream to write the 
	 * position.
	 * 
	 * @throws IOException
	 */
	public void write(DataOutput out) throws IOException;
	
	/**
	 * @return The last updated geographic region
	 */
	MapRegion getGeoRegion();
	
	/**
	 * @return The last updated position.
	 */
	Position getPosition();
	
	/**
	 * Get the size of the tracker in bytes.
	 * @return The size in bytes.
	 */
	int getSize();
	
	/**
	 * 
	 * @param distance The distance to test with.
	 * @return True if the band position tracker is within 
	 * the given distance of the current location.
	 */
	boolean isWithinTolerance(double distance);
}
