package ca.syberia.rdf;

/**
 * Default SchemaLocator: every instance gives the one built-in schema.
 */
public class SchemaLocatorImpl implements SchemaLocator
{
	/**
	 * Created once when the class loads, and shared by every locator.
	 */
	private static final SchemaModel s_builtIn = new SchemaModel();

	@Override
	public SchemaModel getSchema()
	{
		return s_builtIn;
	}
}
