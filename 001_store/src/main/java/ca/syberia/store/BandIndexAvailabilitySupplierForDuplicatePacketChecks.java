/*
 * Supplies, as a ProcessAvailability supplier, the spans of one band index that fully cover a
 * requested time window. get walks the index's span tables chunk by chunk through a chunk
 * function, whose handler copies each covering span into a shared list, and the gap threshold is
 * checked against everything collected so far after each batch. The collected spans are then put
 * into a PacketRangeList and cut to the window. The number of chunks read is kept for
 * getNumChunksProcessedOnLastGet.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.io.SegmentAllocationException;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeHandler;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.spans.BandSpan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class BandIndexAvailabilitySupplierForDuplicatePacketChecks implements ProcessAvailability.AvailabilitySupplier<BandSpan>
{
	final BandIndex m_bandIndex;
	/**
	 * Chunk count from the most recent get; each call overwrites it.
	 */
	private int m_numChunksProcessedOnLastGet;

	BandIndexAvailabilitySupplierForDuplicatePacketChecks(final BandIndex bandIndex)
	{
		m_bandIndex = bandIndex;
	}

	public int getNumChunksProcessedOnLastGet()
	{
		return m_numChunksProcessedOnLastGet;
	}

	/**
	 * The bandId argument is not consulted, and the spans always come from the wrapped index. I/O
	 * and segment errors are rethrown as StoreException with the index label prefixed.
	 */
	@Override
	public List<BandSpan> get(final BandId bandId, final TimeRange time) throws TooManyGapsInStoreException, CorruptedStoreException
	{
		try
		{
			return getAvailableRanges(time);
		}
		catch (final SegmentAllocationException e)
		{
			throw new StoreException(m_bandIndex.getLabel() + "Error getting segment while checking for duplicate packet", e);
		}
		catch (final IOException e)
		{
			throw new StoreException(m_bandIndex.getLabel() + "Error check for duplicate packet", e);
		}
	}

	@Override
	public TimeRange getOverallAvailableTime(final BandId bandId)
	{
		return m_bandIndex.getOverallTime();
	}

	private List<BandSpan> getAvailableRanges(final TimeRange time) throws IOException, SegmentAllocationException, TooManyGapsInStoreException, StoreException, CorruptedStoreException
	{
		List<BandSpan> ranges = new ArrayList<BandSpan>();
		final GetAvailableRangesSpanTableChunkFunction getAvailableRanges = new GetAvailableRangesSpanTableChunkFunction(time, ranges);

		m_bandIndex.processSpanTablesByChunks(time, getAvailableRanges);

		PacketRangeList<BandSpan> result = new PacketRangeList<BandSpan>();
		result.addAll(ranges);

		m_numChunksProcessedOnLastGet = getAvailableRanges.getNumChunksProcessed();

		// sublist narrows the merged spans to the requested window.
		return result.sublist(time);
	}

	private final class GetAvailableRangesSpanTableChunkFunction implements SpanTableChunkFunction
	{
		private final GetAvailableRangesPacketRangeHandler m_handler;
		private int m_numChunksProcessed = 0;

		GetAvailableRangesSpanTableChunkFunction(final TimeRange time, List<BandSpan> ranges)
		{
			m_handler = new GetAvailableRangesPacketRangeHandler(time, ranges);
		}

		public int getNumChunksProcessed()
		{
			return m_numChunksProcessed;
		}

		@Override
		public void evaluate(final BandSpanTable spanTable, final List<MetaBandIndex.SpanTableChunk> chunks) throws IOException, SegmentAllocationException, StoreException, TooManyGapsInStoreException, CorruptedStoreException
		{
			spanTable.processSpansFromChunks(null, chunks, m_handler);
			m_numChunksProcessed += chunks.size();

			List<? extends PacketRange> ranges = m_handler.getRanges();

			// ranges is the handler's shared list, so the count checked grows across chunk
			// batches, and the exception can be thrown partway through the walk.
			TooManyGapsInStoreException.checkThreshold(m_bandIndex.getLabel(), ranges.size(), ranges);
		}
	}

	final class GetAvailableRangesPacketRangeHandler implements PacketRangeHandler<BandSpan>
	{
		private final TimeRange m_time;
		private final List<BandSpan> m_ranges;

		GetAvailableRangesPacketRangeHandler(final TimeRange time, List<BandSpan> ranges)
		{
			m_time = time;
			m_ranges = ranges;
		}

		List<BandSpan> getRanges()
		{
			return m_ranges;
		}

		@Override
		public int handle(final BandSpan range)
		{
			// Keeps only spans that cover the whole window: for a window of 10–20, a span of 5–25
			// is kept but 12–25 is not. A copy is stored rather than the passed instance.
			if (range.getStartTime() <= m_time.getStart() && range.getEndTime() >= m_time.getEnd())
			{
				m_ranges.add(range.copy());
			}

			return 0;
		}
	}

}
