package ca.syberia.store;

import static ca.syberia.store.TestPackets.BAND;
import static ca.syberia.store.TestPackets.META_BAND;
import static ca.syberia.store.TestPackets.SECOND;
import static ca.syberia.store.TestPackets.START;
import static ca.syberia.store.TestPackets.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.PayloadHandler;
import ca.syberia.packet.payload.one.PayloadOneFactory;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.store.handler.BasicNPPacketHandler;
import ca.syberia.store.handler.CollectionNPPacketHandler;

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
		put(store, BAND, 0, 9);
		final CollectionNPPacketHandler bySequence = new CollectionNPPacketHandler();
		bySequence.addBandId(BAND);
		store.getUsingSequenceAndTime(bySequence, new SequenceRange(2, 5), null);
		assertEquals(Arrays.asList(2, 3, 4), seqNos(bySequence));
		final CollectionNPPacketHandler byTime = new CollectionNPPacketHandler();
		byTime.addBandId(BAND);
		store.getUsingTime(byTime, new InclusiveExclusiveTimeRange(START + 7 * SECOND + 1, START + 9 * SECOND - 1));
		assertEquals(Arrays.asList(7, 8), seqNos(byTime));
		assertEquals(10, store.getNumberOfPackets(BAND));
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
		policies.addPolicy(".*timeseries1.*", "cache", "60");
		policies.addPolicy(".*timeseries.*", "cache", "10");
		policies.addPolicy(".*", "retain", "forever");
		policies.removePolicy(".*", "retain");
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		policies.save(new DataOutputStream(bytes));
		final PolicyManager loaded = new PolicyManager();
		loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("10", loaded.getPolicy(".*timeseries.*", "cache"));
		assertEquals("60", loaded.getPolicy(new URL("http://host/taurus_1234/timeseries1"), "cache"));
		assertEquals("10", loaded.getPolicy(new URL("http://host/taurus_1234/timeseries2"), "cache"));
		assertNull(loaded.getPolicy(new URL("http://host/taurus_1234/timeseries2"), "retain"));
	}

	/**
	 * Writes "name:seqNo" for each payload it gets.
	 */
	private static final class NamingPayloadHandler implements PayloadHandler
	{
		private final NmxField[] m_names;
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
				m_out.write((a_payload.getName() + ":" + a_packet.getSeqNo() + " ").getBytes("UTF-8"));
			}
			catch (final IOException e)
			{
				throw new IllegalStateException(e);
			}
		}

		public boolean isDone()
		{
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
			final NPPacket meta = NpPacketFactory.instance().create(0, 0, START, null, META_BAND,
					PredefinedTokens.BAND_TIME_SERIES_1_META);
			meta.addPayload(PayloadOneFactory.instance().createBinaryRdf(meta.getHeader(), PredefinedTokens.BAND_TIME_SERIES_1_META,
					BAND.toField(), PredefinedTokens.PAYLOAD_TIME_SERIES, PredefinedTokens.PAYLOAD_TIME_SERIES));
			store.put(meta);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final BasicNPPacketHandler handler = new BasicNPPacketHandler(Arrays.asList(BAND, META_BAND), out);
			handler.addPayloadHandler(new NamingPayloadHandler(PredefinedTokens.PAYLOAD_TIME_SERIES));
			handler.addPayloadHandler(new NamingPayloadHandler());
			handler.init();
			store.getUsingTime(handler, new InclusiveExclusiveTimeRange(START, START + 2 * SECOND - 1), false);
			final String timeSeries = PredefinedTokens.PAYLOAD_TIME_SERIES.toString();
			final String other = PredefinedTokens.BAND_TIME_SERIES_1_META.toString();
			final List<String> handled = Arrays.asList(out.toString("UTF-8").split(" "));
			Collections.sort(handled);
			final List<String> expected = Arrays.asList(timeSeries + ":0", timeSeries + ":1", other + ":0");
			Collections.sort(expected);
			assertEquals(expected, handled);
			assertEquals(3, handler.getNumPacketsProcessed());
		}
		finally
		{
			store.close();
			TestPackets.delete(dir);
		}
	}
}
