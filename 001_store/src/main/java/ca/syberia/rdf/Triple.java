/*
 * Holds one subject, predicate and object statement in final fields; TurtleWriter groups output by
 * comparing subject fields with equals, and RdfModel.getValue matches subject and predicate
 * fields.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;

/**
 * RDF triple (subject, predicate, object) of NmxFields.
 */
public class Triple
{
	private final NmxField m_subject;
	private final NmxField m_predicate;
	private final NmxField m_object;

	/**
	 * Package-private; other packages create triples through TripleFactory.triple.
	 */
	Triple(NmxField a_subject, NmxField a_predicate, NmxField a_object)
	{
		m_subject = a_subject;
		m_predicate = a_predicate;
		m_object = a_object;
	}

	/**
	 * The subject as text.
	 */
	public String getSubject()
	{
		return m_subject.toString();
	}

	public NmxField getSubjectField()
	{
		return m_subject;
	}

	public NmxField getPredicateField()
	{
		return m_predicate;
	}

	public NmxField getObjectField()
	{
		return m_object;
	}
}
