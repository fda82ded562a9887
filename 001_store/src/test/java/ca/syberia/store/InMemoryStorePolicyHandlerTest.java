/*
 * Tests InMemoryStore's put and get, and PolicyManager lookups and persistence. It also tests
 * packet handlers: BasicNPPacketHandler passing payloads to PayloadHandlers by name,
 * MetaNPPacketHandler choosing a meta packet, the handled-packet index of
 * CollectionNPPacketHandler, and StoreGetThread ending a handler when the store fails. Packets
 * come from TestPackets, whose put fills a band with a range of seq nos. NamingPayloadHandler
 * records which payloads reach it, and IndexingHandler exposes the index check.
 */
package ca.syberia.store;

import static ca.syberia.store.TestPackets.BAND;
import static ca.syberia.store.TestPackets.BAND_2;
import static ca.syberia.store.TestPackets.META_BAND;
import static ca.syberia.store.TestPackets.SECOND;
import static ca.syberia.store.TestPackets.START;
import static ca.syberia.store.TestPackets.packet;
import static ca.syberia.store.TestPackets.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.PayloadHandler;
import ca.syberia.packet.payload.one.PayloadOneFactory;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.handler.BasicNPPacketHandler;
import ca.syberia.store.handler.CollectionNPPacketHandler;
import ca.syberia.store.handler.MetaNPPacketHandler;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * InMemoryStore's put and get, PolicyManager's policies saved and loaded, and BasicNPPacketHandler
 * handing payloads to the PayloadHandlers registered for their names.
 */
public class InMemoryStorePolicyHandlerTest
{
	@Test
	public void inMemoryStorePutsAndGetsBySequenceAndTime() throws Exception
	{
		final InMemoryStore store = new InMemoryStore();
		// Both ends are included: 0 to 9 gives the ten packets counted below.
		put(store, BAND, 0, 9);
		final CollectionNPPacketHandler bySequence = new CollectionNPPacketHandler();
		bySequence.addBandId(BAND);
		// The sequence range excludes its end, so 2, 3 and 4 come back in order.
		store.getUsingSequenceAndTime(bySequence, new SequenceRange(2, 5), null);
		assertEquals(Arrays.asList(2, 3, 4), seqNos(bySequence));
		final CollectionNPPacketHandler byTime = new CollectionNPPacketHandler();
		byTime.addBandId(BAND);
		store.getUsingTime(byTime, new InclusiveExclusiveTimeRange(START + 7 * SECOND + 1, START + 9 * SECOND - 1));
		assertEquals(Arrays.asList(7, 8), seqNos(byTime));
		assertEquals(10, store.getNumberOfPackets(BAND));
		// The most recent packet is the last one put, seq no 9.
		assertEquals(9, store.getMostRecentPacket(BAND).getSeqNo());
	}

	private static List<Integer> seqNos(final CollectionNPPacketHandler a_handler)
	{
		final List<Integer> result = new ArrayList<Integer>();
		for (final NPPacket packet : a_handler.getResult())
		{
			result.add(packet.getSeqNo());
		}
		return result;
	}

	@Test
	public void policiesAreFoundByPatternAndUrlAndSurviveSaveAndLoad() throws Exception
	{
		final PolicyManager policies = new PolicyManager();
		// Each policy is keyed by a regular expression and a name, so two cache patterns can both
		// match one URL.
		policies.addPolicy(".*timeseries1.*", "cache", "60");
		policies.addPolicy(".*timeseries.*", "cache", "10");
		policies.addPolicy(".*", "retain", "forever");
		// Only the retain policy of ".*" is removed, so it is not saved.
		policies.removePolicy(".*", "retain");
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// save and load go through Data streams, so an in-memory byte buffer carries the policies
		// from one manager to the other.
		policies.save(new DataOutputStream(bytes));
		final PolicyManager loaded = new PolicyManager();
		loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// Given a pattern string, getPolicy returns that pattern's own value.
		assertEquals("10", loaded.getPolicy(".*timeseries.*", "cache"));
		// Both cache patterns match timeseries1, and the test expects 60, the value of the pattern
		// added first. timeseries2 matches only the second pattern.
		assertEquals("60", loaded.getPolicy(new URL("http://host/taurus_1234/timeseries1"), "cache"));
		assertEquals("10", loaded.getPolicy(new URL("http://host/taurus_1234/timeseries2"), "cache"));
		// The retain policy was removed before saving, so there is none to find.
		assertNull(loaded.getPolicy(new URL("http://host/taurus_1234/timeseries2"), "retain"));
	}

	/**
	 * Writes "name:seqNo" for each payload it gets.
	 */
	private static final class NamingPayloadHandler implements PayloadHandler
	{
		/**
		 * The payload names this handler is registered for, returned as given with no copy.
		 */
		private final NmxField[] m_names;
		/**
		 * The test never sets this itself, so the basic handler must pass in its stream before
		 * payloads arrive; otherwise processPayload would fail on null.
		 */
		private OutputStream m_out;

		NamingPayloadHandler(final NmxField... a_names)
		{
			m_names = a_names;
		}

		public NmxField[] getPayloadNames()
		{
			return m_names;
		}

		public void setOutputStream(final OutputStream a_out)
		{
			m_out = a_out;
		}

		public void init()
		{
		}

		public void startNextPayloadName()
		{
		}

		public void processPayload(final Payload a_payload, final NPPacket a_packet)
		{
			try
			{
				// Each entry ends with a space so the test can split the output on spaces.
				m_out.write((a_payload.getName() + ":" + a_packet.getSeqNo() + " ").getBytes("UTF-8"));
			}
			catch (final IOException e)
			{
				// processPayload declares no checked exception, so a write failure is wrapped.
				throw new IllegalStateException(e);
			}
		}

		public boolean isDone()
		{
			// Always false, so this handler never stops a get early.
			return false;
		}

		public void finish()
		{
		}
	}

	@Test
	public void basicHandlerHandsPayloadsToTheHandlersRegisteredForTheirNames() throws Exception
	{
		final File dir = TestPackets.tempDir();
		final FileStore store = TestPackets.newStore(dir);
		try
		{
			put(store, BAND, 0, 1);
			// A meta packet on META_BAND at START, whose binary RDF payload names BAND and
			// PAYLOAD_TIME_SERIES.
			final NPPacket meta = NpPacketFactory.instance().create(0, 0, START, null, META_BAND,
					PredefinedTokens.BAND_TIME_SERIES_1_META);
			meta.addPayload(PayloadOneFactory.instance().createBinaryRdf(meta.getHeader(), PredefinedTokens.BAND_TIME_SERIES_1_META,
					BAND.toField(), PredefinedTokens.PAYLOAD_TIME_SERIES, PredefinedTokens.PAYLOAD_TIME_SERIES));
			store.put(meta);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final BasicNPPacketHandler handler = new BasicNPPacketHandler(Arrays.asList(BAND, META_BAND), out);
			// The second handler names no payload. The expected other:0 entry shows the meta
			// payload being handled even though only PAYLOAD_TIME_SERIES is named.
			handler.addPayloadHandler(new NamingPayloadHandler(PredefinedTokens.PAYLOAD_TIME_SERIES));
			handler.addPayloadHandler(new NamingPayloadHandler());
			handler.init();
			// The end, START + 2 s - 1, keeps packets 0 and 1 and the meta packet at START.
			store.getUsingTime(handler, new InclusiveExclusiveTimeRange(START, START + 2 * SECOND - 1), false);
			final String timeSeries = PredefinedTokens.PAYLOAD_TIME_SERIES.toString();
			final String other = PredefinedTokens.BAND_TIME_SERIES_1_META.toString();
			final List<String> handled = Arrays.asList(out.toString("UTF-8").split(" "));
			// Both lists are sorted so the check does not depend on the order in which bands are
			// handled.
			Collections.sort(handled);
			final List<String> expected = Arrays.asList(timeSeries + ":0", timeSeries + ":1", other + ":0");
			Collections.sort(expected);
			assertEquals(expected, handled);
			// Three packets: data packets 0 and 1 and the one meta packet.
			assertEquals(3, handler.getNumPacketsProcessed());
		}
		finally
		{
			store.close();
			TestPackets.delete(dir);
		}
	}

	@Test
	public void simplePatternOfOneAsteriskMatchesEveryBand() throws Exception
	{
		final InMemoryStore store = new InMemoryStore();
		put(store, BAND, 0, 1);
		put(store, BAND_2, 0, 1);
		// Both sides are sets of Object, so only membership is compared, whatever type getBandIds
		// returns.
		assertEquals(new HashSet<Object>(Arrays.asList(BAND, BAND_2)), new HashSet<Object>(store.getBandIds("*")));
	}

	@Test
	public void basicHandlerWithNoOutputStreamFinishes() throws Exception
	{
		final InMemoryStore store = new InMemoryStore();
		put(store, BAND, 0, 2);
		// Built with no output stream. Getting [0, 3) must still process packets 0 to 2 and leave
		// the handler done.
		final BasicNPPacketHandler handler = new BasicNPPacketHandler(Arrays.asList(BAND));
		store.getUsingSequenceAndTime(handler, new SequenceRange(0, 3), null);
		assertTrue(handler.isDone());
		assertEquals(3, handler.getNumPacketsProcessed());
	}

	@Test
	public void metaPacketNoLaterThanThePacketReplacesALaterOneFoundFirst() throws Exception
	{
		// meta packet 1 again at 20 s arrives first, then the one at 5 s; packet 7 (metaSeqNo 1) is at 7 s
		final InMemoryStore store = new InMemoryStore();
		for (final long time : new long[] { START + 20 * SECOND, START + 5 * SECOND })
		{
			// Both puts are the same meta packet 1, put with the later time first.
			store.put(NpPacketFactory.instance().create(1, 1, time, null, META_BAND, PredefinedTokens.BAND_TIME_SERIES_1_META));
		}
		final MetaNPPacketHandler handler = new MetaNPPacketHandler(packet(BAND, 7));
		// The get spans both meta packets. The handler must keep the one at 5 s, the latest that
		// is no later than packet 7 at 7 s.
		store.getUsingTime(handler, new InclusiveExclusiveTimeRange(START, START + 30 * SECOND));
		assertEquals(START + 5 * SECOND, handler.getMetaPacket().getTime());
	}

	/**
	 * Removes duplicates and tells whether a packet is in its index of handled packets.
	 */
	private static final class IndexingHandler extends CollectionNPPacketHandler
	{
		IndexingHandler()
		{
			// Turned on in the constructor, so every instance removes duplicates before any packet
			// is processed.
			setRemoveDuplicates(true);
		}

		boolean isIndexed(final NPPacket a_packet)
		{
			// Asks the base handler whether a packet with this band, seq no and time was
			// processed.
			return isPacketProcessed(a_packet.getBandId(), a_packet.getSeqNo(), a_packet.getTime());
		}
	}

	@Test
	public void indexOfHandledPacketsKeepsEarlierBandsAndKnowsNoOtherBand() throws Exception
	{
		final IndexingHandler handler = new IndexingHandler();
		// init and startNextBand come before process, as they do in a store get.
		handler.init();
		handler.startNextBand(BAND);
		for (int seqNo = 0; seqNo < 5; seqNo++)
		{
			handler.process(packet(BAND, seqNo));
		}
		handler.startNextBand(BAND_2);
		handler.process(packet(BAND_2, 0));
		// BAND's entries survive the switch to BAND_2. Seq no 5 was never processed, and META_BAND
		// was never started.
		assertTrue(handler.isIndexed(packet(BAND, 3)));
		assertFalse(handler.isIndexed(packet(BAND, 5)));
		assertFalse(handler.isIndexed(packet(META_BAND, 0)));
	}

	@Test
	public void getThreadFinishesTheHandlerAndReportsAFailedRetrieval() throws Exception
	{
		// Both get methods fail at once, so the thread meets an IOException whichever path it
		// takes.
		final GetStore failing = new GetStore()
		{
			public void getUsingTime(final NpPacketHandler a_handler, final TimeRange a_time) throws IOException
			{
				throw new IOException("read failed");
			}

			public void getUsingSequenceAndTime(final NpPacketHandler a_handler, final SequenceRange a_seq, final TimeRange a_time)
					throws IOException
			{
				throw new IOException("read failed");
			}
		};
		final CollectionNPPacketHandler handler = new CollectionNPPacketHandler();
		// The monitor records the outcome that the test checks below.
		handler.setMonitor(new ProgressMonitor("get"));
		final StoreGetThread thread = new StoreGetThread(failing, handler, new SequenceRange(0, 5), null);
		thread.start();
		// join waits for the thread to end before the handler is inspected.
		thread.join();
		// Even after the failed get, the handler is done and the monitor marks the get as
		// unsuccessful.
		assertTrue(handler.isDone());
		assertFalse(handler.getMonitor().isSuccessful());
	}
}
