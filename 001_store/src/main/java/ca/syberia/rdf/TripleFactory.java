/*
 * Gives code outside ca.syberia.rdf its way to create Triple objects, whose constructor is
 * package-private.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;

/**
 * Creates triples.
 */
public class TripleFactory
{
	private TripleFactory()
	{
	}

	public static Triple triple(NmxField a_subject, NmxField a_predicate, NmxField a_object)
	{
		return new Triple(a_subject, a_predicate, a_object);
	}
}
