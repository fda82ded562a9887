/*
 * Indexes span tables by the time their stored spans cover, so readers can find the address chunks
 * that overlap a time range. The outer map goes from span table id to a per-table index. Each
 * table index holds a list of chunks, and each chunk is an address range with a mutable list of
 * time ranges. The map and each chunk list are guarded by their own monitors. populateIfEmpty and
 * updateIfNotEmpty pass this index to span tables or factories, which build the entries.
 */
package ca.syberia.store;

import ca.syberia.range.EmptyTimeRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.InvalidSpanException;
import ca.syberia.store.ids.SpanTableId;
import ca.syberia.store.spans.BandSpan;
import ca.syberia.util.PropertyHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class MetaBandIndex {
	private static final String PROPERTY_CHUNKS_PER_SPANTABLE = "store.chunks_per_spantable";
	static final int MAX_NUM_TIME_RANGES_PER_ENTRY = 1;
	/**
	 * Read from the store.chunks_per_spantable property, with 512 as the default.
	 */
	static final int NUM_CHUNKS_PER_SPAN_TABLE = PropertyHelper.getStrictlyPositiveIntegerProperty(PROPERTY_CHUNKS_PER_SPANTABLE, 512);

	/**
	 * Every method that reads or writes the map takes its monitor.
	 */
	@GuardedBy("itself")
	private final Map<SpanTableId, SpanTableIndex> m_entries = new HashMap<SpanTableId, SpanTableIndex>();
	/**
	 * Kept apart from the map monitor, so a long population run does not block lookups or update
	 * calls on the map.
	 */
	private final Lock m_populateLock = new ReentrantLock();

	/**
	 * Builds an index for every span table only when the map holds no entries, so repeated calls
	 * after a successful population do nothing. A failed population is cleared, so the next call
	 * starts again. The populate lock serializes populators, but entries may still arrive through
	 * update while the loop runs.
	 */
	public void populateIfEmpty(Iterable<BandSpanTable> spanTables, ActivityMonitor monitor)
			throws InvalidSpanException, CorruptedStoreException, IOException {
		try {
			m_populateLock.lock();
			if (isEmpty()) {
				for (BandSpanTable spanTable : spanTables) {
					spanTable.createSpanTableIndex(this);
					monitor.activity();
				}
			}
		} catch (CorruptedStoreException | IOException | RuntimeException e) {
			synchronized (m_entries) {
				m_entries.clear();
			}
			throw e;
		} finally {
			m_populateLock.unlock();
		}
	}

	/**
	 * The factory runs while the map monitor is held, so the empty check and the factory's work
	 * are atomic with respect to other map operations. Before the first population this does
	 * nothing. The monitor is reentrant, so a factory that calls update on the same thread does
	 * not block.
	 */
	void updateIfNotEmpty(SpanTableIndexFactory factory)
			throws InvalidSpanException, CorruptedStoreException, IOException {
		synchronized (m_entries) {
			if (!m_entries.isEmpty()) {
				factory.createSpanTableIndex(this);
			}
		}
	}

	/**
	 * Replaces any entry that already has the same span table id.
	 */
	void update(final SpanTableIndex entry) {
		synchronized (m_entries) {
			m_entries.put(entry.getSpanTableId(), entry);
		}
	}

	boolean contains(SpanTableId spanTableId) {
		synchronized (m_entries) {
			return m_entries.containsKey(spanTableId);
		}
	}

	SpanTableIndex get(SpanTableId spanTableId) {
		synchronized (m_entries) {
			return m_entries.get(spanTableId);
		}
	}

	void remove(SpanTableId spanTableIdToDelete) {
		synchronized (m_entries) {
			m_entries.remove(spanTableIdToDelete);
		}
	}

	boolean isEmpty() {
		return m_entries.isEmpty();
	}

	/**
	 * Returns a new map. Tables with no overlapping chunk are left out, so an empty index or a
	 * time that nothing overlaps gives an empty map.
	 */
	Map<SpanTableId, List<SpanTableChunk>> getChunks(TimeRange time) {
		Map<SpanTableId, List<SpanTableChunk>> result = new HashMap<SpanTableId, List<SpanTableChunk>>();
		synchronized (m_entries) {
			for (SpanTableIndex entry : m_entries.values()) {
				List<SpanTableChunk> chunks = entry.getChunks(time);
				if (!chunks.isEmpty()) {
					result.put(entry.getSpanTableId(), chunks);
				}
			}
		}
		return result;
	}

	@ThreadSafe
	static final class SpanTableIndex {
		private final SpanTableId m_id;
		@GuardedBy("itself")
		private final List<SpanTableChunk> m_chunks;

		public SpanTableIndex(SpanTableId id, List<SpanTableChunk> chunks) {
			m_id = id;
			m_chunks = chunks;
		}

		public SpanTableId getSpanTableId() {
			return m_id;
		}

		/**
		 * Results build up across the ranges, so a chunk that overlaps two of the given ranges is
		 * listed twice.
		 */
		public List<SpanTableChunk> getChunks(TimeRangeList times) {
			List<SpanTableChunk> chunks = Collections.emptyList();
			for (TimeRange time : times) {
				chunks = addChunks(chunks, time);
			}

			return chunks;
		}

		public List<SpanTableChunk> getChunks(TimeRange time) {
			return addChunks(Collections.<SpanTableChunk> emptyList(), time);
		}

		/**
		 * Allocation is kept low. The list stays empty until a match, then becomes a singleton,
		 * and on the second match becomes an ArrayList sized to the chunk count. The incoming list
		 * may be immutable, so callers must use the returned list. A chunk is added once for each
		 * of its own ranges that overlaps.
		 */
		private List<SpanTableChunk> addChunks(List<SpanTableChunk> chunks, TimeRange time) {
			synchronized (m_chunks) {
				for (SpanTableChunk chunk : m_chunks) {
					for (TimeRange range : chunk.getTimeRanges()) {
						if (range.doesOverlap(time)) {
							if (chunks.isEmpty()) {
								chunks = Collections.singletonList(chunk);
							} else if (chunks.size() == 1) {
								SpanTableChunk first = chunks.get(0);
								chunks = new ArrayList<SpanTableChunk>(m_chunks.size());
								chunks.add(first);
								chunks.add(chunk);
							} else {
								chunks.add(chunk);
							}
						}
					}
				}
			}
			return chunks;
		}

		/**
		 * Widens the time recorded for the chunk holding the address to cover the span. The range
		 * list is changed in place under the chunk-list lock that readers take. Throws
		 * IllegalStateException when no chunk holds the address.
		 */
		public void update(int address, BandSpan span) {
			// The lookup takes and releases the chunk-list lock, and the range edit below takes it
			// again.
			SpanTableChunk chunk = getChunkForAddress(address);
			if (chunk == null) {
				throw new IllegalStateException("Could not find time ranges for @" + address);
			}
			List<TimeRange> ranges = chunk.getTimeRanges();
			synchronized (m_chunks) {
				// With several ranges, the span is merged into the first range it overlaps. If
				// none overlaps, the list stays unchanged.
				if (ranges.size() == 1) {
					TimeRange range = ranges.get(0);
					ranges.set(0, BandSpanTable.combine(range, span.getTime()));
				} else if (ranges.isEmpty()) {
					ranges.add(span.getTime());
				} else {
					int index = 0;
					for (TimeRange range : ranges) {
						if (range.doesOverlap(span.getTime())) {
							ranges.set(index, range.union(span.getTime()));
							break;
						} else {
							index++;
						}
					}
				}
			}
		}

		/**
		 * Address ranges are half-open. For a chunk from 0 to 512, address 511 matches and 512
		 * does not.
		 */
		private SpanTableChunk getChunkForAddress(int address) {
			synchronized (m_chunks) {
				for (SpanTableChunk chunk : m_chunks) {
					if (address >= chunk.getStartAddress() && address < chunk.getEndAddress()) {
						return chunk;
					}
				}
			}
			return null;
		}

		/**
		 * Takes the smallest start and largest end over every range of every chunk. For ranges
		 * 10-20 and 5-15 the result is 5-20. Untouched sentinels mean there were no ranges, so
		 * EmptyTimeRange is returned.
		 */
		public TimeRange getOverallTime() {
			long start = Long.MAX_VALUE;
			long end = Long.MIN_VALUE;
			synchronized (m_chunks) {
				for (SpanTableChunk chunk : m_chunks) {
					for (TimeRange range : chunk.getTimeRanges()) {
						start = Math.min(start, range.getStart());
						end = Math.max(end, range.getEnd());
					}
				}
			}
			if (start == Long.MAX_VALUE && end == Long.MIN_VALUE) {
				return EmptyTimeRange.instance();
			} else {
				return new InclusiveExclusiveTimeRange(start, end);
			}
		}
	}

	/**
	 * Equality and hash use only the table id and the start address. Two keys that differ only in
	 * end address are equal.
	 */
	static class SpanTableChunkKey {
		private final SpanTableId m_spanTableId;
		private final int m_startAddress;
		private final int m_endAddress;

		public SpanTableChunkKey(SpanTableId spanTableId, int start, int end) {
			m_spanTableId = spanTableId;
			m_startAddress = start;
			m_endAddress = end;
		}

		public SpanTableId getSpanTableId() {
			return m_spanTableId;
		}

		public int getStartAddress() {
			return m_startAddress;
		}

		public int getEndAddress() {
			return m_endAddress;
		}

		@Override
		public boolean equals(Object obj) {
			SpanTableChunkKey that = (SpanTableChunkKey) obj;
			return m_startAddress == that.m_startAddress && m_spanTableId.equals(that.m_spanTableId);

		}

		@Override
		public int hashCode() {
			return m_startAddress ^ m_spanTableId.hashCode();
		}

		@Override
		public String toString() {
			return '@' + Integer.toString(getStartAddress()) + '-' + getEndAddress();

		}
	}

	static interface SpanTableIndexFactory {
		void createSpanTableIndex(MetaBandIndex metaBandIndex) throws InvalidSpanException,
				CorruptedStoreException, IOException;
	}

	/**
	 * Equality comes from the key, so time ranges play no part in it. The range list is held by
	 * reference and is edited in place by SpanTableIndex.update.
	 */
	static final class SpanTableChunk extends SpanTableChunkKey {
		private final List<TimeRange> m_timeRanges;

		public SpanTableChunk(SpanTableId spanTableId, int start, int end, List<TimeRange> times) {
			super(spanTableId, start, end);
			m_timeRanges = times;
		}

		public List<TimeRange> getTimeRanges() {
			return m_timeRanges;
		}

		@Override
		public String toString() {
			if (m_timeRanges.size() == 1) {
				return '@' + Integer.toString(getStartAddress()) + '-' + getEndAddress() + ' '
						+ m_timeRanges.get(0).getStart() + '-' + m_timeRanges.get(0).getEnd();
			} else {
				return super.toString();
			}
		}
	}

}
