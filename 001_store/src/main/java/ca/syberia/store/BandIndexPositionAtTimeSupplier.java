/*
 * Finds a band's position at a given time by feeding the band index, viewed as a
 * RecentPacketGetStore, into a BandPositionCollector. Store and I/O failures during collection are
 * rewrapped as PositionTimeRangesException, and the collector's result check produces the returned
 * position.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.positiontr.PositionAtTimeSupplier;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.handler.BandPositionCollector;

import java.io.IOException;

final class BandIndexPositionAtTimeSupplier implements
		PositionAtTimeSupplier<BandId>
{
	private final BandIndex m_bandIndex;

	BandIndexPositionAtTimeSupplier(final BandIndex bandIndex)
	{
		m_bandIndex = bandIndex;
	}

	@Override
	public Position getPosition(final BandId bandId, final long whenNanos) throws PositionTimeRangesException
	{
		// The collector and the final check use the index's own band id, not the bandId argument.
		BandPositionCollector<RecentPacketGetStore> collector = new BandPositionCollector<RecentPacketGetStore>(m_bandIndex.getBandId(), whenNanos);

		try
		{
			collector.addPositions(m_bandIndex.new BandIndexAsRecentPacketGetStore());
		}
		catch (final CorruptedStoreException e)
		{
			throw new PositionTimeRangesException(e);
		}
		catch (StoreException e)
		{
			throw new PositionTimeRangesException(e);
		}
		catch (TooManyGapsInStoreException e)
		{
			throw new PositionTimeRangesException(e);
		}
		catch (IOException e)
		{
			throw new PositionTimeRangesException(e);
		}

		return collector.checkPositionResults(m_bandIndex.getBandId(), whenNanos);
	}
}
