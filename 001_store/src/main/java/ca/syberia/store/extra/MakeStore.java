package ca.syberia.store.extra;

import ca.syberia.store.FileStore;
import ca.syberia.util.Log;
import ca.syberia.util.logging.LogVerbosity;
import ca.syberia.util.logging.PrintLog;

import java.util.StringTokenizer;

/**
  This class creates a new Store.  If there is an old store with the same
  directory and fileId, then it deletes the old files first.

  The arguments consist of either 4 or 6 arguments.  The first two arguments
  are optional, if not present, then the verbosity defaults to INFO
  
  [-v verbosity] directory[:fileId] storeSize volumeSize segmentSize
 */
public class MakeStore
{
	private static final String LOGNAME = "MakeStore";
	
	private MakeStore()
	{
	}
	
	public static void main(String[] args)
	{
		// ensure the system has a log
		PrintLog log = new PrintLog();
		Log.installLog(log);
		Log.setVerbosity(Log.INFO);

		// With fewer than four arguments (six with -v) it prints usage and exits with status 0, not
		// an error code.
		if (args.length < 4 || (args[0].equals("-v") && args.length < 6))
		{
			Log.info(LOGNAME, 0, "Incorrect number of arguments.");
			Log.info(LOGNAME, 0, "MakeStore [-v verbosity] directory[:fileId] storeSize volumeSize segmentSize");
			System.exit(0);
		}

		int firstArg = 0;
		// With -v the positional arguments shift by two, so six arguments are needed.
		if (args[0].equals("-v"))
		{
			LogVerbosity aVerbosity;

			int aRank = -1;
			try
			{
				// The name is upper-cased, so "info" and "INFO" both match; an unknown name throws
				// IllegalArgumentException and exits with status 1.
				aVerbosity = LogVerbosity.valueOf(args[1].toUpperCase());
				aRank = aVerbosity.getSeverity();
				Log.setVerbosity(aRank);
				Log.verbose(LOGNAME, 2, "Using verbosity: " + aVerbosity);
			}
			catch (IllegalArgumentException a_ex)
			{
				Log.error(LOGNAME, 2, "Unknown verbosity: " + args[1]);
				System.exit(1);
			}
			firstArg = 2;
		}
		
		// args[firstArg] contains the directory and fileId in AA:BB format
		// or just the AA directory
		String[] aArray = parseDirAndFileId(args[firstArg + 0]);
		// A non-numeric size throws NumberFormatException, which is not caught here.
		long storeSize = Long.parseLong(args[firstArg + 1]);
		long volumeSize = Long.parseLong(args[firstArg + 2]);
		long segmentSize = Long.parseLong(args[firstArg + 3]);

		// aArray[1] is null when no fileId was given, and "null" then appears in the log.
		Log.verbose(LOGNAME, 10, "Using directory: " + aArray[0] + ":" + aArray[1]);				
		Log.verbose(LOGNAME, 11, "Using storeSize: " + storeSize);
		Log.verbose(LOGNAME, 12, "Using volumeSize: " + volumeSize);
		Log.verbose(LOGNAME, 13, "Using segmentSize: " + segmentSize);

		// get rid of any old store
		removeOldStore(aArray[0], aArray[1]);

		// make a store with the specified sizes		
		try
		{
			
			FileStore aStore = new FileStore(aArray[0], aArray[1], storeSize, volumeSize, segmentSize);
			// The store is closed at once; only its files on disk are wanted.
			aStore.close();
			Log.info(LOGNAME, 20, "Store created.");
		}
		catch (Exception a_ex)
		{
			// A failure is logged and ends the process with an error status.
			Log.error(LOGNAME, 21, "Error creating store: ", a_ex);
			System.exit(1);
		}
	}
	
	/**
	 * Splits "dir:fileId"; extra ":" parts are ignored, and a missing part comes back as null.
	 */
	private static String[] parseDirAndFileId(String a_dirAndFileId)
	{
		StringTokenizer aTok = new StringTokenizer(a_dirAndFileId, ":");
		String aDir = null;
		String aFileId = null;
		if (aTok.hasMoreTokens())
			aDir = aTok.nextToken();
		
		if (aTok.hasMoreTokens())
			aFileId = aTok.nextToken();
		
		return new String[] {aDir, aFileId};
	}
	
	private static void removeOldStore(String a_directory, String a_fileId)
	{
		FileStore.deleteStore(a_directory, a_fileId);
		
	}
}
