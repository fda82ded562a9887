/*
 * Command-line tool that opens an existing store and prints, for each band id, its available
 * sequence range and the packet gaps found. The argument-parsing constructor lets options replace
 * the default directory and file id, then opens the FileStore with true as its last argument.
 * inspect queries that store for band ids, sequence ranges and gaps.
 */
package ca.syberia.store.generation;

import ca.syberia.field.BandId;
import ca.syberia.io.SegmentAllocationException;
import ca.syberia.range.GapRange;
import ca.syberia.store.FileStore;
import ca.syberia.store.exception.StoreException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class
StoreInspector
{
	private String m_storeLocation = "store";
	private String m_fileId = "taurus_9000";
	private FileStore m_fileStore;

	public
	StoreInspector() {}

	public
	StoreInspector( final String[] args )
	throws StoreException, IOException, SegmentAllocationException
	{
		this();

		// Arguments not starting with '-' are skipped. -d and -f consume the following argument,
		// which the loop then steps past.
		for (int i = 0; i < args.length; i++) {
			if ( args[i].startsWith( "-" ) ) {
				switch (args[i].charAt( 1 )) {
					case 'd':
						setStoreLocation( args[++i] );
						break;
					case 'f':
						setFileId( args[++i] );
						break;
					// System.exit ends the process inside this case, so control never reaches the
					// default branch below.
					case 'h':
						showUsage();
						System.exit( 0 );
					default:
						System.out.println( "Unknown option: " + args[i] );
						showUsage();
						System.exit( 1 );
				}
			}
		}

		// Opened only after parsing, so the store uses any directory or file id given on the
		// command line instead of the field defaults.
		m_fileStore = new FileStore ( getStoreLocation(), getFileId(), true );
	}

	private void
	showUsage() {
		System.out.println(
			"\nStoreInspector: Inspect packet gaps in a store\nOptions are ...\n"
			+ "  -h                  Show usage by displaying this page\n"
			+ "  -d <dir>            Specify store directory, default is \"store\"\n"
			+ "  -f <fileId>         Specify store fileId, default is \"taurus_9000\"\n" );
	}

	/**
	 * Inspects all the BandId in a store and prints their sequence range and up to the first ten
	 * packet gaps found to standard out.
	 */
	public void
	inspect()
	{
		final Collection< BandId > bandIds = m_fileStore.getBandIds();

		for ( final BandId bandId : bandIds ) {

			System.out.println( bandId.toString() );
			System.out.println( "  - Sequence No. starts at: " +
								m_fileStore.getOverallAvailableSequence( bandId ).getStart() );
			System.out.println( "  - Sequence No. ends at: " +
								m_fileStore.getOverallAvailableSequence( bandId ).getEnd() );

			final List< GapRange > packetGaps = m_fileStore.getPacketGaps( bandId );
			final int packetGapCount = packetGaps.size();
			System.out.println( "  - A total of " + packetGapCount + " gaps detected"
								+ ( packetGapCount == 0 ? "" : ", here are the first few:" ) );

			// Prints at most ten gaps. With 25 gaps found, i runs 0 to 9; with 3 gaps, i runs 0 to
			// 2.
			for (int i = 0; ( i < 10 ) & ( i < packetGapCount ); ++i) {
				System.out.println( "    " + packetGaps.get( i ).toString() );
			}
		}
	}

	void
	setStoreLocation( final String storeLocation )
	{
		m_storeLocation = storeLocation;
	}

	void
	setFileId( final String fileId )
	{
		m_fileId = fileId;
	}

	String
	getStoreLocation()
	{
		return m_storeLocation;
	}

	String
	getFileId()
	{
		return m_fileId;
	}

	public static void
	main( final String[] args )
	throws StoreException, IOException, SegmentAllocationException
	{
		final StoreInspector storeInspector = new StoreInspector( args );
		storeInspector.inspect();
	}
}
