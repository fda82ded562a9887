/*
 * A StoreException for a store that has run out of resources, built from a message only.
 */
package ca.syberia.store.exception;

public class StoreOutOfResourcesException extends StoreException
{

	public StoreOutOfResourcesException(String a_message)
	{
		super(a_message);
	}
}
