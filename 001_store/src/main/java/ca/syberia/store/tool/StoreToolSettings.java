/*
 * Holds the store tool's options (task, time bounds, input and output store locations) and checks
 * them against the file system when they are read. getInputLocation falls back to a "store"
 * directory and fills in a missing fileId from the first .store file it finds. getOutputLocation
 * creates a missing output directory, except for a merge, which needs an existing store. A missing
 * output fileId is taken from the input location, or for a merge from the first store in the
 * output directory. isValid resolves the input before the output, so that default can see the
 * input's fileId.
 */
package ca.syberia.store.tool;

import ca.syberia.io.MultiMappedFile;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.io.File;

class StoreToolSettings {

    static final String DEFAULT_STORE_DIRECTORY = "store";
    
    /**
     * The defaults span the whole long range, so an unset bound leaves that side open; formatTime
     * reads these values as nanoseconds.
     */
    private long m_startTime = Long.MIN_VALUE;
    private long m_endTime = Long.MAX_VALUE;
    private StoreLocation m_outputLocation = null;
    private StoreLocation m_inputLocation = null;
    /**
     * -1 until a task is set; a task set by name stores its index in StoreTool.TASKS.
     */
    private int m_task = -1;

    int getTask() {
        return m_task;
    }

    /**
     * Matches case-insensitively and stores the index of the first match; a null or unknown name
     * matches nothing and throws.
     */
    void setTask(final String task) {
        for (int i = 0; i < StoreTool.TASKS.length; i++) {
            if (StoreTool.TASKS[i].equalsIgnoreCase(task)) {
                setTask(i);
                return;
            }
        }

        throw new StoreToolException("Unknown task: " + task);
    }

    void setTask(final int task) {
        m_task = task;
    }

    TimeRange getRange() {

        // Equal bounds pass the check: start 5 and end 5 give the empty range [5, 5).
        if (m_endTime < m_startTime) {
            throw new StoreToolException("Specified End Time: " + formatTime(m_endTime)
                    + " is before specified start time: " + formatTime(m_startTime));
        }

        return new InclusiveExclusiveTimeRange(m_startTime, m_endTime);
    }

    private String formatTime(final long nanos) {
        return DateFormats.getISO8601WithMillis().formatNanos(nanos);
    }

    /**
     * The first call may install the default "store" directory as input; if no input location
     * resolves a StoreToolException is thrown, else the assert checks it and the second call
     * returns the now-set location.
     */
    StoreLocation getInputLocation() {
        // A location set by the user is returned here unchecked, so the assert below is its first
        // validation; the default location was already checked while it was installed.
        if (getInputLocation(true) == null) {
            throw new StoreToolException("No input store given, and none found in directory: " + DEFAULT_STORE_DIRECTORY);
        }
        assertInputLocation();
        return getInputLocation(true);
    }

    /**
     * With create set, installs the default "store" location but keeps it only if the directory
     * exists and holds a readable volume; otherwise it resets to null so a later call tries again.
     * Without create, it only returns the current value.
     */
    private StoreLocation getInputLocation(final boolean create) {

        if (m_inputLocation == null && create) {
            // The null fileId makes assertInputVolume pick the first .store file in the directory
            // and record its id.
            m_inputLocation = new StoreLocation(DEFAULT_STORE_DIRECTORY, null);
            try {
                assertInputLocation();
            }
            catch (StoreToolException e) {
                m_inputLocation = null;
            }
        }

        return m_inputLocation;
    }

    /**
     * Returns null when no output was given; otherwise every call runs the checks again, which may
     * create the directory or set the fileId.
     */
    StoreLocation getOutputLocation() {
        if (m_outputLocation != null)
            assertOutputLocation();
        return m_outputLocation;
    }

    void setEndTime(final long endTime) {
        m_endTime = endTime;
    }

    void setStartTime(final long startTime) {
        m_startTime = startTime;
    }

    void setInputLocation(final String location) {
        m_inputLocation = new StoreLocation(location);
    }

    private void assertInputLocation() {
        final File inputDir = assertInputDirectory();
        assertInputVolume(inputDir);
    }

    private void assertInputVolume(final File inputDir) {
        final String fileId = m_inputLocation.getFileId();
        File aVolume = null;
        // With no fileId, any .store file in the directory is taken and its id is written back
        // into the location; with a fileId, the name of volume 1 is built from it.
        if (fileId == null) {
            aVolume = getStoreFileFromDirectory(inputDir);
            if (aVolume != null) {
                m_inputLocation.setFileId(MultiMappedFile.getFileId(aVolume.getName()));
            }
        }
        else {
            aVolume = new File(inputDir, MultiMappedFile.getFileName(fileId, ".store", 1));
        }

        if (aVolume == null || !aVolume.canRead()) {
            throw new StoreToolException("Input Store with fileId: " + fileId + " does not exist in "
                    + inputDir.getAbsolutePath());
        }
    }

    /**
     * Returns the first .store entry in listing order, which File.listFiles does not fix, or null
     * if there is none.
     */
    private File getStoreFileFromDirectory(final File dir) {
        File volume1 = null;
        final File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            final String filename = files[i].getName();
            if (filename.endsWith(".store")) {
                volume1 = files[i];
                break;
            }
        }
        return volume1;
    }

    private File assertInputDirectory() {
        final File inputDir = new File(m_inputLocation.getDirectory());
        if (!inputDir.isDirectory()) {
            throw new StoreToolException("Input Directory: " + inputDir.getName() + " does not exist!");
        }
        return inputDir;
    }

    void setOutputLocation(final String location) {
        m_outputLocation = new StoreLocation(location);
    }

    private void assertOutputLocation() {
        final File outputDir = new File(m_outputLocation.getDirectory());

        // A directory created here is new, so no store can already exist in it and the fileId
        // checks are skipped; a merge needs an existing store, so its directory is not created.
        if (!outputDir.exists()) {
            if (getTask() == StoreTool.TASK_MERGE) {
                throw new StoreToolException("Store to merge into: " + m_outputLocation.getDirectory() + " does not exist!");
            }
            Log.info(this, 2, "Creating output directory: " + outputDir.getAbsolutePath());
            outputDir.mkdirs();
        }
        else {

            // check that outputFileId is non-existent or appropriate for task
            String fileId = m_outputLocation.getFileId();
            // An output without a fileId gets a default, which is written back so later calls skip
            // this step.
            if (fileId == null) {
                fileId = getDefaultOutputFileId(outputDir);
                m_outputLocation.setFileId(fileId);
            }

            // The fileId stays null when nothing supplies it, for example when the input location
            // is not yet resolved; the existence checks are then skipped.
            if (fileId != null) {
                final boolean storeExists = doesStoreExist(outputDir, fileId);
                // a merge goes into an existing store
                if (getTask() == StoreTool.TASK_MERGE) {
                    if (!storeExists) {
                        throw new StoreToolException("Store to merge into: " + m_outputLocation.getDirectory() + ":"
                                + fileId + " does not exist!");
                    }
                }
                else {
                    if (storeExists) {
                        throw new StoreToolException("Output Store: " + m_outputLocation.getDirectory() + ":" + fileId
                                + " already exists!");
                    }
                }
            }
        }
    }

    private boolean doesStoreExist(final File dir, final String fileId) {
        final File files[] = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            // Any volume of the store counts, "fileId.store" or "fileId-1.store".
            if (files[i].getName().endsWith(".store")
                    && MultiMappedFile.getFileId(files[i].getName()).equals(fileId)) {
                return true;
            }
        }
        return false;
    }

    private String getDefaultOutputFileId(final File outputDir) {
        // For a merge the first .store file in the output directory names the store to merge into.
        if (getTask() == StoreTool.TASK_MERGE) {
            final File volume1 = getStoreFileFromDirectory(outputDir);
            if (volume1 == null) {
                throw new StoreToolException("Store to merge into: " + m_outputLocation.getDirectory() + " does not exist!");
            }
            return MultiMappedFile.getFileId(volume1.getName());
        }
        else {
            // The false flag stops the default input directory from being installed from here; the
            // output only copies a fileId that the input side has already resolved.
            final StoreLocation location = getInputLocation(false);
            String fileId = null;
            if (location != null) {
                fileId = location.getFileId();
                m_outputLocation.setFileId(fileId);
            }
            return fileId;
        }
    }

    /**
     * Returns false when copy or merge has no output location, or when an unexpected exception
     * occurs; a StoreToolException raised by the checks reaches the caller.
     */
    protected boolean isValid() throws StoreToolException {
        try {
            if (getInputLocation() == null) {
                return false;
            }
            // copy and merge need a valid time range and an output location
            if (getTask() == StoreTool.TASK_COPY || getTask() == StoreTool.TASK_MERGE) {
                getRange(); // throws if the end time is before the start time
                if (getOutputLocation() != null) {
                    return true;
                }
                return false;
            }
            return true;
        } catch (StoreToolException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure during the checks is logged and reported as invalid settings
            // rather than passed on.
            Log.warning(this, 10, "Could not validate settings", e);
            return false;
        }
    }
}
