package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerances;
import ca.syberia.io.MultiMappedFile;
import ca.syberia.io.SegmentAllocationException;
import ca.syberia.io.SegmentAllocator;
import ca.syberia.io.ThreadedRandomAccessFile;
import ca.syberia.io.VolumeFileOutputStream;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.one.PayloadOneFactory;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.range.AvailabilitySummary;
import ca.syberia.range.IntRangeList;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.rdf.schema.units.Units;
import ca.syberia.store.exception.InvalidSettingsException;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.ReadOnlyStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.file.FileFactory;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.store.handler.StoreNPPacketHandler;
import ca.syberia.store.handler.availability.PacketGapsProcessor;
import ca.syberia.store.listener.PacketAddFailedNotification;
import ca.syberia.store.listener.PacketAddedNotification;
import ca.syberia.store.listener.StoreListener;
import ca.syberia.store.listener.StoreNotifier;
import ca.syberia.util.Bytes;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.PlatformHelper;
import ca.syberia.util.files.FileHelper;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.util.progress.ProgressMonitorEventObserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of the Store interface that keeps packets of data on disk in segmented
 * volume files, managed by a {@link BandManager}.
 *
 */
public class FileStore extends AbstractRetrievalStore implements Store {
    public static final String FILE_EXTENSION = ".store";

    private static final String DEFAULT_FILE_PREFIX = "NmxVolume";
    static final long DEFAULT_STORE_SIZE = Bytes.gigabytesToBytes(10);
    static final long DEFAULT_VOLUME_SIZE = Bytes.gigabytesToBytes(1);
    static final long DEFAULT_SEGMENT_SIZE = Bytes.megabytesToBytes(1);
    public static final boolean DO_AUTO_FILE_SYNC = PlatformHelper.isGcj();

    private static final String TASK_REINDEX = "Reindex";
    private static final String TASK_MERGE = "Merge";
    private static final String TASK_SUBSTORE = "SubStore";
    private static final String TASK_RESIZE = "Resize";
    private static final String TASK_TRIM = "Trim";
    private static final String TASK_DOWNLOAD = "Download";

    private static final String ERROR_REOPENING_STORE = "Error reopening Store";

    private boolean m_isReadOnly;
    private String m_filePrefix;
    private File m_storeDirectory;
    private final FileFactory m_fileFactory;
    private ThreadedRandomAccessFile m_file;
    private SegmentAllocator m_allocator;
    private BandManager m_manager;
    private final StoreServices m_services;

    private long m_totalPacketsPut = 0;
    private long m_totalPacketsDeleted = 0;

    private ProgressMonitor m_taskMonitor = null;

    private final Object m_handlerLock = new Object();


    private static final String AVAILABLE_SEQUENCES_MESSAGE = "Could not get available sequences for ";
    private static final String AVAILABLE_TIMES_MESSAGE = "Could not get available times for ";
    private static final String AVAILABLE_SUMMARY_MESSAGE = "Could not get available summary for ";
    private static final String AVAILABLE_POSITIONS_MESSAGE = "Could not get available positions";

    private static final String GET_OLDEST_LIVE_PACKET_ERROR_MESSAGE = "Could not get oldest live packet time for ";

    /**
     * Construct a store on the specified directory with the specified file prefix.  Store storage size,
     * volume size and segment size default to fixed values.  Returns opened store.
     *
     * This constructor will open an existing store or will create a new one.
     *
     * @param directory directory in which the Store lives
     * @param filePrefix file prefix of the Store
     * @throws IOException If the Store for this directory cannot be opened or created.
     * @throws StoreException If the directory does not exist.
     * @throws SegmentAllocationException if a Segment exception occurs while loading or creating the Store
     */
    public FileStore(String directory, String filePrefix)
            throws IOException, StoreException, SegmentAllocationException {
        this(directory, filePrefix, FileFactory.DEFAULT);
    }

    public FileStore(String directory, String filePrefix, FileFactory fileFactory)
        throws IOException, StoreException, SegmentAllocationException {
        this(directory, filePrefix, DEFAULT_STORE_SIZE, DEFAULT_VOLUME_SIZE, DEFAULT_SEGMENT_SIZE, fileFactory);
    }

    /**
     * Construct a store on the specified directory with the specified file prefix.  Store storage size,
     * volume size and segment size default to fixed values.
     *
     * @param directory directory in which the Store lives
     * @param filePrefix file prefix of the Store
     * @param isReadOnly <code>true</code> if the Store cannot be modified
     * @throws IOException If the Store for this directory cannot be opened or created.
     * @throws StoreException If the directory does not exist.
     * @throws SegmentAllocationException if a Segment exception occurs while loading or creating the Store
     */
    public FileStore(String directory, String filePrefix, boolean isReadOnly)
            throws IOException, StoreException, SegmentAllocationException {
        this(directory, filePrefix, isReadOnly, FileFactory.DEFAULT);
    }

    public FileStore(String directory, String filePrefix, boolean isReadOnly, FileFactory fileFactory)
        throws IOException, StoreException, SegmentAllocationException {
        this(directory, filePrefix, DEFAULT_STORE_SIZE, DEFAULT_VOLUME_SIZE, DEFAULT_SEGMENT_SIZE, isReadOnly,
             fileFactory);
    }

    /**
     * Construct a store on the specified directory with the specified file prefix.  Store storage size,
     * volume size and segment size are specified.  Returns opened store.
     *
     * The store and volume sizes are only used when a new Store is created.
     *
     * This constructor will open an existing store or will create a new one.
     *
     * @param directory directory in which the Store lives
     * @param filePrefix file prefix of the Store
     * @param storeSize maximum size of the entire Store
     * @param volumeSize maximum size of just one volume by default
     * @param segmentSize file size of each Segment in the Store
     * @throws IOException If the Store for this directory cannot be opened or created.
     * @throws StoreException If the directory does not exist.
     * @throws SegmentAllocationException if a Segment exception occurs while loading or creating the Store
     */
    public FileStore(String directory, String filePrefix, long storeSize, long volumeSize, long segmentSize)
            throws IOException, StoreException, SegmentAllocationException {
        this(directory, filePrefix, storeSize, volumeSize, segmentSize, FileFactory.DEFAULT);
    }

    public FileStore(String directory, String filePrefix, long storeSize, long volumeSize, long segmentSize,
                     FileFactory fileFactory)
            throws IOException, StoreException, SegmentAllocationException {
        this(directory, filePrefix, storeSize, volumeSize, segmentSize, false, fileFactory);
    }

    /**
     * Construct a store on the specified directory with the specified file prefix.  Store storage size,
     * volume size and segment size are specified.  Store can be specified read-only.
     *
     * @param directory directory in which the Store lives
     * @param filePrefix file prefix of the Store
     * @param storeSize maximum size of the entire Store
     * @param volumeSize maximum size of just one volume by default
     * @param segmentSize file size of each Segment in the Store
     * @param isReadOnly <code>true</code> if the Store cannot be modified
     * @throws IOException If the Store for this directory cannot be opened or created.
     * @throws StoreException If the directory does not exist.
     * @throws SegmentAllocationException if a Segment exception occurs while loading or creating the Store
     */
    public FileStore(String directory, String filePrefix, long storeSize, long volumeSize, long segmentSize,
                     boolean isReadOnly)
            throws IOException, StoreException, SegmentAllocationException {
        this(directory, filePrefix, storeSize, volumeSize, segmentSize, isReadOnly, FileFactory.DEFAULT);
    }

    public FileStore(String directory, String filePrefix, long storeSize, long volumeSize, long segmentSize,
                     boolean isReadOnly, FileFactory fileFactory)
            throws IOException, StoreException, SegmentAllocationException {
        this(new ProgressMonitor("Open Store"), directory, filePrefix, storeSize, volumeSize, segmentSize, isReadOnly,
             fileFactory);
    }

    /**
     * Construct a store on the specified directory with the specified file prefix.  Store storage size,
     * volume size and segment size are specified.  Returns opened store.
     *
     * The store and volume sizes are only used when a new Store is created.
     *
     * This constructor will open an existing store or will create a new one.
     *
     * @param monitor a ProgressMonitor to keep track of the status of store initialization
     * @param directory directory in which the Store lives
     * @param filePrefix file prefix of the Store
     * @param storeSize maximum size of the entire Store
     * @param volumeSize maximum size of just one volume by default
     * @param segmentSize file size of each Segment in the Store
     * @param isReadOnly <code>true</code> if the Store cannot be modified
     * @throws IOException If the Store for this directory cannot be opened or created.
     * @throws StoreException If the directory does not exist.
     * @throws SegmentAllocationException if a Segment exception occurs while loading or creating the Store
     */
    public FileStore(ProgressMonitor monitor, String directory, String filePrefix, long storeSize, long volumeSize,
                     long segmentSize, boolean isReadOnly)
            throws IOException, StoreException, SegmentAllocationException {
        this(monitor, directory, filePrefix, storeSize, volumeSize, segmentSize, isReadOnly, FileFactory.DEFAULT);
    }

    public FileStore(ProgressMonitor monitor, String directory, String filePrefix, long storeSize, long volumeSize,
                     long segmentSize, boolean isReadOnly, FileFactory fileFactory)
            throws IOException, StoreException, SegmentAllocationException {
        m_fileFactory = fileFactory;
        m_services = new StoreServices(new StoreStatistics(this));
        init(monitor, directory, filePrefix, storeSize, volumeSize, segmentSize, isReadOnly);
    }

    FileStore(ProgressMonitor monitor, String directory, String filePrefix, long storeSize, long volumeSize,
               long segmentSize, boolean isReadOnly, boolean enablePosition, FileFactory fileFactory)
            throws IOException, StoreException, SegmentAllocationException {
        m_fileFactory = fileFactory;
        m_services = new StoreServices(new StoreStatistics(this));
        m_services.setPositionIndexSupported(enablePosition);
        init(monitor, directory, filePrefix, storeSize, volumeSize, segmentSize, isReadOnly);
    }

    public boolean isFull() {
        return getAllocator().getNumFreeSegments() == 0;
    }

    public boolean isWrapping() {
        return getManager().isWrapping();
    }

    /**
     * A FileStore is always local.
     *
     * @return true
     */
    public boolean isLocal() {
        return true;
    }

    /**
     * Resets counters and the closed/paused flags on every call, because reopen() runs this same
     * method on an already constructed instance.
     */
    private synchronized void init(ProgressMonitor monitor, String directoryName, String filePrefix, long storeSize,
                                   long volumeSize, long segmentSize, boolean isReadOnly)
            throws IOException, StoreException, SegmentAllocationException {
        m_services.getClusterCache().clear();
        getActivityMonitor().addProgressMonitorToObserver(monitor);
        m_totalPacketsPut = 0;
        m_totalPacketsDeleted = 0;
        getServices().setClosed(false);
        getServices().setPaused(false);
        Log.verbose(this, 2, "Initializing Store...");
        m_isReadOnly = isReadOnly;
        m_filePrefix = filePrefix;
        final File directory = new File(directoryName);
        // A null prefix selects the default prefix, and any default-prefixed files lacking the
        // ".store" extension are renamed first so the lookup below finds them.
        if(m_filePrefix == null) {
            m_filePrefix = DEFAULT_FILE_PREFIX;
            addNmxExtensions(directory);
        }

        // Touches both payload factory singletons before any volume is read, so they exist before
        // the allocator and band manager start decoding stored packets.
        PayloadOneFactory.instance();
        PayloadTwoFactory.instance();

        final String[] storeFileNames = MultiMappedFile.getExistingFileNames(directory.getAbsolutePath(), m_filePrefix, FILE_EXTENSION);
        // A null or empty list of matching files means no Store exists yet, and a new one is
        // created below.
        final boolean storeExists = storeFileNames != null && storeFileNames.length > 0;

        ThreadedRandomAccessFile file = null;
        try {
            // A read-only Store can only be opened, never created, since creating one means writing
            // new volume files.
            if(!storeExists && isReadOnly)
                throw new InvalidSettingsException("Cannot create read-only Store");

            if(storeExists) {
                if(Log.isVerbose())
                    Log.verbose(this, 72, "Opening Store:" + directory + " " + filePrefix + " (" + getFileFactory().getClass() + ")");

                // The monitor moves to 1% once the files are open. Allocator loading then fills up
                // to 50%, and the BandManager gets the next 48%.
                file = getFileFactory().open(directory, storeFileNames, isReadOnly);
                monitor.setPercentDone(this, 1);
                try {
                    setAllocator(new SegmentAllocator(file, BandManager.getSegmentValidator(),
                            new ProgressMonitor(monitor, 49.0f, false)));
                    Log.info(this, 3, "Existing Store opened in: " + directory + ":" + m_filePrefix);
                } catch (SegmentAllocationException e) {
                    Log.error(this, 212, "Could not load Segment Allocator.  Creating new one...", e);
                    setAllocator(new SegmentAllocator(file, (int) segmentSize, BandManager.getSegmentValidator()));
                    Log.info(this, 213, "Existing Store opened with new allocator in: " + directory +
                            ":" + m_filePrefix + " with fresh Allocation Table");
                    if(getAllocator().getSegmentSize() != segmentSize)
                        Log.warning(this, 3, "Specified segment size (" + segmentSize + " bytes) ignored.  Already set to: " +
                                getAllocator().getSegmentSize() + " bytes");
                }
            } else {
                Log.info(this, 72, "Creating Store:" + directory + " " + filePrefix);
                file = createStoreFile(directory, m_filePrefix, storeSize, volumeSize);
                setAllocator(new SegmentAllocator(file, (int) segmentSize, BandManager.getSegmentValidator()));
            }
            // Opening or creating the file and allocator accounts for the first 50% of the
            // monitor.
            monitor.setPercentDone(this, 50);
            setFile(file);
            setStoreDirectory(directory);
            if(Log.isVerbose()) {
                Log.verbose(this, 73, "Opened Store:" + directory + " " + filePrefix +
                        " Size: " + file.getLength() + " volumeSize: " +
                        new File(file.getVolumeFileNames()[0]).length() +
                        " segmentSize: " + getAllocator().getSegmentSize());
            }

            setManager(new BandManager(new ProgressMonitor(monitor, 48.0f, false),
                    getAllocator(), m_services, storeExists, isReadOnly));
            // A BandManager that was not closed properly needs a full reindex, which writes to the
            // Store, so a read-only Store fails instead.
            if(!getManager().verifyClosure()) {
                if(isReadOnly)
                    throw new ReadOnlyStoreException("Cannot open Store because it was not closed properly, and is read-only",
                            "Not closed properly");
                Log.warning(this, 6, "BandManager was not closed properly.  Fixing entire Store...");
                final ProgressMonitor reindexMonitor = new ProgressMonitor("Reindex on Open");
                // The reindex runs under its own monitor, so its progress only touches the
                // caller's monitor to show activity. It does not mark that monitor done.
                reindexMonitor.addObserver(new ProgressMonitorEventObserver() {
                    public void progressMade() {
                        monitor.touch();
                    }

                    public void complete() {
                        monitor.touch();
                    }
                });
                getManager().startReindex(reindexMonitor);
            } else if(!monitor.isDone())
                monitor.setDone(this);
            m_manager.setOpenReadOnly(m_isReadOnly);
            Log.verbose(this, 5,"Store initialization complete");
        } catch (StoreException | IOException | SegmentAllocationException e) {
            if(file != null)
                file.close();
            throw e;
        } finally {
            getActivityMonitor().removeProgressMonitorFromObserver(monitor);
        }
    }

    private void addNmxExtensions(File directory) {
        // Matches default-prefixed names that do not already end in ".store". For example,
        // "NmxVolume0" is renamed to "NmxVolume0.store".
        final String[] filenames = directory.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(DEFAULT_FILE_PREFIX) &&
                        !name.endsWith(FILE_EXTENSION) && dir.exists();
            }
        });
        // directory.list returns null when the directory does not exist or cannot be read, and
        // that case is a silent no-op.
        if(filenames == null || filenames.length < 1)
            return;

        for (final String filename : filenames) {
            final File file = new File(directory, filename);
            final boolean success = file.renameTo(new File(directory, filename + FILE_EXTENSION));
            if(!success)
                Log.warning(this, 52, "Could not add .nmx extension to file: " + filename);
        }
    }

    private ThreadedRandomAccessFile createStoreFile(File directory, String fileId, long storeSize, long volumeSize)
            throws IOException {
        // Stays -1 if the space query throws, so the check below reports the failure and keeps the
        // cause.
        long totalDiskSpace = -1;
        if(!directory.exists())
            throw new NoStoreException("Directory: '" + directory.getAbsolutePath() + "' does not exist --", "No Store Directory");
        Exception exception = null;
        try {
            totalDiskSpace = FileHelper.getTotalSpace(directory.getAbsolutePath());
        } catch(Exception e) {
            exception = e;
        }

        if(totalDiskSpace < 0)
            throw new NoStoreException("Could not determine total disk space", "Bad Total Space", exception);

        // Only total disk capacity is compared with storeSize, not free space.
        if(totalDiskSpace < storeSize)
            throw new NoStoreException("Not enough total disk space.  Have " + getByteNameString(totalDiskSpace) +
                    ", but Store configured for " + getByteNameString(storeSize), "No Space");

        return constructStoreFile(directory, fileId, storeSize, volumeSize);
    }

    /**
     * Overridable hook that creates the volume files once the directory and space checks have
     * passed.
     */
    protected ThreadedRandomAccessFile constructStoreFile(File directory, String fileId, long storeSize,
                                                       long volumeSize) throws IOException {
        return getFileFactory().create(directory, fileId, storeSize, volumeSize);
    }

    public static String getByteNameString(long bytes) {
        return Units.getBestUnitsString(NmxNumber.get(bytes), PredefinedTokens.NMX_UNIT_BYTES, 3);
    }

    public String getStoreId() {
        return getStoreId(getFile().getFileId(), getStoreDirectory());
    }

    public long getCreationTime() {
        return getFile().getCreationTime();
    }

    public synchronized void delete() throws StoreException, IOException {
        if(!isClosed()) {
            final String msg = "Trying to delete an open Store";
            Log.error(this, 3, msg);
            throw new StoreException(msg);
        }
        getFile().delete();
    }

    /**
     * Determines whether or not a Store exists in a given directory with a given fileId.
     *
     * @param directory the directory
     * @param fileId fileId of the Store
     * @return <code>true</code> if the Store exists
     */
    public static boolean exists(String directory, String fileId)
    {
        // A null fileId means the default prefix, as in init().
        if(fileId == null)
            fileId = FileStore.DEFAULT_FILE_PREFIX;
        return MultiMappedFile.fileExists(directory, fileId, FILE_EXTENSION);
    }

    /**
     * Returns the name of the file as it exists on disk for a fileId and file index.
     *
     * @param fileId fileId of the Store
     * @param fileIndex current index of the Store
     * @return filename of the Store file on disk
     */
    public static String getFileName(String fileId, int fileIndex)
    {
        return MultiMappedFile.getFileName(fileId, FILE_EXTENSION, fileIndex);
    }

    /**
     * Returns the storeId for a fileId and file directory.  Store objects created on
     * the same fileId and directory return the same storeId.
     *
     * @param fileId fileId of the Store
     * @param storeDirectory directory of the Store
     * @return storeId unique to a fileId and directory
     */
    public static String getStoreId(String fileId, String storeDirectory) {
        // For example, directory "/data" and fileId "NmxVolume" give "/data/NmxVolume" on a system
        // using '/'.
        return storeDirectory + File.separatorChar + fileId;
    }

    /**
     * Attempts to extract the fileId from a Store filename.  This can be used when
     * it's not possible to use lists of files to generate a storeId.
     *
     * @param filename name of the Store file
     * @return fileId parsed from the filename
     */
    public static String getFileIdFromFilename(String filename)
    {
        return NmxInstrumentId.parseId(filename).getString();
    }


    /**
     * Attempts to delete a Store based on its fileId.
     *
     * @param directory directory of the Store
     * @param fileId the fileId of the Store
     */
    public static void deleteStore(String directory, String fileId)
    {
        MultiMappedFile.delete(directory, fileId == null ? DEFAULT_FILE_PREFIX : fileId, FILE_EXTENSION);
    }

    /**
     * Gets the default volume size of this Store in bytes.
     *
     * @return volume size in bytes
     */
    public long getVolumeSize() {
        return getFile().getVolumeSize();
    }

    public void setMaximumClusterSizeToCache(long maxSizeOfClustersToCache) {
        m_services.getClusterCache().setMaxSizeOfClustersToCache(maxSizeOfClustersToCache);
    }

    public long getSize() {
        return getFile().getLength();
    }

    /**
     * After the file length changes, the allocator recounts its segments so the totals match the
     * new size.
     */
    void setSize(long newSize, long volumeSize) throws IOException, SegmentAllocationException{
        getFile().setLength(newSize, volumeSize);
        getAllocator().resetNumSegments();
    }

    /**
     * Determine the percentage of the Store that is in use.  If there are no available segments in
     * a Store, that Store is assumed full and 100.0f is returned.  Otherwise, the used space is
     * returned, but no less than 0.1% (for readability).
     *
     * @return float of used Store space
     */
    public float percentUsed() {
        final int totalNumSegments = getAllocator().getNumSegments();
        final int numFreeSegments = getAllocator().getNumFreeSegments();
        // Reports 100% both when no segments exist and when none are free.
        if(totalNumSegments == 0 || numFreeSegments == 0)
            return 100.0f;
        // For example, 1000 segments with 250 free gives 75.0.
        float percentUsed = (totalNumSegments - numFreeSegments) * 100.0f / totalNumSegments;
        // Any nonzero usage below 0.1% is rounded up to 0.1 so a barely used Store does not show
        // as empty.
        if((percentUsed > 0.0f) && (percentUsed < 0.1f))
            percentUsed = 0.1f;
        return percentUsed;
    }

    public int getCurrentVersion() {
        return getManager().getCurrentVersion();
    }

    public long getSpaceUsed() {
        final int totalNumSegments = getAllocator().getNumSegments();
        final int numFreeSegments = getAllocator().getNumFreeSegments();
        // Cast to long before multiplying, so that many segments times the segment size cannot
        // overflow int.
        return (long) (totalNumSegments - numFreeSegments) * getAllocator().getSegmentSize();
    }

    public float percentUsed(BandId bandId) throws StoreException {
        verifyReady();
        final int numUsedSegments = getNumUsedSegments();
        if(numUsedSegments == 0)
            return 0.0f;
        // This is the band's share of used segments, not of the whole Store. For example, a band
        // using 10 of 40 used segments gives 25.0.
        float percentUsed = 100.0f * getManager().getNumUsedSegments(bandId) / numUsedSegments;
        if((percentUsed > 0.0f) && (percentUsed < 0.1f))
            percentUsed = 0.1f;
        return percentUsed;
    }

    public long getSpaceUsed(BandId bandId) throws StoreException {
        verifyReady();
        final int numUsedSegments = getNumUsedSegments();
        if(numUsedSegments == 0)
            return 0;

        return (long) getManager().getNumUsedSegments(bandId) * getAllocator().getSegmentSize();
    }

    public long getEstimatedTimeRemaining() throws StoreException, IOException {
        try {
            return getManager().getEstimatedTimeRemaining();
        } catch(SegmentAllocationException e) {
            throw new StoreException(e);
        }
    }

    long getAverageTimeStored(BandFilter filter) throws StoreException {
        long totalTime = 0;
        int numBands = 0;
        final Set<BandId> bands = getBandIds();
        for(BandId band : bands) {
            if(filter.accept(band)) {
                totalTime += getTimeStored(band);
                numBands++;
            }
        }
        // Returns 0 when no band passes the filter, which avoids dividing by zero.
        return numBands == 0 ? 0 : totalTime / numBands;
    }

    public long getAverageMinutesPerBand() throws StoreException {
        return getAverageMinutesPerBand(new AllBandFilter());
    }

    public long getAverageMinutesPerBand(BandFilter filter) throws StoreException {
        // Stored times are in nanoseconds, so this divides by 60e9. For example, 120,000,000,000
        // ns gives 2 minutes.
        return getAverageTimeStored(filter)/(60 * 1000000000L);
    }

    private long getTimeStored(BandId band) throws StoreException {
        try {
            return getManager().getTimeStored(band);
        } catch(IOException e) {
            throw new StoreException("Could not calculate time stored for " + band, e);
        }
    }

    public int getNumUsedSegments() {
        return getAllocator().getNumSegments() - getAllocator().getNumFreeSegments();
    }

    public String getStoreDirectory() {
        return m_storeDirectory.getAbsolutePath();
    }

    final void setStoreDirectory(File storeDirectory) {
        m_storeDirectory = storeDirectory;
    }

    public String getFilePrefix() {
        return m_filePrefix;
    }

    ThreadedRandomAccessFile getFile() {
        return m_file;
    }

    private void setFile(ThreadedRandomAccessFile file) {
        m_file = file;
    }

    final SegmentAllocator getAllocator() {
        return m_allocator;
    }

    private void setAllocator(SegmentAllocator allocator) {
        m_allocator = allocator;
    }

    BandManager getManager() {
        return m_manager;
    }

    public void clearCache() throws StoreException, IOException, SegmentAllocationException {
        getManager().clearCache();
    }

    private void setManager(BandManager manager) {
        m_services.setSpace(manager);
        m_services.setPositionIndexSupported(manager.isPositionIndex());
        m_manager = manager;
    }

    StoreServices getServices() {
        return m_services;
    }

    public boolean isClosed() {
        return getServices().isClosed();
    }
    
    public boolean isPaused() {
        return getServices().isPaused();
    }

    public int getNumberOfPackets() throws StoreException {
        verifyReady();
        return getManager().getNumberOfPackets();
    }

    public int getNumberOfPackets(BandId band) throws StoreException {
        verifyReady();
        return getManager().getNumberOfPackets(band);
    }

    public TimeRange getOverallAvailableTime(BandId band) throws StoreException {
        return getManager().getOverallAvailableTime(band);
    }

    public long getOverallAvailableStartTime(BandId band) throws StoreException {
        return getManager().getOverallAvailableStartTime(band);
    }

    public IntRangeList getAvailableSequencesClone(BandId band) throws StoreException,
            TooManyGapsInStoreException {
        final IntRangeList availableSeqs = getAvailableSequences(band);
        if(availableSeqs == null)
            return new IntRangeList();

        // Copies under the list's own lock, so a concurrent update cannot be seen half done.
        final IntRangeList list;
        synchronized(availableSeqs) {
            list = new IntRangeList(availableSeqs);
        }
        return list;
    }

    /**
     * An IOException is logged and turned into an empty list, so callers cannot tell a read
     * failure from no data.
     */
    protected IntRangeList getAvailableSequences(BandId band) throws StoreException, TooManyGapsInStoreException {
        verifyReady();
        try {
            return getManager().getAvailableSequences(band);
        } catch (IOException e) {
            Log.error(this, 85, AVAILABLE_SEQUENCES_MESSAGE + band, e);
            return new IntRangeList(0);
        }
    }

    public <V> V processPacketGaps(BandId band, PacketGapsProcessor<V> processor) {
        return super.processPacketGaps(band, processor);
    }

    public List<PacketRange> getAvailableRanges(BandId band, TimeRange time)
            throws StoreException, TooManyGapsInStoreException {
        // A null or undefined time means the whole band, and a copy of the full range list is
        // returned.
        if ((time == null) || time.isUndefined())
            return getAvailableRanges(band).getListClone();

        verifyReady();
        try {
            return getManager().getAvailableRanges(band, time);
        } catch(SegmentAllocationException e) {
            Log.warning(this, 78, AVAILABLE_TIMES_MESSAGE + band + " " + time, e);
            return Collections.emptyList();
        } catch (IOException e) {
            Log.warning(this, 79, AVAILABLE_TIMES_MESSAGE + band + " " + time, e);
            return Collections.emptyList();
        }
    }

    protected PacketRangeList<PacketRange> getAvailableRanges(BandId band)
            throws StoreException, TooManyGapsInStoreException {
        verifyReady();
        try {
            return getManager().getAvailableRanges(band);
        } catch (IOException e) {
            Log.warning(this, 79, AVAILABLE_TIMES_MESSAGE + band, e);
            return new PacketRangeList<PacketRange>();
        }
    }

    public TimeRangeList getAvailableTimesClone(BandId band) throws StoreException,
            TooManyGapsInStoreException {
        final TimeRangeList availableTimes = getAvailableTimes(band);
        if(availableTimes == null)
            return new TimeRangeList(0);

        return new TimeRangeList(availableTimes);
    }

    public AvailabilitySummary getAvailabilitySummary(BandId band,
            AvailabilitySummary.AvailabilitySummaryParameters parameters) {
        verifyReady();
        try {
            return getManager().getAvailabilitySummary(band, parameters);
        } catch (IOException e) {
            Log.warning(this, 87, AVAILABLE_SUMMARY_MESSAGE + band,  e);
            return AvailabilitySummary.EMPTY_SUMMARY;
        }
    }


    public boolean isPositionIndexSupported() {
        return getManager().isPositionIndex();
    }

    public Map<BandId, PositionTimeRangeList> getAvailablePositions(Set<BandId> bandIds, TimeRangeList timeRanges, PositionTimeRangeListTolerances tolerances)
            throws IOException {
        try {
            return getManager().getAvailablePositions(bandIds, timeRanges, tolerances);
        } catch (StoreException e) {
            Log.warning(this, 83, AVAILABLE_POSITIONS_MESSAGE, e);
            return Collections.emptyMap();
        } catch (SegmentAllocationException e) {
            Log.warning(this, 84, AVAILABLE_POSITIONS_MESSAGE, e);
            return Collections.emptyMap();
        }
    }

    /**
     * Get the time of the oldest packet in the Store for the specified {@link BandId}.
     *
     * @param band BandId of packets
     * @return time of the oldest packet for band
     * @throws StoreException if the oldest packet time could not be retrieved
     */
    public final long getOldestLivePacketTime(BandId band) throws StoreException {
        verifyReady();
        try {
            return getManager().getOldestLivePacketTime(band);
        } catch (IOException e) {
            final String message = GET_OLDEST_LIVE_PACKET_ERROR_MESSAGE + band;
            Log.warning(this, 81, message, e);
            throw new StoreException(message, e);
        } catch (SegmentAllocationException e) {
            final String message = GET_OLDEST_LIVE_PACKET_ERROR_MESSAGE + band;
            Log.warning(this, 82, message, e);
            throw new StoreException(message, e);
        }
    }

    public long getOldestLivePacketTime(ProgressMonitor monitor, BandId band) throws StoreException {
        if(monitor == null)
            return getOldestLivePacketTime(band);
        // The monitor is popped only if it was pushed, so a failed push never leaves the stack
        // unbalanced.
        boolean wasProgressMonitorSet = false;
        try {
            getActivityMonitor().pushProgressMonitorTouchedByActivity(monitor);
            wasProgressMonitorSet = true;
            return getOldestLivePacketTime(band);
        } finally {
            if(wasProgressMonitorSet)
                getActivityMonitor().popProgressMonitorTouchedByActivity(monitor);
        }
    }

    public long getOldestCachedTime(BandId band) {
        return getManager().getOldestCachedTime(band);
    }

    /**
     * Sets the desired time to flush contained packets to disk.  For
     * more details, see {@link BandManager#setCacheTimeLimit(int)}.
     *
     * @param seconds number of seconds to cache packets before flushing to disk
     */
    public void setCacheTimeLimit(int seconds) {
        getManager().setCacheTimeLimit(seconds);
    }

    public MapRegion getAvailableMapRegion(BandId band) throws StoreException {
        verifyReady();
        return getManager().getAvailableRegion(band);
    }

    public NPPacket getMostRecentPacket(BandId band) throws StoreException, IOException {
        verifyReady();
        try {
            return getManager().getMostRecentPacket(band);
        } catch(SegmentAllocationException e) {
            throw new StoreException(e);
        }
    }

    public void getUsingSequence(NpPacketHandler handler, SequenceRange sequenceRange)
            throws IOException, StoreException {
        getUsingSequenceAndTime(handler, sequenceRange, null, false);
    }

    public void getUsingSequence(NpPacketHandler handler, SequenceRange sequenceRange, boolean cacheOnly)
            throws IOException, StoreException {
        getUsingSequenceAndTime(handler, sequenceRange, null, cacheOnly);
    }

    public void getUsingTime(NpPacketHandler handler, TimeRange timeRange, boolean cacheOnly)
            throws IOException, StoreException {
        getUsingSequenceAndTime(handler, null, timeRange, cacheOnly);
    }

    public void getUsingSequenceAndTime(NpPacketHandler handler, SequenceRange sequenceRange,
                                        TimeRange timeRange) throws IOException, StoreException {
        getUsingSequenceAndTime(handler, sequenceRange, timeRange, false);
    }

    public void getUsingSequenceAndTime(NpPacketHandler handler, SequenceRange sequenceRange,
                                        TimeRange timeRange, boolean cacheOnly)
            throws IOException, StoreException {
        verifyReady();
        // A sequence range with no usable time range is first resolved to a time range for the
        // handler's bands. If nothing matches, the handler is finished straight away with no data.
        if( (sequenceRange != null) && ((timeRange == null) || timeRange.isUndefined())) {
            final TimeRange range = getMostRecentTimeRange(handler.getBandIds(), sequenceRange);
            if(range == null) {
                handler.finish();
                return;
            }
            handler.setRequest(range, sequenceRange);
        } else if(sequenceRange != null && timeRange.getStart() == -1L) {
            final TimeRange range = getMostRecentTimeRange(handler.getBandIds(), sequenceRange, timeRange.getEnd());
            if(range == null) {
                handler.finish();
                return;
            }
            handler.setRequest(range, sequenceRange);
        } else {
            handler.setRequest(timeRange, sequenceRange);
        }
        get(handler, cacheOnly);
    }

    /**
     * The caller's handler is wrapped so that reads share the handler lock with flushing. The
     * statistics record only the packets processed by this call.
     */
    private void get(NpPacketHandler handler, boolean cacheOnly) throws IOException {
        final StoreNPPacketHandler storeHandler = getStoreNPPacketHandler(handler);
        try {
            final long start = MonotonicTime.mark();
            final int numPacketsProcessedBefore = handler.getNumPacketsProcessed();
            handler.setMessage("Filling request in band manager");
            getManager().getUsingSequenceAndTime(storeHandler, cacheOnly);
            getServices().getStatistics().completedGet(MonotonicTime.elapsedMillis(start),
                    handler.getNumPacketsProcessed() - numPacketsProcessedBefore, handler.getTime());
        } catch(SegmentAllocationException e) {
            throw new StoreException(e);
        }
        // finish() is skipped when an exception is thrown.
        storeHandler.finish();
    }

    /**
     * @return the number of bytes allocated in this store
     */
    public long getUsedSpace() {
        return getAllocator().getUsedSpace();
    }

    /**
     * Synchronized so that puts are serialized with each other and with flushing.
     */
    public synchronized boolean put(NPPacket packet) throws IOException, StoreException {
        final long startTimeMark = MonotonicTime.mark();
        if(isReadOnly())
            throw new ReadOnlyStoreException();
        verifyReady();
        try {
            final BandManager manager = getManager();
            final boolean success = manager.put(packet);
            if(getNotifier().isAddedPacketListeningEnabled())
                getNotifier().notifyListeners(new PacketAddedNotification(packet));

            // The counter grows even when manager.put returns false.
            m_totalPacketsPut++;
            return success;
        } catch(StoreException e) {
            Log.error(this, 10, "Error putting data into Store for " + packet.getBandId(), e);
            getNotifier().notifyListeners(new PacketAddFailedNotification(packet, e.getMessage()));
            throw e;
        } catch(SegmentAllocationException e) {
            getNotifier().notifyListeners(new PacketAddFailedNotification(packet, e.getMessage()));
            throw new StoreException(e);
        } finally {
            // Put statistics are recorded whether the put succeeds or fails.
            getServices().getStatistics().completedPut(MonotonicTime.elapsedMillis(startTimeMark), packet);
        }
    }

    private void verifyReady() throws StoreException {
        getServices().verifyReady();
    }

    public Set<String> getBands() throws StoreException {
        final Set<BandId> bandIds = getBandIds();
        final Set<String> result = new HashSet<String>(bandIds.size());
        for (BandId bandId : bandIds)
            result.add(bandId.toString());
        return result;
    }

    public Set<BandId> getBandIds() throws StoreException {
        verifyReady();
        return new HashSet<BandId>(getManager().getBandIds());
    }

    public Set<InstrumentId> getDataSources() throws StoreException {
        verifyReady();
        return new HashSet<InstrumentId>(getManager().getDataSources());
    }

    public void delete(BandId band) throws IOException, StoreException {
        verifyReady();
        final BandManager manager = getManager();
        final TimeRange availableTime = manager.getAvailableTime(band);
        // A band with no available time is treated as absent, so deleting it does nothing.
        if(availableTime == null)
            return;
        try {
            // The count is read before deleting, since the band's packets are gone afterwards.
            final int numDeletedPackets = manager.getNumberOfPackets(band);
            manager.delete(band);
            m_totalPacketsDeleted += numDeletedPackets;
        } catch(SegmentAllocationException e) {
            throw new StoreException(e);
        }
    }

    public int flush() throws IOException, StoreException {
        return flush(false);
    }

    public int flush(ProgressMonitor monitor) throws IOException, StoreException {
        return flush(monitor, false);
    }

    public void sync() throws IOException {
        getFile().sync();
    }

    private int flush(ProgressMonitor monitor, boolean forClosing) throws IOException, StoreException {
        if(monitor == null)
            return flush(forClosing);
        boolean wasProgressMonitorSet = false;
        try {
            getActivityMonitor().pushProgressMonitorTouchedByActivity(monitor);
            wasProgressMonitorSet = true;
            return flush(forClosing);
        } finally {
            if(wasProgressMonitorSet)
                getActivityMonitor().popProgressMonitorTouchedByActivity(monitor);
        }
    }

    /**
     * The Store lock is taken first and then the handler lock, which is the same order used
     * elsewhere here, so flushing and handler reads never interleave.
     */
    private int flush(boolean forClosing) throws IOException, StoreException {
        if(m_isReadOnly)
            return 0;
        final long startMark = MonotonicTime.mark();
        if(Log.isDebug()) {
            Log.debug(this, 21, "Flushing entire Store...");
        }
        synchronized(this) {
            synchronized(getHandlerLock()) {
                // Ordinary flushes stop once closed. A flush for closing must run even though
                // close() has already set the closed flag.
                if(!forClosing && isClosed()) {
                    return 0;
                }
                int flushed = 0;
                try {
                    // Closing shuts down the manager and allocator. An ordinary flush only writes
                    // them out.
                    if(forClosing) {
                        flushed += getManager().close();
                        if(Log.isVerbose())
                            Log.verbose(this, 99, "Store is " + percentUsed() + "% full");
                        getAllocator().close();
                    } else {
                        flushed += getManager().flush();
                        getAllocator().flush();
                    }
                    // Disk sync happens automatically only where DO_AUTO_FILE_SYNC is set, that
                    // is, on the GCJ platform.
                    if(DO_AUTO_FILE_SYNC)
                        sync();
                } catch(IOException e) {
                    Log.error(this, 10, "Error flushing the Store", e);
                    throw e;
                } catch(SegmentAllocationException e) {
                    throw new StoreException(e);
                }
                final long elapsedMillis = MonotonicTime.elapsedMillis(startMark);
                if(Log.isVerbose())
                    Log.verbose(this, 22, "Flushed " + flushed + " packets to disk in " + elapsedMillis + "ms");

                m_services.getStatistics().completedFlush(elapsedMillis);
                return flushed;
            }
        }
    }

    public void close() {
        try {
            if(isClosed())
                return;

            Log.verbose(this, 98, "Closing the Store...");
            // Marking the Store closed before flushing makes verifyReady and ordinary flushes
            // reject new work while closing.
            getServices().setClosed(true);
            synchronized(this) {
                flush(true);
                showLogSummary();
                getNotifier().stop();
                if(Log.isInfo())
                    Log.info(this, 99, "Store closed");
            }
        } catch (Exception e) {
            Log.error(this, 97, "Exception caught while closing the Store: ", e);
        }
        try {
            final ThreadedRandomAccessFile file = getFile();
            if(file != null) {
                file.flush();
                file.close();
            }
        } catch (IOException e) {
            Log.error(this, 96, "Could not flush file: ", e);
        }
    }

    public void shutdown() {
        close();
        Log.info(this, 95, "Store shutdown");
    }

    public void registerStoreListener(StoreListener listener) {
        getNotifier().registerListener(listener);
    }

    public void removeStoreListener(StoreListener listener) {
        getNotifier().removeListener(listener);
    }

    public void showLogSummary() {
        if(Log.isVerbose()) {
            Log.verbose(this, 0, "Total Packets Written: " + m_totalPacketsPut);
            Log.verbose(this, 0, "Total Packets Deleted: " + m_totalPacketsDeleted);
        }
    }

    private StoreNPPacketHandler getStoreNPPacketHandler(NpPacketHandler handler) {
        final StoreNPPacketHandler storeHandler = new StoreNPPacketHandler(this, handler, getHandlerLock());
        storeHandler.init();
        return storeHandler;
    }

    private StoreNotifier getNotifier() {
        return getServices().getNotifier();
    }

    public ActivityMonitor getActivityMonitor() {
        return getServices().getActivity();
    }

    public boolean isReady() {
        return !isReindexInProgress() && !isClosed() && !isPaused();
    }

    public int getReindexPercentLeft() {
        return getManager().getReindexPercentLeft();
    }

    /**
     * Returns the lock that keeps flushing mutually exclusive with the packet
     * handlers that read data out of the Store.
     *
     * @return locking object
     */
    public Object getHandlerLock() {
        return m_handlerLock;
    }

    /**
     * Determines whether a {@link FileStore} exists on disk for a particular
     * fileId and directory.  If it does exist, that Store may not be
     * successfully opened.
     *
     * @param directory directory of the Store
     * @param fileId fileId of the Store
     * @return true if the Store files exist, false otherwise
     */
    public static boolean storeExists(String directory, String fileId) {
        return MultiMappedFile.fileExists(directory, fileId, FILE_EXTENSION);
    }

    public ProgressMonitor getReindexMonitor() {
        return getManager().getReindexMonitor();
    }

    public int getReindexCount() {
        return getManager().getReindexCount();
    }

    public boolean isReindexInProgress() {
        return getManager().isReindexInProgress();
    }

    public synchronized ProgressMonitor startReindex() throws StoreException {
        return startTask(TASK_REINDEX, new StoreReindexer(this, null));
    }

    public synchronized ProgressMonitor removePositionIndex() throws StoreException {
        return startTask(TASK_REINDEX, new StoreReindexer(this, null, 3));
    }

    /**
     * Every task start pauses the Store, even if a task with the same name is already running, and
     * the store stays paused in that case.
     */
    private synchronized ProgressMonitor startTask(String name, StoreTask task) {
        final ProgressMonitor monitor = new ProgressMonitor(name);
        startTask(monitor, name, task);
        return monitor;
    }

    private synchronized void startTask(ProgressMonitor monitor, String name, StoreTask task) {
        verifyReady();
        getServices().setPaused(true);
        // A task is not started again while a task with the same name is in progress. A task with
        // a different name can still start and replace the task monitor.
        if(!isTaskInProgress(name)) {
            task.setMonitor(monitor);
            setTaskMonitor(monitor);
            task.start();
        }
    }

    void setTaskMonitor(ProgressMonitor monitor) {
        m_taskMonitor = monitor;
    }

    public ProgressMonitor getTaskMonitor() {
        return m_taskMonitor;
    }

    private boolean isTaskInProgress() {
        return m_taskMonitor != null;
    }

    private boolean isTaskInProgress(String task) {
        return (m_taskMonitor != null) && task.equals(m_taskMonitor.getName());
    }

    private int getTaskPercentLeft(String task) {
        // Returns -1 when the named task is not the current one.
        if((m_taskMonitor != null) && task.equals(m_taskMonitor.getName()))
            return 100 - m_taskMonitor.getPercentDone();
        return -1;
    }

    public void waitForTaskCompletion() {
        waitForTaskCompletion(2000);
    }
    
    /**
     * Polls until the task monitor is cleared. Interrupts are swallowed, and the wait has no time
     * limit.
     */
    public void waitForTaskCompletion(int sleep) {
        while (isTaskInProgress()) {
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
            }
        }
    }

    public synchronized ProgressMonitor startSubstore(String directory, String fileId, TimeRange range,
                                                         Collection<BandId> bandIds) {
        return startTask(TASK_SUBSTORE, new SubStorer(this, directory, fileId, range, bandIds));
    }

    public boolean isSubstoreInProgress() {
        return isTaskInProgress(TASK_SUBSTORE);
    }

    public int getSubstorePercentLeft() {
        return getTaskPercentLeft(TASK_SUBSTORE);
    }

    public synchronized ProgressMonitor startMerge(String sourceDirectory, String sourceFileId, TimeRange range,
                                                      Collection<BandId> bandIds) {
        return startTask(TASK_MERGE, new StoreMerger(sourceDirectory, sourceFileId, this, range, bandIds));
    }

    public boolean isMergeInProgress() {
        return isTaskInProgress(TASK_MERGE);
    }

    public int getMergePercentLeft() {
        return getTaskPercentLeft(TASK_MERGE);
    }

    public synchronized ProgressMonitor startResize(long newSize, long volumeSize) {
        return startTask(TASK_RESIZE, new StoreResizer(this, newSize, volumeSize));
    }

    public boolean isResizeInProgress() {
        return isTaskInProgress(TASK_RESIZE);
    }

    public int getResizePercentLeft() {
        return getTaskPercentLeft(TASK_RESIZE);
    }

    public synchronized ProgressMonitor startTrim() {
        return startTask(TASK_TRIM, new StoreTrimmer(this));
    }

    public boolean isTrimInProgress() {
        return isTaskInProgress(TASK_TRIM);
    }

    public int getTrimPercentLeft() {
        return getTaskPercentLeft(TASK_TRIM);
    }

    public ProgressMonitor startStreamingStore(ProgressMonitor monitor, VolumeFileOutputStream stream) {
        final ProgressMonitor newMonitor = new ProgressMonitor(TASK_DOWNLOAD, monitor, 100.0f);
        startTask(newMonitor, TASK_DOWNLOAD, new StoreDownloader(this, stream));
        // Returns the caller's monitor, while the task itself reports to a child monitor named
        // "Download".
        return monitor;
    }

    public Map<String, Map<String, String>> getStatistics() {
        return getServices().getStatistics().getStatistics();
    }

    public LinkedHashMap<String, String> getStatistics(BandId bandId) {
        verifyReady();
        final BandIndex bandIndex = getManager().getBandIndex(bandId);
        if(bandIndex == null)
            return new LinkedHashMap<String, String>(0);
        return bandIndex.getStatistics();
    }

    public boolean isRetrievalStoreOnly() {
        return false;
    }

    public boolean isReindexable() {
        return true;
    }

    public boolean isReadOnly() {
        return m_isReadOnly;
    }

    /**
     * A forced reindex of a read-only Store first closes it and reopens it writable.
     */
    public ProgressMonitor startReindex(boolean isForce) throws StoreException {
        if(isReadOnly()) {
            if(!isForce)
                throw new ReadOnlyStoreException("Cannot reindex read-only Store unless forced", "Read Only");
            close();
            reopen(false);
        }
        return startReindex();
    }

    public void open() throws StoreException {
        if(isClosed()) {
            reopen(isReadOnly());
            Log.info(this, 99, "Store opened");
        }
    }

    /**
     * Reopens using the default sizes. These only matter if no Store exists, and for read-only
     * opens that case fails in init().
     */
    private void reopen(boolean isReadOnly) throws StoreException {
        try {
            init(new ProgressMonitor("Reopen Store"), getStoreDirectory(), getFilePrefix(),
                    FileStore.DEFAULT_STORE_SIZE, FileStore.DEFAULT_VOLUME_SIZE, FileStore.DEFAULT_SEGMENT_SIZE,
                    isReadOnly);
        } catch (FileNotFoundException e) {
            // Means that there is still no Store, so it stays closed
            getServices().setClosed(true);
        } catch (IOException e) {
            getServices().setClosed(true);
            throw new StoreException(ERROR_REOPENING_STORE, e);
        } catch (SegmentAllocationException e) {
            getServices().setClosed(true);
            throw new StoreException(ERROR_REOPENING_STORE, e);
        }
    }

    public FileFactory getFileFactory() {
        return m_fileFactory;
    }
}
