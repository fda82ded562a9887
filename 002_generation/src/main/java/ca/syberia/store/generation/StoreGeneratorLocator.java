/*
 * Serves as the global service locator during store generation. Schema requests go to a
 * SchemaLocatorImpl created with each instance, and getLocation returns the map location fixed at
 * construction.
 */
package ca.syberia.store.generation;

import ca.syberia.geographic.LocationLocator;
import ca.syberia.geographic.MapLocation;
import ca.syberia.rdf.SchemaLocator;
import ca.syberia.rdf.SchemaLocatorImpl;
import ca.syberia.rdf.SchemaModel;

public class
StoreGeneratorLocator
implements SchemaLocator, LocationLocator
{
	private final SchemaLocator m_schemaDelegate = new SchemaLocatorImpl();
	private final MapLocation m_location;

	public
	StoreGeneratorLocator( final MapLocation location )
	{
		m_location = location;
	}

	@Override
	public SchemaModel
	getSchema()
	{
		return m_schemaDelegate.getSchema();
	}

	public MapLocation
	getLocation()
	{
		return m_location;
	}
}
