/*
 * An IOException for unexpected data that was read; the constructors differ only in how they build
 * the message from a note and expected and received values.
 */
package ca.syberia.store.exception;

import java.io.IOException;

public class InvalidDataException extends IOException
{
	public InvalidDataException()
	{
		super("Invalid data obtained.");
	}
  
	public InvalidDataException(String a_str)
	{
		super(a_str);
	}
  
	public InvalidDataException(String a_expected, String a_received)
	{
		super("Invalid data obtained.  Expected: '" + a_expected + "', received: '" + a_received + "'.");
	}
  
	/**
	 * Unlike the two-value form, this adds a caller note and leaves the expected and received
	 * values unquoted.
	 */
	public InvalidDataException(String a_message, String a_expected, String a_received)
	{
		super("Invalid data obtained. " + a_message + " Expected: " + a_expected + ", received: " + a_received + ".");
	}
}
