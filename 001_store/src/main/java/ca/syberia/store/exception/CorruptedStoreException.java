package ca.syberia.store.exception;

import ca.syberia.field.BandId;

/**
  An exception that should only occur when other software bugs are present.
  Throw this when otherwise reasonable exeuction, examination and action would
  have protected against this error.
 */
public class CorruptedStoreException extends InternalStoreException
{

	/**
	 * Set at most once; later calls to setBandId leave the first non-null value in place.
	 */
	private BandId m_bandId;
	/**
		Creates a CorruptedStoreException
		
		@param a_message  message describing why this exception was thrown
		@param a_cause  prior Exception that caused this exception to be thrown
	*/
	public CorruptedStoreException(String a_message, Throwable a_cause)
	{
		super(a_message, a_cause);
	}

	/**
		Creates a CorruptedStoreException
		
		@param a_message  message describing why this exception was thrown
	*/
	public CorruptedStoreException(String a_message)
	{
		super(a_message);
	}

	/**
		Creates a CorruptedStoreException with the bandId
		
		@param a_message  message describing why this exception was thrown
		@param a_bandId bandId that failed
	*/
	public CorruptedStoreException(String a_message, BandId a_bandId)
	{
		super(a_message);
		// Goes through setBandId so the set-once rule also holds during construction.
		setBandId(a_bandId);
	}

	/**
		Creates a CorruptedStoreException with the bandId and a prior cause
		
		@param a_message  message describing why this exception was thrown
		@param a_bandId bandId that failed
		@param a_cause  prior Exception that caused this exception to be thrown
	*/
	public CorruptedStoreException(String a_message, BandId a_bandId, Throwable a_cause)
	{
		super(a_message, a_cause);
		setBandId(a_bandId);
	}

	public BandId getBandId()
	{
		return m_bandId;
	}
	
	/**
	 * Ignores the call when a band id is already present; passing null while it is unset keeps it
	 * unset.
	 */
	public void setBandId(BandId a_bandId)
	{
		if (m_bandId == null) // once set, it can't change
			m_bandId = a_bandId;
	}
	
	/**
	 * Appends the band id only when one was recorded, so messages without a band stay unchanged.
	 */
	public String toString()
	{
		if (getBandId() == null)
			return super.toString();
		else
			return super.toString() + " -- " + getBandId().toString();
	}
}
