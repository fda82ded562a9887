package ca.syberia.rdf;

/**
 * Creates RdfModels.
 */
public class RdfModelFactory
{
	private RdfModelFactory()
	{
	}

	/**
	 * A new empty model sized for the expected number of triples.
	 */
	public static RdfModel load(int a_expectedTriples)
	{
		// Nothing is read: the model starts empty, and a negative size counts as 0.
		return new RdfModel(a_expectedTriples);
	}
}
