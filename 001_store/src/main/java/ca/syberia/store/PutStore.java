package ca.syberia.store;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;

/**
 * Write only access to a store
 */
public interface PutStore {

	/**
	 * Put a packet into the store.
	 * The packet needs to be properly aligned and sized to the maximum size of the underlying file
	 * partions (clusters).
	 *
	 * @param packet the packet to write.
	 * @return true if the packet was accepted, false if a full store was not resized.
	 * @throws IOException an error occurred.
	 * @throws StoreException an unexpected error occurred.
	 */
	boolean put(NPPacket packet) throws IOException, StoreException;

	/**
	 * Flush memory cache to the store.
	 * No effect if configured to not use memory cache.
	 *
	 * @return number of packets written.
	 * @throws IOException an error occurred.
	 * @throws StoreException an unexpected error occurred.
	 */
	int flush() throws IOException, StoreException;
	
	/**
	 * Flush memory cache to the store.
	 * No effect if configured to not use memory cache.
	 * 
	 * @param monitor to report flush progress to.
	 *
	 * @return number of packets written.
	 * @throws IOException an error occurred.
	 * @throws StoreException an unexpected error occurred.
	 */
	int flush(ProgressMonitor monitor) throws IOException, StoreException;

	/**
	 * @return the size of this store in bytes.
	 */
	long getSize();
}
