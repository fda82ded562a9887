package ca.syberia.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * A DataOutputStream (big-endian) that also writes URLs: a URL is its external form in modified
 * UTF-8 with a 2-byte length, as writeUTF writes it.
 */
public class NmxDataOutputStream extends DataOutputStream
{
	public NmxDataOutputStream(OutputStream a_out)
	{
		super(a_out);
	}

	/**
	 * @return a stream of the same kind writing to a_out
	 */
	public NmxDataOutputStream cloneStream(OutputStream a_out)
	{
		// The new stream starts with its written-byte count at 0.
		return new NmxDataOutputStream(a_out);
	}

	public void writeURL(URL a_url) throws IOException
	{
		// Limited to 65535 encoded bytes, as writeUTF is. It is read back with readUTF.
		writeUTF(a_url.toExternalForm());
	}
}
