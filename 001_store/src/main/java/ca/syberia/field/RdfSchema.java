package ca.syberia.field;

/**
 * RDF schema constants.
 */
public class RdfSchema
{
	/** The rdf:value predicate. */
	public static final NmxField RDF_VALUE = PredefinedTokens.RDF_VALUE;

	/**
	 * Constants only; the private constructor prevents instances.
	 */
	private RdfSchema()
	{
	}
}
