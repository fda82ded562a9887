/*
 * A checked exception raised when a gap result exceeds THRESHOLD ranges; it carries the ranges
 * collected so far.
 */
package ca.syberia.store.exception;

import ca.syberia.range.PacketRange;

import java.util.List;

public class TooManyGapsInStoreException extends Exception
{
	public static final int THRESHOLD = 50_000;
	private final List<PacketRange> m_result;
	
	public TooManyGapsInStoreException(String a_msg, List<? extends PacketRange> a_result)
	{
		super(a_msg);
		// The caller's list is kept by reference, not copied.
		m_result = (List<PacketRange>) a_result;
	}
	
	public List<PacketRange> getRangesSoFar()
	{
		return m_result;
	}
	
	/**
	 * Throws only when a_size is strictly greater than THRESHOLD, so 50,000 passes and 50,001
	 * throws.
	 */
	public static void checkThreshold(String a_logName, int a_size, List<? extends PacketRange> a_result) throws TooManyGapsInStoreException
	{
		if (a_size > THRESHOLD)
		{
			throw new TooManyGapsInStoreException(a_logName + "Too many gaps to give result (" + a_size + " ranges > " + THRESHOLD +  ")", a_result);
		}
	}
	

}
