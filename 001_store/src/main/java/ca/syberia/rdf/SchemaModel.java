package ca.syberia.rdf;

/**
 * The RDF schema: the built-in NMX vocabulary, whose terms are the predefined tokens of
 * ca.syberia.field.PredefinedTokens. Callers only pass it through.
 */
public class SchemaModel
{
	/**
	 * Package-private, so a schema can only be made inside ca.syberia.rdf.
	 */
	SchemaModel()
	{
	}
}
