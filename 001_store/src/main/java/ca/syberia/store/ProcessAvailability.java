package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.Range;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.handler.availability.AvailableRangesProcessor;
import ca.syberia.store.handler.availability.AvailableTimesProcessor;
import ca.syberia.store.handler.availability.CheckedAvailabilityProcessor;
import ca.syberia.store.handler.availability.PacketGapsProcessor;
import ca.syberia.util.EqualsHelper;

import java.util.List;

/**
 * Process availability in chucks specified by input time (ProcessAvailability.processAvailability(...)).
 * ProcessAvailability retrieves availability information from a supplied source (@see ProcessAvailability.AvailabilitySupplier).
 * It is supposed to pick up large amounts of data available and (while processing results) optionally reduce memory
 * consumption.
 * Availability around processed time range fragment is wider than processed fragment itself, that allows to get results combined by processor correctly
 * (Example of availability range: 11:00-12:00, time range to process: 11:10-11:50).
 */
public class ProcessAvailability<T extends Range> {
	private static final String MESSAGE_FOR_UNCHECKED = "Unchecked Available ranges processor should not throw exception";

	// tag to identify when stopValue is not provided
	private static final Object NO_STOP_VALUE = new Object();

	private final AvailabilitySupplier<T> m_supplier;

	public ProcessAvailability(AvailabilitySupplier<T> supplier) {
		m_supplier = supplier;
	}

	/**
	 * Process availability in chunks specified by input time. It will break time range into chunks if too many gap exception is encountered
	 * and applies processor twice on resulting ranges: first on chunk only, second on chunk and neighbour time range (potential overflow).
	 * {#TooManyGapsInStoreException)
	 *
	 * @param band	      Band to process
	 * @param time	      TimeRange which defines maximum time range which can be processed
	 * @param processor a processor
	 * @return processed result
	 */
	public <V> V processAvailability(BandId band, TimeRange time, final AvailableRangesProcessor<V> processor) {
		// The cast is unchecked; only RuntimeExceptions are expected from unchecked processors,
		// and any checked exception is wrapped in IllegalArgumentException.
		try {
			return (V) processAvailability(band, time, (CheckedAvailabilityProcessor) processor);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException(MESSAGE_FOR_UNCHECKED, e);
		}
	}

	/**
	 * Process availability in chunks specified by input time. It will break time range into chunks if too many gap exception is encountered
	 * and applies processor twice on resulting ranges: first on chunk only, second on chunk and neighbour time range (potential overflow).
	 * {#TooManyGapsInStoreException)
	 *
	 * @param band	      Band to process
	 * @param time	      TimeRange which defines maximum time range which can be processed
	 * @param processor a processor
	 * @return processed result
	 */
	public <V> V processAvailability(BandId band, TimeRange time, final AvailableTimesProcessor<V> processor) {
		try {
			return (V) processAvailability(band, time, (CheckedAvailabilityProcessor) processor);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException(MESSAGE_FOR_UNCHECKED, e);
		}
	}

	/**
	 * Process availability in chunks specified by input time. It will break time range into chunks if too many gap exception is encountered
	 * and applies processor twice on resulting ranges: first on chunk only, second on chunk and neighbour time range (potential overflow).
	 * {#TooManyGapsInStoreException)
	 *
	 * @param band	      Band to process
	 * @param time	      TimeRange which defines maximum time range which can be processed
	 * @param processor a processor
	 * @return processed result
	 */
	public <V> V processAvailability(BandId band, TimeRange time, final PacketGapsProcessor<V> processor) {
		try {
			return (V) processAvailability(band, time, (CheckedAvailabilityProcessor) processor);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException(MESSAGE_FOR_UNCHECKED, e);
		}
	}
	/**
	 * Process availability in chunks specified by input time. It will break time range into chunks if too many gap exception is encountered
	 * and applies processor twice on resulting ranges: first on chunk only, second on chunk and neighbour time range(potential overflow).
	 * {#TooManyGapsInStoreException)
	 *
	 * @param bandId	   Band to process
	 * @param time	      TimeRange which defines maximum time range which can be processed
	 * @param processor a processor
	 * @return processed result
	 */
	public final <V, E extends Exception> V processAvailability(BandId bandId, TimeRange time, final CheckedAvailabilityProcessor<T, V, E> processor) throws CorruptedStoreException, E {
		return processAvailabilityUnchecked(bandId, time, processor, NO_STOP_VALUE);
	}

	/**
	 * Process availability in chunks specified by input time. It will break time range into chunks if too many gap exception is encountered
	 * and applies processor twice on resulting ranges: first on chunk only, second on chunk and neighbour time range(potential overflow).
	 * Processor can interrupt processing when at least one result in sequence meets 'stopValue'.
	 * {#TooManyGapsInStoreException)
	 *
	 * @param bandId	   Band to process
	 * @param time	      TimeRange which defines maximum time range which can be processed
	 * @param processor a processor
	 * @param stopValue the value when processing could be stopped.
	 * @return processed result
	 */
	public final <V, E extends Exception> V processAvailability(BandId bandId, TimeRange time, final CheckedAvailabilityProcessor<T, V, E> processor, V stopValue) throws CorruptedStoreException, E {
		return processAvailabilityUnchecked(bandId, time, processor, stopValue);
	}

	/**
	 * When the supplier reports too many gaps, the range is split in half and each half is
	 * processed recursively, possibly splitting again, until every piece fits.
	 */
	private <V, E extends Exception> V processAvailabilityUnchecked(BandId bandId, TimeRange time, final CheckedAvailabilityProcessor<T, V, E> processor, Object stopValue) throws CorruptedStoreException, E {
		// A null time means the band's whole available time span is used.
		if (time == null) {
			time = m_supplier.getOverallAvailableTime(bandId);
		}
		try {
			List<T> availableRanges = getAvailability(bandId, time);
			return processor.processRanges(availableRanges);
		} catch (TooManyGapsInStoreException e) {
			// Example: a range from 1000 to 2000 splits at mid 1500 into [1000,1500) and, usually,
			// [end of last range, 2000).
			long mid = time.getStart() + time.getSpan() / 2;
			TimeRange time1 = new InclusiveExclusiveTimeRange(time.getStart(), mid);
			// The wrapper records the last available range seen in the first half, so the second
			// half can start at its end and a range crossing mid is not counted twice.
			ValueAndRange<V> valueAndLastRange = processAvailability(bandId, time1, new CheckedAvailabilityProcessor<T, ValueAndRange<V>, E>() {
				@Override
				public ValueAndRange<V> combine(ValueAndRange<V> a, ValueAndRange<V> b) throws E {
					// The later piece's last range wins unless that piece had no ranges at all.
					return new ValueAndRange(b.getRange() == null ? a.getRange() : b.getRange(), processor.combine(a.m_value, b.m_value));
				}

				@Override
				public ValueAndRange<V> processRanges(List<T> availableRanges) throws CorruptedStoreException, E {
					T range = availableRanges.isEmpty() ? null : availableRanges.get(availableRanges.size() - 1);
					return new ValueAndRange(range, processor.processRanges(availableRanges));
				}
			});

			// A stop value matched by the first half ends processing, and the second half is never
			// queried.
			if (stopValue != NO_STOP_VALUE && EqualsHelper.equalsCheckingNull(valueAndLastRange.getValue(), stopValue)) {
				return valueAndLastRange.getValue();
			}

			// If the first half had no ranges, the second half starts exactly at mid.
			TimeRange time2 = new InclusiveExclusiveTimeRange(valueAndLastRange.getRange() == null ? mid : valueAndLastRange.getRange().getEnd(), time.getEnd());
			V secondHalfValue = processAvailability(bandId, time2, processor);
			if (stopValue != NO_STOP_VALUE && EqualsHelper.equalsCheckingNull(secondHalfValue, stopValue)) {
				return secondHalfValue;
			}
			// The first half's value is always the left argument of combine, which keeps the time
			// order for processors whose combine is order-dependent.
			return processor.combine(valueAndLastRange.getValue(), secondHalfValue);
		}
	}

	/**
	 * Specialized version. Process ranges in reverse order. Usually need when too many gaps exception is thrown.
	 *
	 * @param band	      Band to process
	 * @param time	      TimeRange which defines maximum time range which can be processed
	 * @param processor a processor
	 * @return processed result
	 */
	public <V> V processAvailabilityBackward(BandId band, TimeRange time, final AvailableRangesProcessor<V> processor) {
		try {
			return (V) processAvailabilityBackward(band, time, (CheckedAvailabilityProcessor) processor);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException(MESSAGE_FOR_UNCHECKED, e);
		}
	}

	/**
	 * Equivalent of ProcessAvailability.processAvailability(..), but ranges are provided in reverse order. Usually need when too many gaps exception is thrown.
	 * {#TooManyGapsInStoreException)
	 *
	 * @param bandId	   Band to process
	 * @param time	      TimeRange which defines maximum time range which can be processed
	 * @param processor a processor
	 * @return processed result
	 */
	public final <V, E extends Exception> V processAvailabilityBackward(BandId bandId, TimeRange time, final CheckedAvailabilityProcessor<T, V, E> processor) throws CorruptedStoreException, E {
		// This mirrors the forward version but processes the later half first and keeps the first
		// range it finds, so the earlier half ends at that range's start.
		if (time == null) {
			time = m_supplier.getOverallAvailableTime(bandId);
		}
		try {
			List<T> availableRanges = getAvailability(bandId, time);
			return processor.processRanges(availableRanges);
		} catch (TooManyGapsInStoreException e) {
			long mid = time.getStart() + time.getSpan() / 2;
			TimeRange time2 = new InclusiveExclusiveTimeRange(mid, time.getEnd());
			ValueAndRange<V> valueAndFirstRange = processAvailabilityBackward(bandId, time2, new CheckedAvailabilityProcessor<T, ValueAndRange<V>, E>() {
				@Override
				public ValueAndRange<V> combine(ValueAndRange<V> a, ValueAndRange<V> b) throws E {
					// The earlier piece's first range wins unless that piece had no ranges.
					return new ValueAndRange(a.getRange() == null ? b.getRange() : a.getRange(), processor.combine(a.m_value, b.m_value));
				}

				@Override
				public ValueAndRange<V> processRanges(List<T> availableRanges) throws CorruptedStoreException, E {
					T range = availableRanges.isEmpty() ? null : availableRanges.get(0);
					return new ValueAndRange(range, processor.processRanges(availableRanges));
				}
			});
			// Example: with mid 1500 and the later half's first range starting at 1480, the
			// earlier half is [1000,1480).
			TimeRange time1 = new InclusiveExclusiveTimeRange(time.getStart(), valueAndFirstRange.getRange() == null ? mid : valueAndFirstRange.getRange().getStart());
			// The earlier half goes backward too, so it can still split further if it has too many
			// gaps, and each half's pieces still come newest first.
			V firstHalfValue = processAvailabilityBackward(bandId, time1, processor);
			// Arguments stay in time order even though the halves were processed in reverse; this
			// variant does not support a stop value.
			return processor.combine(firstHalfValue, valueAndFirstRange.getValue());
		}
	}

	private List<T> getAvailability(BandId bandId, TimeRange time) throws TooManyGapsInStoreException, CorruptedStoreException {
		return m_supplier.get(bandId, time);
	}

	/**
	 * The range type is raw Range rather than T, so getEnd and getStart are the only things used
	 * from it.
	 */
	private static final class ValueAndRange<V> {
		Range m_range;
		V m_value;

		ValueAndRange(Range range, V value) {
			m_range = range;
			m_value = value;
		}

		V getValue() {
			return m_value;
		}

		Range getRange() {
			return m_range;
		}
	}

	public interface AvailabilitySupplier<T> {
		/**
		 * Return list of ranges for band and specified time range
		 *
		 * @param band
		 * @param timeRangeConstraint
		 * @return
		 * @throws TooManyGapsInStoreException
		 * @throws CorruptedStoreException
		 */
		List<T> get(BandId band, TimeRange timeRangeConstraint) throws TooManyGapsInStoreException, CorruptedStoreException;

		/**
		 * Return overall available time for specified band
		 *
		 * @param band
		 * @return
		 */
		TimeRange getOverallAvailableTime(BandId band);
	}
}
