package ca.syberia.rdf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A bundle of triples, such as those of one binary RDF payload, that can be written as Turtle.
 */
public class TriplesBundle
{
	private final List<Triple> m_triples;

	private TriplesBundle(List<Triple> a_triples)
	{
		m_triples = a_triples;
	}

	/**
	 * Bundle of the given triples; every element must be a Triple.
	 */
	public static TriplesBundle load(Collection<?> a_triples)
	{
		List<Triple> triples = new ArrayList<Triple>(a_triples.size());
		// An element that is not a Triple throws ClassCastException here, at load time. The list
		// is a copy, so later changes to the collection do not reach the bundle.
		for (Object triple : a_triples)
			triples.add((Triple)triple);
		return new TriplesBundle(triples);
	}

	public List<Triple> getTriples()
	{
		return Collections.unmodifiableList(m_triples);
	}
}
