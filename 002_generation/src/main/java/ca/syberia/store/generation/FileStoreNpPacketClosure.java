/*
 * Adapts a FileStore to the PredicateT interface so a packet producer can push packets into the
 * store and learn whether to keep going. test delegates to the static execute, which turns a
 * StoreException or IOException from put into false.
 */
package ca.syberia.store.generation;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.FileStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.workstation.functor.PredicateT;

import java.io.IOException;

public class
FileStoreNpPacketClosure
implements PredicateT< NPPacket >
{
	private final FileStore m_targetStore;

	public FileStoreNpPacketClosure( final FileStore targetStore )
	{
		m_targetStore = targetStore;
	}

	@Override
	public boolean
	test( final NPPacket input )
	{
		return execute( m_targetStore, input );
	}

	// Stores the packet; returns false if storing failed or the store has started wrapping.
	static boolean
	execute( final FileStore		targetStore,
			 final NPPacket			input )
	{
		try {
			targetStore.put( input );
		}
		catch (final StoreException e) {
			return false;
		}
		catch (final IOException e) {
			return false;
		}

		// A put that succeeds still yields false once isWrapping reports true, which is what makes
		// StoreGenerator stop emitting packets.
		return !targetStore.isWrapping();
	}
}
