/*
 * Tests the binary round trip of band ids and fields. A band id is written as its field bytes and
 * loaded back to the same instance, band kinds are checked and sorted, several field types written
 * back to back decode in turn, and malformed buffers must raise FieldException.
 */
package ca.syberia.field;

import ca.syberia.util.ByteArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class BandIdTest
{
	/**
	 * A band id goes to the band table as the bytes of toField() and comes back through the
	 * loader, with its band name again the predefined token instance.
	 */
	@Test
	public void bandIdWrittenToBandTableReadsBack()
	{
		BandId meta = BandId.get(InstrumentId.get("taurus_9000"), PredefinedTokens.BAND_TIME_SERIES_1_META);
		NmxField field = meta.toField();
		byte[] bytes = new byte[field.getByteSize()];
		field.write(new ByteArray(bytes), 0);

		// The loaded field is turned back into a band id, and assertSame requires the very same
		// object, not just an equal one.
		BandId read = BandId.get(BinaryRdfFieldLoader.get().load(bytes, 0));
		assertSame(meta, read);
		assertSame(PredefinedTokens.BAND_TIME_SERIES_1_META, read.getBandName());
		assertSame(PredefinedTokens.BAND_SOH_ARM, BandId.get("taurus_9000/soh/arm").getBandName());
		assertEquals(InstrumentId.get("taurus_9000"), read.getDataSource());
		assertEquals("taurus_9000/timeseries1/meta", read.toString());
		assertTrue(read.isMeta());
		assertFalse(read.isTimeSeries());
		assertNull(BandId.get("no-band-name"));
	}

	@Test
	public void kindsAndOrdering()
	{
		InstrumentId taurus = InstrumentId.get("taurus_9000");
		BandId ts2 = BandId.get(taurus, PredefinedTokens.BAND_TIME_SERIES_2);
		BandId ts1 = BandId.get(taurus, PredefinedTokens.BAND_TIME_SERIES_1);
		BandId log = BandId.get(taurus, PredefinedTokens.BAND_LOG_ARM);
		BandId config = BandId.get(taurus, PredefinedTokens.BAND_CONFIG);
		assertTrue(ts1.isTimeSeries() && !ts1.isMeta());
		assertTrue(log.isLog() && !log.isTimeSeries());
		assertTrue(config.isConfig() && !config.isLog());

		List<BandId> bands = new ArrayList<BandId>(Arrays.asList(ts2, log, ts1, config));
		// Whatever the input order, sorting must put config before log before time series, and
		// time series 1 before time series 2.
		Collections.sort(bands);
		assertEquals(Arrays.asList(config, log, ts1, ts2), bands);
		assertEquals(ts1, BandId.get("taurus_9000/timeseries1"));
	}

	/**
	 * Fields written one after another are read back in turn, each advancing by its byte size.
	 */
	@Test
	public void fieldsEncodeAndDecode()
	{
		NmxField[] fields = {
				NmxNumber.get(-5L), NmxNumber.get(Long.MAX_VALUE), NmxFieldFactory.loadLiteral("h\u00e9llo"),
				NmxFieldFactory.loadResource("http://nmx.ca/09/x"), PredefinedTokens.NMX_LOG_SEVERITY_ERROR,
				RdfSchema.RDF_VALUE};
		int size = 0;
		for (NmxField field : fields)
			size += field.getByteSize();
		// The spare leading byte makes every field start at a non-zero offset, so the loader must
		// use the offset it is given and not assume zero.
		byte[] bytes = new byte[size + 1];
		int offset = 1;
		for (NmxField field : fields) {
			field.write(new ByteArray(bytes), offset);
			offset += field.getByteSize();
		}

		offset = 1;
		for (NmxField field : fields) {
			NmxField read = BinaryRdfFieldLoader.get().load(bytes, offset);
			assertEquals(field, read);
			assertEquals(field.isNumber(), read.isNumber());
			offset += read.getByteSize();
		}
		// The fixed offsets assume each number field takes 9 bytes, so the second number starts at
		// 1 + 9, and the severity token follows both numbers, the literal and the resource.
		assertEquals(Long.MAX_VALUE, ((NmxNumber)BinaryRdfFieldLoader.get().load(bytes, 1 + 9)).longValue());
		assertSame(PredefinedTokens.NMX_LOG_SEVERITY_ERROR,
				BinaryRdfFieldLoader.get().load(bytes, 1 + 9 + 9 + fields[2].getByteSize() + fields[3].getByteSize()));
		assertFalse(NmxFieldFactory.loadLiteral("x").equals(NmxFieldFactory.loadResource("x")));
		assertEquals(PredefinedTokens.NMX_LOG_SEVERITY_ERROR, new TokenDictionary().get(23));

		// The first buffer starts with a type byte the loader must refuse; the second is a literal
		// whose length bytes ask for more data than the single byte that follows.
		try {
			BinaryRdfFieldLoader.get().load(new byte[] {99, 0}, 0);
			fail();
		} catch (FieldException expected) {
		}
		try {
			BinaryRdfFieldLoader.get().load(new byte[] {NmxField.TYPE_LITERAL, 0, 0, 0, 9, 'a'}, 0);
			fail();
		} catch (FieldException expected) {
		}
	}
}
