/*
 * A CorruptedStoreException raised when scanned store data does not match what was expected. It
 * can also carry the cluster and address where the mismatch was found, so handlers can read them
 * back.
 */
package ca.syberia.store.exception;

import ca.syberia.store.ids.ClusterId;

/**
  Exception thrown when the store is scanned and the data found doesn't
  match the expected data.
 */
public class InvalidSpanException extends CorruptedStoreException
{
	private ClusterId m_clusterId;
	/**
	 * Stays -1 unless the four-argument constructor or setAddress supplies an address.
	 */
	private long m_address = -1;
	
	
	public InvalidSpanException(String a_label, ClusterId a_clusterId, long a_address, String a_text)
	{
		super(createMessage(a_label, a_clusterId, a_address, a_text));
		m_clusterId = a_clusterId;
		m_address = a_address;
	}
	
	public InvalidSpanException(String a_msg)
	{
		super(a_msg);
	}
	
	private static String createMessage(String a_label, ClusterId a_clusterId, long a_address, String a_text)
	{
		// The label is joined with no separator and a_text must be non-null because it is trimmed;
		// for example, label "scan: ", text " ab ", address 1024 gives "scan: Unexpected data
		// found 'ab' @1024 " followed by the cluster id.
		return a_label + "Unexpected data found '" + a_text.trim() + "' @" + a_address + " " + a_clusterId;
	}

	public InvalidSpanException(String a_msg, ClusterId a_clusterId)
	{
		super(a_msg);
		m_clusterId = a_clusterId;
	}

	public ClusterId getClusterId()
	{
		return m_clusterId;
	}

	public void setClusterId(ClusterId a_clusterId)
	{
		m_clusterId = a_clusterId;
	}

	public long getAddress()
	{
		return m_address;
	}

	public void setAddress(long a_address)
	{
		m_address = a_address;
	}
	
}
