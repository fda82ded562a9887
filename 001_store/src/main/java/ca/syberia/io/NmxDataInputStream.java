package ca.syberia.io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A DataInputStream (big-endian) for what NmxDataOutputStream writes.
 */
public class NmxDataInputStream extends DataInputStream
{
	public NmxDataInputStream(InputStream a_in)
	{
		// Adds nothing. A URL from writeURL is read back with readUTF.
		super(a_in);
	}
}
