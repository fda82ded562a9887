/*
 * Turns the store generator's command-line tokens, and tokens read from option files, into
 * settings that the generator reads back through package-level getters. The no-argument
 * constructor fills in defaults. The array constructor then walks the tokens once, and each option
 * overwrites the current value, so a later option wins over an earlier one. Static helpers parse
 * sizes, times, durations and signal specifications, and bad input is reported as
 * IllegalArgumentException; help or an empty argument list ends the process. After parsing,
 * validate and isValid check sizes and the time range, and isDropPacket keeps per-call counters to
 * decide which packets to drop.
 */
package ca.syberia.store.generation;

import ca.syberia.datagen.signals.DcSignalGenerator;
import ca.syberia.datagen.signals.RandomSignalGenerator;
import ca.syberia.datagen.signals.SignalGenerator;
import ca.syberia.datagen.signals.SineWaveSignalGenerator;
import ca.syberia.io.SegmentAllocator;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Bytes;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.io.File;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * StoreGeneratorSettings collects command line args and stores in getter/setter methods.
 * Adds support to create command line args from a text file.
 *
 */
public class StoreGeneratorSettings {

	private static final String DEFAULT_STORE_DIRECTORY = "store";
	
	/**
	 * Matches [days]-[hours]:[minutes]:seconds with every part but seconds optional; the lazy
	 * groups make "5:30" read as 5 minutes 30 seconds and "90" as 90 seconds.
	 */
	private static final Pattern DURATION_PATTERN = Pattern.compile("(\\d+)??-?(\\d+)??:?(\\d+)??:?(\\d+)");
	/**
	 * Digits with an optional K, M or G unit, each with an optional B, in any case;
	 * parseSizeKilobytes reads a bare number such as "100" as megabytes.
	 */
	private static final Pattern SIZE_PATTERN = Pattern.compile("(?i)(\\d+)(KB?|MB?|GB?|)");
	/**
	 * A decimal number of hertz such as "2.5Hz" or ".5Hz", with no sign or exponent.
	 */
	private static final Pattern FREQUENCY_PATTERN = Pattern.compile("(?i)(\\d*\\.?\\d+)Hz");
	/**
	 * A period in seconds such as "0.5s", which parseSignal turns into a frequency of 1/period,
	 * here 2.0.
	 */
	private static final Pattern PERIOD_PATTERN = Pattern.compile("(?i)(\\d*\\.?\\d+)s");
	/**
	 * Amplitude must be a whole number of volts, so "1.5V" matches none of the signal patterns and
	 * is then rejected when parsed as an offset.
	 */
	private static final Pattern AMPLITUDE_PATTERN = Pattern.compile("(?i)(\\d+)V");

	/**
	 * Signal names accepted by -t, compared after upper-casing so "sine" and "Sine" both work;
	 * COMPOUND is handled separately and is not a member.
	 */
	private static enum Signal { SINE, SQUARE, RANDOM }
	
	private StoreLocation m_outputLocation;
	/**
	 * Set by -u; when false, assertOutputLocation refuses a directory that already holds files of
	 * this store.
	 */
	private boolean m_updateExistingStore; 
	private int m_storeSizeMegabytes;
	private int m_volumeSizeMegabytes;
	private int m_segmentSizeKilobytes;
	
	private String m_instrument;
	private double m_latitude;
	private double m_longitude;
	/**
	 * Only written by --logging; the -v option changes Log's verbosity directly and leaves this
	 * field alone.
	 */
	private int m_loggingVerbosity;
	
	/**
	 * Starts as a single DC generator; any -t option replaces the whole list rather than adding to
	 * it.
	 */
	private List<SignalGenerator> m_signalGeneratorList;
	private int m_sampleRate;
	/**
	 * 0.0 means not given; the setter itself only accepts values from 1 to 4.
	 */
	private double m_sampleCompression;
	private int m_recordSize; 
	
	/**
	 * All times and the duration are nanoseconds, as produced by Time.nowNanos and the ISO 8601
	 * parser.
	 */
	private long m_startTime;
	private long m_endTime;
	private boolean m_strictEndTime;
	/**
	 * Long.MAX_VALUE marks an unset duration; getTimeRange prefers a set duration over the end
	 * time.
	 */
	private long m_duration;
	
	/**
	 * 0 means no dropping, 1 a probability and 2 a send-to-drop ratio; the value is the number of
	 * colon-separated parts in the -D text.
	 */
	private int m_dropScheme;
	private double m_dropProbablity;
	private final Random m_random;
	/**
	 * Send and drop counts of the ratio scheme, e.g. {3, 1} for "3:1".
	 */
	private final int[] m_dropRatio;
	/**
	 * Packets sent and dropped so far in the current ratio cycle; isDropPacket resets both to zero
	 * at the end of each cycle.
	 */
	private final int[] m_dropRatioCount;

	/**
	 * Default constructor, set defaults
	 */
	public StoreGeneratorSettings() {

		m_outputLocation = new StoreLocation(DEFAULT_STORE_DIRECTORY);
		m_updateExistingStore = false;
		m_storeSizeMegabytes = 4*1024;
		m_volumeSizeMegabytes = 1024;
		m_segmentSizeKilobytes = 1024;
		
		m_instrument = "taurus_9000";
		m_latitude = 45.3225;
		m_longitude = -75.669167;
		m_loggingVerbosity = Log.INFO;
		
		m_signalGeneratorList = new ArrayList<SignalGenerator>();
		m_signalGeneratorList.add(new DcSignalGenerator(1000));
		m_sampleRate = 100;
		m_sampleCompression = 0.0;
		m_recordSize = 512;

		// The default start is the moment this object is built, so runs without -b start at
		// different times.
		m_startTime = Time.nowNanos();
		// Long.MAX_VALUE leaves the end open, so without -e, -E or -d the time range has no
		// practical end.
		m_endTime = Long.MAX_VALUE;
		m_strictEndTime = false;
		m_duration = Long.MAX_VALUE;
		
		m_dropScheme = 0;
		m_dropProbablity = 0.0;
		m_random = new Random();
		m_dropRatio = new int[2];
		m_dropRatioCount = new int[2];
	}

	/**
	 * Constructor sets specified args to defaults via default constructor, then reads specified args
	 * @param args command line tokens
	 */
	public StoreGeneratorSettings(String[] args) {

		// Defaults must be in place before parsing, because each option only overwrites the field
		// it names.
		this();
		readArgs(args);
	}

	private void readArgs(String[] args) {
		
		// With no tokens the usage text is printed and the process exits with status 1; an option
		// file with no tokens ends the same way, since readArgsFromFile calls back into this
		// method.
		if (args.length < 1) 
			showUsage("Error: No arguments specified.");
		
		// Options that take a value advance i themselves with ++i. Extra tokens consumed by
		// parseTime and parseSignal are not stepped over; this loop ignores them because they
		// neither start with "-" nor are skipped negative numbers.
		for (int i = 0; i < args.length; i++) {
			
			if (args[i].startsWith("-") && !args[i].matches("-\\d+")) {
				
				// charAt(1) throws on a lone "-" token. Tokens that do not start with "-", and
				// negative numbers such as a signal's offset, are skipped silently unless an option
				// has consumed them.
				switch (args[i].charAt(1)) {
					
				// Any token starting with "-f", such as "-foo", also reads a file. Options in the
				// file are applied at this point, so options after -f on the command line override
				// them, and options before it are overridden.
				case 'f':
					assertArgumentExists(args, i+1);
					readArgsFromFile(args[++i]);
					break;
					
				case 'h':
					showUsage(null);
					break;
					
				case 'o':
					assertArgumentExists(args, i+1);
					setOutputLocation(args[++i]);
					break;

				case 'u':
					m_updateExistingStore = true;
					break;

				case 'S':
					setStoreSize(parseSizeMegabytes(args, ++i));
					break;

				case 'V':
					setVolumeSize(parseSizeMegabytes(args, ++i));
					break;

				case 's':
					setSegmentSize(parseSizeKilobytes(args, ++i));
					break;

				case 'i':
					assertArgumentExists(args, i+1);
					setInstrument(args[++i]);
					break;

				case 'p':
					setLatitude(parseDouble(args, ++i));
					break;

				case 'l':
					setLongitude(parseDouble(args, ++i));
					break;

				case 'v':
					// Unlike --logging, this sets Log's verbosity to DEBUG at once and leaves
					// m_loggingVerbosity unchanged.
					Log.setVerbosity(Log.DEBUG);
					break;
					
				case 't':
					setSignalGeneratorList(parseSignal(args, ++i));
					break;
					
				case 'r':
					setSampleRate(parseInt(args, ++i));
					break;
				
				case 'c':
					setSampleCompression(parseDouble(args, ++i));
					break;
					
				case 'm':
					// The value is still parsed, so a non-number fails, but
					// setMaxSamplesPerPayload only prints a warning.
					setMaxSamplesPerPayload(parseInt(args, ++i));
					break;

				case 'b':
					setStartTime(parseTime(args, ++i));
					break;

				case 'e':
					setEndTime(parseTime(args, ++i));
					break;
					
				// -E sets the same end time as -e and also marks it strict; --end-time has no
				// strict form.
				case 'E':
					setEndTime(parseTime(args, ++i));
					setStrictEndTime(true);
					break;
					
				case 'd':
					setDuration(parseDuration(args, ++i));
					break;
					
				case 'D':
					assertArgumentExists(args, i+1);
					setDropPacketsScheme(args[++i]);
					break;
					
				// Long options must match exactly; an unknown one fails here rather than falling
				// through to the short-option cases.
				case '-':

					if (args[i].equals("--file")) {
						assertArgumentExists(args, i+1);
						readArgsFromFile(args[++i]);
					} else if (args[i].equals("--help")) {
						showUsage(null);
					} else if (args[i].equals("--output-dir")) {
						assertArgumentExists(args, i+1);
						setOutputLocation(args[++i]);
					} else if (args[i].equals("--update-existing-store")) {
						m_updateExistingStore = true;
					} else if (args[i].equals("--store-size")) {
						setStoreSize(parseSizeMegabytes(args, ++i));
					} else if (args[i].equals("--volume-size")) {
						setVolumeSize(parseSizeMegabytes(args, ++i));
					} else if (args[i].equals("--segment-size")) {
						setSegmentSize(parseSizeKilobytes(args, ++i));
					} else if (args[i].equals("--instrument")) {
						assertArgumentExists(args, i+1);
						setInstrument(args[++i]);
					} else if (args[i].equals("--instruments")) {
						assertArgumentExists(args, i+1);
						setInstrument(args[++i]);
					} else if (args[i].equals("--lat")) {
						setLatitude(parseDouble(args, ++i));
					} else if (args[i].equals("--lon")) {
						setLongitude(parseDouble(args, ++i));
					} else if (args[i].equals("--logging")) {
						// --logging has no short form; Log.parseVerbosity turns the level name
						// into a verbosity value.
						setLoggingVerbosity(args[++i]);
					} else if (args[i].equals("--time-series")) {
						setSignalGeneratorList(parseSignal(args, ++i));
					} else if (args[i].equals("--sample-rate")) {
						setSampleRate(parseInt(args, ++i));
					} else if (args[i].equals("--sample-compression")) {
						setSampleCompression(parseDouble(args, ++i));
					} else if (args[i].equals("--max-samples-per-payload")) {
						setMaxSamplesPerPayload(parseInt(args, ++i));
					} else if (args[i].equals("--record-size")) {
						// --record-size has no short option.
						setRecordSize(parseInt(args, ++i));
					} else if (args[i].equals("--start-time")) {
						setStartTime(parseTime(args, ++i));
					} else if (args[i].equals("--end-time")) {
						setEndTime(parseTime(args, ++i));
					} else if (args[i].equals("--duration")) {
						setDuration(parseDuration(args, ++i));
					} else if (args[i].equals("--drop-packets")) {
						assertArgumentExists(args, i+1);
						setDropPacketsScheme(args[++i]);
					} else {
						throw new IllegalArgumentException("Unknown option: "+args[i]);
					}
					break;
					
				default:
					throw new IllegalArgumentException("Unknown option: "+args[i]);
				}
			}
		}
	}

	private void setLoggingVerbosity(String logVerbosity)  {

		m_loggingVerbosity = Log.parseVerbosity(logVerbosity);
	}
	
	/**
	 * Scanner splits the file on whitespace, so line breaks do not matter, and a value cannot hold
	 * spaces except where parseTime rejoins tokens. A failure while opening or reading, such as a
	 * missing file, becomes an IllegalArgumentException naming the path. Errors in the options
	 * themselves come later from readArgs, outside this try, with their own message. A file may
	 * itself contain -f, which recurses.
	 */
	private void readArgsFromFile(String filePath) {

		java.util.List<String> argsList = new ArrayList<String>();
        
		try {
			
			Scanner scanner = new Scanner(new File(filePath).getCanonicalFile());
			while (scanner.hasNext()) {
				argsList.add(scanner.next());
			}
			scanner.close();
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Error reading file: "+filePath);
		}
		
		String[] args = argsList.toArray(new String[argsList.size()]);
		readArgs(args);
	}
	
	/**
	 * Returns kilobytes: "512K" gives 512, "8M" or plain "8" gives 8 * 1024 = 8192, and "2G" gives
	 * 2 * 1024 * 1024 = 2097152. The error message names the option by reading the token before
	 * the value.
	 */
	private static int parseSizeKilobytes(String[] args, int index)  {

		assertArgumentExists(args, index);

		Matcher match = SIZE_PATTERN.matcher(args[index]);
		if (!match.matches()) {
			throw new IllegalArgumentException("Unsupported suffix: "+args[index]+" (option "+args[index-1]+")");
		}
		
		int value = Integer.parseInt(match.group(1), 10);
		String suffix = match.group(2).toUpperCase();
		
		if (suffix.startsWith("G")) {
			return (int) (value * 1024L * 1024L);
		}
		else if (suffix.startsWith("K")) {
			return value;
		}
		
		return (int) (value * 1024L);
	}
	
	/**
	 * Sizes below one megabyte truncate: "512K" gives 512 / 1024 = 0 MB, and "1536K" gives 1 MB.
	 */
	private static int parseSizeMegabytes(String[] args, int index)  {

		return (int) (parseSizeKilobytes(args, index) / 1024L);
	}
	
	private static int parseInt(String[] args, int index)  {

		assertArgumentExists(args, index);
		return Integer.parseInt(args[index], 10);
	}
	
	private static double parseDouble(String[] args, int index)  {

		assertArgumentExists(args, index);
		return Double.parseDouble(args[index]);
	}
	
	/**
	 * A date and a time written as two tokens are rejoined with a space before parsing, taking
	 * each following token up to the next one that starts with "-". readArgs does not step over
	 * these extra tokens but ignores them because they carry no "-".
	 */
	private static long parseTime(String[] args, int index)  {

		assertArgumentExists(args, index);
		String text = args[index];
		
		for (int i=index+1; i<args.length && !args[i].startsWith("-"); i++) {
			text += ' '+args[i];
		}
		
		try {
			// The text is read without a time zone and converted to nanoseconds; a ParseException
			// becomes an IllegalArgumentException that shows the joined text.
			return DateFormats.getISO8601NoZone().parseToNanos(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Error: Invalid time format: "+text);
		}
	}
	
	private static long parseDuration(String[] args, int index)  {

		assertArgumentExists(args, index);

		// 24 * 60 * 60 * 1000 is computed as an int, 86,400,000, which fits before the multiply by
		// 1000000L widens it to long.
		final long NANOS_PER_DAY = 24 * 60 * 60 * 1000 * 1000000L;
		final long NANOS_PER_HOUR = 60 * 60 * 1000 * 1000000L;
		final long NANOS_PER_MINUTE = 60 * 1000 * 1000000L;
		final long NANOS_PER_SECOND = 1000 * 1000000L;
		
		Matcher match = DURATION_PATTERN.matcher(args[index]);
		if (!match.matches()) {
			throw new IllegalArgumentException("Error: Invalid duration format: "+args[index]);
		}
		
		// Missing parts count as zero; e.g. "1-2:03:04" gives 1 day, 2 hours, 3 minutes and 4
		// seconds, 93,784 seconds or 93,784,000,000,000 ns.
		int days = match.group(1) == null ? 0 : Integer.parseInt(match.group(1));
		int hours = match.group(2) == null ? 0 : Integer.parseInt(match.group(2));
		int minutes = match.group(3) == null ? 0 : Integer.parseInt(match.group(3));
		int seconds = match.group(4) == null ? 0 : Integer.parseInt(match.group(4));
		
		return NANOS_PER_DAY * days + NANOS_PER_HOUR * hours + NANOS_PER_MINUTE * minutes + NANOS_PER_SECOND * seconds;
	}

	/**
	 * Builds the generators for one -t value. Parameters may come in any order, and a later one of
	 * the same kind wins. For example, "sine 10s 500V -20" gives amplitude 500, frequency 0.1 and
	 * offset -20, and parameters not given keep 1000, 1.0 and 0.
	 */
	private static List<SignalGenerator> parseSignal(String[] args, int index)  {

		assertArgumentExists(args, index);
		String signalType = args[index].toUpperCase();
		
		if (signalType.equals("COMPOUND")) {
			return parseSignalCompound(args, index);
		}
		
		int amplitude;
		double frequency;
		int offset;

		// default values
		
		amplitude = 1000;
		frequency = 1.0;
		offset = 0;
		
		// This call only checks the name, so an unknown type fails before any of its parameters
		// are read.
		try {
			@SuppressWarnings("unused")
			Signal type = Signal.valueOf(signalType);
		}
		catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Error: Invalid or unsupported signal: "+args[index]);
		}

		// Parameters are consumed until the next option or the next signal name. Because of this,
		// compound lists can hold several signals in a row, and a number that matches none of the
		// patterns, negative too, is taken as the offset.
		for (int i=index+1; i<args.length && (!args[i].startsWith("-") || args[i].matches("-\\d+")) && !isSignal(args[i]); i++) {
			String text = args[i];
			
			Matcher match;
			match = AMPLITUDE_PATTERN.matcher(text);
			if (match.matches()) {
				amplitude = Integer.parseInt(match.group(1));
				continue;
			}
			match = FREQUENCY_PATTERN.matcher(text);
			if (match.matches()) {
				frequency = Double.parseDouble(match.group(1));
				continue;
			}
			match = PERIOD_PATTERN.matcher(text);
			if (match.matches()) {
				frequency = 1.0 / Double.parseDouble(match.group(1));
				continue;
			}
			
			try {
				offset = Integer.parseInt(args[i]);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Invalid signal parameter: "+args[i]);
			}
		}
		
		List<SignalGenerator> signalGenList = new ArrayList<SignalGenerator>();
		
		switch (Signal.valueOf(signalType)) {
		
		case SINE:
			signalGenList.add(new SineWaveSignalGenerator(amplitude, frequency, offset));
			break;
			
		case SQUARE:
			/* fall thru */
			
		case RANDOM:
			signalGenList.add(new RandomSignalGenerator(amplitude, frequency, offset));
			break;
			
		default:
			break;
		}

		// For a valid name the list holds one generator, which parseSignalCompound expects.
		return signalGenList;
	}

	/**
	 * Collects one generator per signal name after "compound", e.g. "compound sine 2Hz random
	 * 300V" gives a sine and a random generator. With no signal name before the next option the
	 * list is empty, and the caller still stores it in place of the default DC generator.
	 */
	private static List<SignalGenerator> parseSignalCompound(String[] args, int index) {

		List<SignalGenerator> signalGenList = new ArrayList<SignalGenerator>();
		
		// Only signal-name tokens start a sub-signal. Their parameter tokens are skipped by this
		// loop because isSignal rejects them, and they are parsed inside parseSignal instead. The
		// scan stops at the first "-"-prefixed token that is not a negative number.
		for (int i=index+1; i<args.length; i++) {
			
			if (!args[i].startsWith("-") || args[i].matches("-\\d+")) {
				if (isSignal(args[i])) {
					List<SignalGenerator> signalGen = parseSignal(args, i);
					// Checked only when assertions are enabled with -ea.
					assert(signalGen.size() == 1);
					signalGenList.add(signalGen.get(0));
				}
			}
			else {
				break;
			}
		}
		
		return signalGenList;
	}
	
	/**
	 * Case-insensitive test against the Signal names; it returns false for "compound", so a
	 * compound inside a compound is read as a bad parameter.
	 */
	private static boolean isSignal(String text) {

		try {
			@SuppressWarnings("unused")
			Signal type = Signal.valueOf(text.toUpperCase());
			return true;
		}
		catch (IllegalArgumentException e) {
		}
		
		return false;
	}

	/**
	 * Call before reading a value; the message quotes the option token just before index, so index
	 * must be at least 1.
	 */
	private static void assertArgumentExists(String[] args, int index) {
		
		if (index >= args.length) {
			throw new IllegalArgumentException("Error! Missing parameters for option: "+args[index-1]);
		}
	}
	
	/**
	 * Never returns: prints the usage text and exits with status 0 when error is null, or prints
	 * the error and exits with status 1.
	 */
	private void showUsage(String error) {

		System.out.println("\n"+
				"StoreGen: Creates a store and fills it with representative data and metadata.\n"+
				"Options are ...                                                    \n"+
				"  --logging VERBOSITY            VERBOSITY can be one of DEBUG, VERBOSE, INFO, WARNING, ERROR or FATAL => \"INFO\"\n"+ 
				"  -f, --file FILE_PATH           Load some or all options from file\n"+
				"  -h, --help                     Display this page\n"+
				"  -o, --output-dir OUTPUT_DIR    Output directory for the new store => \"store\"\n"+
				"  -u, --update-existing-store    Configures StoreGenerator to add data to an existing store\n"+
				"  -S, --store-size SIZE          Size of the store => 4096MB\n"+
				"  -V, --volume-size SIZE         Size of volumes => 1024MB\n"+
				"  -s, --segment-size SIZE        Size of segments => 1MB\n"+
				"                                 Supported size suffixes are K[B], M[B], G[B]\n"+
				"  -i, --instrument INTRUMENT     Specify 1 instrument ID => \"taurus_9000\"\n"+
				"                                 Separate multiple instruments with comma\n"+
				"  -p, --lat DECIMAL              Latitude in degrees => 45.3225\n"+
				"  -l, --lon DECIMAL              Longitude in degrees => -75.669167\n"+
				"  -t, --time-series SIGNAL       Specify signal for time-series data, one of:\n"+
				"                                 1.sine [frequency<Hz> OR period<s>]\n"+
				"                                         [amplitude<V>] [offset]\n"+
				"                                 2.random [amplitude<V>] [offset]\n"+
				"                                 3.compound <type> [params] [<type> [params]...]\n"+
				"                                 (ampl, freq/period, offset => 1000, 1.0, 0)\n"+
				"  -r, --sample-rate NUM          Samples per second for time-series data => 100\n"+
				"  -c, --sample-compression NUM   Compression for time-series sample\n"+
				"                                 auto if not specified\n"+
				"  -m, --max-samples NUM          DEPRECATED: Maximum no. of samples per payload => 412\n"+
				"  --record-size NUM              The size of the MiniSEED records => 512\n"+
				"  -b, --start-time TIME          YYYY-MM-DD hh:mm:ss, default is \"now\"\n"+
				"  -e, --end-time, -E TIME        YYYY-MM-DD hh:mm:ss\n" +
				"                                 Use -E flag to enforce end_time exceeds TIME\n" +		
				"  -d, --duration DURATION        [days]-[hours]:[minutes]:seconds\n" +
				"                                 Only specify one of end_time, duration\n" +
				"                                 If neither is given, the store will be filled\n" +
				"  -D, --drop-packets SCHEME      Drop packets based on provided scheme\n" +
				"                                 Scheme is either <send>:<drop> or <probablity>\n"
		);
		
		if (error == null) {
			System.exit(0);
		}
		else {
			System.out.println(error);
			System.exit(1);
		}
		
	}
	
	private String formatTime(long nanos) {
		return DateFormats.getISO8601WithMillis().formatNanos(nanos);
	}
	
	/**
	 * Get the store location and implicitly construct output dir if needed
	 * @return StoreLocation directory and fileid
	 */
	StoreLocation getOutputLocation() {
		// Not a plain getter: it may create the output directory and may throw if a store already
		// exists, so call it only after all options, including -i and -u, have been read.
		assertOutputLocation();
		return m_outputLocation;
	}
	
	/**
	 * Get boolean flag for update of existing store
	 * @return true if we will update existing store false otherwise
	 */
	boolean getUpdateExistingStore() {
		return m_updateExistingStore;
	}
	
	/**
	 * When the directory is missing it is created and the file id is left as it was. When it
	 * exists, a missing file id defaults to the instrument name. Any file starting with that id
	 * and ending in ".store" then counts as an existing store, which is an error unless -u was
	 * given.
	 */
	private void assertOutputLocation() {
		
		File outputDir = new File(m_outputLocation.getDirectory());

		if (!outputDir.exists()) {
			Log.info(this, 2, "Creating output directory: "+outputDir.getAbsolutePath());
			outputDir.mkdirs();
		}
		else {
		
			String fileId = m_outputLocation.getFileId();
			if (fileId == null) {
				fileId = m_instrument;
				m_outputLocation.setFileId(fileId);
			}
			
			boolean storeExists = doesStoreExist(outputDir, fileId);
			
			if (storeExists && !m_updateExistingStore) {
				throw new IllegalArgumentException("Output Store: "+m_outputLocation.getDirectory()+":"+fileId+" already exists!");
			}
		}
	}

	// Checking the directory contains previous files from this storeid
	private boolean doesStoreExist(File dir, String fileId) {
		
		// The test is a name prefix, so id "abc" also matches "abcd.store".
		File[] files = dir.listFiles();
		
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().endsWith(".store") && files[i].getName().startsWith(fileId)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Check if all arguments are specified (ie. not null where expected) and pass a 
	 * minor validation walk-through
	 * @return true if considered valid false otherwise
	 * @throws IllegalArgumentException when we detect any settings are invalid
	 */
	protected boolean isValid() throws IllegalArgumentException {
		
		try {
			
			getTimeRange();
			
			if (getOutputLocation() == null) 
				return false;
			
			return true;
		}
		catch (IllegalArgumentException e) {
				throw e;
		}
		catch (Exception e) {
			Log.warning(this, 10, "Could not validate settings", e);
			return false;
		}
	}
	
	long getStoreSizeInMegabytes() {
		return m_storeSizeMegabytes;
	}
	
	int getVolumeSizeInMegabytes() {
		return m_volumeSizeMegabytes;
	}
	
	int getSegmentSizeInKilobytes() {
		return m_segmentSizeKilobytes;
	}
	
	String getInstrument() {
		return m_instrument;
	}
	
	double getLatitude() {
		return m_latitude;
	}
	
	double getLongitude() {
		return m_longitude;
	}
	
	int getLoggingVerbosity() {
		return m_loggingVerbosity;
	}
	
	List<SignalGenerator> getSignalGeneratorList() {
		return m_signalGeneratorList;
	}
	
	int getSampleRate() {
		return m_sampleRate;
	}
	
	double getSampleCompression() {
		return m_sampleCompression;
	}

	int getRecordSize() {
		return m_recordSize;
	}
	
	/**
	 * A set duration wins over any end time and skips the order check; e.g. -d 1:0:0 gives the
	 * range from start to start plus 3,600,000,000,000 ns. Otherwise the end must not be before
	 * the start, and an unset end stays at Long.MAX_VALUE.
	 */
	TimeRange getTimeRange() {
		
		if (m_duration != Long.MAX_VALUE) {
			return new InclusiveExclusiveTimeRange(m_startTime, m_startTime + m_duration);
		}
		
		if (m_endTime < m_startTime) {
			throw new IllegalArgumentException("Specified End Time: "+formatTime(m_endTime)+" is before specified start time: "+formatTime(m_startTime));
		}
		
		return new InclusiveExclusiveTimeRange(m_startTime, m_endTime);
	}

	/**
	 * Describes the active scheme for display; it is empty when none is set.
	 */
	String getDropPacketsScheme() {
		
		switch (m_dropScheme) {
		
		case 1:
			
			return "probablity: "+m_dropProbablity;
			
		case 2:
			
			return "send-to-drop ratio: "+m_dropRatio[0]+":"+m_dropRatio[1];
		}
		
		return "";
	}

	boolean isDropPacketsSchemeSet() {

		return m_dropScheme != 0;
	}
	
	/**
	 * Each call stands for one packet and advances state, so call it exactly once per packet. The
	 * probability scheme drops when a uniform value in [0, 1) falls below the setting, so 0.25
	 * drops about a quarter and 0 drops none.
	 */
	boolean isDropPacket() {
		
		if (!isDropPacketsSchemeSet()) {
			return false;
		}
		
		switch (m_dropScheme) {

		case 1:
			// probablity
			
			return m_random.nextDouble() < m_dropProbablity;
			
		case 2:
			// send-to-drop ratio
			
			if (++m_dropRatioCount[0] <= m_dropRatio[0]) {
				return false;
			}

			if (++m_dropRatioCount[1] < m_dropRatio[1]) {
				return true;
			}
			
			// Reset on the last drop of the cycle so the next call starts sending again.
			Arrays.fill(m_dropRatioCount, 0);
			return true;
			
		default:
			
			return false;
		}
		
	}
	
	boolean isStrictEndTime() {
		return m_strictEndTime;
	}
	
	/**
	 * Set the output location where store will be created
	 * @param arg output location directory and file id
	 */
	void setOutputLocation(String arg) {
		m_outputLocation = new StoreLocation(arg);
	}

	/**
	 * Set the store size in megabytes
	 * @param megabytes size of store
	 */
	void setStoreSize(int megabytes) {
		m_storeSizeMegabytes = megabytes;
	}
	
	/**
	 * Set the size of a single volumne in the store
	 * @param megabytes size of volume
	 */
	void setVolumeSize(int megabytes) {
		m_volumeSizeMegabytes = megabytes;
	}
	
	/**
	 * Set the size of a single segment inside the store
	 * @param kilobytes size of segment
	 */
	void setSegmentSize(int kilobytes) {
		m_segmentSizeKilobytes = kilobytes;
	}
	
	/**
	 * Set the instrument name
	 * @param instrument instrument name
	 */
	void setInstrument(String instrument) {
		
		// Only the first of comma-separated ids is kept, e.g. "a1,b2" becomes "a1", with a warning
		// on standard error.
		if (instrument.contains(",")) {
			instrument = instrument.split(",")[0];
			System.err.println("WARNING: Multiple instrument IDs are no longer supported, therefore using only "+instrument+".  Please run the tool once for each instrument, using the --update-existing-store option.");
		}
		
		m_instrument = instrument;
	}
	
	/**
	 * Set the latitude of the instrument
	 * @param value latitude
	 */
	void setLatitude(double value) {
		
		// Bounds are inclusive; the setter runs during parsing, so a bad -p or --lat fails at
		// once.
		if (value > 90.0 || value < -90.0) {
			throw new IllegalArgumentException("Latitude must be in the range of [-90.0, 90.0]");
		}
		
		m_latitude = value;
	}
	
	/**
	 * Set the longitude of the instrument
	 * @param value longitude
	 */
	void setLongitude(double value) {
		
		if (value > 180.0 || value < -180.0) {
			throw new IllegalArgumentException("Longitude must be in the range of [-180.0, 180.0]");
		}
		
		m_longitude = value;
	}
	
	/**
	 * Set the signal generators
	 * @param signalGeneratorList list of generators
	 */
	void setSignalGeneratorList(List<SignalGenerator> signalGeneratorList) {
		m_signalGeneratorList = signalGeneratorList;
	}
	
	/**
	 * Set the sample rate
	 * @param samplesPerSecond sample rate
	 */
	void setSampleRate(int samplesPerSecond) {
		m_sampleRate = samplesPerSecond;
	}
	
	/**
	 * Set the sample compression
	 * @param sampleCompression sample compression
	 */
	void setSampleCompression(double sampleCompression) {
		
		// Bounds are inclusive; because only this setter checks, the default 0.0 stays in place
		// when -c is not given.
		if (sampleCompression < 1 || sampleCompression > 4) {
			throw new IllegalArgumentException("Sample Compression must be between 1 and 4");
		}
		
		m_sampleCompression = sampleCompression;
	}
	
	/**
	 * @param maxSamplesPerPayload deprecated method still here to show a deprecated warning when it is used.
	 */
	@Deprecated
	void setMaxSamplesPerPayload(int maxSamplesPerPayload) {
		System.err.println("WARNING: The maximum number of samples per payload setting is deprecated.  Please use record size instead");
	}
	
	/**
	 * Set the size of the MiniSEED records
	 */
	void setRecordSize(int value) {
		m_recordSize = value;
	}
	
	/**
	 * Set the start time
	 * @param startTime start time
	 */
	void setStartTime(long startTime) {
		m_startTime = startTime;
	}
	
	/**
	 * Set the end time
	 * @param endTime end time
	 */
	void setEndTime(long endTime) {
		m_endTime = endTime;
	}

	/**
	 * Set the strict end time
	 * @param strictEndTime strict end time
	 */
	void setStrictEndTime(boolean strictEndTime) {
		m_strictEndTime = strictEndTime;
	}

	/**
	 * Set the duration of time series data
	 * @param duration duration
	 */
	void setDuration(long duration) {
		m_duration = duration;
	}
	
	/**
	 * The number of colon-separated parts picks the scheme: "0.25" is a drop probability, and
	 * "3:1" sends three packets and then drops one. Three or more parts throw, and a part that is
	 * not a number fails in Double.parseDouble or Integer.parseInt.
	 */
	void setDropPacketsScheme(String text) {
		
		String[] scheme = text.split(":");
		m_dropScheme = scheme.length;
		
		if (m_dropScheme == 1) {
			
			// probablity
			
			m_dropProbablity = Double.parseDouble(scheme[0]);
			
		}
		
		else if (m_dropScheme == 2) {
			
			// send-to-drop ratio
			
			m_dropRatio[0] = Integer.parseInt(scheme[0]);
			m_dropRatio[1] = Integer.parseInt(scheme[1]);
			
		}
		
		else {
			
			throw new IllegalArgumentException("Invalid send-to-drop ratio or probablity: "+text);
		}
	}

	/**
	 * Validate the settings based on conditions in
	 *	validateStoreLargeEnoughForSegments();
	 *	validateSegmentSize();
	 *	and then just return as a status pass
	 */
	public void validate() {
		// The store-size check runs first, so a segment too large for the store is reported before
		// an unsupported segment size.
		validateStoreLargeEnoughForSegments();
		validateSegmentSize();
	}
	
	/**
	 * Validate the segment size
	 */
	void validateSegmentSize() {
		
		// Segment size in bytes, cast to int for SegmentAllocator; the error message lists each
		// size it accepts, separated by ", ".
		int segmentSize = (int) Bytes.kilobytesToBytes(m_segmentSizeKilobytes);
		
		if(!SegmentAllocator.isValidSegmentSize(segmentSize)) {
			
			StringBuilder sb = new StringBuilder();
			int[] validSegmentSizes = SegmentAllocator.getValidSegmentSizes();
			boolean isFirst = true;
			
			for(int validSize : validSegmentSizes) {
				if(!isFirst) {
					sb.append(',').append(' ');
				}
				else {
					isFirst = false;
				}
				sb.append(validSize);
			}
			
			throw new IllegalArgumentException(MessageFormat.format("Segment size must be one of the following: {0}", sb.toString()));
		}
	}
	
	/**
	 * Validate store can contain segments throw if not
	 */
	void validateStoreLargeEnoughForSegments() {
		
		// Both sizes are compared in bytes.
		long segmentSize = Bytes.kilobytesToBytes(m_segmentSizeKilobytes);
		long storeSize = Bytes.megabytesToBytes(m_storeSizeMegabytes);
		
		 if(segmentSize > storeSize) {
			 
			 throw new IllegalArgumentException("Segment size "+segmentSize+" is larger than store size "+storeSize);
		 }
		
		 // The store must hold at least 20 segments; e.g. a store 10 times the segment size fails,
		 // and the message reports room for 10.
		 int segmentsNeeded = 20;
		
		 if(segmentsNeeded * segmentSize > storeSize) {
			 
			 throw new IllegalArgumentException("Segment size "+segmentSize+" is too big for store size "+storeSize+
					 " since "+segmentsNeeded+" segments would be needed and there's only room for "+(storeSize / segmentSize)+" segments.");
		 }
	}
}
