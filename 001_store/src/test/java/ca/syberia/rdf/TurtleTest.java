/*
 * Round-trips RDF data through TurtleWriter and TurtleReader. A model of three reindex status
 * values is written to a stream, and a TriplesBundle is written to bytes. Both are read back into
 * models whose values and triples match the originals. The test also checks that whitespace-only
 * input reads as null.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.rdf.turtle.TurtleWriter;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class TurtleTest
{
	/**
	 * Subjects of the reindex status triples; each holds its number as RDF_VALUE.
	 */
	private static final NmxField STATE = NmxFieldFactory.loadResource("http://nmx.ca/09/store/reindex/state");
	private static final NmxField PERCENT = NmxFieldFactory.loadResource("http://nmx.ca/09/store/reindex/percentDone");
	private static final NmxField SEGMENT = NmxFieldFactory.loadResource("http://nmx.ca/09/store/reindex/lastSegment");

	/**
	 * The reindex status model written as ReindexStatus does reads back with the same values.
	 */
	@Test
	public void reindexStatusRoundTrip() throws Exception
	{
		RdfModel model = RdfModelFactory.load(3);
		model.addTriple(TripleFactory.triple(STATE, RdfSchema.RDF_VALUE, NmxNumber.get(-1)));
		model.addTriple(TripleFactory.triple(PERCENT, RdfSchema.RDF_VALUE, NmxNumber.get(42)));
		model.addTriple(TripleFactory.triple(SEGMENT, RdfSchema.RDF_VALUE, NmxNumber.get(1234)));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		RdfWriter writer = new TurtleWriter(false);
		// The writer targets a DataOutputStream over an in-memory buffer, so the bytes can be read
		// straight back.
		writer.write(model, new DataOutputStream(bytes));

		RdfModel read = new TurtleReader().read(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(-1, ((NmxNumber)read.getValue(STATE)).intValue());
		assertEquals(42, ((NmxNumber)read.getValue(PERCENT)).intValue());
		assertEquals(1234, ((NmxNumber)read.getValue(SEGMENT)).intValue());
		// A resource with no triple in the model gives null.
		assertNull(read.getValue(NmxFieldFactory.loadResource("http://nmx.ca/09/other")));
		// A just created, empty status file holds no saved status.
		assertNull(new TurtleReader().read(new ByteArrayInputStream(" \n".getBytes())));
	}

	/**
	 * Grouped output of a bundle (literals with quotes and line breaks, lists by subject) reads
	 * back triple for triple.
	 */
	@Test
	public void groupedBundleRoundTrip() throws Exception
	{
		NmxField log = NmxFieldFactory.loadResource("http://nmx.ca/09/log/1");
		NmxField message = NmxFieldFactory.loadResource("http://nmx.ca/09/log/message");
		// The literal holds a quote, a line break and a backslash. The writer must escape these
		// and the reader undo them for the objects to compare equal.
		List<Triple> triples = Arrays.asList(
				TripleFactory.triple(log, message, NmxFieldFactory.loadLiteral("say \"hi\"\nback\\slash")),
				TripleFactory.triple(log, RdfSchema.RDF_VALUE, NmxNumber.get(7L)),
				TripleFactory.triple(STATE, RdfSchema.RDF_VALUE, log));
		// The no-argument writer turns the whole bundle into one byte array.
		byte[] turtle = new TurtleWriter().write(TriplesBundle.load(triples));

		List<Triple> read = new TurtleReader().read(new ByteArrayInputStream(turtle)).getTriples();
		// Triples are compared by index, so the reader must return them in the order they were
		// written.
		assertEquals(triples.size(), read.size());
		for (int i = 0; i < triples.size(); i++) {
			assertEquals(triples.get(i).getSubjectField(), read.get(i).getSubjectField());
			assertEquals(triples.get(i).getPredicateField(), read.get(i).getPredicateField());
			assertEquals(triples.get(i).getObjectField(), read.get(i).getObjectField());
		}
		// The reader must hand back the shared RDF_VALUE instance itself, not just an equal field,
		// so identity checks against RdfSchema constants hold.
		assertSame(RdfSchema.RDF_VALUE, read.get(1).getPredicateField());
	}
}
