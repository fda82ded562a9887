/*
 * Checks a store directory on disk and can print what it holds. It opens every file whose name
 * contains ".store" as one mapped file and reads the segment allocation table. It then sorts each
 * chosen segment by its header into band table, cluster, span table or free. Clusters add their
 * packets' ranges to a per-band record in m_bandData, and span tables add the ranges they index to
 * the same record. After all segments are read, compareRanges checks that the two views of each
 * band agree. Every problem goes through error(), and the store is reported valid only when none
 * was recorded. processArgs must run before validate, because it sets m_out, which every print
 * uses.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenDictionary;
import ca.syberia.io.Header;
import ca.syberia.io.Segment;
import ca.syberia.io.SegmentAllocator;
import ca.syberia.io.ThreadedMultiMappedFile;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.SeedReaderException;
import ca.syberia.miniSeed.blockettes.DataOnlySEED_1000;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.core.AbstractTimeSeriesPayload;
import ca.syberia.packet.payload.core.AbstractTokenDictionaryPayload;
import ca.syberia.packet.payload.core.SampleRate;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeHandler;
import ca.syberia.range.PacketRangeList;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.store.spans.BandSpan;
import ca.syberia.store.spans.BandSpanHandler;
import ca.syberia.util.ByteArray;
import ca.syberia.util.DateFormats;
import ca.syberia.util.LittleEndian;
import ca.syberia.util.Log;
import ca.syberia.util.logging.ThreadedAppLog;

import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Validates the contents of a store and optionally dumps what it contains.
 */
public class StoreValidator {
    private static final int MAX_LENGTH_BAND_ID_NAME = 35;
    /**
     * Relative directory that findStore looks for, first under "ide/", then under "cf/", then as
     * given.
     */
    private static final String DEFAULT_DIR = "./store/"; 
    /**
     * Groups thousands with commas: 1234567 prints as "1,234,567". Used for packet and duplicate
     * counts.
     */
    private static final NumberFormat FORMAT = new DecimalFormat("#,##0");
    /**
     * Platform line separator, used in the usage text and when wrapping number lists.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Maps a predefined severity token to the one-letter code that showLogs prints. A severity
     * object not in this map leaves the printed severity as "null".
     */
    private static HashMap /* NmxField to String */ s_severityValueUris = new HashMap();
    static {
        // Keys are the token objects themselves, so showLogs finds a code only when the triple's
        // object equals one of these predefined tokens.
        s_severityValueUris.put(PredefinedTokens.NMX_LOG_SEVERITY_DEBUG, "D");
        s_severityValueUris.put(PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE, "V");
        s_severityValueUris.put(PredefinedTokens.NMX_LOG_SEVERITY_INFO, "I");
        s_severityValueUris.put(PredefinedTokens.NMX_LOG_SEVERITY_WARNING, "W");
        s_severityValueUris.put(PredefinedTokens.NMX_LOG_SEVERITY_ERROR, "E");
        s_severityValueUris.put(PredefinedTokens.NMX_LOG_SEVERITY_FATAL, "F");
    }

    /* Config */
    protected PrintStream m_out;
    /**
     * Store directory, taken from -i. When it is still null, validate() falls back to findStore.
     */
    private String m_inDir;
    /**
     * Created in validate(file), and every segment lookup goes through it. It is null before
     * validate runs.
     */
    private SegmentAllocator m_allocator;
    /** Services with no store behind them, for opening clusters and span tables. */
    private final StoreServices m_services = new StoreServices(new StoreStatistics(null));
    /**
     * Base path for text output. With -n, a suffix and ".txt" are added to it for each segment.
     */
    private String m_outFile;
    /**
     * Open only when -b named a file other than "null". writeBinaryData writes each cluster packet
     * here.
     */
    private DataOutput m_binaryOut;
    /** write to different files if more than 1 segments given?  */
    private boolean m_newFilePerSegment = false;
    /** verify contents of seed blockettes? */
    private boolean m_verifySeed = false;
    /** show summary of the entire store? */
    private boolean m_dumpSummary = false;
    /** show a summary of each cluster? */
    private boolean m_dumpClusterSummary = false;
    /* Should the band table be dumped? */
    private boolean m_dumpBandTable = false;
    /* Should each span be printed? */
    boolean m_dumpSpans = false;
    
    
    /** Should the time series data headers be dumped? */
    protected boolean m_dumpData = false;
    /** dump all rdf of all data types */
    protected boolean m_dumpAllRdf = false;
    /** dump soh records */
    protected boolean m_dumpSoh = false;
    /** dump log messages */
    protected boolean m_dumpLogs = false;
    /** dump config records */
    protected boolean m_dumpConfig = false;
    /** dump meta records*/
    protected boolean m_dumpMeta = false;
    /**
     * ISO time of the packet whose payloads are being processed. It is set before the payloads are
     * handled, so showRDF and showLogs can print it.
     */
    private String m_currentPacketTime = null;

    /**
     * Segment that processSegment is working on. reopenOutput uses it to name the per-segment
     * output file.
     */
    private int m_currentSegmentId;
    /**
     * Every message passed to error(), in the order reported. An empty collection at the end is
     * what makes the store valid.
     */
    private final Collection m_errors = new ArrayList();

    /* summary data */
    private int m_numClustersProcessed = 0;
    /**
     * Counts clusters whose packet sequence numbers did not step by one each time.
     */
    private int m_numNonSequentialClusters = 0;
    /**
     * These totals are filled in while segments are read and are printed by printGeneralSummary.
     */
    private int m_numSpanTablesProcessed = 0;
    private int m_numSegmentsProcessed = 0;
    private int m_numUnknownSegments = 0;
    private int m_numPackets = 0;
    int m_numSpans = 0;
    
    /** which, if any, segments should be processed; null to process all segments */
    private int[] m_segmentsToProcess = null;
    /**
     * BandIds given with -bands. Null means every band. Clusters and span tables of other bands
     * are dropped early, so they add no ranges.
     */
    private Set m_bandsToProcess = null;

    /**
     * Set by -alloc or by -a. It makes processSegmentAllocationTable print each entry.
     */
    private boolean m_dumpAllocationTable;
    
    /**
     * Entry point. It sends logging at debug verbosity to a file only, forces the default time
     * zone to UTC, then parses the options and validates.
     */
    public static void main(String[] args) throws Exception {
        ThreadedAppLog log = new ThreadedAppLog("StoreValidator.log");
        log.setMirrorToScreen(false);
        log.setVerbosity(Log.DEBUG);
        Log.installLog(log);
        // we will always print times in UTC.
        TimeZone.setDefault(new SimpleTimeZone(0,"UTC"));
        
        StoreValidator validator = new StoreValidator();
        // Must come before validate: it creates m_out, which validate prints to, and it exits the
        // process on bad options.
        validator.processArgs(args);
        validator.validate();
    }

    
    /**
     * Finds the store directory and opens its files as one ThreadedMultiMappedFile. Returns false
     * without opening anything when no directory is found or the directory does not exist.
     */
    public boolean validate() throws Exception {
        if (m_inDir == null) {
            // Only used when -i was not given.
            m_inDir = findStore();
        }
        // When findStore also failed, the message reads "No Store found in null".
        if (m_inDir == null || !new File(m_inDir).exists()) {
            error("No Store found in " + m_inDir);
            showUsage();
            return false;
        }
        
        // discover the store files.  We can't assume they are numbered sequentially.
        File storeDir = new File(m_inDir);
        // Files are taken in whatever order listFiles gives, since the directory can't be assumed
        // to be numbered in order.
        File[] files = storeDir.listFiles();
        ArrayList fileNames = new ArrayList();
        for (int i=0 ; i < files.length ; i++) {
            String fileName = files[i].getName();
            // add any file that has ".store" in it.
            if (fileName.indexOf(".store") > -1) {
                fileNames.add(fileName);
            }
        }
        // Copies the names into an array in list order for the mapped-file constructor.
        String[] fileNameArray = new String[fileNames.size()];
        int index = 0;
        for (Iterator it = fileNames.iterator(); it.hasNext(); ) {
            fileNameArray[index] = (String)it.next();
            index++;
        }
        
        ThreadedMultiMappedFile file = new ThreadedMultiMappedFile(m_inDir, fileNameArray, true);
        
        return validate(file);
    }
    
    /**
     * Validate the store for the parameters that were set.  
     * @return true if the store is valid.
     * @throws Exception
     * @throws FileNotFoundException
     * @throws IOException 
     */
    public boolean validate(ThreadedMultiMappedFile file) throws IOException, Exception, FileNotFoundException {
        // The allocator reads the allocation table. BandManager's segment validator is used for
        // segment checks.
        m_allocator = new SegmentAllocator(file, BandManager.getSegmentValidator());
        // Span and band index sizes follow the stored version, as BandManager sets them on open.
        m_services.setPositionIndexSupported(BandManager.readVersionNumber(m_allocator.getFirstSegment()) >= BandManager.VERSION_4);
        // One segment id per allocation entry, with -1 for null entries, so the loop below skips
        // them.
        int[] segmentIds = processSegmentAllocationTable();
        // Without -s, every entry is visited. processSegment returns false only after dumping the
        // band table with -t, and that stops the walk.
        if (m_segmentsToProcess == null) {
            for (int i=0 ; i < m_allocator.getNumSegments(); i++) {
                int segmentId = segmentIds[i];
                if (segmentId > -1) {
                    try {
                        if (!processSegment(segmentId)) {
                            break;
                        }
                    } catch (Exception e) {
                        // The stack trace goes to standard error. The message is still recorded,
                        // and the loop moves on to the next segment.
                        e.printStackTrace();
                        error("Error in Segment #" + segmentId + ": " + e);
                    }
                }
            }
        } else {
            // With -s, the listed ids are processed in the given order. Here an exception leaves
            // validate, and a false return does not stop the list.
            for (int i = 0; i < m_segmentsToProcess.length; i++) {
                // With -n and -o, each list position gets its own file named by its index (for
                // example "out_0.txt" for the first id). A cluster segment then switches again,
                // through reopenOutput, to a file named by its segment id.
                if (m_newFilePerSegment && m_outFile != null) {
                    m_out.close();
                    m_out = new PrintStream(new FileOutputStream(m_outFile + "_" + i + ".txt"));
                }
                processSegment(m_segmentsToProcess[i]);
            }
        }

        // Runs only after all segments are read, because cluster and span-table segments of one
        // band can appear in any order.
        compareRanges();
        // Summaries are printed only with a packet-dump option or -e.
        if (dumpPackets() || m_dumpSummary) {
            printBandSummary();
            printClusterDataSummary();
            printIndexDataSummary();
            printGeneralSummary();
        }
        // The result depends only on whether any error was recorded, and range mismatches from
        // compareRanges count as errors.
        if (m_errors.size() < 1) {
            m_out.println("STORE IS VALID!");
            return true;
        } else {
            printErrorSummary();
        }
        return false;
    }

    /**
     * Lists every recorded error once more, after all other output.
     */
    private void printErrorSummary() {
        m_out.println("************ Error Summary *************************");
        for (Iterator it = m_errors.iterator(); it.hasNext();) {
            m_out.println("   " + it.next().toString());
        } 
        m_out.println("****************************************************");
    }


    /**
     * Prints, for each band, the packet and duplicate counts, both availability views, and the
     * sorted segment ids seen. Bands come in HashMap order, and a null key is printed as
     * "unknown".
     */
    private void printBandSummary() {
        m_out.println("*** Segment Usage Summary ***");
        for (Iterator it = m_bandData.keySet().iterator(); it.hasNext(); ) {
            BandId bandId = (BandId)it.next();
            m_out.println("****************************************************");
            m_out.println("*** " + format(bandId == null ? "unknown" : bandId.toString(), 44) + " ***");
            // The band is already a key here, so getBandData only looks it up and creates nothing.
            BandData data = getBandData(bandId);
            m_out.println("* " + format(FORMAT.format(data.numPackets),10) + " packets (" + format(FORMAT.format(data.numDuplicates), 10) + " duplicates)");
            m_out.println("*** Availability based on Index ***");
            PacketRangeList ranges = ((BandData)m_bandData.get(bandId)).indexRanges;
            displayRanges(ranges);
            m_out.println("*** Availability based on Cluster Data ***");
            ranges = ((BandData)m_bandData.get(bandId)).clusterRanges;
            displayRanges(ranges);
            m_out.println("* " + format(FORMAT.format(data.spanTables.size()), 4) + " " + format("SpanTables:", 20));
            // Lists wrap near 52 characters, and each new line starts with a 24-wide indent.
            m_out.println(formatListOfNumbers(data.spanTables, 52, 24));

            m_out.println("*  " + format(String.valueOf(data.clusters.size()), 4) + " " + format("Clusters:", 20));
            m_out.println(formatListOfNumbers(data.clusters, 52, 24));
			
			m_out.println("* " + format(FORMAT.format(data.clustersInSpanTables.size()), 4) + " " + format("Indexed Clusters:", 20));
			m_out.println(formatListOfNumbers(data.clustersInSpanTables, 52, 24));

            m_out.println();
        }

    }


    /**
     * Prints each range in the list on its own line, tab-indented.
     */
    private void displayRanges(PacketRangeList ranges) {
        ranges.processRanges(new PacketRangeHandler<PacketRange>() {
            public int handle(PacketRange range) {
                m_out.println("\t" + range.toString());
                return 0;
            }
        });
    }


    /**
     * Print the list of integers, wrapping at the given wrap width, starting with
     * the given indent at the start of the line. 
     * @param data the numbers to print
     * @param wrapWidth the line length at which to wrap
     * @param startIndentSize the width of the indent at the start of each line
     * @return the formatted list
     */
    private String formatListOfNumbers(Collection data, int wrapWidth, int startIndentSize) {
    	// indent
        char[] indentCharArray = new char[startIndentSize];
        // The indent is all spaces except a leading '*', so wrapped lines keep the box border.
        Arrays.fill(indentCharArray, ' ');
        indentCharArray[0] = '*';
        String indentString = new String(indentCharArray);
        StringBuffer buf = new StringBuffer(indentString);
        int numLines = 1;
        for (Iterator it = data.iterator(); it.hasNext();) {
            buf.append(it.next().toString() + ", ");
            // Compares the total buffer length against wrapWidth times the line count, and the
            // indent counts toward that length. With indent 24, width 52 and "101, " entries, the
            // first break comes after 6 numbers (length 54). With a one-character separator the
            // next break comes 5 numbers later, at 104.
            if (buf.length() >= wrapWidth * numLines) {
                buf.append(LINE_SEPARATOR + indentString);
                numLines++;
            }
        }
        // The text ends with a trailing ", ", and may end with an empty indent line. An empty
        // collection gives only the indent.
        return buf.toString();
    }


    /**
     * Totals are cumulative over all segments processed in this run.
     */
    private void printGeneralSummary() {
        m_out.println("*** General Summary ***");
        m_out.println("   " + m_numSegmentsProcessed + " segments.");
        m_out.println("   " + m_numClustersProcessed + " Clusters.");
        m_out.println("   " + m_numSpanTablesProcessed + " SpanTables.");
        m_out.println("   " + m_numUnknownSegments + " Unknown segments.");
        m_out.println("   " + m_numPackets + " Packets.");
        m_out.println("   " + m_numSpans + " Spans.");
        m_out.println("************************");
    }


    /**
     * Prints the band name without a newline, then the band's index time span.
     */
    private void printIndexDataSummary() {
        m_out.println("*** Band Summary From Index Data ***");
        for (Iterator it = m_bandData.keySet().iterator(); it.hasNext(); ) {
            BandId bandId = (BandId)it.next();
            m_out.print("   I " + format(bandId == null ? "unknown" : bandId.toString(), 35));
            printIndexDataSummary(bandId);
        }
        
        m_out.println("************************");
    }


    /**
     * Shows the first start and last end of the band's index ranges. Breaks are ranges minus one,
     * so 3 ranges show "2 breaks". An empty list prints only the separator.
     */
    private void printIndexDataSummary(BandId bandId) {
        PacketRangeList ranges = ((BandData)m_bandData.get(bandId)).indexRanges;
        if (ranges.size() > 0) {
            m_out.println("* I \t\t" + DateFormats.getISO8601WithMillis().formatNanos(ranges.getFirstRange().getStartTime()) + " - " + DateFormats.getISO8601WithMillis().formatNanos(ranges.getLastRange().getEndTime()) + " (" + (ranges.size() - 1) + " breaks)");
        }
        
        m_out.println("************************");
        
    }
    
    /**
     * Called with both flags true, so each band gets its name, time span and counts on one line.
     */
    private void printClusterDataSummary() {
        m_out.println("*** Band Summary From Cluster Data ***");
        for (Iterator it =  m_bandData.keySet().iterator(); it.hasNext(); ) {
            BandId bandId = (BandId)it.next();
            printClusterDataSummary(bandId, true, true);
        }
    }
    

    /**
     * Times are in nanoseconds and are formatted with millisecond precision. The span text is
     * padded or cut to 60 characters.
     */
    private void printClusterDataSummary(BandId bandId, boolean printName, boolean printNumPackets) {
        BandData bandData = (BandData)m_bandData.get(bandId);
        m_out.print("* C " + (printName ? format(bandId == null ? "unknown" : bandId.toString(), 40) : ""));
        
        PacketRangeList ranges = bandData.clusterRanges;
        if (ranges.size() > 0) {
            m_out.print("\t\t" + format(DateFormats.getISO8601WithMillis().formatNanos(ranges.getFirstRange().getStartTime()) + " - " + DateFormats.getISO8601WithMillis().formatNanos(ranges.getLastRange().getEndTime()) + " (" + (ranges.size() - 1) + " breaks) ", 60));
        }
        if (printNumPackets) {
            m_out.println(format(FORMAT.format(bandData.numPackets) + " packets", 20) + format(FORMAT.format(bandData.numDuplicates) + " duplicates", 20));
        } else {
            m_out.println();
            // Only reached when printNumPackets is false, which the calls shown never pass.
            m_out.print("   C " + format(bandId.toString(), 35));
        }
    }


    /**
     * Checks each band's cluster ranges against its index ranges in this order: range count, first
     * start, last end, then each pair. It reports only the first kind of mismatch per band and
     * then moves to the next band.
     */
    private void compareRanges() {
        for (Iterator it = m_bandData.keySet().iterator(); it.hasNext(); ) {
            BandId bandId = (BandId)it.next();
            PacketRangeList clusterRanges = getBandData(bandId).clusterRanges;
            PacketRangeList indexRanges = getBandData(bandId).indexRanges;
            
            if (clusterRanges == null && indexRanges == null) {
                error(format(bandId == null ? "unknown" : bandId.toString(), 35) + " No data recorded");
            }
            // For example, 3 ranges in the clusters against 2 in the index gives one error, and
            // the remaining checks are skipped for that band.
            if (clusterRanges.size() != indexRanges.size()) {
                error(format(bandId == null ? "unknown" : bandId.toString(), 35) + " cluster reports " + clusterRanges.size() + " ranges, while index has " + indexRanges.size());
                continue; // the iterators below would run out of step if the lists aren't even.
            }
            
            long clusterStartTime = clusterRanges.getFirstRange().getStartTime();
            long indexStartTime = indexRanges.getFirstRange().getStartTime();
            if (clusterStartTime != indexStartTime) {
                // The index start's remainder below one millisecond in nanoseconds is appended,
                // because the formatted time drops it.
                error(format(bandId.toString(), 35) + " Cluster reports start time: " + DateFormats.getISO8601WithMillis().formatNanos(clusterStartTime) + ", but Index reports start time: " + DateFormats.getISO8601WithMillis().formatNanos(indexStartTime) + (indexStartTime % 1000000L));
                continue; //don't bother checking further ranges since its probably a systematic difference.
            }
            
            long clusterEndTime = clusterRanges.getLastRange().getEndTime();
            long indexEndTime = indexRanges.getLastRange().getEndTime();
            if (clusterEndTime != indexEndTime) {
                error(format(bandId.toString(), 35) + " Cluster reports end time: " + DateFormats.getISO8601WithMillis().formatNanos(clusterEndTime) + ", but Index reports end time: " + DateFormats.getISO8601WithMillis().formatNanos(indexEndTime));
                continue; //don't bother checking further ranges since its probably a systematic difference.
            }
            
            
            // get each range and iterate through them all.  They should match now
            Iterator clusterIt = clusterRanges.getListClone().iterator();
            // Both lists have the same size by now, so the index iterator advances in step and
            // never runs short.
            Iterator indexIt = indexRanges.getListClone().iterator();
            while (clusterIt.hasNext()) {
                PacketRange clusterRange = (PacketRange)clusterIt.next();
                PacketRange indexRange = (PacketRange)indexIt.next();
                // Each pair must match exactly by PacketRange.equals. Every pair that differs is
                // reported, not just the first.
                if (!clusterRange.equals(indexRange)) {
                    error(format(bandId.toString(), 35) + " Cluster: " + clusterRange.toString() + " != Index: " + indexRange.toString());
                }
            }
        }
    }


    /**
     * Only an argument starting with '-' is treated as an option, and it is chosen by its second
     * character. Option values are read from args[i + 1] and are passed over on the next turn only
     * because they don't start with '-'.
     */
    private void processArgs(String[] args) throws FileNotFoundException {
        String binaryOutFile = null;
        m_outFile = null;
        // With no arguments at all, prints usage and exits with -1.
        if (args.length < 1) {
            showUsage();
            System.exit(-1);
        }
        for (int i=0; i < args.length; i++)  {
            if (args[i].startsWith("-"))  {
                switch (args[i].charAt(1)) {
                    case 'a' :
                        // "-alloc" in any case selects the allocation dump. Any other "-a..."
                        // turns on all dump flags through setDumpAllPackets.
                        if (args[i].toLowerCase().endsWith("alloc")) {
                            m_dumpAllocationTable = true;
                        } else {
                            setDumpAllPackets(true);
                        }
                        break;
                    case 'i':
                        if (i + 1 >= args.length) {
                            System.out.println("Error! Missing parameter for option: " + args[i]);
                            System.exit(-1);
                        }
                        m_inDir = args[i + 1];
                        break;
                    case 'm':
                        m_dumpMeta = true;
                        break;
                    case 'o':
                        if (i + 1 >= args.length) {
                            System.out.println("Error! Missing parameter for option: " + args[i]);
                            System.exit(-1);
                        }
                        m_outFile = args[i + 1];
                        break;
                    case 'b':
                        if (i + 1 >= args.length) {
                            System.out.println("Error! Missing parameter for option: " + args[i]);
                            System.exit(-1);
                        }
                        // "-bands x,y" builds the set of bands to process through BandId.get. Any
                        // other "-b..." names the binary output file.
                        if (args[i].indexOf("bands") > -1) {
                            StringTokenizer tokenizer = new StringTokenizer(args[i+1], ",");
                            
                            m_bandsToProcess = new HashSet(tokenizer.countTokens());
                            for (int j = 0; tokenizer.hasMoreTokens(); j++) {
                                String token = tokenizer.nextToken();
                                m_bandsToProcess.add(BandId.get(token));
                            }
                        } else {
                            binaryOutFile = args[i + 1];
                        }
                        break;
                    case 'd':
                        m_dumpData = true;
                        break;
                    case 's':
                        if (i + 1 >= args.length) {
                            System.out.println("Error! Missing parameter for option: " + args[i]);
                            System.exit(-1);
                        }
                        // The comma-separated list is parsed with Integer.parseInt, so a token
                        // that is not a number throws NumberFormatException out of processArgs.
                        StringTokenizer tokenizer = new StringTokenizer(args[i+1], ",");
                        
                        m_segmentsToProcess = new int[tokenizer.countTokens()];
                        for (int j = 0; tokenizer.hasMoreTokens(); j++) {
                            String token = tokenizer.nextToken();
                            m_segmentsToProcess[j] = Integer.parseInt(token);
                        }
                        break;
                    
                    case 'c':
                        m_dumpConfig = true;
                        break;
                    case 'h':
                        m_dumpSoh = true;
                        break;
                    case 'r':
                        m_dumpAllRdf = true;
                        break;
                    case 'l':
                        m_dumpLogs = true;
                        break;
                    case 'n':
                        m_newFilePerSegment = true;
                        break;
                    case 'v':
                        m_verifySeed = true;
                        break;
                    case 'u':
                        m_dumpClusterSummary = true;
                        break;
                    case 'p':
                       m_dumpSpans = true;
                       break;
                    case 'e':
                        m_dumpSummary = true;
                        break;
                    case 't' :
                        m_dumpBandTable = true;
                        break;
                    // An unknown option prints usage and exits with -1.
                    default:
                        System.out.println("Error! Unknown option: " + args[i]);
                        showUsage();
                        System.exit(-1);
                        break;
                }
            }
        }
        // The literal "null", like no -o at all, sends text to standard out.
        if (m_outFile == null || m_outFile.equals("null")) {
            m_out = System.out;
        } else {
            File outFile = new File(m_outFile);
            File parentDir = outFile.getParentFile();
            // Missing parent directories of the output file are created first.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            m_out = new PrintStream(new FileOutputStream(outFile));
        }
        if (binaryOutFile != null && !binaryOutFile.equals("null")) {
            // RandomAccessFile in "rw" mode does not truncate an existing file, so writes
            // overwrite it from offset 0.
            m_binaryOut = new RandomAccessFile(binaryOutFile, "rw");
        }
    }


    /**
     * Printed to System.out even when -o has sent other output to a file.
     */
    private void showUsage() {
        System.out.println(
                "Usage:  " + "StoreValidator " + LINE_SEPARATOR  
                 + "-i [input_dir] \t Mandatory" + LINE_SEPARATOR  
                 + "-o [out_file] \t Redirect output to a file, instead of standard out" + LINE_SEPARATOR  
                 + "-b [binary_out_file] \t Dump data to a binary file" + LINE_SEPARATOR  
                 + "-s [[x],y] \t Process only the given list of segment numbers" + LINE_SEPARATOR  
                 + "-n \t Start a new file per cluster" + LINE_SEPARATOR  
                 + "-v \t Verify seed data" + LINE_SEPARATOR  
                 + "-u \t Show Cluster summary for all clusters " + LINE_SEPARATOR  
                 + "-e \t Show total store summary at end" + LINE_SEPARATOR  
                 + "-alloc \t segment allocation table" + LINE_SEPARATOR  
                 + "-t \t Show the band table" + LINE_SEPARATOR  
                 + "-a \t Show all data " + LINE_SEPARATOR  
                 + "\t-p \t Show spans from span tables" + LINE_SEPARATOR  
                 + "\t-d \t Show time series data headers" + LINE_SEPARATOR  
                 + "\t-l \t Show log messages in log format" + LINE_SEPARATOR  
                 + "\t-h \t Show soh data from triples " + LINE_SEPARATOR  
                 + "\t-c \t Show config data" + LINE_SEPARATOR  
                 + "\t-m \t Show meta" + LINE_SEPARATOR  
                 + "\t-r \t Show all rdf data (logs, soh, meta, config, etc" + LINE_SEPARATOR  
                 + LINE_SEPARATOR  
                 + " Giving no parameters (except input directory) will print errors only to the console.");
    }

    
    // Look for a store in the default locations.
    private String findStore()
    {
        // Checks "ide/", then "cf/", then the plain default, and returns the first that exists, or
        // null if none does.
        if (new File("ide/" + DEFAULT_DIR).exists()) {
            return "ide/" + DEFAULT_DIR;
        } else if (new File("cf/" + DEFAULT_DIR).exists()) {
            return "cf/" + DEFAULT_DIR;
        } else if (new File(DEFAULT_DIR).exists()) {
            return DEFAULT_DIR;
        }
        return null;
    }


    /**
     * With -n and -o, closes the current stream and opens "<out>_<segmentId>.txt". If opening
     * fails, the error is logged and m_out stays the closed stream.
     */
    private void reopenOutput() {
        if (m_newFilePerSegment && m_outFile != null) {
            m_out.close();
            try {
                m_out = new PrintStream(new FileOutputStream(m_outFile + "_" + m_currentSegmentId + ".txt"));
            } catch (Exception ex) {
                Log.error(this, 11, "Exception: " + ex);
            }
        }
    }

    
    
    /**
     * Builds an array parallel to the allocator's entry list, holding each entry's segment id or
     * -1. It also checks that the number of used entries equals total segments minus free ones;
     * for example, 100 segments with 10 free must show 90 used entries.
     */
    private int[] processSegmentAllocationTable() throws Exception {
        int numAllocatedSegments = m_allocator.getNumSegments() - m_allocator.getNumFreeSegments();
        int[] result = null;
        try {
            if (dumpAllocator()) {
                m_out.println("****************************************************");
                m_out.println("Segment Allocator opened: ");
                m_out.println("\t" + m_allocator.getSegmentSize() + " bytes/segment" + " (" + (m_allocator.getSegmentSize() / 1024) + " KB)");
                m_out.println("\t" + numAllocatedSegments + " of " + m_allocator.getNumSegments() + " segments used");
            }
            int actualAllocatedEntries = 0;
    
            int i = 0;
            result = new int[m_allocator.getEntriesList().size()];
            // -1 marks null entries, which validate skips.
            Arrays.fill(result, -1);
            for (Iterator it = m_allocator.getEntriesList().iterator(); it.hasNext();) {
                SegmentAllocator.AllocationEntry entry = (SegmentAllocator.AllocationEntry)it.next();
                if (entry != null) {
                    if (dumpAllocator()) {
                        m_out.println("\t" + entry.toString());
                    }
                    if (entry.isUsed()) {
                        actualAllocatedEntries++;
                    }
                    // The id is stored for used and unused entries alike; processSegment later
                    // reports free segments itself.
                    result[i] = entry.getSegmentId();
                }
                i++;
            }
            
            if (actualAllocatedEntries != numAllocatedSegments) {
                error("SegmentAllocator: " + actualAllocatedEntries + " used entries found, but reports " + numAllocatedSegments + " segments allocated!");
            }
        } finally {
            if (dumpAllocator()) {
                m_out.println("****************************************************");
            }
        }
        return result;
    }
    private boolean dumpAllocator() {
        return m_dumpAllocationTable;
    }


    /**
     * Reads one segment, counts it, and handles it by header type. Returns false only after the
     * band table is dumped with -t, which stops validate's walk over all segments.
     */
    private boolean processSegment(int segmentId) throws Exception {
        try {
            m_currentSegmentId = segmentId;
            Segment segment = m_allocator.getSegment(segmentId);
            if (segment == null) {
                // Falls back to a forced lookup before treating the segment as free.
                segment = m_allocator.getSegmentForcibly(segmentId);
                if (segment == null) {
                    m_out.println("Segment #" + segmentId + " is free.");
                    return true;
                }
            }
            if (dumpPackets()) {
                m_out.println("*********** " + segment.toString() + " ********************");
            }
            m_numSegmentsProcessed++;
            segment.seek(0);
    
            // Defaults to the cluster case, so a header that can't be read is still treated as a
            // cluster.
            int type = 1;
            try {
                    // The case numbers below follow this array's order: band table, cluster, span
                    // table, free. Any other result goes to default.
                    type = Header.whichID(segment, new String[] {"CHTB", 
                                    "CLUS", "CSTB", "FREE"});
            } catch (IOException e) {
                m_out.println("Could not read header of segment #" + segmentId + ".  Assuming its a Cluster.");
                e.printStackTrace();
            }
            switch (type) {
                case 0 : 
                    //is band manager
                    if (m_dumpBandTable) {
                        
                        m_out.println("Summary Segment #" + segment.getSegmentId() + " is the BandManager's table.");
                        // Processing ends after the band table when -t is given.
                        processBandTable(segment);
                        // stop processing further segments once the band table has been dumped
                        return false;
                    }
                    return true;
                case 1 : 
                    //is cluster
                    reopenOutput();
                    // The cluster is opened against the standalone services rather than a live
                    // store.
                    Cluster cluster = new Cluster(null, segment, m_services.getActivity(), m_services.getStoreIds());
                    m_numClustersProcessed++;
                    processCluster(cluster);
                    break;
                case 2 : 
                    //is span table
                    BandSpanTable spanTable = BandSpanTable.open(null, "SpanTable #" + segment.getSegmentId() + " ", segment,
                            segment.getSegmentId(), m_services, new MetaBandIndex(), m_services.createSpanFactory(null));
                    // Loads the span table from the segment before its spans are walked.
                    spanTable.load(false);
                    m_numSpanTablesProcessed++;
                    processSpanTable(segment, spanTable);
                    break;
                case 3:
                    if (dumpPackets()) {
                        m_out.println("   Segment is free");
                    }
                    break;
                default : 
                    m_numUnknownSegments++;
                    // Seeks back to the start so the message can show the raw four-character
                    // header.
                    segment.seek(0);
                    error("#" + segment.getSegmentId() + "(file offset: " + segment.getAddress() + " Unknown segment type: " + Header.readString(segment, 4));
                    break;
            }
        } finally {
            if (dumpPackets()) {
                m_out.println("****************************************************");
            }
        }
        return true;
    }


    /**
     * Walks the band table after its header. Each node starts with an int size, and the walk stops
     * at a size of zero or less. address holds the offset of each node's size field, and an
     * EOFException is recorded as an error.
     */
    private void processBandTable(Segment segment) throws Exception {
        try {
            segment.flush();
            segment.seek(BandManager.BAND_TABLE_HEADER_LENGTH);
            int address = BandManager.BAND_TABLE_HEADER_LENGTH;
            // A zero or negative size marks the end of the table.
            int nodeSize = segment.readInt();
            while (nodeSize > 0) {
                // Each node is read as VERSION_3, whatever version the store reports.
                BandIndex index = new BandIndex(m_services, segment, BandManager.VERSION_3, false);
                
                if (m_dumpBandTable) {
                    m_out.println(new BandIndexNode(index, address).toString() + "\t" + index.toString());
                }
                
                // After the node has been read, the pointer sits on the next node's size field.
                address = segment.getPointer();
                nodeSize = segment.readInt();
            }
        } catch (EOFException e) {
            e.printStackTrace(m_out);
            error("Error in BandTable: " + e);
        }
            
    }
    
    
    /**
     * Key for spotting repeated packets within one cluster, by sequence number and time. The hash
     * is the two XORed and cut to an int: seqNo 5 and time 12 give 9. equals casts its argument to
     * PacketId.
     */
    private class PacketId {
        final int seqNo; final long time;
        PacketId(int aSeqNo, long aTime) {
            seqNo = aSeqNo;
            time = aTime;
        }
        public int hashCode() {
            return (int)(time ^ seqNo);
        }
        public boolean equals(Object obj) {
            return seqNo == ((PacketId)obj).seqNo && time == ((PacketId)obj).time;
        }
    }

    /**
     * Per-band totals collected from clusters (clusterRanges, clusters) and from span tables
     * (indexRanges, spanTables, clustersInSpanTables). The TreeSets keep segment ids sorted for
     * printing.
     */
    class BandData {
        PacketRangeList indexRanges = new PacketRangeList();
        PacketRangeList clusterRanges = new PacketRangeList();
        int numDuplicates = 0;
        int numPackets = 0;
        Set clusters = new TreeSet();
        Set spanTables = new TreeSet();
		Set clustersInSpanTables = new TreeSet();
    }
    /**
     * Keys may include null when a span table's band could not be found. Bands are added to it on
     * their first getBandData call.
     */
    private final HashMap /* BandId to BandData */ m_bandData = new HashMap();
    
    /**
     * Walks the cluster's packets. It fixes the band from the first packet, checks sequence order
     * and repeats, and adds each packet's range to the band's clusterRanges. Then it decodes the
     * payloads for dumping. Errors are recorded per packet, and the walk continues with the next
     * packet.
     */
    private void processCluster(Cluster cluster) throws Exception {
        int numPacketsInCluster = 0;
        boolean hasDuplicates = false;
        BandData bandData = null;
        PacketRangeList bandRanges = null;
        PacketRangeList clusterRanges = new PacketRangeList();
        // Created fresh for each cluster, so a repeat is found only within one cluster.
        Set packetIds = new HashSet(); // to detect packets with the same seqNo and time
        // In log-only mode (-l with no other packet dump), clusters whose band name does not
        // contain "log" are skipped completely, as are their span tables. Their packets are not
        // counted and not checked against the index.
        if (isSkippedInLogOnlyMode(cluster.getBandId())) {
            return; // no need to process any further
        }
        if (dumpPackets() || m_dumpClusterSummary) {
            m_out.println("*** " + cluster.getHeader().toString() + " bandId: " + cluster.getBandId());
        }
        NPPacket prevPacket = null, packet = null;
        // Starts right after the cluster header and grows by each packet's size. It is used only
        // to place bad packets in messages.
        long address = cluster.getHeader().getSize();
        BandId bandId = null;
        int numBadPackets = 0;
        BandId packetBandId = null;

        boolean bandChanged = false;
        boolean isSequential = true;
        int prevSeqNo = -1;
        PacketRange currentRange = null;
        StringBuffer inOrderClusterSummary = new StringBuffer();
        for (Iterator packets = cluster.getPacketIterator(); packets.hasNext(); ) {
            try {
                packet = (NPPacket)packets.next();
                
                // add returns false when this seqNo and time were already seen. The packet is
                // flagged but still counted and ranged.
                if (!packetIds.add(new PacketId(packet.getSeqNo(), packet.getTime()))) {
                    hasDuplicates = true;
                }
                
                packetBandId = packet.getBandId();
                // The first packet decides the band. With -bands, a cluster whose first band is
                // not listed is dropped before anything is counted.
                if (bandId == null) {
                    bandId = packetBandId;
                    if (m_bandsToProcess != null && !m_bandsToProcess.contains(bandId)) {
                        return;
                    }
                    bandData = getBandData(bandId);
                    bandData.clusters.add(new Integer(cluster.getClusterId().getSegmentId()));
                    bandRanges = getBandData(bandId).clusterRanges;
                } else if (!bandId.equals(packetBandId)) {
                    bandChanged = true;
                    error("Cluster #" + cluster.getClusterId() + " BandName Changed from " + bandId + " to " + packetBandId);
                    bandId = packetBandId;
                    bandData = getBandData(bandId);
                    bandData.clusters.add(new Integer(cluster.getClusterId().getSegmentId()));
                    bandRanges = getBandData(bandId).clusterRanges;
                }
                
                // Each sequence number must be the previous one plus one; the -1 start skips the
                // first packet. For example, 7, 8, 10 turns this false at 10.
                if (isSequential && prevSeqNo >= 0 && packet.getSeqNo() != prevSeqNo + 1) {
                    isSequential = false;
                }
                prevSeqNo = packet.getSeqNo();
                
                // Runs before counting, so with -b every packet that reads cleanly is written.
                writeBinaryData(packet);
                
                m_numPackets++;
                bandData.numPackets++;
                numPacketsInCluster++;
                // The range goes both to the band-wide list that compareRanges uses and to this
                // cluster's own list for the cluster summary.
                bandRanges.add(packet.getPacketRange());
                clusterRanges.add(packet.getPacketRange());
            } catch (Exception e) {
                e.printStackTrace(m_out);
                error("Cluster #" + cluster.getClusterId() + " Error: " + e);
                continue;
            }
            setCurrentPacketTime(packet);
            try {
                List payloads = packet.getPayloads();
                for (Iterator payloadIt = payloads.iterator(); payloadIt.hasNext(); ) {
                    AbstractPayload payload = (AbstractPayload)payloadIt.next();
                    processPayload(packet, payload);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                error("Cluster #" + cluster.getClusterId() + " BAD PACKET @"+ address+ " caused by " + e);
                numBadPackets++;
                if (prevPacket != null) {
                    // Grows by the previous packet's size, because the bad packet's own size is
                    // not used.
                    address += prevPacket.getSize();
                } //TODO++ give up if bad packet and no previous?
                continue;
            }
            prevPacket = packet;
            address += packet.getSize();
        }

        if (!isSequential) {
            m_numNonSequentialClusters++;
        }
        // With -u, prints this cluster's own ranges, whether its numbering is sequential, and
        // whether it has repeats.
        if (m_dumpClusterSummary) {
            if (inOrderClusterSummary.length() == 0 && currentRange != null) {
                inOrderClusterSummary.append(currentRange.toString() + "\n");
            }
            m_out.println("-------- " + cluster.getClusterId() + " Summary --------");
            m_out.println(inOrderClusterSummary.toString());
            m_out.println("-------- Done " + cluster.getClusterId() + " Summary --------");
            clusterRanges.processRanges(new PacketRangeHandler<PacketRange>() {
                public int handle(PacketRange range) {
                    m_out.println("   " + range.toString());
                    return 0;
                }});
            
            m_out.println("   Cluster #" + cluster.getClusterId() + " is " + (isSequential ? "" : "NOT") + " sequential, and " + (hasDuplicates ? "HAS" : "NO") + " duplicates.");
            m_out.println("********************");
        }

        // Reported once more per cluster, in addition to each band change found above.
        if (bandChanged) {
            error("Cluster #" + cluster.getClusterId() + " Multiple Channels Found");
        }
        if (numBadPackets > 0) {
            error("Cluster #" + cluster.getClusterId() + " " + numBadPackets + " bad packets");
        }
    }


    /**
     * Protected, so a subclass can change how packet times are shown.
     */
    protected void setCurrentPacketTime(NPPacket packet) {
        m_currentPacketTime = DateFormats.getISO8601WithMillis().formatNanos(packet.getTime());
    }


    private void dumpPayloadHeader(AbstractPayload payload) {
        m_out.println("\t\t" + payload.getName() + "\t" + payload.getType() + "\t" + payload.size() + "B");
    }


    private void dumpPacketHeader(NPPacket packet) {
        m_out.println("\t" + packet.getSize() + " bytes " + packet.toString() + "\t" + DateFormats.getISO8601WithMillis().formatNanos(packet.getTime()));
    }


    /**
     * Creates and stores an empty BandData on first use, so any lookup adds the band to every
     * summary. A null bandId is a valid key.
     */
    BandData getBandData(BandId bandId) {
        BandData data = (BandData)m_bandData.get(bandId);
        if (data == null) {
            data = new BandData();
            m_bandData.put(bandId, data);
        }
        return data;
    }
    /**
     * Mutable holder, so the anonymous span handler can count spans; Java only allows it to
     * capture final locals.
     */
    class Counter {
        int count = 0;
    }

    /**
     * Finds the table's band, then walks its spans from disk. Each span is counted, its cluster's
     * segment id is recorded, and its range is added to the band's indexRanges, which
     * compareRanges checks later.
     */
    private void processSpanTable(Segment segment, final BandSpanTable spanTable) throws Exception
    {
        // Span entries start at offset 32, one span size each. Leading entries marked with the
        // skip flag are counted and stepped over. The seek subtracts 4 because the flag has
        // already been read.
        segment.seek(BandSpanTable.FIRST_SPAN_ADDRESS);
        byte[] spanType = new byte[4];
        segment.readFully(spanType);
        int numSkipped = 0;
        // Counts consecutive skip-flagged entries from the start only. The first entry without the
        // flag ends the loop.
        while (Arrays.equals(spanType, BandSpanTable.SKIP_FLAG_BYTES)) {
            numSkipped++;
            segment.seek(segment.getPointer() + spanTable.getSpanSize() - 4L);
            segment.readFully(spanType);
        }
        
        // The band comes from the cluster that the first span points to, and is null if that can't
        // be found. Because && binds tighter than ||, either the -bands test or the log-only test
        // alone skips the table; the null check guards the log-only test, which calls toString.
        final BandId bandId = getBandId(spanTable);
        // A band whose clusters processCluster skips (not listed with -bands, or not a log band in
        // log-only mode) has its span tables skipped too, so no index ranges are recorded for it.
        if (m_bandsToProcess != null && !m_bandsToProcess.contains(bandId)
                || bandId != null && isSkippedInLogOnlyMode(bandId)) {
            return;
        }
        if (m_dumpSpans) {
            // The total adds spans and skipped spans as the table itself reports them.
            m_out.println("***" + spanTable.toString() + " for " + bandId + " (" + (spanTable.getNumSpans() + spanTable.getNumSkippedSpans()) + " total spans)");
            if (numSkipped > 0) {
                m_out.println("  --- " + numSkipped + " skipped spans at start of span table!");
            }
        }
        
        // The span table's segment id is recorded under the band, possibly under the null key.
        getBandData(bandId).spanTables.add(new Integer(spanTable.getSpanTableId().getSegmentId()));
        final PacketRangeList ranges = getBandData(bandId).indexRanges;
        final Counter numSpansInTable = new Counter();
        spanTable.processSpansFromDisk(new BandSpanHandler(null) {
            protected int handleSpan(BandSpan span) {
                m_numSpans++;
                numSpansInTable.count++;
                getBandData(bandId).clustersInSpanTables.add(new Integer(span.getClusterId().getSegmentId()));
                ranges.add(span.getRange());
                
                if (m_dumpSpans) {
                    // Span times are in nanoseconds and Date takes milliseconds, so
                    // 1,500,000,000,000,000,000 ns becomes 1,500,000,000,000 ms.
                    m_out.println(numSpansInTable.count + ":\t" + span.toString() + " (" + new Date(span.getStartTime()/1000000l) + "-" + new Date(span.getEndTime()/1000000l) + ")");
                }

                return 0;
            }
        }, spanTable.getSpanFactoryForNonCurrentClusters());
        
        if (m_dumpSpans) {
            m_out.println("Summary *** SpanTable #" + spanTable.getSpanTableId().getSegmentId() + " complete. " + numSpansInTable.count + " packets in SpanTable. ***");
        }
    }
    private BandId getBandId(BandSpanTable spanTable) throws Exception {
        // A one-element array, so the anonymous handler can hand back the span it reads.
        final BandSpan[] firstSpan = new BandSpan[1];
        spanTable.processSpansFromDisk(new BandSpanHandler(null) {
            protected int handleSpan(BandSpan span) {
                firstSpan[0] = span;
                return 2; // stops at the first span
            }
        }, spanTable.getSpanFactoryForNonCurrentClusters());
        // Uses the plain getSegment with no forced fallback. The band is null when the table has
        // no spans or the cluster's segment is not found.
        Segment segment = firstSpan[0] == null ? null : m_allocator.getSegment(firstSpan[0].getClusterId().getSegmentId());
        if (segment == null) {
            m_out.println("Unknown band id for span table #" + spanTable.getSpanTableId().getSegmentId());
            return null;
        } else {
            Cluster cluster = new Cluster(null, segment, m_services.getActivity(), m_services.getStoreIds());
            return cluster.getBandId(); // does lazy loading of header too!
        }
    }


    /**
     * Each packet is written as a 2-byte little-endian size followed by the packet bytes. A size
     * of 300 (0x012C) is written as bytes 2C 01; the size is cast to short first.
     */
    private void writeBinaryData(NPPacket np) throws IOException {
        if (m_binaryOut != null) {
            byte[] npSize = new byte[2];
            LittleEndian.writeShort(npSize, 0, (short)np.getSize());
            m_binaryOut.write(npSize);
            np.write(m_binaryOut);
        }
    }

    
    /**
     * Dispatches by payload type: binary RDF, token dictionary, or Steim time series. Payloads of
     * any other type are passed over.
     */
    protected void processPayload(NPPacket packet, AbstractPayload payload) throws Exception
    {
        NmxField type = payload.getType();
        if (type.equals(AbstractBinaryRdfPayload.TYPE)) {
            processBRDFPayload(packet, (AbstractBinaryRdfPayload)payload);
        } else if (type.equals(AbstractTokenDictionaryPayload.TYPE)) { 
            // Token dictionary headers are shown only with -r, while processTokenPayload lists the
            // tokens only with -m.
            if (m_dumpAllRdf) {
                dumpPacketHeader(packet);
                dumpPayloadHeader(payload);
            }
            processTokenPayload((AbstractTokenDictionaryPayload)payload);
        } else if (type.equals(AbstractSteimTimeSeriesPayload.TYPE_STRING)) {
            if (m_dumpData) {
                dumpPacketHeader(packet);
                dumpPayloadHeader(payload);
            }
            processAbstractTimeSeriesPayload((AbstractTimeSeriesPayload)payload);
        }
    }


    /**
     * Only the first matching branch runs, in the order meta, log, SOH, config, then all RDF. So a
     * meta band is shown once even with -r. A log band with -l prints a single log line and no
     * packet or payload header.
     */
    private void processBRDFPayload(NPPacket packet, AbstractBinaryRdfPayload payload) throws Exception
    {
        if (m_dumpMeta && (((NpHeader)payload.getHeader()).getBandId().isMeta())) {
            dumpPacketHeader(packet);
            dumpPayloadHeader(payload);
            showRDF(payload);
        // log messages
        } else if (m_dumpLogs && ((NpHeader)payload.getHeader()).getBandId().isLog()) {
                showLogs(payload, packet.getSize());
        // SOH - handle the triples
        } else if (m_dumpSoh && isSoh(payload)) {
            dumpPacketHeader(packet);
            dumpPayloadHeader(payload);
            showRDF(payload);
        } else if (m_dumpConfig && (((NpHeader)payload.getHeader()).getBandId().isConfig())) {
                dumpPacketHeader(packet);
                dumpPayloadHeader(payload);
                showRDF(payload);
        } else if (m_dumpAllRdf) {
            dumpPacketHeader(packet);
            dumpPayloadHeader(payload);
            showRDF(payload);
        }
    }
    
    /**
     * Compares the band name by identity against the three predefined SOH band tokens.
     */
    private boolean isSoh(AbstractBinaryRdfPayload payload)
    {
        NmxField bandName = ((NpHeader)payload.getHeader()).getBandId().getBandName();
        return (bandName == PredefinedTokens.BAND_SOH_ARM || bandName == PredefinedTokens.BAND_SOH_DSP || bandName == PredefinedTokens.BAND_SOH_CONTROLLER);
    }
    /**
     * Prints the label and the packet time without a newline, then the payload's triples as Turtle
     * bytes, then a separator line.
     */
    private void showRDF(AbstractBinaryRdfPayload payload)
    {
        Collection payloadTriples = payload.getTriples();
        StringBuffer rdf = new StringBuffer();
        rdf.append("\tRDF Payload:");
        rdf.append(m_currentPacketTime);
        
        byte[] turtle = (new TurtleWriter()).write(TriplesBundle.load(payloadTriples));

        // Dump the turtle bytes to the output
        try {
            // PrintStream.write(byte[]) is inherited with a checked IOException, hence the catch.
            m_out.write(turtle);
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_out.println("------------------------------");
    }
    
    /**
     * Builds one log line from the payload's triples by matching substrings in each lowercased
     * subject, checked in order: classname, message, number, severity, thread. A later triple
     * overwrites an earlier one, and a missing field prints as "null".
     */
    private void showLogs(AbstractBinaryRdfPayload payload, int packetSize) throws Exception
    {
        String source = null, message = null, errNum = null, severity = null, threadName = null;
        Collection payloadTriples = payload.getTriples();
        Iterator triples = payloadTriples.iterator();
        while (triples.hasNext()) {
            Triple triple = ((Triple)triples.next());
            String subject = triple.getSubject().toLowerCase();
            if (subject.indexOf("classname") != -1) {
                source = triple.getObjectField().toString();
            } else if (subject.indexOf("message") != -1) {
                message = triple.getObjectField().toString();
            } else if (subject.indexOf("number") != -1) {
                errNum = triple.getObjectField().toString();
            } else if (subject.indexOf("severity") != -1) {
                // The severity is kept only when its object is a known token. Otherwise it stays
                // null.
                if (s_severityValueUris.containsKey(triple.getObjectField())) {
                    severity = (String)s_severityValueUris.get(triple.getObjectField());
                }
            } else if (subject.indexOf("thread") != -1) {
                threadName = triple.getObjectField().toString();
            }
        }
        // Line breaks and carriage returns become '|' so each log message stays on one output
        // line.
        if (message != null) {
            if (message.indexOf('\n') != -1) {
                message = message.replace('\n', '|');
            }
            if (message.indexOf('\r') != -1) {
                message = message.replace('\r', '|');
            }
        }
        m_out.println(m_currentPacketTime + " (" + payload.getTime() + ", #" + payload.getSeqNo() + ") " + severity + " " + (threadName) + " " + (source) + " " + (errNum) + " " + (message) + " (" + packetSize + "B)");
    }


    /**
     * With -m, lists each token id with its dictionary value.
     */
    private void processTokenPayload(AbstractTokenDictionaryPayload payload) {
        if (m_dumpMeta) {
            TokenDictionary dictionary = payload.getTokens();
            long[] tokens= dictionary.getTokens();
            m_out.println("\t\t\t---TokenDictionaryPayload: " +dictionary.numTokens()+ " tokens");
            for (int i=0; i < tokens.length; i++) {
                m_out.println("\t\t\t[" + tokens[i] + "] " + dictionary.get(tokens[i]));
            }
        }
    }


    /**
     * With -d, prints the sample count, rate and end time. The span is end minus start time, both
     * in nanoseconds. With -v, Steim payloads are also decoded and checked.
     */
    private void processAbstractTimeSeriesPayload(AbstractTimeSeriesPayload payload) {
        if (m_dumpData) {
            m_out.println("\t\t\t---TimeSeriesPayload: " + payload.getNumSamples() + " samples @" + payload.getSampleRate() + "sps in " + payload.getNumSamples() + "samples.  End Time: " + DateFormats.getISO8601WithMillis().formatNanos(payload.getEndTime()) + " span: " + (payload.getEndTime() - payload.getTime()));
        }
        if (m_verifySeed) {
            if (payload instanceof AbstractSteimTimeSeriesPayload) {
                verifySeed((AbstractSteimTimeSeriesPayload)payload);
            }
        }
    }


    /**
     * Wraps the payload's Steim bytes in a SEED data record with a blockette 1000 and decodes them
     * to ints. The decoded sample count must match the count in the payload header. Decode
     * failures and count mismatches become errors.
     */
    private void verifySeed(AbstractSteimTimeSeriesPayload payload) {
        // These values are need for Steim verification
        SampleRate sampleRate = payload.getSampleRate();
        int numSamples = payload.getNumSamples();
        long startTimeNanoseconds = payload.getStartTime();
        ByteArray steimData = payload.getSteimData();
        
        DataOnlySEED_1000 blockette = new DataOnlySEED_1000(10);
        // The record length is set to the length of the Steim byte data.
        blockette.setDataRecordLength(steimData.getLength());
    
        DataRecord rec = new DataRecord();
        rec.setSampleRateFactor(sampleRate.getFactor());
        rec.setSampleRateMultiplier(sampleRate.getMultiplier());
        // Nanoseconds become seconds as a double, so 1,500,000,000,500,000,000 ns becomes
        // 1,500,000,000.5 s.
        rec.setRecordStartTime(startTimeNanoseconds / 1e9);
        rec.setNumberSamples(numSamples);
        rec.addBlockette(blockette);
        rec.setDataBytes(steimData);
        try {
            rec.decodeToInt(null);
            if (rec.getIntSamples().length != payload.getNumSamples()) {
                error("Expected " + payload.getNumSamples() + ", but got " + rec.getIntSamples().length);
            }
        } catch (SeedReaderException e) {
            error(e.toString());
        }
    }


    /**
     * Prints the message at once and keeps it for the error summary and for validate's result.
     */
    private void error(String message) {
        m_out.println(message);
        m_errors.add(message);
    }

    /**
     * True only with -l and none of -d, -h, -c or -m, when the band's text lacks "log". The match
     * is case-sensitive and calls toString, so bandId must not be null.
     */
    private boolean isSkippedInLogOnlyMode(BandId bandId) {
        return m_dumpLogs && !dumpPackets() && bandId.toString().indexOf("log") == -1;
    }

    /**
     * -l, -r, -p and -alloc do not count as packet dumps, so they alone do not print segment
     * headers or summaries.
     */
    private boolean dumpPackets() {
        return m_dumpData || m_dumpSoh || m_dumpConfig || m_dumpMeta;
    }
    
    /**
     * Used by -a. It turns on every packet dump plus spans and the allocation table, but not
     * all-RDF output or Steim checks.
     */
    private void setDumpAllPackets(boolean b) {
        m_dumpData = b;
        m_dumpSoh = b;
        m_dumpLogs = b;
        m_dumpConfig = b;
        m_dumpMeta = b;
        m_dumpSpans = b;
        m_dumpAllocationTable = b;
    }


    /**
     * Set the string width to 'numChars' by truncating or adding ' ' chars to 
     * the end of the string
     * @param s the string to format
     * @param numChars the width of the result
     * @return the string padded or truncated to 'numChars' characters
     */
    private String format(String s, int numChars) {
        // Pads with spaces or cuts to exactly numChars: ("abc", 5) gives "abc  " and ("abcdef", 4)
        // gives "abcd".
        if (s.length() < numChars) {
            StringBuffer buf = new StringBuffer(s);
            char[] blanks = new char[numChars - s.length()];
            Arrays.fill(blanks, ' ');
            buf.append(blanks);
            return buf.toString();
        } else if (s.length() > numChars) {
            return s.substring(0, numChars);
        }
        return s;
    }
}
