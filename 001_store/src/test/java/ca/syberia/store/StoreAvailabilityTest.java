/*
 * Tests FileStore's availability queries on one band: available sequences and times, packet ranges
 * in a time range, interval summaries, gap lists and counts, and the positions and map region of a
 * store that has a position index. setUp builds the band described in the class comment, and
 * tearDown closes the store and deletes its folder, so every test starts from the same data. The
 * expected times come from t(), which places packet n at START + n seconds. The assertions show
 * that each such packet covers one second.
 */
package ca.syberia.store;

import static ca.syberia.store.TestPackets.BAND;
import static ca.syberia.store.TestPackets.SECOND;
import static ca.syberia.store.TestPackets.START;
import static ca.syberia.store.TestPackets.packet;
import static ca.syberia.store.TestPackets.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.field.BandId;
import ca.syberia.geographic.MapLocation;
import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerances;
import ca.syberia.range.AvailabilitySummary;
import ca.syberia.range.GapRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Availability of a FileStore band holding packets 0-9 and 15-19 (a data gap of 10-14) and 20-24
 * one minute later (a time gap without missing sequence numbers).
 */
public class StoreAvailabilityTest
{
	/**
	 * Shifts packets 20 to 24 by 60 s, so packet 20 starts at t(80) rather than t(20). Sequence
	 * numbers continue without a break while time jumps.
	 */
	private static final long LATER = 60 * SECOND;

	private File m_dir;
	private FileStore m_store;

	@Before
	public void setUp() throws Exception
	{
		m_dir = TestPackets.tempDir();
		m_store = TestPackets.newStore(m_dir);
		// The bounds are inclusive: 0 to 9 puts ten packets, shown later as the sequence range [0,
		// 10).
		put(m_store, BAND, 0, 9);
		put(m_store, BAND, 15, 19);
		for (int seqNo = 20; seqNo < 25; seqNo++)
		{
			// These packets carry a location of their own, 46.0, -75.0, which the position test
			// finds as a second position.
			m_store.put(packet(BAND, seqNo, START + LATER + seqNo * SECOND, new MapLocation(46.0, -75.0)));
		}
	}

	@After
	public void tearDown()
	{
		m_store.close();
		TestPackets.delete(m_dir);
	}

	private static long t(final int a_seconds)
	{
		// Packet n starts at t(n), and the later packets at t(n + 60).
		return START + a_seconds * SECOND;
	}

	@Test
	public void availableSequencesTimesAndRanges() throws Exception
	{
		// Sequences 15 to 24 merge into one range because no number is missing, while the times
		// below split at t(20) and t(80).
		assertEquals("[0, 10) [15, 25)", m_store.getAvailableSequencesClone(BAND).toString());
		final TimeRangeList times = m_store.getAvailableTimesClone(BAND);
		assertEquals("[" + t(0) + ", " + t(10) + ") [" + t(15) + ", " + t(20) + ") [" + (t(80)) + ", " + t(85) + ")",
				times.toString());
		// A time range inside packets 15 to 19 returns the single range that starts at 15.
		final List<PacketRange> ranges = m_store.getAvailableRanges(BAND, new InclusiveExclusiveTimeRange(t(16), t(18)));
		assertEquals(1, ranges.size());
		assertEquals(15, ranges.get(0).getFirstSeqNo());
		// Counts the stored packets: 10 + 5 + 5 = 20.
		assertEquals(20, m_store.getNumberOfPackets(BAND));
	}

	@Test
	public void availabilitySummaryCountsAvailableTimePerInterval() throws Exception
	{
		final AvailabilitySummary summary = m_store.getAvailabilitySummary(BAND,
				new AvailabilitySummary.AvailabilitySummaryParameters(t(0), t(20), 5 * SECOND, false));
		// Five-second intervals over t(0) to t(20): [0, 5) and [5, 10) are full, [10, 15) falls in
		// the data gap, and [15, 20) is full.
		assertTrue(summary.toString(), summary.toString().contains(
				Arrays.toString(new long[] { 5 * SECOND, 5 * SECOND, 0, 5 * SECOND })));
	}

	@Test
	public void packetGapsAndNumbersOfDataAndTimeGaps() throws Exception
	{
		final List<GapRange> gaps = m_store.getPacketGaps(BAND);
		// The first gap lacks sequence numbers 10 to 14; the second lacks only time, from t(20) to
		// t(80).
		assertEquals(2, gaps.size());
		assertEquals(t(10), gaps.get(0).getStart());
		assertEquals(t(15), gaps.get(0).getEnd());
		assertEquals(10, gaps.get(0).getFirstSeqNo());
		assertEquals(14, gaps.get(0).getLastSeqNo());
		assertEquals(t(20), gaps.get(1).getStart());
		assertEquals(t(80), gaps.get(1).getEnd());
		// Only the first gap counts as a data gap, while both count as time gaps.
		assertEquals(1, m_store.getNumDataGaps(BAND));
		assertEquals(2, m_store.getNumTimeGaps(BAND));
	}

	@Test
	public void positionsAndMapRegionOfAPositionIndexedStore() throws Exception
	{
		assertTrue(m_store.isPositionIndexSupported());
		final TimeRangeList request = new TimeRangeList();
		request.add(new InclusiveExclusiveTimeRange(t(0), t(90)));
		// The 5 s data gap lies within the 10 s time tolerance and is bridged into one range
		// [t(0), t(20)); the 60 s time gap is not.
		final Map<BandId, PositionTimeRangeList> positions = m_store.getAvailablePositions(Collections.singleton(BAND),
				request, new PositionTimeRangeListTolerances(10.0, 10 * SECOND));
		assertEquals("[[" + t(0) + ", " + t(20) + ") @ 45.500000, -75.250000, [" + t(80) + ", " + t(85) + ") @ 46.000000, -75.000000]",
				positions.get(BAND).toString());
		final MapRegion region = m_store.getAvailableMapRegion(BAND);
		// The region holds both stored positions and leaves out a point far from both.
		assertTrue(region.contains(new Position(45.5, -75.25)));
		assertTrue(region.contains(new Position(46.0, -75.0)));
		assertFalse(region.contains(new Position(40.0, -75.0)));
	}

	@Test
	public void summaryBisectsDownToOneIntervalAndFailsThere() throws Exception
	{
		final File dir = TestPackets.tempDir();
		// A separate 48 MB store holds the many one-packet ranges this test needs.
		final FileStore store = TestPackets.newStore(dir, 48L << 20);
		try
		{
			// one packet per range, one range more than a result may hold
			for (int i = 0; i <= TooManyGapsInStoreException.THRESHOLD; i++)
			{
				// Even sequence numbers only, so no two packets are adjacent and each forms its
				// own range.
				store.put(packet(BAND, 2 * i));
			}
			// an interval and a half splits into the whole interval and the half
			final AvailabilitySummary summary = store.getAvailabilitySummary(BAND,
					new AvailabilitySummary.AvailabilitySummaryParameters(t(0), t(105000), 70000 * SECOND, false));
			// Each value counts one second for every packet in its interval; together they cover
			// all the packets put.
			assertTrue(summary.toString(), summary.toString().contains(Arrays.toString(new long[] { 35000 * SECOND, 15001 * SECOND })));
			try
			{
				// The whole request is a single 200000 s interval, so it cannot be split into
				// smaller queries and the summary fails with a StoreException.
				store.getAvailabilitySummary(BAND, new AvailabilitySummary.AvailabilitySummaryParameters(t(0), t(200000), 200000 * SECOND, false));
				fail("one interval with too many gaps gave a summary");
			}
			catch (final StoreException e)
			{
				// one interval cannot be split
			}
		}
		finally
		{
			store.close();
			TestPackets.delete(dir);
		}
	}
}
