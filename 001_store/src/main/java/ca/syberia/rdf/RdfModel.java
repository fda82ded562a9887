package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.RdfSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-memory list of triples, in the order added. Not thread-safe.
 */
public class RdfModel
{
	private final List<Triple> m_triples;

	RdfModel(int a_expectedTriples)
	{
		// A negative count becomes 0, because ArrayList rejects a negative capacity.
		m_triples = new ArrayList<Triple>(Math.max(a_expectedTriples, 0));
	}

	public void addTriple(Triple a_triple)
	{
		m_triples.add(a_triple);
	}

	/**
	 * The object of the first (subject, rdf:value) triple, or null if there is none.
	 */
	public NmxField getValue(NmxField a_subject)
	{
		// Scans the triples in order on every call, so the cost grows with the model. Later
		// rdf:value triples of the same subject are never seen.
		for (Triple triple : m_triples) {
			if (triple.getSubjectField().equals(a_subject) && triple.getPredicateField().equals(RdfSchema.RDF_VALUE))
				return triple.getObjectField();
		}
		return null;
	}

	/**
	 * The triples, in the order added (read-only view).
	 */
	public List<Triple> getTriples()
	{
		return Collections.unmodifiableList(m_triples);
	}
}
