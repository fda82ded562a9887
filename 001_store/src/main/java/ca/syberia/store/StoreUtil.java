package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.io.NmxDataInputStream;
import ca.syberia.io.NmxDataOutputStream;
import ca.syberia.io.RandomAccess2InputStreamAdapter;
import ca.syberia.io.RandomAccess2OutputStreamAdapter;
import ca.syberia.io.RandomAccessIF;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.exception.InvalidDataException;
import ca.syberia.store.exception.TooManyGapsInStoreException;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for related store utility methods that have no intrinsic relation to
 * <code>Store</code> but helpful to the Store classes and subclasses. All methods
 * are static utility methods.
 *
 */
public class StoreUtil
{
	/** The index for segment allocator entries. */
	public static final int ALLOCATION_ENTRY_CHAN_INDEX = -1;
	/** The index for channel list entries. */
	public static final int CHAN_ENTRY_CHAN_INDEX = -2;

	/** Flags for a Sequence align action. */
	public static final int USING_SEQUENCE = 1;
	/** Flags for a Time align action. */
	public static final int USING_TIME = 2;
	/** Flags for a Location align action. */
	public static final int USING_LOCATION = 4;
	/** Flags for a Latitude align action. */
	public static final int USING_LATITUDE = 8;
	/** Flags for a Longitude align action. */
	public static final int USING_LONGITUDE = 16;

	/**
	 * IDs are encoded and decoded as UTF-8 both ways.
	 */
	private static final String ID_CHARSET = "UTF-8";
	
	public static void verifyID(DataInput file, String idString) throws IOException {
		// Reads one byte per char of idString, so an ID with characters outside one UTF-8 byte is
		// read short and will not match.
		byte[] readBytes = new byte[idString.length()];
		file.readFully(readBytes);
		
		String readString = makeString(readBytes);
		
		// A mismatch throws InvalidDataException with the expected and the read string.
		if(!readString.equals(idString))
			throw new InvalidDataException(idString, readString);
	}
	
	public static String makeString(byte[] bytes) throws IOException {
		return new String(bytes, ID_CHARSET);
	}
	
	public static void writeID(DataOutput file, String idString) throws IOException {
		file.write(idString.getBytes(ID_CHARSET));
	}
	
	/**
	 * Get a InputStream from a RandomAccessIF.
	 * 
	 * @param file The RandomAccessIF
	 * @return The data input stream
	 */
	public static NmxDataInputStream getInputStream(RandomAccessIF file) {
		return new NmxDataInputStream(new RandomAccess2InputStreamAdapter(file));
	}
	
	public static NmxDataOutputStream getOutputStream(RandomAccessIF file) {
		return new NmxDataOutputStream(new RandomAccess2OutputStreamAdapter(file));
	}
	
	/**
	 * Checks to see if the given URL matches the given regular expression
	 * string completely.
	 * 
	 * @param uri a target URL to test
	 * @param regex a regular expression string to test against <code>uri</code>
	 * @return true if the <code>regex</code> matched
	 */
	public static boolean doesURLMatch(URL uri, String regex) {
		// The regex is compiled on every call, and it must match the whole URL string.
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(uri.toString());
		
		return matcher.matches();
	}
	
	/**
	 * Checks to see if the given string matches the given
	 * regular expression string completely.
	 * 
	 * @param string a target string to test
	 * @param regex a regular expression string to test against <code>string</code>
	 * @return true if the <code>regex</code> matched
	 */
	public static boolean doesMatch(String string, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(string);
		
		return matcher.matches();
	}
	
	/**
	 * Checks to see if the given string (all or part) matches the given
	 * simple pattern.
	 * <p>Simple pattern rules are:
	 * <ul>
	 * <li>Exact match -- non * strings must match completely</li>
	 * <li>Starts with '*' -- do simple 'endsWith' check</li>
	 * <li>Ends with '*' -- do simple 'startsWith' check</li>
	 * <li>Starts and ends with '*' -- do simple 'indexOf' check</li>
	 * </ul>
	 * 
	 * @param string a target string to test
	 * @param regex a pattern string to test against <code>string</code>
	 * @return true if the <code>regex</code> matched
	 */
	public static boolean doesMatchSimple(String string, String regex) {
		// The exact check runs first, so a pattern equal to the string matches even if it contains
		// '*'.
		if(string.equals(regex)) {
			// exact match!
			return true;
		}
		else if(regex.length() > 1 && regex.startsWith("*") && regex.endsWith("*")) {
			// For a bare "**" the middle is empty and matches any string. A single "*" goes on to
			// the endsWith check below, whose empty suffix also matches any string.
			String middleString = regex.substring(1, regex.length()-1);
			return string.indexOf(middleString) > -1;
		}
		else if(regex.startsWith("*")) {
			String endString = regex.substring(1);
			return string.endsWith(endString);
		}
		else if(regex.endsWith("*")) {
			String startString = regex.substring(0, regex.length()-1);
			return string.startsWith(startString);
		}
		else
			return false;
	}
	
	/**
	 * Gives the number of bytes writeURL produces for this URL, or -1 if writing fails.
	 */
	public static int getWritableLength(URL uri) {
		try {
			NmxDataOutputStream stream = new NmxDataOutputStream(new ByteArrayOutputStream());
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(0);
			// The clone writes into byteStream, so byteStream.size() is the encoded length.
			NmxDataOutputStream nmxStream = stream.cloneStream(byteStream);
			nmxStream.writeURL(uri);
			
			return byteStream.size();
		}
		catch(IOException e) {
			return -1;
		}
	}
	
	/**
	 * Sorts in place and returns the same list. Elements must be NPPacket. A null list or a list
	 * of size 0 or 1 is returned unchanged.
	 */
	public static List sortStartTime(List objs) {
		if(objs != null && objs.size() > 1) {
			Collections.sort(objs, new Comparator() {
				public int compare(Object o1, Object o2) {
					long t1 = ((NPPacket)o1).getTime();
					long t2 = ((NPPacket)o2).getTime();
					
					// Compares explicitly instead of subtracting, so long differences cannot
					// overflow.
					if(t1 > t2)
						return 1;
					else if(t1 < t2)
						return -1;
					else
						return 0;
				}
			});
		}
		
		return objs;
	}
	
	public static List sortReverseStartTime(List objs) {
		if(objs != null && objs.size() > 1) {
			Collections.sort(objs, new Comparator() {
				public int compare(Object o1, Object o2) {
					long t1 = ((NPPacket)o1).getTime();
					long t2 = ((NPPacket)o2).getTime();
					
					if(t1 < t2)
						return 1;
					else if(t1 > t2)
						return -1;
					else
						return 0;
				}
			});
		}
		
		return objs;
	}
	
	/**
	 * Sequence numbers ascend; within an equal sequence number, later times come first.
	 */
	public static List sortSeqThenReverseStartTime(List objs) {
		if(objs != null && objs.size() > 1) {
			Collections.sort(objs, new Comparator() {
				public int compare(Object o1, Object o2) {
					long s1 = ((NPPacket)o1).getSeqNo();
					long s2 = ((NPPacket)o2).getSeqNo();

					if(s1 == s2) {
						long t1 = ((NPPacket)o1).getTime();
						long t2 = ((NPPacket)o2).getTime();
						
						if(t1 < t2)
							return 1;
						else if(t1 > t2)
							return -1;
						else
							return 0;
					}
					else if(s1 > s2)
						return 1;
					else if(s1 < s2)
						return -1;
					else
						return 0;
				}
			});
		}
		
		return objs;
	}
	
	public static Collection getTimeSeriesBands(String acceptFilter, RetrievalStore store) {
		List result = new ArrayList();
		// The three band tokens are matched as substrings, so a band matching more than one token
		// is added more than once.
		addChannels(result, store.getBandIds("*"+PredefinedTokens.BAND_TIME_SERIES_1+"*", false), acceptFilter);
		addChannels(result, store.getBandIds("*"+PredefinedTokens.BAND_TIME_SERIES_2+"*", false), acceptFilter);
		addChannels(result, store.getBandIds("*"+PredefinedTokens.BAND_TIME_SERIES_3+"*", false), acceptFilter);
		
		Collections.sort(result);
		return result;
	}
	
	public static Collection getLogBands(String acceptFilter, RetrievalStore store) {
		List result = new ArrayList(3);
		addChannels(result, store.getBandIds("*"+PredefinedTokens.BAND_LOG_APOLLO+"*", false), acceptFilter);
		addChannels(result, store.getBandIds("*"+PredefinedTokens.BAND_LOG_ARM+"*", false), acceptFilter);
		addChannels(result, store.getBandIds("*"+PredefinedTokens.BAND_LOG_DSP+"*", false), acceptFilter);
		
		Collections.sort(result);
		return result;
	}
	
	public static Collection getConfigBands(String acceptFilter, RetrievalStore store) {
		List result = new ArrayList(1);
		addChannels(result, store.getBandIds("*"+PredefinedTokens.BAND_CONFIG+"*", false), acceptFilter);
		
		Collections.sort(result);
		return result;
	}
	
	public static Collection getSohBands(String acceptFilter, RetrievalStore store) {
		List result = new ArrayList();
		addChannels(result, store.getBandIds("*"+PredefinedTokens.BAND_SOH_ARM+"*", false), acceptFilter);
		addChannels(result, store.getBandIds("*"+PredefinedTokens.BAND_SOH_CONTROLLER+"*", false), acceptFilter);
		addChannels(result, store.getBandIds("*"+PredefinedTokens.BAND_SOH_DSP+"*", false), acceptFilter);
		
		Collections.sort(result);
		return result;
	}
	
	public static Collection getMetaBands(String acceptFilter, RetrievalStore store) {
		List result = new ArrayList();
		// Passes true here so that meta bands are kept, while the other band queries pass false
		// and leave them out.
		addChannels(result, store.getBandIds("*/meta", true), acceptFilter);
		
		Collections.sort(result);
		return result;
	}
	
	private static void addChannels(List result, Collection bandIds, String acceptFilter) {
		Iterator it = bandIds.iterator();
		while(it.hasNext()) {
			BandId bandId = (BandId)it.next();
			// A null filter accepts every band; otherwise the filter is a plain substring match.
			if(acceptFilter == null || bandId.toString().indexOf(acceptFilter) > -1)
				result.add(bandId);
		}
	}
	
	public static Collection getBandsForFilter(RetrievalStore store, String acceptFilter) {
		List bands = new ArrayList();
		addChannels(bands, store.getBandIds(), acceptFilter);
		
		return bands;
	}
	
	public static Collection getRangesForTimeSeriesChannels(String acceptFilter, RetrievalStore store) throws TooManyGapsInStoreException {
		Collection channels = getTimeSeriesBands(acceptFilter, store);
		
		// The list of ranges follows the sorted order of the bands, one entry per band.
		Collection collectionOfRanges = new ArrayList(channels.size());
		
		Iterator it = channels.iterator();
		while(it.hasNext()) {
			BandId channel = (BandId)it.next();
			
			collectionOfRanges.add(store.getAvailableRangesClone(channel));
		}
		
		return collectionOfRanges;
	}
}
