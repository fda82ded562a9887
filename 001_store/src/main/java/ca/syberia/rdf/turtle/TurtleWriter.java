package ca.syberia.rdf.turtle;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes triples as Turtle text (UTF-8), in their order: resources as &lt;uri&gt;, literals as
 * quoted strings, numbers as integers. TurtleReader reads the output back.
 */
public class TurtleWriter implements RdfWriter
{
	private final boolean m_groupSubjects;

	/**
	 * A writer grouping consecutive triples of one subject, for reading by people.
	 */
	public TurtleWriter()
	{
		this(true);
	}

	/**
	 * @param a_groupSubjects true to join consecutive triples of one subject with ';', false to
	 *                        write every triple whole on its own line
	 */
	public TurtleWriter(boolean a_groupSubjects)
	{
		m_groupSubjects = a_groupSubjects;
	}

	/**
	 * The bundle as Turtle text bytes.
	 */
	public byte[] write(TriplesBundle a_bundle)
	{
		return toTurtle(a_bundle.getTriples()).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void write(RdfModel a_model, DataOutputStream a_out) throws IOException
	{
		a_out.write(toTurtle(a_model.getTriples()).getBytes(StandardCharsets.UTF_8));
		// Flushed but not closed; the stream stays the caller's.
		a_out.flush();
	}

	private String toTurtle(List<Triple> a_triples)
	{
		StringBuilder turtle = new StringBuilder();
		NmxField subject = null;
		for (Triple triple : a_triples) {
			// Only consecutive triples share a subject block, so the same subject later on starts
			// a new statement. On the first triple the subject is null and equals is false.
			if (m_groupSubjects && triple.getSubjectField().equals(subject)) {
				turtle.append(" ;\n\t");
			} else {
				// subject is null only before the first triple, so no '.' is written ahead of the
				// first statement.
				if (subject != null)
					turtle.append(" .\n");
				subject = triple.getSubjectField();
				turtle.append(term(subject)).append(m_groupSubjects ? "\n\t" : " ");
			}
			turtle.append(term(triple.getPredicateField())).append(' ').append(term(triple.getObjectField()));
		}
		// An empty list gives empty text, which TurtleReader reads back as null.
		if (subject != null)
			turtle.append(" .\n");
		return turtle.toString();
	}

	private static String term(NmxField a_field)
	{
		// Number is tested before resource. Anything that is neither is written as a quoted
		// literal.
		if (a_field.isNumber())
			return a_field.toString();
		if (a_field.isResource())
			return "<" + a_field + ">";
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : a_field.toString().toCharArray()) {
			// These escapes are the ones TurtleReader.string undoes, so literals read back
			// unchanged.
			switch (c) {
				case '"': quoted.append("\\\""); break;
				case '\\': quoted.append("\\\\"); break;
				case '\n': quoted.append("\\n"); break;
				case '\r': quoted.append("\\r"); break;
				case '\t': quoted.append("\\t"); break;
				default: quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}
}
