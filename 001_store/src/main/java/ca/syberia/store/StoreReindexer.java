/*
 * Task that rebuilds a store's index for one band up to a target version, VERSION_4 unless given.
 * The command-line entry opens a store from a directory and file id and starts the task with a
 * null band. It prints progress every five seconds until the monitor reports 100%, then prints
 * success or the failure's stack trace.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.util.Log;
import ca.syberia.util.logging.ThreadedAppLog;

class StoreReindexer extends StoreTask {

    private final BandId m_band;
    private final int m_toVersion;

    public StoreReindexer(FileStore store, BandId band) {
        this(store, band, BandManager.VERSION_4);
    }

    public StoreReindexer(FileStore store, BandId band, int toVersion) {
        super("Reindexer", store, null, null);
        m_band = band;
        m_toVersion = toVersion;
    }

    @Override
    public void doTask() {
        getStore().getManager().reindex(getMonitor(), m_band, m_toVersion);
    }

    public static void main(String[] args) throws Exception {

        // Both the store directory and the file id are required; otherwise usage is printed and
        // the process exits with -1.
        if (args.length < 2) {
            showUsage();
            System.exit(-1);
        }

        String dir = args[0];
        String fileId = args[1];

        // Logging setup
        Log.installLog(new ThreadedAppLog("Reindex.log"));
        Log.setVerbosity(Log.DEBUG);

        // Now open the store

        FileStore store = new FileStore(dir, fileId);

        StoreReindexer reindexer = new StoreReindexer(store, null);

        reindexer.start();

        // The monitor may still be null just after start, so the loop waits for it and prints
        // progress only once it exists.
        while (reindexer.getMonitor() == null || reindexer.getMonitor().getPercentDone() < 100) {
            if (reindexer.getMonitor() != null) {
                System.out.println(reindexer.getMonitor().getPercentDone() + "% done.");
            }
            Thread.sleep(5000);
        }

        if (reindexer.getMonitor().isSuccessful()) {
            System.out.println("Reindex complete and Successful");
        }
        else {
            System.out.println("Reindex Failed");
            String stack = Log.appendStackTrace("", reindexer.getMonitor().getException());
            // Each '&' in the trace text becomes five spaces and a line break, so the trace prints
            // over several lines.
            System.out.println(stack.replaceAll("&", "     " + System.getProperty("line.separator")));
        }
    }

    private static void showUsage() {
        System.out.println("Store Reindexer Usage:");
        System.out.println("java -cp Store.jar ca.syberia.store.StoreReindexer <store directory> < file id>");
    }

}
