/*
 * Holds a store directory and file id, given directly or parsed from text split at its last colon.
 * toString joins them back with a colon.
 */
package ca.syberia.store.generation;

class
StoreLocation
{
	private String m_directory;
	private String m_fileId;

	StoreLocation( final String text )
	{
		parseStoreLocation( text );
	}

	StoreLocation ( final String directory, final String fileId )
	{
		setDirectory( directory );
		setFileId( fileId );
	}

	void
	setDirectory( final String directory )
	{
		m_directory = directory;
	}

	String
	getFileId()
	{
		return m_fileId;
	}

	void
	setFileId( final String fileId )
	{
		m_fileId = fileId;
	}

	String
	getDirectory()
	{
		return m_directory;
	}

	private void
	parseStoreLocation( final String text )
	{
		int delimiterIndex = text.lastIndexOf( ':' );

		// A colon at index 1 that does not follow '.' does not split the text. "C:store" is all
		// directory, while ".:store" gives directory "." and file id "store".
		if ( delimiterIndex < 0 || ( delimiterIndex == 1 && text.charAt( 0 ) != '.' ) ) {
			delimiterIndex = text.length();
		}

		m_directory = text.substring( 0, delimiterIndex ).trim();

		// When there is no split, m_fileId is left unset.
		if ( text.length() > delimiterIndex ) {
            m_fileId = text.substring( delimiterIndex + 1 ).trim();
		}
	}

	@Override
	public String
	toString()
	{
		return getDirectory() + ':' + getFileId();
	}
}
