package ca.syberia.rdf;

/**
 * Service locating the RDF schema.
 */
public interface SchemaLocator
{
	/**
	 * SchemaLocatorImpl returns the same shared instance on every call.
	 */
	SchemaModel getSchema();
}
