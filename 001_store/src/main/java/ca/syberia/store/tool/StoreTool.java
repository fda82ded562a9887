/*
 * Command-line tool that runs one maintenance task on a FileStore: copy into a substore over a
 * range, trim, merge another store into an output store, or reindex. main installs a threaded log,
 * logs a banner, builds a StoreToolSettings with parseArguments, checks it with isValid and passes
 * it to doTask, which picks the task method from the task code. The task methods open a FileStore
 * from a parsed StoreLocation, start the store's work and wait on waitForTaskCompletion; copy,
 * trim and merge then close the store and log the elapsed whole seconds. Argument errors surface
 * as StoreToolException, which main reports before exiting.
 */
package ca.syberia.store.tool;

import ca.syberia.store.FileStore;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.logging.ThreadedAppLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;

/**
 * Utility which performs several operations on a FileStore(s).  Its computing
 * logic is fairly simple and unsophisticated.
 * 
 */
public class StoreTool {
    
    private static final String VERSION = "1.0.2";
    private static final String COPYRIGHT = "Copyright (C) Example Instruments, Inc. 2005-2007";
    /**
     * Start and end times are parsed as milliseconds and multiplied by this, so the settings hold
     * them in nanoseconds.
     */
    private static final long NS_PER_MS = 1000000l;
    
    /**
     * Each code is the index of its name in TASKS, for example TASKS[TASK_MERGE] is "merge".
     */
    static final int TASK_COPY = 0;
    static final int TASK_TRIM = 1;
    static final int TASK_MERGE = 2;
    static final int TASK_REINDEX = 3;
    
    final static String[] TASKS = {"copy", "trim", "merge", "reindex"};
    
    
    
    /**
     * Exits with -1 on missing arguments, invalid settings or a StoreToolException; an IOException
     * from a task is not caught here and propagates out of main.
     */
    public static void main(String args[]) throws Exception  {
        
        installLog();
        writeBanner();
        
        // Checked before parsing so that an empty command line gets the usage text instead of a
        // parse error.
        if (args.length < 1) {
            showUsage();
            System.exit(-1);
        }
        
        try {
            StoreToolSettings settings = parseArguments(args);            
            if (!settings.isValid()) {
                showUsage();
                System.exit(-1);
            }
            
            StoreTool.doTask(settings);
            
        } catch (StoreToolException e) {
            // The message goes both to the installed log and to standard output, so the user sees
            // it even without reading the log file.
            Log.error("StoreTool", 1, e.getMessage());
            System.out.println(e.getMessage());
            System.exit(-1);
        }
        
    }
    
    
    
    /**
     * Runs one task synchronously; a task code outside the four constants falls through to the
     * empty default and does nothing.
     */
    protected static void doTask(StoreToolSettings settings) throws IOException {
        
        int task = settings.getTask();
        
        switch (task) {
            case StoreTool.TASK_COPY:       copy(settings);
                                            break;
            case StoreTool.TASK_TRIM:       trim(settings);
                                            break;
            case StoreTool.TASK_MERGE:      merge(settings);
                                            break;
            case StoreTool.TASK_REINDEX:    reindex(settings);
                                            break;
  
            default:
        
        }
        
    }



    /**
     * sets program configuration options from command line parameters
     * <p>
     * @param args String[] array of command line parameters
     */
    protected static StoreToolSettings parseArguments(String args[]) {
        
        // The first argument must be the task name; every later argument starting with '-' is read
        // as a one-letter option, and its value is the following argument.
        StoreToolSettings settings = new StoreToolSettings();
        
        assertArgumentExists(args, 0);
        // Rejecting an option here gives a clearer message than letting setTask see something like
        // "-i".
        if (args[0].startsWith("-"))
            throw new StoreToolException("First argument must be a task to perform: "
                                      + getAllTasks());                
        settings.setTask(args[0]);
        
        // Option values are stepped over, not consumed: they do not start with '-', so the loop
        // ignores them, which also means a value that begins with '-' would be read as an option.
        for (int i = 1; i < args.length; ++i) {
            
            if (args[i].startsWith("-")) {
            
                switch (args[i].charAt(1)) {
                
                    case 'i':       // input store directory
                                    assertArgumentExists(args, i + 1);
                                    settings.setInputLocation(args[i + 1]);
                                    break;
                                    
                    case 'o':       // output store directory
                                    assertArgumentExists(args, i + 1);
                                    settings.setOutputLocation(args[i + 1]);
                                    break;
                                    
                    case 's':       // start time
                                    settings.setStartTime(parseTime(args, i + 1));
                                    break;
                    
                    case 'e':       // end time
                                    settings.setEndTime(parseTime(args, i + 1));
                                    break;
                    
                    // Only -v takes no value; it raises the global log verbosity to DEBUG for the
                    // rest of the run.
                    case 'v':       // verbose output
                                    Log.setVerbosity(Log.DEBUG);
                                    break;
                    
                    default:        throw new StoreToolException("Unknown option: " + args[i]);
                
                }
                
            }
            
        }
        
        return settings;
        
    }

    
    
    /**
     * Builds the comma-separated task list for error messages, giving "copy, trim, merge,
     * reindex".
     */
    private static String getAllTasks() {
        StringBuffer buffer = new StringBuffer(TASKS[0]);
        for (int i = 1; i < TASKS.length; ++i) {
            buffer.append(", " + TASKS[i]);
        }
        return buffer.toString();
    }



    /**
     * Installed before anything else so the banner and all later messages reach StoreTool.log.
     */
    private static void installLog() throws IOException {
        
        ThreadedAppLog log = new ThreadedAppLog("StoreTool.log");
        Log.installLog(log);
        
    }
    
    

    /**
     * Prints the banner, then the text of usage.txt, looked up relative to this class's package; a
     * missing resource or a read failure becomes a StoreToolException.
     */
    private static void showUsage() {
        
        System.out.println(getBanner());
        URL resource = StoreTool.class.getResource("usage.txt");
        if (resource == null)
            throw new StoreToolException("StoreTool: incorrect usage");
            
        try (InputStream content = (InputStream)resource.getContent()) {
            // Reads the whole usage text, then closes the stream.
            System.out.println(new String(content.readAllBytes()));
        } catch (IOException e) {
            throw new StoreToolException("StoreTool: incorrect usage");
        }
        
    }
    

    
    // the time may span several arguments, up to the next option
    private static long parseTime(String args[], int index) {
        
        assertArgumentExists(args, index);
        String text = args[index];
        // Joins every following argument up to the next option with single spaces, so a time
        // written as a date and a clock part in two shell arguments is parsed as one string.
        for (int i = index + 1; i < args.length && !args[i].startsWith("-"); ++i) {
            text += ' ' + args[i];
        }
        
        try {
            // The parsed milliseconds become nanoseconds, so 1500 ms is stored as 1,500,000,000; a
            // ParseException is rethrown with the full joined text.
            return DateFormats.getISO8601NoZone().parseToMillis(text) * NS_PER_MS;        
        } catch (ParseException e) {
            throw new StoreToolException("Error: Invalid time format: " + text);
        }
        
    }
    
    
        
    /**
     * index is the position of the value wanted, so args[index-1] is the option it belongs to,
     * which names that option in the error.
     */
    private static void assertArgumentExists(String[] args, int index) {
        
        if (index >= args.length)
            throw new StoreToolException("Error! Missing parameters for option: "
                                      + args[index-1]);
        
    }


    
    private static void copy(StoreToolSettings settings) 
                           throws IOException, StoreToolException {
        
        long startTime = System.currentTimeMillis();
        StoreLocation outputLocation = settings.getOutputLocation();
        // Checked before the input store is opened, so a missing -o fails without touching any
        // store.
        assertOutputLocationGiven(outputLocation);
        
        StoreLocation inputLocation = settings.getInputLocation();
        // Unlike the other tasks, the input store is opened with true as its third argument.
        FileStore inputStore = new FileStore(inputLocation.getDirectory(),
                                             inputLocation.getFileId(),
                                             true);
        // The input store writes the substore itself; the tool passes the output directory, file
        // id and the range from the settings.
        inputStore.startSubstore(outputLocation.getDirectory(),
                                 outputLocation.getFileId(),
                                 settings.getRange(),
                                 null);
        // wait for task completion
        inputStore.waitForTaskCompletion(500);
        inputStore.close();
        
        // Elapsed time uses integer division, so a run of 2999 ms is reported as 2sec.
        Log.info("StoreTool", 3,
                 "Store Copy complete in "
                 + ((System.currentTimeMillis() - startTime) / 1000) + "sec");
        
    }
    
    

    /**
     * Trims the input store in place; no output location is needed.
     */
    private static void trim(StoreToolSettings settings) 
                           throws IOException, StoreToolException {   	
            
        long startTime = System.currentTimeMillis();
        StoreLocation inputLocation = settings.getInputLocation();
        FileStore inputStore = new FileStore(inputLocation.getDirectory(),
                                             inputLocation.getFileId(),
                                             false);
        inputStore.startTrim();
        inputStore.waitForTaskCompletion(500);
        inputStore.close();
        
        Log.info("StoreTool", 4,
                 "Trim complete in "
                 + ((System.currentTimeMillis() - startTime) / 1000) + "sec");        
        
    }
    
    

    /**
     * The output store is opened and drives the merge, pulling data from the input location over
     * the settings' range.
     */
    private static void merge(StoreToolSettings settings)
                           throws IOException, StoreToolException {
                
        long startTime = System.currentTimeMillis();
        StoreLocation outputLocation = settings.getOutputLocation();
        assertOutputLocationGiven(outputLocation);

        StoreLocation inputLocation = settings.getInputLocation();
        FileStore outputStore = new FileStore(outputLocation.getDirectory(),
                                              outputLocation.getFileId(),
                                              false);
        // A pending reindex on the output store is allowed to finish first, so the merge starts
        // only after that wait returns.
        if (outputStore.isReindexInProgress()) {
            Log.info("StoreTool", 15,
                     "Output Store must reindex before merge.  Please Wait...");
            outputStore.waitForTaskCompletion(500);
        }
        outputStore.startMerge(inputLocation.getDirectory(),
                               inputLocation.getFileId(),
                               settings.getRange(),
                               null);
        outputStore.waitForTaskCompletion(500);
        outputStore.close();

        Log.info("StoreTool", 5,
                 "Merge complete in " +
                 ((System.currentTimeMillis() - startTime) / 1000) + "sec");
        
    }
    

    
    /**
     * If the store already reports a reindex in progress, only a message is logged; otherwise a
     * reindex is started and waited on, and the store is closed.
     */
    private static void reindex(StoreToolSettings settings)
                              throws IOException, StoreToolException {
        
        long startTime = System.currentTimeMillis();
        StoreLocation inputLocation = settings.getInputLocation();
        FileStore inputStore = new FileStore(inputLocation.getDirectory(),
                                             inputLocation.getFileId(),
                                             false);
        if (inputStore.isReindexInProgress()) {
            Log.info("StoreTool", 10, "Store is reindexing on its own...");
        } else {
            inputStore.startReindex();
            inputStore.waitForTaskCompletion(500);
            inputStore.close();
            Log.info("StoreTool", 6,
                     "Reindex complete in "
                     + ((System.currentTimeMillis() - startTime) / 1000) + "sec");
        }

    }
    

    
    /**
     * Used by copy and merge, the tasks that write to a second store.
     */
    private static void assertOutputLocationGiven(StoreLocation outputStoreLocation) {
        if (outputStoreLocation == null) {
            throw new StoreToolException("You must specify an output "
                                                    + "directory!");
        }
    }

    
    
    private static void writeBanner() {
        Log.info("StoreTool", 0, getBanner());
    }
    
    
    
    private static String getBanner() {
        return "StoreTool version " + VERSION + ' ' + COPYRIGHT;
    }
    
}
