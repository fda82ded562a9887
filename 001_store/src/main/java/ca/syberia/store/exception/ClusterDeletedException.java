package ca.syberia.store.exception;

/**
	Used when a cluster is single threaded and a client wants to read a cluster
	that has been deleted by another client.  This will only occur for
	a cluster that has been opened at (almost) the same time as another client
	deleted the cluster. 
 */
public class ClusterDeletedException extends StoreException
{

	/**
	 * Carries the underlying failure that showed the cluster was already gone.
	 */
	public ClusterDeletedException(String a_message, Throwable a_cause)
	{
		super(a_message, a_cause);
	}

	/**
	 * Use when there is no underlying exception to chain.
	 */
	public ClusterDeletedException(String a_message)
	{
		super(a_message);
	}

}
