package ca.syberia.util;

/**
 * Process-wide registry of the service locator; a later call replaces the earlier locator.
 */
public final class GlobalServiceLocator
{
	/**
	 * Volatile so a locator set on one thread is seen by readers on other threads without locking.
	 */
	private static volatile Object s_serviceLocator;

	private GlobalServiceLocator()
	{
	}

	public static void setServiceLocator(Object a_serviceLocator)
	{
		s_serviceLocator = a_serviceLocator;
	}
}
