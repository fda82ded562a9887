package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.geographic.positiontr.PositionTimeRange;
import ca.syberia.io.Header;
import ca.syberia.io.IntRandomAccessFile;
import ca.syberia.range.CheckedPacketRangeHandler;
import ca.syberia.range.EmptyTimeRange;
import ca.syberia.range.GapRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeHandler;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.InternalStoreException;
import ca.syberia.store.exception.InvalidSpanException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.availability.TimeStoredInSpansBuilder;
import ca.syberia.store.ids.ClusterId;
import ca.syberia.store.ids.SpanTableId;
import ca.syberia.store.ids.StoreSegmentId;
import ca.syberia.store.ids.StoreSegmentIds;
import ca.syberia.store.listener.GapCreatedNotification;
import ca.syberia.store.listener.StoreNotifier;
import ca.syberia.store.spans.BandSpan;
import ca.syberia.store.spans.BandSpanFactory;
import ca.syberia.store.spans.BandSpanHandler;
import ca.syberia.store.spans.ReadOnlyBandSpan;
import ca.syberia.util.BigEndian;
import ca.syberia.util.Counter;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.Log;
import ca.syberia.util.LongCounter;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.PlatformHelper;
import ca.syberia.util.Time;
import ca.syberia.util.TimingBreakdown;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implements SpanTableIndexFactory so the MetaBandIndex can ask this table to build its chunk
 * index through createSpanTableIndex.
 */
public class BandSpanTable
    implements MetaBandIndex.SpanTableIndexFactory
{
    /**
     * Magic bytes at offset 0; load rejects any file whose header does not start with them.
     */
    public static final byte[] START_ID =  new byte[] { 'C', 'S', 'T', 'B' };    
    /**
     * Marks a slot whose span was deleted; the flag is followed by an 8-byte big-endian address of
     * the slot to continue reading at, giving SKIP_SIZE = 4 + 8 = 12 bytes.
     */
    public static final byte[] SKIP_FLAG_BYTES = { 'S', 'K', 'I', 'P' };

    /**
     * Header layout: START_ID at 0, open/closed flag at 4, span count at 8, previous table id at
     * 12, last address written at 20 and first current address at 28, each field after the flag a
     * 4-byte int; the first span slot starts right after the header, at 32.
     */
    static final int SPAN_TABLE_HEADER_SIZE = 32;
    public static  final int FIRST_SPAN_ADDRESS = SPAN_TABLE_HEADER_SIZE; 
    /**
     * Room kept after the last slot for the end marker: END_TABLE_LENGTH (8) plus the 8-byte write
     * sequence number.
     */
    private static final int SPAN_TABLE_FOOTER_SIZE = 16;
    /**
     * With this overhead a file of L bytes holds (L - 48) / spanSize slots, e.g. 1048 bytes and
     * 100-byte spans give 10 slots.
     */
    static final int SPAN_TABLE_OVERHEAD = SPAN_TABLE_HEADER_SIZE + SPAN_TABLE_FOOTER_SIZE;        // 48

    static final int SKIP_SIZE = SKIP_FLAG_BYTES.length + 8;
    
    /**
     * Written at offset 4 before spans are rewritten or deleted and replaced by CLOSED_FLAG_BYTES
     * when the full header is written closed; load takes OPEN as a sign the last write did not
     * finish and recalculates the pointers.
     */
    static final byte[]  OPEN_FLAG_BYTES = new byte[] { 'O', 'P', 'E', 'N' };
    static final byte[]  CLOSED_FLAG_BYTES = new byte[] { 'C', 'L', 'O', 'S' };
     
    /**
     * End marker: these 8 bytes followed by the write sequence number as a long, placed one slot
     * after the last written span.
     */
    static final byte[]  END_OF_TABLE_START = { 'E', 'N', 'D', 'T' };    
    static final byte[]  END_OF_TABLE_END = new byte[] {  'A', 'B', 'L', 'E', };
    static final int END_TABLE_LENGTH = END_OF_TABLE_START.length + END_OF_TABLE_END.length; // 8
    /**
     * Address given to in-memory current spans in BandSpanAndAddress, since they are handed out
     * without a file slot.
     */
    private static final int UNKNOWN_ADDRESS = -1;
    
    /**
     * Written over the first 8 bytes of the old end marker before spans are rewritten, so the
     * ENDTABLE text no longer matches at that address.
     */
    public static final long END_MARKER_OVERWRITE = 0xBBBBBBBBBBBBBBBBL;
    
    /**
     * Millisecond limit given to TimingBreakdown.checkTotalTime for a cluster delete; the longer
     * value is used when PlatformHelper.isGcj() is true.
     */
    private static final int LOG_THRESHOLD_DELETE_CLUSTER_MS =
            PlatformHelper.isGcj() ? 15000 : 5000;

    private static final String LOG_IS_NOT_VALID = " is not valid";
    private static final String LOG_PREVIOUS_SPAN_AT = " Previous Span @";
    private static final String LOG_SPANS_COMMA_SPACE = " spans, ";
    private static final String LOG_SPANS_FOR = " spans for ";
    private static final String LOG_AT = " @";
    private static final String LOG_DELETING_SPANS_FOR = "Deleting spans for ";
    private static final String LOG_TO_AT = " to @";
    

    private static final int OFFSET_START_ID = 0;
    private static final int OFFSET_OPEN_CLOSE_FLAG = 4;
    public static final int OFFSET_NUM_SPANS = 8;
    public static final int OFFSET_PREV_FILE_ID = 12;
    public static final int OFFSET_LAST_ADDRESS_WRITTEN = 20;
    public static final int OFFSET_FIRST_CURRENT_ADDRESS = 28;
    /**
     * Value stored in the header and in the pointer fields for a missing address or previous table
     * id.
     */
    private static final int NULL_INT = -1;
    
    /**
     * The span table file; also the lock object for the methods that read the file or change the
     * pointers below.
     */
    private final IntRandomAccessFile m_file;
    private final SpanTableId m_spanTableId;
    /**
     * Address of the last slot a span can start at, computed once from the file length in the
     * constructor.
     */
    private final int m_lastPossibleAddress; 
    private final StoreServices m_services;
    private final BandSpanFactory m_spanFactoryForCurrentClusters;
    private final MetaBandIndex m_metaBandIndex;
    private final String m_label;
    private final BandId m_bandId;

    /**
     * Id of the preceding table, or null, stored in the header at OFFSET_PREV_FILE_ID as NULL_INT
     * when null.
     */
    private volatile SpanTableId m_prevFileId;
 
    /**
     * Spans of the current cluster held in memory; flush rewrites all of them from
     * m_firstCurrentAddress, and readers get these instead of the disk copies of the same cluster.
     */
    private final PacketRangeList<BandSpan> m_currentClusterSpans = new PacketRangeList<BandSpan>();

    /**
     * Count of spans not in m_currentClusterSpans; getNumSpans adds the in-memory count to it, and
     * setCurrentClusterId moves the in-memory count into it when the cluster changes.
     */
    private volatile int m_numNonCurrentSpans;             // TODO still needed?
    /**
     * Address of the last span written on disk, or NULL_INT when none; the end marker sits one
     * span size after it.
     */
    private volatile int m_lastAddressWritten = UNKNOWN_ADDRESS;
    /**
     * Slot where the current cluster's spans begin; NULL_INT after a permanent close.
     */
    private volatile int m_firstCurrentAddress = UNKNOWN_ADDRESS;
    /**
     * Cluster whose spans are collected in memory; null when no cluster is current.
     */
    private volatile ClusterId m_currentClusterId = null;
     
    /**
     * Sequence number last stored with or read from the end marker; -1 until either happens.
     */
    private volatile long m_lastWriteSequenceNumber = -1L;

    private volatile boolean m_closedProperly;

    /**
     * Copy of the newest span seen by add while gap notifications are on, used to spot a jump in
     * sequence numbers.
     */
    private volatile BandSpan m_newestLiveSpan;
    /**
     * True until the table has been loaded or flushed once, and again after a clear. While true, the
     * warnings about odd pointers in getHeaderAsBytes and overwriteEndMarker are not logged.
     */
    private volatile boolean m_virgin = true;

 

    // Used for Creating
    static BandSpanTable create(BandId bandId, String label, IntRandomAccessFile file, int fileId, int prevFileId,
            StoreServices services, MetaBandIndex metaIndex, BandSpanFactory spanFactoryForCurrentClusters) throws IOException
    {
        // Creating writes a fresh header and end marker into the file, while open only wraps the
        // file and needs load before use.
        return new BandSpanTable(bandId, label, file,
                services.getStoreIds().createSpanTableId(fileId),
                services.getStoreIds().createSpanTableId(prevFileId),
                services,
                metaIndex,
                spanFactoryForCurrentClusters);
    }

    /**
     * Builds the table object without reading the file; call load next to read the header, restore
     * the pointers and reload the current spans.
     */
    public static BandSpanTable open(BandId bandId, String label, IntRandomAccessFile file, int fileId,
            StoreServices services, MetaBandIndex metaIndex, BandSpanFactory spanFactoryForCurrentClusters) 
    {
        return new BandSpanTable(bandId, label, file, services.getStoreIds().createSpanTableId(fileId), services, metaIndex,
                spanFactoryForCurrentClusters);
    }

    static BandSpanTable create(BandId bandId, String label, IntRandomAccessFile file, SpanTableId spanTableId,
            SpanTableId prevFileId, StoreServices services, MetaBandIndex metaIndex, BandSpanFactory spanFactoryForCurrentClusters) throws IOException
    {
        return new BandSpanTable(bandId, label, file, spanTableId, prevFileId, services, metaIndex,
                spanFactoryForCurrentClusters);
    }

    public static BandSpanTable open(BandId bandId, String label, IntRandomAccessFile file, SpanTableId fileId,
            StoreServices services, MetaBandIndex metaIndex, BandSpanFactory spanFactoryForCurrentClusters) 
    {
        return new BandSpanTable(bandId, label, file, fileId, services, metaIndex,
                spanFactoryForCurrentClusters);
    }
    
    private BandSpanTable(BandId bandId, String label, IntRandomAccessFile file, SpanTableId spanTableId, 
            SpanTableId prevFileId, StoreServices services, MetaBandIndex metaIndex,
            BandSpanFactory spanFactoryForCurrentClusters)
    throws IOException 
    {
        // Sets every final field, the span size included, before the header is written.
        this(bandId, label, file, spanTableId, services, metaIndex, spanFactoryForCurrentClusters);
        setPrevFileId(prevFileId);

        // A new table starts with its current region at the first slot, no cluster and an end
        // marker there, so the first flush writes from address 32.
        setFirstCurrentAddress(FIRST_SPAN_ADDRESS);
        setCurrentClusterId(null);
        // Closed and brand new, so writeHeader does not log the zero-span notice.
        writeHeader(true, true);

        writeEndMarker(m_file, FIRST_SPAN_ADDRESS, 0L);

        if (Log.isDebug()) Log.debug(this, 1, getLabel() + "created (Previous: " + getPrevFileId() + ')');
    }

    private BandSpanTable(BandId bandId, String label, IntRandomAccessFile file, SpanTableId spanTableId,
            StoreServices services, MetaBandIndex metaIndex, BandSpanFactory spanFactoryForCurrentClusters)
    {
        m_bandId = bandId;
        m_spanFactoryForCurrentClusters = spanFactoryForCurrentClusters;
        m_label = label;
        m_file = file;
        m_services = services;
        m_metaBandIndex = metaIndex;
        // Must follow the assignment of m_services, because getSpanSize reaches the span factory
        // through it; the file length is read only here, so a later change in length is not
        // reflected.
        m_lastPossibleAddress = calculateLastPossibleAddress(m_file.getLength());
        m_spanTableId = spanTableId;
    }


    private SpanTableChunkCache getSpanTableChunkCache()
    {
        return m_services.getSpanTableChunkCache();
    }

    
    private StoreSegmentIds getStoreIds()
    {
        return m_services.getStoreIds();    
    }

    final ActivityMonitor getActivity()
    {
	    return m_services.getActivity();
    }

    final BandSpanFactory getSpanFactoryForNonCurrentClusters()
    {
        return m_services.getSpanFactoryForNonCurrentClusters();
    }
    
    final BandSpanFactory getSpanFactoryWithExcludedPosition()
    {
        return m_services.getExcludedPositionSpanFactory();
    }

    final BandSpanFactory getSpanFactoryForCurrentClusters()
    {
        return m_spanFactoryForCurrentClusters;
    }

    /**
     * Slot size in bytes, taken from the non-current span factory; the address arithmetic in this
     * class steps by it.
     */
    final int getSpanSize()
    {
        return getSpanFactoryForNonCurrentClusters().getSpanSize();
    }
    
    /**
     * Reads the header, restores the pointers and, when the table was left open, recalculates them
     * from the spans on disk; returns what readLastSpan returns, true for an empty table or one
     * ending in a valid end marker.
     */
    public boolean load(boolean closedPermanently)
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
    	synchronized (m_file)
    	{
    	    m_file.seek(0);
    	    byte[] buffer = new byte[SPAN_TABLE_HEADER_SIZE];
    	    m_file.readFully(buffer);
    	    if (!EqualsHelper.equals(START_ID, 0, buffer, 0, START_ID.length))
    	    {
                throw new CorruptedStoreException(getLabel() + "Invalid header '" + Header.makeString(buffer) + '\''); 
    	    }

    	    // The flag at offset 4 decides whether the stored pointers are trusted: CLOSED and
    	    // OPEN are accepted, any other bytes mean corruption.
    	    if (EqualsHelper.equals(CLOSED_FLAG_BYTES, 0, buffer, OFFSET_OPEN_CLOSE_FLAG,
    	            CLOSED_FLAG_BYTES.length))
    	    {
    	    	setClosedProperly(true);
    	    }
    	    else if (EqualsHelper.equals(OPEN_FLAG_BYTES, 0, buffer, OFFSET_OPEN_CLOSE_FLAG,
                    OPEN_FLAG_BYTES.length))
    	    {
    	    	setClosedProperly(false);
    	    }
    	    else
    	    {
    	        // Rereads from offset 4 only to put the bad bytes into the exception message.
    	        m_file.seek(START_ID.length);
    	        m_file.readFully(buffer);
    	        throw new CorruptedStoreException(getLabel() + "Invalid Closed/Open flag found: " + Header.makeString(buffer)); 
    	    }

    	    int numSpans = BigEndian.readInt(buffer, OFFSET_NUM_SPANS);
    	    int prevFileId = BigEndian.readInt(buffer, OFFSET_PREV_FILE_ID);
    	    // NULL_INT in the header means there is no previous table.
    	    setPrevFileId(prevFileId == NULL_INT ? null : getStoreIds().getSpanTableId(prevFileId));

            int lastAddressWritten = BigEndian.readInt(buffer, OFFSET_LAST_ADDRESS_WRITTEN);
    	    int firstCurrentAddress = BigEndian.readInt(buffer, OFFSET_FIRST_CURRENT_ADDRESS);
    	    // Current spans fill consecutive slots from firstCurrentAddress to lastAddressWritten,
    	    // e.g. 232 to 432 with 100-byte spans gives 1 + 200 / 100 = 3; they are subtracted
    	    // because readLastSpan adds them back as in-memory spans.
    	    int numCurrentSpans = firstCurrentAddress == NULL_INT ? 0 : 
    	        1 + (lastAddressWritten - firstCurrentAddress) / getSpanSize();
    	    m_numNonCurrentSpans = numSpans - numCurrentSpans;

    	    setFirstCurrentAddress(firstCurrentAddress);
    	    setLastAddressWritten(lastAddressWritten);
    	    
    	    // An OPEN flag means a flush or delete did not finish, so the stored pointers may not
    	    // match the disk.
    	    if (!isClosedProperly())
    	    {  
    	        if (firstCurrentAddress == NULL_INT)
    	        {
    	            throw new CorruptedStoreException(
    	                    getLabel() + "First Current Address is unknown and trying to readSpan.");
    	        }
                // The span at the first current address names the cluster recalculatePointers
                // looks for; when the end marker is there, no cluster is set and
                // recalculatePointers returns without change.
                BandSpan span = readSpan(firstCurrentAddress);
                m_currentClusterId = span == null ? null : span.getClusterId();
                recalculatePointers();
    	    }
    	    
    	    // Loads the current spans into memory unless the table was closed permanently.
    	    boolean readLastSpan = readLastSpan(closedPermanently);
    	    
    	    m_virgin = false;
    	    
    	    return readLastSpan;
    	}
    }

    /**
     * Writes the whole 32-byte header, not only the flag.
     */
    void writeHeader(boolean isClosed)
    throws IOException
    {
        writeHeader(isClosed, false);
    }
    
    /**
     * Writes Header info at address 0 in the file
     */
    void writeHeader(boolean isClosed, boolean isBrandNewSpanTable)
    throws IOException
    {
        synchronized (m_file)
        {
            m_file.seek(0);
    
            m_file.write(getHeaderAsBytes(isClosed ? CLOSED_FLAG_BYTES : OPEN_FLAG_BYTES));
            m_file.flush();
    
            // When no spans remain, the last address is reset to NULL_INT after the header bytes
            // are written, so later reads treat the table as empty.
            if (getNumSpans() == 0)
            {
                if (!isBrandNewSpanTable)
                {
                    Log.info(this, 326,
                            getLabel() + "has zero spans left");
                }
                setLastAddressWritten(NULL_INT);
            }
        }
    }

    /**
     * Changes only the 4 flag bytes at offset 4, leaving the stored pointers as they were; callers
     * hold the file lock and write the full closed header when done.
     */
    final void writeOpenHeader()
    throws IOException
    {        
        m_file.seek(OFFSET_OPEN_CLOSE_FLAG);
        m_file.write(OPEN_FLAG_BYTES);
        m_file.flush();
    }

    /**
     * Builds the header from the in-memory counters into a fresh zeroed array, so bytes 16 to 19,
     * between the 4-byte previous id and the last address, stay zero.
     */
    private byte[] getHeaderAsBytes(byte[] closedFlag)
    {
        byte[] buffer = new byte[SPAN_TABLE_HEADER_SIZE];
        System.arraycopy(START_ID, 0, buffer, 0, START_ID.length);
        System.arraycopy(closedFlag, 0, buffer, OFFSET_OPEN_CLOSE_FLAG, closedFlag.length);
        int numSpans = getNumSpans();
        BigEndian.writeInt(buffer, OFFSET_NUM_SPANS, numSpans);
        
        // A null previous table is stored as NULL_INT.
        int prevFileId = getPrevFileId() == null ? NULL_INT : getPrevFileId().getSegmentId();
        BigEndian.writeInt(buffer, OFFSET_PREV_FILE_ID, prevFileId);

        int lastAddressWritten = getLastAddressWritten();
        if (!m_virgin && lastAddressWritten < FIRST_SPAN_ADDRESS && numSpans > 0)
        {
            Log.warning(this, 362,
                    getLabel() + " writing last address written @" + lastAddressWritten);
        }

        BigEndian.writeInt(buffer, OFFSET_LAST_ADDRESS_WRITTEN, lastAddressWritten);
        BigEndian.writeInt(buffer, OFFSET_FIRST_CURRENT_ADDRESS, getFirstCurrentAddress());
        
        return buffer;       
    }

	/**
	 * Reads at the current file pointer; recalculatePointers walks slots in order with it, since
	 * each read leaves the pointer after the bytes it took.
	 */
	private BandSpan readSpan()
	throws IOException, InvalidSpanException
	{
        return readSpan(m_file.getPointer());
	}

    /**
     * Reads the span at the given address, following skip records. Returns null at the end marker.
     * If the slot is unreadable, it steps back to the nearest slot with a known span type only to
     * learn the cluster id for the exception. The original exception is then rethrown, or, if the
     * span there cannot be read either, that span's exception.
     */
    private BandSpan readSpan(int startAddress)
    throws IOException, InvalidSpanException
    {
        // A failed read is retried nowhere; stepping back below only serves to attach a cluster id
        // to the error.
        int address = startAddress;
        try
        {
            return readSpanWithSkipping(address);
        }
        catch (InvalidSpanException e1)
        {
            // At the first slot there is nothing earlier to step back to.
            if (address <= FIRST_SPAN_ADDRESS) throw e1;

            Log.error(this, 310, getLabel() + "Span @" + address + LOG_IS_NOT_VALID + 
                " .  Checking previous span...");
            
            // check for overwrite of previous span and continue
            address = address - getSpanSize();

            BandSpan span = null;
            try
            {
                m_file.seek(address);
                byte[] spanType = BandSpanFactory.readSpanType(m_file);
                // Walks back one slot at a time until a slot starts with a span type or SKIP;
                // reaching the first slot gives up with the original error.
                while (!isValidSpanType(spanType))
                {
                    address = address - getSpanSize();
                    if (address <= FIRST_SPAN_ADDRESS)
                    {
                        throw e1;
                    }

                    m_file.seek(address);
                    spanType = BandSpanFactory.readSpanType(m_file);
		            getActivity().activity();
                }

                // The recursive read does its own stepping back; if it fails, its exception is
                // caught below and thrown instead of the original.
                span = readSpan(address);  // everything ok -- just had to skip a spot
            }
            catch (EOFException eof)
            {
                Log.error(this, 311, getLabel()  + LOG_PREVIOUS_SPAN_AT + address + LOG_IS_NOT_VALID);
                throw e1;
            }
            catch (InvalidSpanException e2)
            {
            	Log.error(this, 311, getLabel()  + LOG_PREVIOUS_SPAN_AT + address + LOG_IS_NOT_VALID);
            	throw e2;
            }
        	 
            // A null span means the end marker was found there, so no cluster id is attached.
            if (span != null)
            {
                e1.setClusterId(span.getClusterId());
            }
            throw e1;
        }
    }

    
    /**
     * Reads one slot from the file, follows SKIP links until a non-skip slot, and parses it with
     * the non-current factory; a null parse result with ENDTABLE bytes means end of data, anything
     * else is an InvalidSpanException.
     */
    private BandSpan readSpanWithSkipping(int startAddress)
    throws IOException, InvalidSpanException
    {
        // The buffer must hold at least a skip record (12 bytes) even if a span were smaller.
        byte[] buffer = new byte[Math.max(SKIP_SIZE, getSpanSize())];
        int address;
        m_file.seek(startAddress);        
        m_file.readFully(buffer);
    
        address = startAddress;
        while (isSkipFlag(buffer))
        {
            address = (int) BigEndian.readLong(buffer, SKIP_FLAG_BYTES.length);
            m_file.seek(address);
            // Near the end of the file only the remaining bytes are read, so a skip to a late slot
            // does not read past the file length.
            m_file.readFully(buffer, 0, Math.min(buffer.length, m_file.getLength() - address));
            getActivity().activity();
        }

        // A null result leads to the end-marker check below.
        BandSpan span = loadBandSpan(buffer, 0, getSpanFactoryForNonCurrentClusters());

        if (span == null)
        {
            while (isSkipFlag(buffer))
            {
                address = (int) BigEndian.readLong(buffer, SKIP_FLAG_BYTES.length);
                m_file.seek(address);
                m_file.readFully(buffer);
                getActivity().activity();
            }
            span = loadBandSpan(buffer, 0, getSpanFactoryForNonCurrentClusters());

            if (span == null && isEndOfTable(buffer))
            {
                return null;
            }

            ClusterId clusterId = null;
            // Slots at or after the first current address belong to the current cluster, so its id
            // goes into the exception; when the first current address is NULL_INT (-1) every
            // address passes this test.
            if (startAddress >= getFirstCurrentAddress())
            {
                clusterId = getCurrentClusterId();
            }
            throw new InvalidSpanException(getLabel(), clusterId, startAddress, Header.makeString(buffer, 0, 4));
        } 
        else
        {
            return span;
        }
    }

    /**
     * @param address file position of header
     * @return null if end of table indicator found
     * @throws InvalidSpanException, if start or end is invalid
     */
    private BandSpanAndAddress readSpanWithSkipping(byte[] buffer, int address, BandSpanFactory factory)
    throws InvalidSpanException, CorruptedStoreException
    {
        // Buffer indexes equal file addresses because the buffer is loaded from offset 0, so skip
        // targets are used as indexes directly.
        int newAddress = address;
        while (isSkipFlag(buffer, newAddress))
        {
            newAddress = (int) BigEndian.readLong(buffer, newAddress + SKIP_FLAG_BYTES.length);
        }

        // A skip target past the loaded bytes means the pointers do not cover the data; it is
        // reported as corruption instead of an index error.
        if (newAddress >= buffer.length)
        {
            throw new CorruptedStoreException("Cannot find valid span in " + getSpanTableId() + " @" + newAddress +
                " reading from @" + address + getPointers() + " - buffer size: " + buffer.length);
        }

        BandSpan span = loadBandSpan(buffer, newAddress, factory);
        if (span == null)
        {
            while (isSkipFlag(buffer, newAddress))
            {
                newAddress = (int) BigEndian.readLong(buffer, newAddress + SKIP_FLAG_BYTES.length);
            }
            span = loadBandSpan(buffer, newAddress, factory);
            
            if (span == null && isEndOfTable(buffer, newAddress))
            {
            	return null;
            }

            ClusterId clusterId = null;

            if (newAddress >= getFirstCurrentAddress())
            {
                clusterId = getCurrentClusterId();
            }

            throw new InvalidSpanException(getLabel(), clusterId, address, Header.makeString(buffer, newAddress, 4));
        }
            
        // The returned address is the slot actually read after skips, so callers continue from it
        // plus the span size.
        return new BandSpanAndAddress(span, newAddress);
    }
    
    private boolean isEndOfTable(byte[] buffer)
    {
        return isEndOfTable(buffer, 0);
    }
    
    /**
     * Matches ENDT then ABLE at the offset; the sequence number after them is not checked here.
     */
    private boolean isEndOfTable(byte[] buffer, int offset)
    {
        if (EqualsHelper.equals(END_OF_TABLE_START, 0, buffer, offset, END_OF_TABLE_START.length))
        {
            return EqualsHelper.equals(END_OF_TABLE_END, 0, buffer, 
                    offset + END_OF_TABLE_START.length,
                    END_OF_TABLE_END.length);
        }
        else
        {
            return false;
        }
    }

    /**
     * Adds the slot address and, for slots in the current region, the current cluster id to a
     * parse error before rethrowing it.
     */
    private BandSpan loadBandSpan(byte[] buffer, int address, BandSpanFactory factory)
    throws InvalidSpanException
    {
        BandSpan span;
        try
        {
            span = factory.loadBandSpan(getStoreIds(), buffer, address);
        } 
        catch (InvalidSpanException e)
        {
            e.setAddress(address);
            if (address >= getFirstCurrentAddress())
            {
                e.setClusterId(getCurrentClusterId());
            }
            throw e;
        }
        return span;
    }

    /**
     * Used when stepping back after an error: a slot counts as valid if its first 4 bytes are
     * either span type or SKIP, whatever follows.
     */
    private boolean isValidSpanType(byte[] spanType)
    {
        return spanType != null && spanType.length == 4 &&
            (BandSpanFactory.isContiguousSpanType(spanType) ||
             BandSpanFactory.isSeparateSpanType(spanType) ||
             isSkipFlag(spanType));
    }

    private boolean isSkipFlag(byte[] buffer)   // TODO Write test
    {
        return isSkipFlag(buffer, 0);
    }
    
    private boolean isSkipFlag(byte[] buffer, int offset)   // TODO Write test
    {
        return EqualsHelper.equals(SKIP_FLAG_BYTES, 0, buffer, offset, SKIP_FLAG_BYTES.length);
    }

	
	/**
     * @return true if closed properly
     */
    private boolean readLastSpan(boolean closedPermanently)
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
    	synchronized (m_file)
    	{
    		int lastAddressWritten = getLastAddressWritten();

    		// NULL_INT (-1) and 0 both mean no span has been written.
    		if (lastAddressWritten <= 0)
    		{
    			return true;         // no spans present
    		}

    		// The last span must leave room for itself and the 16-byte footer, e.g. 1048 - 16 -
    		// 100 = 932 for a 1048-byte file with 100-byte spans.
    		long lastPossibleSpanAddress = getFileSize() - SPAN_TABLE_FOOTER_SIZE - getSpanSize(); 
    		if (lastAddressWritten > lastPossibleSpanAddress)
    		{
    			throw new InvalidSpanException("Last span is beyond last possible point @" + lastAddressWritten);
    		}

    		BandSpan span = readSpan(lastAddressWritten);
    		if (span == null)
    		{
    			m_numNonCurrentSpans = 0;
    			return true;        // no spans present
    		}

    		if (span.getClusterId() == null)
    		{
    			throw new InvalidSpanException("Invalid Cluster indicated in last span: " + span.getClusterId());
    		}

    		// readSpan left the file pointer after the bytes it read, so this checks the bytes
    		// that follow the last span and stores the sequence number found there.
    		boolean validEnding = readEndOfDataId(m_file);
    		// Spans at or after the first current address belong to a cluster that was still
    		// current at the last write, so they are reloaded into memory for flush to keep
    		// rewriting.
    		if (!closedPermanently && getLastAddressWritten() >= getFirstCurrentAddress())
    		{
    			// reading open because spans for current cluster have not been flushed
    			setCurrentClusterId(span.getClusterId());

    			// Only a valid end marker shows the current region was fully written; otherwise
    			// the current cluster is set but no spans are loaded.
    			if (validEnding &&
    					getLastAddressWritten() != NULL_INT &&
    					getFirstCurrentAddress() != NULL_INT)
    			{
    				// Slots from first to last inclusive, e.g. (432 + 100 - 232) / 100 = 3.
    				int expectedSpans = (getLastAddressWritten() + getSpanSize() -
    						getFirstCurrentAddress()) / getSpanSize();
    				BandSpanListBuilder builder = new BandSpanListBuilder(expectedSpans);
    				FileBufferSupplier supplier = new FileBufferSupplier();
    				// No in-memory list is passed, so the walk reads the disk copies of the
    				// current cluster instead of stopping at them.
    				processSpansFromDisk(null, getFirstCurrentAddress(), getLastAddressWritten(), builder, null, supplier, 
    						getSpanFactoryForCurrentClusters());
    				m_currentClusterSpans.addAll(builder.getSpans());
    			}
    		}
    		return validEnding;
    	}
    }

    /**
     * Adds given span to the disk and increments counter 
     * 
     * @param span
     * @param bandId  external band id
     * @param issueGapNotifications true if span table should check for a gap to be issued  
     * @return true if new span added, false if disk full and old spans been deleted, EXCEPTION otherwise
     */
    public final boolean put(BandSpan span, BandId bandId, boolean issueGapNotifications)
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
    	// Times the wait for the file lock and warns when it passes 5 seconds.
    	long beforeSyncMark = MonotonicTime.mark(); 
    	synchronized (m_file)
    	{
    		long elapsedToGetSyncMillis = MonotonicTime.elapsedMillis(beforeSyncMark);
    		if (elapsedToGetSyncMillis > 5000L)
    		{
    			Log.warning(this, 313,
                        getLabel() + " took " + elapsedToGetSyncMillis + "ms to get lock for " + span);
    		}

    		// When the table is full, prepareForPut writes out the current spans and the span is
    		// not added; the caller gets false.
    		if (prepareForPut())
    		{
    			GapRange gap = add(span, issueGapNotifications);
    			if (gap != null && issueGapNotifications)
    			{
    				if (Log.isDebug()) Log.debug(this, 777, getLabel() + "New gap <" + gap + "> created in Store");
    				// Listeners are notified while the file lock is still held.
    				getNotifier().notifyListeners(new GapCreatedNotification(bandId, gap));
    			}
    			return true;
    		} 
    		else
    		{
    			return false;  // cannot fit
    		}
    	}
    }

	protected StoreNotifier getNotifier()
    {
	    return m_services.getNotifier();
    }

    /**
     * Closing the current spans on a full table writes them out and moves the first current
     * address past the last written slot, so later calls keep finding the table full.
     */
    private boolean prepareForPut()
    throws IOException, CorruptedStoreException, InvalidSpanException
    {
    	if (!willFitOneMoreSpan())
    	{
    		Log.verbose(this, 82, getLabel() + "is full");
    		closeCurrentSpans(null);
    		return false;    // span not added
    	}
    	return true;         // span added
    }

    /**
     * Computes the address of the last in-memory current span and allows one more only if it lies
     * before the last possible slot; e.g. first current 32, 100-byte spans and last possible slot
     * 932: 9 spans end at 832 and a tenth fits at 932, 10 spans end at 932 and the table is full.
     * With no current spans the result is one slot before the first current address.
     */
    private boolean willFitOneMoreSpan()
    {                       
        int addressOfLast = getFirstCurrentAddress() + getSpanSize() * (getNumCurrentClusterSpans() - 1);
        return addressOfLast < getLastPossibleAddress();
    }

    /**
     * Resets the table to empty in memory and on disk, writing the header with the OPEN flag and
     * the end marker at the first slot; setCurrentClusterId(null) must run before the count is
     * zeroed, since it adds the in-memory count into m_numNonCurrentSpans.
     */
    final void clear()
    throws IOException
    {
        synchronized(m_file)
        {
            setFirstCurrentAddress(FIRST_SPAN_ADDRESS);     // TODO should this be done with empty table?
            setCurrentClusterId(null);
            m_numNonCurrentSpans = 0;
            setLastAddressWritten(NULL_INT);
            m_virgin = true;

            writeHeader(false);
            writeEndMarker(m_file, FIRST_SPAN_ADDRESS, 0L);
        }
    }

    /**
     * Convenience form that discards the set of deleted spans and the packet count.
     */
    int deleteSpansForCluster(ClusterId clusterIdToDelete)   
    throws InvalidSpanException, CorruptedStoreException, IOException
    {
        return deleteSpansForCluster(clusterIdToDelete, new HashSet<BandSpan>(), new Counter());
    }

    /**
     * Writes out the current spans, marks the header OPEN, removes the cluster's slots, then
     * writes the CLOSED header and refreshes the index; a failure between the two header writes
     * leaves OPEN on disk, so the next load recalculates the pointers. Returns the number of spans
     * removed and adds the spans and their packet count to the arguments.
     */
    int deleteSpansForCluster(ClusterId clusterIdToDelete, Set<BandSpan> deletedSpans, Counter packetsDeleted)
    throws IOException, CorruptedStoreException, InvalidSpanException     
	{
    	TimingBreakdown breakdown = new TimingBreakdown("Deleting " + clusterIdToDelete + " from " + getSpanTableId());
        int numDeletedSpans;
        synchronized (m_file)
        {
        	breakdown.recordStepCompletion("got file lock");
            
        	flush(0L, false);
        	breakdown.recordStepCompletion("flush");
        	
        	// Cached chunk span lists for this cluster are dropped before its slots change.
        	getSpanTableChunkCache().clear(getSpanTableId(), clusterIdToDelete);
            writeOpenHeader();
        	breakdown.recordStepCompletion("write open header");
        	
            numDeletedSpans = deleteSpansFromDisk(clusterIdToDelete, deletedSpans, packetsDeleted);            
        	breakdown.recordStepCompletion("delete spans");
        	
            // For the current cluster this subtraction is offset by setCurrentClusterId(null)
            // below, which adds the in-memory count back before clearing the list: e.g. 50
            // non-current and 5 current become 45, then 50 with 0 current, so the total falls from
            // 55 to 50.
            m_numNonCurrentSpans = m_numNonCurrentSpans - numDeletedSpans;
            if (isCurrentCluster(clusterIdToDelete))
            {
            	setCurrentClusterId(null);
            }
            
            // Reset header
            writeHeader(true);
        	breakdown.recordStepCompletion("write close header");
        	// Rebuilds this table's chunk index through the meta index, since slot contents
        	// changed.
        	recreateIndexIfNecessary();

            if (Log.isDebug())
            {
                StringBuilder buffer = new StringBuilder(getLabel());
                buffer.append("Deleted ");
                buffer.append(numDeletedSpans);
                buffer.append(LOG_SPANS_FOR);
                buffer.append(clusterIdToDelete);
                appendPointers(buffer);
                Log.debug(this, 13,  buffer.toString());
            }

            breakdown.checkTotalTime(LOG_THRESHOLD_DELETE_CLUSTER_MS);
        }
        
        return numDeletedSpans;
    }

    /**
     * Walks spans in file order to find the run of slots to remove, from just after the last kept
     * span before the first match up to the first span of another cluster after it; the walk stops
     * there, so later spans of the same cluster are not counted.
     */
    class DeleteSpansFromDiskHandler
    implements BandSpanAndAddressHandler
    {
    	/**
    	 * 0 can serve as not found because no span starts below address 32.
    	 */
    	static final int NOT_FOUND = 0;
        private final ClusterId m_clusterIdToDelete;
        private final Set<BandSpan> m_deletedSpans;

        private int m_numSpansToDelete = 0;
        private int m_numPacketsDeleted = 0;
        /**
         * Address just past the last span of another cluster seen before a match; any slots
         * between it and the first matching span were ones readSpanWithSkipping jumped over.
         */
        private int m_preSkipSpanAddress = 0;
        private int m_startAddress = NOT_FOUND;
        private int m_endAddress = NOT_FOUND;

        public DeleteSpansFromDiskHandler(ClusterId clusterIdToDelete, Set<BandSpan> deletedSpans)
        {
            super();
            m_clusterIdToDelete = clusterIdToDelete;
            m_deletedSpans = deletedSpans;
        }

        public int handle(BandSpanAndAddress spanAndAddress)
        {
            BandSpan span = spanAndAddress.getSpan();
            ClusterId clusterId = span.getClusterId();
            if (clusterId.equals(m_clusterIdToDelete))
            {
            	// Example with 100-byte slots: kept span at 32, skipped slot at 132, matching
            	// spans at 232 and 332, kept span at 432; the start becomes 132 and the end 432,
            	// so the new skip run also covers the slot already skipped.
            	if (m_startAddress == NOT_FOUND)
            	{
            		m_startAddress =
            			m_preSkipSpanAddress == NOT_FOUND ? spanAndAddress.getSpanAddress() : m_preSkipSpanAddress;
            	}
            	m_deletedSpans.add(span);
            	// Sequence numbers are inclusive, so a span from 10 to 14 counts 5 packets.
            	m_numPacketsDeleted += (span.getLastSeqNo() - span.getFirstSeqNo() + 1);
               m_numSpansToDelete++;
            }
            else if (isFound())
            {
            	m_endAddress = spanAndAddress.getSpanAddress();
            	// Returning 2 stops the walk.
            	return 2;
            }
            else
            {
            	m_preSkipSpanAddress = spanAndAddress.getSpanAddress() + getSpanSize();
            }
		    getActivity().activity();

            return 0;
        }
        

        boolean isHasSpansAfter()
        {
        	return m_endAddress != NOT_FOUND;
        }

		boolean isFound()
        {
	        return m_startAddress != NOT_FOUND;
        }

		public int getNumSpansToDelete()
        {
	        return m_numSpansToDelete;
        }

		public int getNumPacketsDeleted()
        {
	        return m_numPacketsDeleted;
        }

		public int getStartAddress()
        {
	        return m_startAddress;
        }

		public int getEndAddress()
        {
	        return m_endAddress;
        }
    }
    


	/**
	 * Chooses how to remove the run found by the handler: cut the table back with an end marker
	 * when nothing follows and no cluster is current, otherwise cover the run with SKIP records;
	 * the current cluster is removed using its in-memory list instead.
	 */
	private int deleteSpansFromDisk(ClusterId clusterIdToDelete, Set<BandSpan> deletedSpans, Counter numPacketsDeleted)
    throws IOException, CorruptedStoreException, InvalidSpanException    
    {
    	if (getLastAddressWritten() < FIRST_SPAN_ADDRESS)
    	{
    		Log.warning(this, 857,
                getLabel() + "Trying to delete spans for " + clusterIdToDelete +
                ", but no spans in table " + getPointers());
    		return 0;
    	}

        if (isCurrentCluster(clusterIdToDelete))
        {
            return deleteSpansForCurrentClusterFromDisk(deletedSpans, numPacketsDeleted);
        }

        DeleteSpansFromDiskHandler handler = new DeleteSpansFromDiskHandler(clusterIdToDelete, deletedSpans);
        // The null list means only disk slots are read, without the in-memory current spans.
        processSpansFromDisk(null, handler, getSpanFactoryForNonCurrentClusters(), null);
        numPacketsDeleted.increment(handler.getNumPacketsDeleted());
        
        if (!handler.isFound())
        {
        	return 0;
        }

        int numDeleted = handler.getNumSpansToDelete();
        int firstSpanToDeleteAddress = handler.getStartAddress();
        int addressToSkipTo = handler.getEndAddress();
        // With no kept span after the run, skipping goes to the slot after the last written span.
        addressToSkipTo = handler.isHasSpansAfter() ? addressToSkipTo : getLastAddressWritten() + getSpanSize();

        if (!handler.isHasSpansAfter() && getCurrentClusterId() == null)
        {
            // The run began at the first slot, so the table is now empty.
            if (firstSpanToDeleteAddress == FIRST_SPAN_ADDRESS)
            {
                writeEndMarker(m_file, FIRST_SPAN_ADDRESS, 0L);
                setLastAddressWritten(NULL_INT);
                if (Log.isVerbose())
                {
                    Log.verbose(this, 63,
                            getLabel() + LOG_DELETING_SPANS_FOR + clusterIdToDelete + 
                            " -  Writing end of data @" + FIRST_SPAN_ADDRESS);
                }
            }
            else
            {
                writeEndMarker(m_file, firstSpanToDeleteAddress, 0L);  // deleting below last current span
                // Cuts the table back: the run's first slot becomes the first current address and
                // holds the end marker, so the last address moves back to the slot before it.
                setFirstCurrentAddress(firstSpanToDeleteAddress);
                setLastAddressWritten(firstSpanToDeleteAddress - getSpanSize(), true);
            }
        }
        else if (!handler.isHasSpansAfter() && handler.getNumSpansToDelete() == 1)
        {
			// skip removing skip footprint because
        	// 1) not worth going back to fix
        	// 2) it's just the previous one
        	// 3) just prevents one span from getting overwritten
        	// 4) just means on reopen, one check for Open vs. Closed will be unnecessary
        	if (isCurrentCluster(clusterIdToDelete))
        	{
        		logDeletingSpans(clusterIdToDelete, firstSpanToDeleteAddress, addressToSkipTo);
        		writeSkip(firstSpanToDeleteAddress, addressToSkipTo);
        	}
        	else
        	{
        		if (Log.isVerbose())
        		{
        			Log.verbose(this, 64,
        					getLabel() + "All spans deleted.  Writing end of data @" + addressToSkipTo);
        		}

        		// The marker goes one slot past the last written span, at addressToSkipTo, and the
        		// last address is cleared to NULL_INT.
        		writeEndMarker(m_file, addressToSkipTo, 0L);   // disregard earlier skipped spans
        		setLastAddressWritten(NULL_INT);
        	}
        }
        else
        {
            logDeletingSpans(clusterIdToDelete, firstSpanToDeleteAddress, addressToSkipTo);
            // Every slot of the run gets a SKIP record with the same target, so a read from any of
            // them reaches it in one hop.
            writeSkip(firstSpanToDeleteAddress, addressToSkipTo);
        }

		// Flushes the record writes before the caller writes the closed header.
		m_file.flush();

        return numDeleted;
    }


	/**
	 * Removes the current cluster's region by putting the end marker at its first slot; counts
	 * come from the in-memory spans, which stay in the list until the caller changes the current
	 * cluster.
	 */
	private int deleteSpansForCurrentClusterFromDisk(Set<BandSpan> deletedSpans, Counter numPacketsDeleted)
    throws IOException
	{
        List<BandSpan> currentSpans = getCurrentClusterSpans().getListClone();
		deletedSpans.addAll(currentSpans);
		for (BandSpan span : currentSpans)
        {
			numPacketsDeleted.increment(span.getLastSeqNo() - span.getFirstSeqNo() + 1);
        }

		int numDeleted = currentSpans.size();
        writeEndMarker(m_file, getFirstCurrentAddress(), 0L);
        int address = getFirstCurrentAddress() - getSpanSize();
		// Moving the last address back is expected here, so the backwards warning is off.
		setLastAddressWritten(address, true);
        m_file.flush();
        if (Log.isDebug())
        {
            Log.debug(this, 922,
                    getLabel() + "deleted " + numDeleted + " spans for Current " +
                    getCurrentClusterId() + " ending @" + address);
        }
        return numDeleted;
	}

	/**
	 * clusterId must not be null; with no current cluster the result is false.
	 */
	final boolean isCurrentCluster(ClusterId clusterId)
    {
	    return clusterId.equals(getCurrentClusterId());
    }

	private void logDeletingSpans(ClusterId clusterIdToDelete, int firstSpanToDeleteAddress,
            int spanAddress) 
	{
	    if (Log.isDebug())
	    {
	        Log.debug(this, 905,  
	                getLabel() + LOG_DELETING_SPANS_FOR + (isCurrentCluster(clusterIdToDelete) ?
	                        "current " : "") + clusterIdToDelete + " from @" + firstSpanToDeleteAddress + 
	                LOG_TO_AT + spanAddress);
	    }
	}

    /**
     * @param firstSpanToDeleteAddress
     * @param skipToAddress exclusive
     * @throws IOException
     */
    private void writeSkip(int firstSpanToDeleteAddress, int skipToAddress)
    throws IOException
    {
        int address;
        // Slots are stepped by the span size from the first deleted slot; e.g. 132 to 432 with
        // 100-byte slots writes records at 132, 232 and 332, each pointing at 432.
        for (address = firstSpanToDeleteAddress; address < skipToAddress; address += getSpanSize())
        {
            m_file.seek(address);
            m_file.write(SKIP_FLAG_BYTES);
            m_file.writeLong(skipToAddress);
        }
    }

    /**
     * Collects the distinct cluster ids of disk and in-memory current spans and returns them
     * sorted in ClusterId's natural order.
     */
    public final ClusterId[] getClusterIds()
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
    	final Set<ClusterId> ids = new HashSet<ClusterId>();
    	processSpansFromDisk(new PacketRangeHandler<BandSpan>()
        {
            public int handle(BandSpan span)
            {
            	ids.add(span.getClusterId());
            	return 0;
            }
        }, getSpanFactoryWithExcludedPosition());    	
    	
    	ClusterId[] idArray = new ClusterId[ids.size()]; 
    	int i = 0;
    	for (ClusterId clusterId : ids)
        {
	        idArray[i] = clusterId;
	        ++i;
        }
    	Arrays.sort(idArray);
    	return idArray;
    }

    /**
     * Finds clusters with a span whose time contains the instant, reading only chunks the index
     * maps to [t, t+1); the list is ordered by each cluster's earliest matching start time.
     */
    final List<ClusterId> getClusterIds(long timeNanos)
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
        ClusterIdFinderForTime handler = new ClusterIdFinderForTime(timeNanos);

        processSpansFromChunks(null, getIndexAndCreateIfNecessary().getChunks(
                new InclusiveExclusiveTimeRange(timeNanos, timeNanos+1)), handler);
        return handler.getClusterIds();
    }

    /**
     *  NOTE:  Use only when specific spans must be examined
     */
    final List<ClusterId> getClusterIds(ProgressMonitor monitor, List<MetaBandIndex.SpanTableChunk> chunks,
            SequenceRange seqRange, TimeRange timeRange)
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
        ClusterIdFinder handler = new ClusterIdFinder(timeRange, seqRange);
        // With no chunks the whole table is scanned; otherwise only the given chunks.
        if (chunks == null)
        {
            processSpans(monitor, handler, getSpanFactoryWithExcludedPosition());
        }
        else
        {
        	processSpansFromChunks(monitor, chunks, handler);
        }
        
        return handler.getClusterIds();
    }

    /**
     * A null range matches every span; otherwise the span's time must overlap the range, or the
     * range must be adjoining after the span's end time.
     */
    static final boolean doesRangeContainSpan(TimeRange timeRange, BandSpan span)
    {
    	return timeRange == null ||
    	span.getTime().doesOverlap(timeRange)
        || timeRange.isAdjoiningAfter(span.getEndTime()); 
    }

    /**
     * A null range matches all; otherwise the span matches if it covers the whole range or either
     * of its end sequence numbers lies in it, e.g. range 10 to 20 matches spans 5 to 25 and 15 to
     * 30 but not 21 to 30.
     */
    static final boolean doesRangeContainSpan(SequenceRange seqRange, BandSpan span)
    {
        return seqRange == null ||
        (span.getFirstSeqNo() <= seqRange.getStart() && span.getLastSeqNo() >= seqRange.getEnd()) ||
        seqRange.contains(span.getFirstSeqNo()) || seqRange.contains(span.getLastSeqNo()); 
    }

    /**
     * Returns the span with the smallest start time from disk and memory, keeping the first found
     * on ties; null when there are no spans.
     */
    final BandSpan getOldestBandSpan()
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
        final BandSpanHolder holder = new BandSpanHolder(); 
        processSpansFromDisk(new PacketRangeHandler<BandSpan>()
        {
            public int handle(BandSpan span)
            {
                if (holder.getSpan() == null || holder.getSpan().getStartTime() > span.getStartTime())
                {
                    holder.setSpan(span);
                }
                return 0;
            }
        }, getSpanFactoryWithExcludedPosition());    	
        
        return holder.getSpan();
    }

    /**
     * Merges into the caller's map the latest end time of each cluster, so one map can gather
     * results from several tables.
     */
    void getClusterEndTimes(Map<ClusterId, Long> endTimes)
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
        processSpansFromDisk(new ClusterEndTimeCollector(endTimes), getSpanFactoryWithExcludedPosition());    	
    }
    
    /**
     * Like getOldestBandSpan but keeps the largest start time, reading with the non-current
     * factory rather than the one that leaves out position.
     */
    final BandSpan getMostRecentBandSpan()
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
        final BandSpanHolder holder = new BandSpanHolder(); 
        processSpansFromDisk(new PacketRangeHandler<BandSpan>()
        {
            public int handle(BandSpan span)
            {
                if (holder.getSpan() == null || holder.getSpan().getStartTime() < span.getStartTime())
                {
                    holder.setSpan(span);
                }
                return 0;
            }
        }, getSpanFactoryForNonCurrentClusters());    	
        
        return holder.getSpan();
    }

    private class ClusterEndTimeCollector
    implements PacketRangeHandler<BandSpan>
    {
        private final Map<ClusterId, Long> m_endTimes;

        ClusterEndTimeCollector(Map<ClusterId, Long> endTimes)
        {
            m_endTimes = endTimes;
        }
        
        @Override
        public int handle(BandSpan span)
        {
            ClusterId clusterId = span.getClusterId();
            Long endTimeFromMap = m_endTimes.get(clusterId);
            long endTime = span.getEndTime();
            // A later end time replaces the entry; an equal one keeps the existing value.
            if (endTimeFromMap == null || endTime > endTimeFromMap)
            {
                m_endTimes.put(clusterId, endTime);
            }
            return 0;
        }
        
    }
    
    /**
     * Gathers the position ranges of spans whose time falls in any of the given ranges, and stops
     * with failure at the first span without a position or with a bounding radius above the
     * tolerance.
     */
    @NotThreadSafe
    private final class BandSpanPositionCollector
    implements PacketRangeHandler<BandSpan>
    {
    	private final List<PositionTimeRange> m_result;
		private final TimeRangeList m_timeRanges;
		private final double m_positionToleranceMetres;
		private boolean m_success = true;
    	
    	BandSpanPositionCollector(List<PositionTimeRange> result,
    			TimeRangeList timeRanges,
    			double positionToleranceMetres)
    	{
    		m_result = result;
    		m_timeRanges = timeRanges;
    		m_positionToleranceMetres = positionToleranceMetres;
    	}

		@Override
		public int handle(BandSpan span)
		{
			PositionTimeRange range = span.getPositionTimeRange();
        	// Position is tested before time, so a span without a position fails the collection
        	// even when its time is outside the ranges.
        	if (range != null)
        	{
        		if (m_timeRanges.containsAny(span.getTime()))
        		{
        			if (isWithTolerance(span.getBoundingRadiusMetres()))
        			{
        				m_result.add(range);
        			}
        			else
        			{
        				m_success = false;
        				return 2;    // short circuit.  Indicate failure to tolerance
        			}
        		}
        		return 0;
        	}
        	// span without position
        	m_success = false;
        	return 2;
		}

		private boolean isWithTolerance(double radiusMetres)
        {
			// -1.0 turns the radius check off; otherwise a radius equal to the tolerance still
			// passes.
			return m_positionToleranceMetres == -1.0 ||
        			m_positionToleranceMetres >= radiusMetres;
        }
		
		boolean isSuccess()
        {
	        return m_success;
        }
    	
    }


    /**
     * Also updates the chunk index with each span's file address, the buffer offset plus the first
     * current address, e.g. 532 + 100 = 632 for the second 100-byte span.
     */
    private final class CurrentSpansWriterAndChunkIndexUpdater
	extends CurrentSpansWriter
	{
    	private final int m_fileOffset; 
    	
    	CurrentSpansWriterAndChunkIndexUpdater(byte[] bytes, int offset)
        {
    		super(bytes);
    		m_fileOffset = offset;
        }
    	
    	@Override
    	protected int handleSpan(BandSpan span, int offset)
    	{
    		int result = super.handleSpan(span, offset);
    		MetaBandIndex.SpanTableIndex index = getIndex();
    		if (index != null)
    		{
    			index.update(offset + m_fileOffset, span);
    		}
    		
    		return result;
    	}
    }

	/**
	 * Serializes each span into one shared buffer at increasing offsets so the whole current
	 * region can go to the file in one write; handle passes the current offset and handleSpan
	 * advances it.
	 */
	private class CurrentSpansWriter
    implements CheckedPacketRangeHandler<BandSpan>
    {
        private BandSpan m_lastSpan;
        private int m_numWritten = 0;
        private final byte[] m_buffer;
        private int m_bufferAddress = 0;

        CurrentSpansWriter(byte[] bytes)
        {
            m_buffer = bytes;
        }
        
        public final int handle(BandSpan span)
        throws InternalStoreException, IOException
        {
        	return handleSpan(span, m_bufferAddress);
        }
        
		protected int handleSpan(BandSpan span, int offset)
		{
			// span.write returns the bytes it wrote, which moves the offset for the next span.
			m_bufferAddress += span.write(m_buffer, offset);
        	m_numWritten++;
        	m_lastSpan = span;
        	return 0;
		}

		int getNumWritten()
        {
            return m_numWritten;
        }
        
        BandSpan getLastSpan()
        {
            return m_lastSpan;
        }
    }

    /**
     * Maps each matching cluster to the earliest start time among its matching spans;
     * getClusterIds orders the clusters by that time, ascending.
     */
    static abstract class AbstractClusterIdFinder
	implements PacketRangeHandler<BandSpan>
    {
        private final Map<ClusterId, Long> m_clusterIds = new HashMap<ClusterId, Long>();
        /**
         * ClusterIdFinderForTime stores the looked-up instant here; ClusterIdFinder stores the end
         * of its time range, or Long.MAX_VALUE without one.
         */
        private final long m_maxStartTime;

        AbstractClusterIdFinder(long maxStartTime)
        {
            m_maxStartTime = maxStartTime;
        }

        protected abstract boolean doesMatch(BandSpan span);

        long getMaxStartTime()
        {
            return m_maxStartTime;
        }

        public final int handle(BandSpan span)
        {
            if (doesMatch(span))
            {
                Long startTime = m_clusterIds.get(span.getClusterId());

                if (startTime == null || span.getStartTime() < startTime)
                {
                    m_clusterIds.put(span.getClusterId(), span.getStartTime());
                }
            }
            return 0;
        }

        List<ClusterId> getClusterIds()
        {
            List<Map.Entry<ClusterId, Long>> list = new ArrayList<Map.Entry<ClusterId, Long>>(m_clusterIds.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<ClusterId, Long>>()
			{
				@Override
				public int compare(Map.Entry<ClusterId, Long> a, Map.Entry<ClusterId, Long> b)
				{
					return a.getValue().compareTo(b.getValue());
				}
			});
            List<ClusterId> result = new ArrayList<ClusterId>();
            for (Map.Entry<ClusterId, Long> entry : list)
            {
                result.add(entry.getKey());
            }
            return result;
        }
    }

    private static final class ClusterIdFinderForTime
	extends AbstractClusterIdFinder
    {
        ClusterIdFinderForTime(long time)
        {
            super(time);
        }
        
        @Override
        protected boolean doesMatch(BandSpan span)
        {
            // A span matches when its time contains the instant.
            return span.getTime().contains(getMaxStartTime());
        }

    }


    private static final class ClusterIdFinder
    extends AbstractClusterIdFinder
    {
        private final SequenceRange m_seqRange;
        private final TimeRange m_timeRange;

        ClusterIdFinder(TimeRange timeRange, SequenceRange seqRange)
        {
            super(timeRange == null ? Long.MAX_VALUE : timeRange.getEnd());
            m_timeRange = timeRange;
            m_seqRange = seqRange;
        }

        @Override
        protected boolean doesMatch(BandSpan span)
        {
            return doesRangeContainSpan(m_timeRange, span) &&
                (m_seqRange == null || doesRangeContainSpan(m_seqRange, span));
        }
    }


    /**
     * Mutable holder so an anonymous handler can keep a span across calls.
     */
    static class BandSpanHolder
    {
        private BandSpan m_span;

        void setSpan(BandSpan span)
        {
            m_span = span;
        }
        
        BandSpan getSpan()
        {
            return m_span;
        }
        
    }

    /**
     * Reads the first slot, following skips; null when the end marker is there.
     */
    final BandSpan readFirstBandSpan()
    throws IOException, InvalidSpanException
    {
        synchronized (m_file)
        {
            return readSpan(FIRST_SPAN_ADDRESS);
        }
    }

    /**
     * Writes out the current spans and the closed header; a permanent close also drops the current
     * cluster and stores NULL_INT as the first current address, so load finds no current spans to
     * reload and closeCurrentSpans does nothing. Returns the number of spans written.
     */
    final int close(boolean permanent, long writeSequenceNumber)
    throws IOException, CorruptedStoreException, InvalidSpanException
    {
        int numFlushed; 
        synchronized (m_file)
        {
            numFlushed = flush(writeSequenceNumber, false);
            if (permanent)
            {
               setCurrentClusterId(null);
               setFirstCurrentAddress(NULL_INT);
           } 
            writeHeader(true);
        }
        return numFlushed;
    }

    /**
     * Writes out the current cluster's spans and makes newClusterId current, its region starting
     * in the slot after the last written one; does nothing without a current cluster, without a
     * current region, or when the new id equals the current one.
     */
    final int closeCurrentSpans(ClusterId newClusterId)
    throws IOException, CorruptedStoreException, InvalidSpanException
    {
        synchronized (m_file)
        {
        	ClusterId currentClusterId = getCurrentClusterId();
        	if (currentClusterId == null ||
                    getFirstCurrentAddress() == NULL_INT ||
                    (newClusterId != null &&
                    currentClusterId.equals(newClusterId)))
        	{
        		return 0;
        	}

        	// Cached chunk lists hold only spans outside the current cluster, so once these spans
        	// turn non-current the lists from the chunk holding the first current address to the
        	// end of the file would lack them and are dropped.
        	if (!getCurrentClusterSpans().isEmpty())
        	{
        		// If no index, no reason to be writing all spans to
        		// file.  If no current spans, then they've already been written.
        		invalidateChunksWithCurrentSpans(m_firstCurrentAddress);
        	}
        	
        	// The chunk index is updated span by span during the write only when the meta index
        	// holds entries.
        	boolean updateChunkIndex = !m_metaBandIndex.isEmpty();
        	
        	int numSpansFlushed = flush(0L,
        			updateChunkIndex);
        	// Changing the cluster moves the written spans' count into the non-current count and
        	// empties the in-memory list.
        	setCurrentClusterId(newClusterId);
        	if (getFirstCurrentAddress() != NULL_INT)
        	{
        		// With no span on disk the new region starts at the first slot; otherwise right
        		// after the last written one, e.g. last 732 with 100-byte slots gives 832.
        		if (getLastAddressWritten() == NULL_INT)
        		{
        			setFirstCurrentAddress(FIRST_SPAN_ADDRESS);
        		}
        		else
        		{
        			setFirstCurrentAddress(getLastAddressWritten() + getSpanSize());
        		}
        	}

        	if (Log.isDebug())
        	{
        		Log.debug(this, 286, getLabel() + "Closed current spans for " +
        				currentClusterId + ", replaced with " + newClusterId);
        	}

        	return numSpansFlushed;
        }
    }

    /**
     *  Used to flush all entries of given cluster
     *  
     * NOTE: External code should call closeCurrentSpans()
     * 
     * @return number of spans flushed
     */
    final int flush(long writeSequenceNumber, boolean updateChunkIndex)
    throws IOException, CorruptedStoreException, InvalidSpanException
    {
        synchronized (m_file)
        {
            int numFlushed = 0;
            try
            {
                // The OPEN flag goes down first so that load notices a rewrite that did not
                // finish.
                writeOpenHeader();

                numFlushed = writeAllSpansForCurrentCluster(writeSequenceNumber,
                        updateChunkIndex);
            }
            catch (EOFException e1)      // TODO Test this
            {
                Log.error(this, 83, 
                        getLabel() + "Flushing data failed" + getPointers(), e1);
                
                // An EOFException means the pointers ran past the file; they are rebuilt from disk
                // and the write is tried once more, a second failure being reported as corruption.
                recalculatePointers();
                try
                {
                    numFlushed = writeAllSpansForCurrentCluster(writeSequenceNumber,
                            updateChunkIndex);
                }
                catch (EOFException e2)
                {
                    String message = getLabel() + "Recalculating pointers was unsuccessful";
                    Log.error(this, 82, message);
                    throw new CorruptedStoreException(message, e2);
                }
            }
            finally
            {
            	m_virgin = false;
            }
            
            // The header is rewritten as closed with the updated counts and pointers.
            writeHeader(true);
            
            if (Log.isDebug())
            {
                Log.debug(this, 98, getLabel() + "flushed " + numFlushed + " spans for " + 
                        getCurrentClusterId() + " @" + getFirstCurrentAddress());
            }
        
            return numFlushed;
        }
    }

    
    
    /**
     * Rebuilds the first current address and the last address written by reading slots from the
     * first one up to the end marker. The first span of the current cluster sets the first current
     * address; if a span of another cluster follows, that cluster becomes current from that span.
     * Without a current cluster nothing is done.
     */
    private void recalculatePointers()
    throws IOException, CorruptedStoreException 
    {
        Log.info(this, 74, getLabel() + "Recalculating file pointers");
        if (m_currentClusterId==null)
        {
            Log.warning(this, 77, getLabel() + "Could not recalculate pointers because there is no current Cluster");
            return;
        }
        
        synchronized (m_file) {
            m_file.flush();

            m_file.seek(FIRST_SPAN_ADDRESS);
            // wind forward until we find end of data marker, recalc and reset end marker
            // save last address processed
            boolean foundCurrentCluster = false;
            int numSpans = 0;
            int spanAddress;
            try
            {
                BandSpan span;
                do
                {
                    spanAddress = m_file.getPointer(); 
                    // readSpan follows skips and leaves the file pointer after what it read, so
                    // the loop moves slot by slot.
                    span = readSpan();

                    if (span != null)
                    {
                        if (!foundCurrentCluster && span.getClusterId().equals(m_currentClusterId))
                        {
                            foundCurrentCluster = true;
                            setFirstCurrentAddress(spanAddress);
                            Log.info(this, 79, 
                                    getLabel() + "Recalculated first address of current " + m_currentClusterId + " to @" + getFirstCurrentAddress());
                        }
                        else if (foundCurrentCluster && !span.getClusterId().equals(m_currentClusterId))
                        {
                            setFirstCurrentAddress(spanAddress);
                            m_currentClusterId = span.getClusterId();
                            Log.info(this, 81, 
                                    getLabel() + "Current ClusterId (" + m_currentClusterId +  ") was wrong -- setting to " + m_currentClusterId + " with first address @" + spanAddress);
                        }
                    }
                    // Every pass counts, including the last one that met the end marker: with
                    // spans at 32, 132 and 232 and the marker at 332 the count ends at 4, and with
                    // getNumSpans() of 3 the last address becomes 332 + (3 - 4) * 100 = 232.
                    numSpans++;
                }
                while (span != null);
            }
            catch (InvalidSpanException e)
            {
                throw new CorruptedStoreException(getLabel() + "Could not recalcualte pointers", e);
            }
            
            // If the current cluster has no span on disk, its region starts at the end marker.
            if (!foundCurrentCluster)        // implies that no spans remain
            {
                setFirstCurrentAddress(spanAddress);
                Log.info(this, 80,
                        getLabel() + "Recalculated first address of current " + 
                        m_currentClusterId +
                        " to @" + getFirstCurrentAddress() + " based on spans in memory only");
            }

            // Some spans may be deleted, but can determine this from current cluster address
            setLastAddressWritten(spanAddress + (getNumSpans() - numSpans) * getSpanSize(), true);
            Log.info(this, 73,
                    getLabel() + "Recalculated last address written to @" + getLastAddressWritten());
        }
    }


    final String getLabel()
    {
        return m_label;
    }
    
    final BandId getBandId()
    {
        return m_bandId;
    }

    
    /**
     * Rewrites every in-memory current span from the first current address, including those
     * written by earlier flushes, then places the end marker right after them; returns the number
     * written, or 0 with no current region or cluster.
     */
    private int writeAllSpansForCurrentCluster(long writeSequenceNumber, boolean updateChunkIndex) 
    throws IOException
    {
        int firstCurrentAddress = getFirstCurrentAddress(); 
        StoreSegmentId currentClusterId = getCurrentClusterId();
        if (firstCurrentAddress >= 0 && currentClusterId != null)
        {
            // The old marker is overwritten first; its address is kept for the case that no span
            // is written.
            int endMarkerAddress = overwriteEndMarker();
            if (Log.isDebug())
            {
                Log.debug(this, 99, getLabel() + "flushing all spans for " + 
                        currentClusterId + " @" + firstCurrentAddress + "(overwrote end @" + endMarkerAddress + ')');
            }

            PacketRangeList<BandSpan> spans = getCurrentClusterSpans();
            // One slot per span; e.g. 3 spans of 100 bytes from 532 end at 832, where the new end
            // marker goes, and the last address becomes 732.
            byte[] buffer = new byte[getSpanSize() * spans.size()];
            CurrentSpansWriter writer = updateChunkIndex ?
                    new CurrentSpansWriterAndChunkIndexUpdater(buffer, getFirstCurrentAddress()) :
                    new CurrentSpansWriter(buffer);
            
            try
            {
                spans.processRanges(writer);
                
                m_file.seek(firstCurrentAddress);
                m_file.write(buffer);
            }
            catch (IOException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                // Errors other than IO are passed on too, so no end marker is written past spans
                // that never reached the file.
                Log.warning(this, 29,
                        getLabel() + "Error while writing all spans", e);                
                throw new StoreException(getLabel() + "Error while writing all spans", e);
            }
            // With no spans the end marker goes back to the address it was overwritten at.
            if (writer.getLastSpan() != null)
            {
                endMarkerAddress = firstCurrentAddress + buffer.length;
                setLastAddressWritten(endMarkerAddress - getSpanSize(), true);
            }
            writeEndMarker(m_file, endMarkerAddress, writeSequenceNumber);
            m_file.flush();
            
            return writer.getNumWritten();
        }
        else
        {
            return 0;
        }
    }


    /**
     * Cuts the table back to the spans before the first span of clusterId, counting firstSpan
     * among them when given, and makes clusterId current with an empty region at the slot after
     * the last kept span, where the end marker is written.
     */
    final void reconstructSpansTo(ClusterId clusterId, BandSpan firstSpan, 
            long writeSequenceNumber)
    throws IOException, CorruptedStoreException, InvalidSpanException 
    {
        synchronized (m_file)
        {
            reloadAllSpansTo(clusterId, firstSpan);

            // The header goes down OPEN and stays so until a later flush or close writes it
            // closed.
            writeHeader(false);
            m_file.flush();
            int lastAddress = getLastAddressWritten();
            setCurrentClusterId(clusterId);
            // lastAddress is 0 when no span came before the cluster (the handler's initial value)
            // or NULL_INT; either way the region starts at the first slot.
            if (lastAddress <= 0)
            {
                setFirstCurrentAddress(FIRST_SPAN_ADDRESS);
            }
            else
            {
                setFirstCurrentAddress(lastAddress + getSpanSize());
            }

            writeEndMarker(m_file, getFirstCurrentAddress(), writeSequenceNumber);
            m_file.flush();
            recreateIndexIfNecessary();
            if (Log.isVerbose())
            {
                Log.verbose(this, 21, 
                        getLabel() + "reconstructed with " + getNumSpans() + " spans up to " + clusterId);
            }
        }
    }

    /**
     * Collects spans in file order into the list until the first span of the target cluster, which
     * stops the walk, and keeps the address of the last span collected.
     */
    private final class ReloadAllSpansUpToClusterHandler
    implements BandSpanAndAddressHandler
    {
        private final PacketRangeList<BandSpan> m_spanIndex;
        private final ClusterId m_clusterId;
        private int m_numSpansForCluster = 0;
        private BandSpan m_lastSpan = null;
        private int m_lastSpanAddress;
        private int m_numSpansRead = 0;
        private int m_numClusters = 0;

        ReloadAllSpansUpToClusterHandler(PacketRangeList<BandSpan> spanIndex, ClusterId clusterId)
        {
            m_spanIndex = spanIndex;
            m_clusterId = clusterId;
        }

        public int handle(BandSpanAndAddress spanAndAddress)
        {
            getActivity().activity();
            BandSpan span = spanAndAddress.getSpan();

            StoreSegmentId spanClusterId = span.getClusterId(); 
            if (m_lastSpan != null && spanClusterId != m_lastSpan.getClusterId())
            {
                if (Log.isDebug() && m_numSpansForCluster > 1)
                {
                    Log.debug(this, 91,
                            getLabel() + "Read " + m_numSpansForCluster + " spans for " +
                            m_lastSpan.getClusterId());
                }
                m_numSpansForCluster = 0;
            }
            // The first span of the target cluster ends the walk, so that cluster and everything
            // after it are left out.
            if (spanClusterId.equals(m_clusterId))
            {
                return 2;
            }
            m_lastSpanAddress = spanAndAddress.getSpanAddress();
            m_numSpansRead ++;

            m_spanIndex.add(span);
            m_numSpansForCluster ++;
            m_numClusters ++;
            m_lastSpan = span;
            
            return 0;
        }

        public int getLastSpanAddress()
        {
            return m_lastSpanAddress;
        }

        public int getNumClusters()
        {
            return m_numClusters;
        }

        public int getNumSpansRead()
        {
            return m_numSpansRead;
        }
    }

    /**
     * Reads with the complete file buffer because, with no last address recorded, the spans may
     * reach past what the pointers cover.
     */
    private int reloadAllSpansTo(ClusterId clusterId, BandSpan firstSpan)
    throws CorruptedStoreException, InvalidSpanException 
    {
        synchronized (m_file)
        {
            // Clearing the current cluster empties the in-memory list, so the count set below is
            // only the spans read plus firstSpan.
            setCurrentClusterId(null);
            PacketRangeList<BandSpan> spanIndex = new PacketRangeList<BandSpan>();

            if (firstSpan != null)
            {
                spanIndex.add(firstSpan);
            }

            ReloadAllSpansUpToClusterHandler handler = new ReloadAllSpansUpToClusterHandler(spanIndex, clusterId);
            try
            {               
                CompleteFileBufferSupplier supplier = new CompleteFileBufferSupplier();
                int endAddress = getLastAddressWritten() < FIRST_SPAN_ADDRESS ?
                    getFileSize() :
                    getLastAddressWritten();
                // processSpansFromDisk reads nothing while the last address is NULL_INT, so it is
                // set to the last possible slot (file size less one span and the 16-byte footer)
                // and the walk relies on the end marker or the target cluster to stop.
                if (getLastAddressWritten() == NULL_INT)
                {
                    endAddress = getFileSize() - getSpanSize() - SPAN_TABLE_FOOTER_SIZE;
                	setLastAddressWritten(endAddress);
                }
                else
                {
                	endAddress = getLastAddressWritten();
                }
                processSpansFromDisk(null, FIRST_SPAN_ADDRESS, endAddress, handler,
                    null, supplier, getSpanFactoryForCurrentClusters());
            }
            catch (IOException e)
            {
                throw new CorruptedStoreException(getLabel() + "Error occurred while reloading", e);
            }
            
            m_numNonCurrentSpans = spanIndex.size();
            // A backwards move is allowed, as the table is being cut back.
            setLastAddressWritten(handler.getLastSpanAddress(), true);

            if (Log.isVerbose())
            {
                Log.verbose(this, 42,
                        getLabel() + "Read up to " + clusterId + 
                        " with " + handler.getNumSpansRead() + " spans for " +
                        handler.getNumClusters() +
                        " Clusters ending @" + handler.getLastSpanAddress());
            }

            return handler.getNumSpansRead();
        }
    }

    /**
     * Combines the index's time for non-current spans with the in-memory current spans' time,
     * using either alone when the other is null, empty or open-ended; when both fail the index's
     * value is returned as it is.
     */
    final TimeRange getOverallTime()
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
        TimeRange overallTime = getIndexAndCreateIfNecessary().getOverallTime();
        TimeRange currentOverall = getCurrentClusterSpans().getOverallTime();

        boolean currentOk = checkTimes("Current", currentOverall);
        boolean overallOk = checkTimes("Non-current", overallTime);
        
        if (!currentOk)
        {
            return overallTime;
        }
        if (!overallOk)
        {
            return currentOverall;
        }
        
        return combine(overallTime, currentOverall);
    }

    /**
     * e.g. [100, 200) and [150, 300) give [100, 300).
     */
    static final InclusiveExclusiveTimeRange combine(TimeRange a, TimeRange b)
    {
        return new InclusiveExclusiveTimeRange(
                Math.min(a.getStart(), b.getStart()),
                Math.max(a.getEnd(), b.getEnd()));
    }

    /**
     * Treats null, empty and ranges starting at Long.MIN_VALUE or ending at Long.MAX_VALUE as
     * unusable; only the last two are logged as warnings.
     */
    private boolean checkTimes(String label, TimeRange range)
    {
        if (range == null || range.isEmpty())
        {
            Log.verbose(this, 829,
                    getLabel() + label + " has " + range);        // normal
            return false;
        }
        else if (range.getStart() == Long.MIN_VALUE)
        {
            Log.warning(this, 834,
                    getLabel() + label + " has invalid start time " + range);    // should not happen, but data would still be usable
            return false;
        }
        else if (range.getEnd() == Long.MAX_VALUE)
        {
            Log.warning(this, 839,
                    getLabel() + label + " has invalid end time " + range);    // should not happen, but data would still be usable
            return false;
        }

        return true;
    }
    
    /**
     * Sums end minus start of each span that passes the current-cluster test and divides by how
     * many were counted, with integer division, e.g. 10, 20 and 25 give 55 / 3 = 18; 0 when the
     * table is empty or nothing was counted.
     */
    final long getAverageTimePerCluster()
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
    	if (getNumSpans() == 0)
    	{
    		return 0;
    	}
    
    	final Counter numClusters = new Counter();
    	final LongCounter totalTime = new LongCounter();
    	processSpansFromDisk(new PacketRangeHandler<BandSpan>()
    			{
    		public int handle(BandSpan span)
    		{
    			if (span.getClusterId() != getCurrentClusterId())
    			{
    				numClusters.increment();
    				totalTime.increment(span.getEndTime() - span.getStartTime());
    			}
    			return 0;
    		}
    			}, getSpanFactoryWithExcludedPosition());    	
 
    	if (numClusters.get() == 0)
    	{
    		return 0;
    	}
    	
    	return totalTime.get() / numClusters.get();
    }

    /**
     * Collects the packet range of every span on disk and in memory into one PacketRangeList.
     */
    final PacketRangeList<PacketRange> getAvailableRanges()
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
    	final PacketRangeList<PacketRange> result = new PacketRangeList<PacketRange>();
    	processSpansFromDisk(new PacketRangeHandler<BandSpan>()
        {
	        public int handle(BandSpan span)
	        {
	        	result.add(span.getRange().copy());
	        	return 0;
            }
        }, getSpanFactoryWithExcludedPosition());    	
        return result;
    }


    final Collection<PacketRange> getAvailableRangesAsCollection()
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
    	// Pre-sized to the span count; the guard keeps a negative count from making the ArrayList
    	// constructor throw.
    	final Collection<PacketRange> result = new ArrayList<PacketRange>(getNumSpans() < 0 ? 0 : getNumSpans());
    	processSpansFromDisk(new PacketRangeHandler<BandSpan>()
    			{
    		public int handle(BandSpan span)
    		{
    			result.add(span.getRange().copy());
    			return 0;
    		}
    			}, getSpanFactoryWithExcludedPosition());    	
    	return result;
    }

    /**
     * Adds the ranges of spans in the given chunks whose time overlaps the range, and returns the
     * list it was given.
     */
    public List<PacketRange> addAvailableRanges(final List<PacketRange> result, List<MetaBandIndex.SpanTableChunk> chunks, final TimeRange time)
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
        PacketRangeHandler<BandSpan> handler = new PacketRangeHandler<BandSpan>()
                {
                    public int handle(BandSpan span)
                    {
                        if (span.getTime().doesOverlap(time))
                        {
                            result.add(span.getRange().copy());
                        }
                        return 0;
                    }
                };

        processSpansFromChunks(null, chunks, handler);        
        return result;
    }

    PacketRangeList<BandSpan> getAvailableSpans()
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
        final PacketRangeList<BandSpan> result = new PacketRangeList<BandSpan>();
        processSpansFromDisk(new PacketRangeHandler<BandSpan>()
        {
            public int handle(BandSpan span)
            {
            	result.add(span.copy());
                return 0;
            }
        }, getSpanFactoryForNonCurrentClusters());    	
        return result;
    }

    // Returns false if a span had a position bounding circle radius greater then limit 
    boolean getAvailablePositionsWithinTolerance(List<PositionTimeRange> result, TimeRangeList timeRanges, 
    		double positionToleranceMetres)
    throws InvalidSpanException, IOException, CorruptedStoreException
    { 
     	// Only chunks the index maps to the time ranges are read; the result is false if any span
     	// stopped the collection.
     	BandSpanPositionCollector collector = new BandSpanPositionCollector(result, timeRanges, positionToleranceMetres);
    	processSpansFromChunks(null, getIndexAndCreateIfNecessary().getChunks(timeRanges), collector);
        return collector.isSuccess();
    }

    final long getTimeStoredInNonCurrentClusters()
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
        // The null list passed below means in-memory current spans are not visited, and disk spans
        // of the current cluster are left out by this test.
        TimeStoredInSpansBuilder handler = new TimeStoredInSpansBuilder()
        {
            @Override
            public int handle(BandSpan span)
            {
                ClusterId currentClusterId = getCurrentClusterId();
                if (currentClusterId == null || !span.getClusterId().equals(currentClusterId))
                {
                    return super.handle(span);
                }
                return 0;
            }
        };

        processSpansFromDisk(null, handler, getSpanFactoryWithExcludedPosition(), null);
        
        return handler.getTimeStored();
    }
    
    final long getTimeStored(final ClusterId clusterId)
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
        TimeStoredInSpansBuilder handler = new TimeStoredInSpansBuilder()
        {
            @Override
            public int handle(BandSpan span)
            {
                if (span.getClusterId().equals(clusterId))
                {
                    return super.handle(span);
                }
                return 0;
            }

        };

        // Only disk spans are summed; the null list keeps the in-memory current spans away from
        // the handler.
        processSpansFromDisk(null, handler, getSpanFactoryWithExcludedPosition(), null);
        return handler.getTimeStored();
    }

    final TimeRangeList getAvailableTimes()
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
        return getAvailableRanges().getTimeRanges();
    }

    final TimeRangeList getAvailableTimes(final ClusterId clusterId)
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
        final TimeRangeList result = new TimeRangeList();
        // The cluster id is given to BandSpanHandler; handleSpan merges each span time it receives
        // into one list.
        processSpansFromDisk(new BandSpanHandler(clusterId)
        {        
            @Override
            public int handleSpan(BandSpan span)
            {
                result.merge(span.getTime());
                return 0;
            }
        }, getSpanFactoryWithExcludedPosition());    	
        return result;
    }

    /**
     * Returns most recent time for given cluster
     */
    final long getMostRecentTime(final ClusterId clusterId)
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
        final LongCounter result = new LongCounter(); 
        processSpansFromDisk(new BandSpanHandler(clusterId)
        {        
            @Override
            public int handleSpan(BandSpan span)
            {
                long endTime = span.getEndTime();
                if (endTime > result.get())
                {
                    result.set(endTime);
                }
                return 0;
            }
        }, getSpanFactoryWithExcludedPosition());    	
        return result.get();
    }

    final int getNumSpans(TimeRange range)
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
        final Counter numSpans = new Counter();
        // Reads only chunks the index maps to the range; a span counts when its start or end lies
        // in the range, so one enclosing it, e.g. 5 to 25 around [10, 20), does not.
        processSpansFromChunks(null, getIndexAndCreateIfNecessary().getChunks(range), new BandSpanHandler(getCurrentClusterId())
        {        
            @Override
            public int handleSpan(BandSpan span)
            {
                if (range.contains(span.getStartTime()) || range.contains(span.getEndTime()))
                {
                    numSpans.increment();
                }
                return 0;
            }
        });
        return numSpans.get();
    }


    /**
     * Non-current count plus in-memory current spans, read under the lock so both parts belong
     * together.
     */
    public final int getNumSpans()
    {
        synchronized (m_file)
        {
            return m_numNonCurrentSpans + getNumCurrentClusterSpans();
        }
    }

    private int getNumCurrentClusterSpans()
    {
        return m_currentClusterSpans.size();
    }

    /**
     * @return number of spans in the middle not used because of deleting
     */
    public int getNumSkippedSpans()
    {
        int firstCurrentAddress = getFirstCurrentAddress();
        int reference; 
        int numSpans;
        if (firstCurrentAddress == NULL_INT)
        {
            reference = getLastAddressWritten() + getSpanSize();
            numSpans = getNumSpans();
        }
        else
        {
            reference = firstCurrentAddress;
            numSpans = m_numNonCurrentSpans;
        }

        // Slots from the first slot to the reference less the spans held there, e.g. first current
        // 532, 100-byte slots and 3 non-current spans give 500 / 100 - 3 = 2 skipped slots.
        return reference == -1 ?
            0 :   // empty table
            (reference - FIRST_SPAN_ADDRESS) / getSpanSize() - numSpans;
    }


    /**
     * @return theoretical last address that a span could be written at
     */
    final int getLastPossibleAddress()
    {
        return m_lastPossibleAddress;
    }


    /**
     * e.g. 10 possible 100-byte slots put the last at 32 + 9 * 100 = 932.
     */
    private int calculateLastPossibleAddress(int fileSize)
    {
        int numPossibleSpans = getNumPossibleSpans(fileSize);
        return FIRST_SPAN_ADDRESS +
            (numPossibleSpans - 1) * getSpanSize();
    }


    /**
     * Calculate the lost of overwriting the open header and
     * the end of data marker
     */
    final int getNumPossibleSpans()
    {
        return getNumPossibleSpans(getFileSize());
    }

    /**
     * Integer division drops a partial slot, e.g. (1099 - 48) / 100 = 10.
     */
    private int getNumPossibleSpans(int fileSize)
    {
        int availableSpace = fileSize - SPAN_TABLE_OVERHEAD;
        return availableSpace / getSpanSize();
    }


    /**
     * @return NULL_INT (-1) if no address
     */
    int getLastAddressWritten()
    {
        return m_lastAddressWritten;
    }



    private void setLastAddressWritten(int address)
    {
        setLastAddressWritten(address, false);
    }

    /**
     * Warns with a stack trace when the address moves back unless allowBackwards is set; NULL_INT
     * never warns, and the value is stored in every case.
     */
    private void setLastAddressWritten(int address, boolean allowBackwards)
    {
        if (!allowBackwards && address != NULL_INT && address < m_lastAddressWritten)
        {
            Log.warning(this, 999,
                getLabel() + "Last Address Written moving backward",
                new StoreException(Long.toString(m_lastAddressWritten) + 
                        " -> " + address));
        }
        m_lastAddressWritten = address;
    }

    final ClusterId getCurrentClusterId()
    {
        return m_currentClusterId;
    }

    /**
     * Changing the id moves the in-memory span count into the non-current count and empties the
     * list, leaving getNumSpans unchanged; setting the same id, or null when already null, does
     * nothing.
     */
    final void setCurrentClusterId(ClusterId currentClusterId)
    {
        synchronized (m_file)
        {
            if (!EqualsHelper.equalsCheckingNull(currentClusterId, m_currentClusterId))
            {
                m_numNonCurrentSpans += getNumCurrentClusterSpans();
                m_currentClusterId = currentClusterId;
                m_currentClusterSpans.clear();
            }
        }
    }

    final int getFirstCurrentAddress()
    {
        return m_firstCurrentAddress;
    }

    private void setFirstCurrentAddress(int firstCurrentAddress)
    {
        m_firstCurrentAddress = firstCurrentAddress;
    }

    final PacketRangeList<BandSpan> getCurrentClusterSpans()
    {
        return m_currentClusterSpans;
    }

    /**
     * Builds this table's chunk index into the meta index when it has none yet, then returns it.
     */
    final MetaBandIndex.SpanTableIndex getIndexAndCreateIfNecessary()
    throws InvalidSpanException, IOException, CorruptedStoreException
    {
    	if (!m_metaBandIndex.contains(getSpanTableId()))
    	{
    		recreateIndex();
    	}
    	return getIndex();
    }

    final MetaBandIndex.SpanTableIndex getIndex()
    {
        return m_metaBandIndex.get(getSpanTableId());
    }

    private void recreateIndexIfNecessary()
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
        synchronized (m_file)
        {
            m_metaBandIndex.updateIfNotEmpty(this);
        }
    }

    /**
     * Drops cached chunk lists from the chunk containing the address to the end of the file;
     * chunks sit on a grid of chunkSize from the first slot, e.g. chunk size 1000 and address 2532
     * give a first key at 2 * 1000 + 32 = 2032, then 3032 and onward.
     */
    private void invalidateChunksWithCurrentSpans(int firstCurrentAddress)
    {
    	int chunkSize = getChunkSize();
    	int fileSize = getFileSize();
    	for (int address = (chunkSize * (firstCurrentAddress / chunkSize)) + FIRST_SPAN_ADDRESS;
    			address < fileSize; address += chunkSize)
    	{
    		getSpanTableChunkCache().remove(
                    new MetaBandIndex.SpanTableChunkKey(getSpanTableId(), address, address + chunkSize));
    	}
    }

    /**
     * A whole number of slots, so chunk edges fall on slot boundaries; roughly the slot area split
     * into NUM_CHUNKS_PER_SPAN_TABLE parts.
     */
    final int getChunkSize()
    {
    	int chunkSize = getSpanSize() * ((getFileSize() - FIRST_SPAN_ADDRESS) /
    			MetaBandIndex.NUM_CHUNKS_PER_SPAN_TABLE / getSpanSize());
    	if (chunkSize == 0)
    	{
    		chunkSize = (getFileSize() - SPAN_TABLE_OVERHEAD) * getSpanSize();
    	}
    	return chunkSize;
    }
    
    /**
     * Removes this table's entry from the given index under the file lock.
     */
    public void deleted(MetaBandIndex index)
    {
    	synchronized (m_file)
    	{
    		index.remove(getSpanTableId());
    	}
    }

    /**
     * Hands the meta index a factory that builds this table's index on demand and stores it in the
     * index it is given.
     */
    @SuppressWarnings("synthetic-access")
	public void createSpanTableIndexIfNotEmpty(MetaBandIndex metaBandIndex)
    throws InvalidSpanException, CorruptedStoreException, IOException
    {
    	synchronized (m_file)
    	{
	    	metaBandIndex.updateIfNotEmpty(new MetaBandIndex.SpanTableIndexFactory()
	    	{
				@Override
                public void createSpanTableIndex(MetaBandIndex index)
                        throws InvalidSpanException, CorruptedStoreException, IOException
						{
							index.update(getIndexAndCreateIfNecessary());
						}
	    	});
    	}
    }

    /**
     * Processes all spans -- use for general reads where duplicates could
     * exist where last is the valid span.
     */
    @Override
    public void createSpanTableIndex(MetaBandIndex metaBandIndex)
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
        // Indexes only spans on disk before the current region, since current spans are read from
        // memory; with no current region, or one that holds nothing yet (first after last),
        // indexing goes to the last written span.
        synchronized (m_file)
        {
        	// no reason to read current spans
        	int lastAddressToIndex;
        	if (getFirstCurrentAddress() == NULL_INT || getFirstCurrentAddress() > getLastAddressWritten())
        	{
        		lastAddressToIndex = getLastAddressWritten(); 
        	}
        	else
        	{
        		// e.g. first current 532 with 100-byte slots stops indexing at 432.
        		lastAddressToIndex = getFirstCurrentAddress() - getSpanSize();
        	}
        	
        	long startTime = Log.isDebug() ? MonotonicTime.mark() : 0;
            SpanTableIndexBuilder indexBuilder = new SpanTableIndexBuilder();
            int lastAddressRead = processSpansFromDisk(null, FIRST_SPAN_ADDRESS, lastAddressToIndex,
            		indexBuilder, null,
            		new FileBufferSupplier(), getSpanFactoryWithExcludedPosition());
            
            if (Log.isDebug())
            {
            	int numSpansRead = indexBuilder.getNumSpansRead();
            	long elapsed = MonotonicTime.elapsedMillis(startTime);
                StringBuilder message = new StringBuilder(getLabel());
                message.append("Read table up to @" + lastAddressRead + " (excluding current ");
                message.append(getCurrentClusterId());
                message.append("): ");
            	message.append(numSpansRead);
            	message.append(" spans ");
            	message.append(" in ");
            	message.append(elapsed);
            	message.append(" ms (");
            	message.append(numSpansRead == 0 ? 0 : elapsed / numSpansRead);
            	message.append("ms/span)");
                		
            	Log.debug(this, 41, message.toString());
            }
            
            // getChunks pads the list to NUM_CHUNKS_PER_SPAN_TABLE entries before it is stored.
            metaBandIndex.update(new MetaBandIndex.SpanTableIndex(getSpanTableId(), indexBuilder.getChunks()));
        }
    }
    
    /**
     * Public forms pass the in-memory current spans, so handlers see disk spans first and then the
     * current ones; this form hands out spans without their addresses.
     */
    public final int processSpansFromDisk(PacketRangeHandler<BandSpan> handler,
            BandSpanFactory factory)
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
        return processSpansFromDisk(null, handler, factory, getCurrentClusterSpans());
    }

    public final int processSpansFromDisk(BandSpanAndAddressHandler handler,
            BandSpanFactory factory)
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
        return processSpansFromDisk(null, handler, factory, getCurrentClusterSpans());
    }

    /**
     * Starts the walk at the given address instead of the first slot.
     */
    public final int processSpansFromDisk(BandSpanAndAddressHandler handler,
            BandSpanFactory factory, int startAddress)
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
        return processSpansFromDiskAndCreateIndexIfNecessary(null, handler, factory,
                getCurrentClusterSpans(), startAddress);
    }

    private int processSpans(ProgressMonitor monitor, PacketRangeHandler<BandSpan> handler,
            BandSpanFactory factory)
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
        return processSpansFromDisk(monitor, handler, factory, getCurrentClusterSpans());
    }
    
    /**
     * Ensures the index exists, then scans from the first slot to the last written one.
     */
    private int processSpansFromDisk(ProgressMonitor monitor, PacketRangeHandler<BandSpan> handler,
            BandSpanFactory factory, PacketRangeList<BandSpan> currentClusterSpans)
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
        getIndexAndCreateIfNecessary();
        FileBufferSupplier supplier = new FileBufferSupplier();
        return processSpansFromDisk(monitor, FIRST_SPAN_ADDRESS, getLastAddressWritten(), handler,
                currentClusterSpans, supplier, factory);
    }

    private int processSpansFromDisk(ProgressMonitor monitor, BandSpanAndAddressHandler handler,
            BandSpanFactory factory, PacketRangeList<BandSpan> currentClusterSpans)
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
        return processSpansFromDiskAndCreateIndexIfNecessary(
                monitor, handler, factory, currentClusterSpans, FIRST_SPAN_ADDRESS);
    }
    
    private void recreateIndex()
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
    	createSpanTableIndex(m_metaBandIndex);
    }

    private int processSpansFromDiskAndCreateIndexIfNecessary(
            ProgressMonitor monitor, BandSpanAndAddressHandler handler,
            BandSpanFactory factory, PacketRangeList<BandSpan> currentClusterSpans,
            int startAddress)
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
        getIndexAndCreateIfNecessary();
        return processSpansFromDisk(monitor, handler, factory, currentClusterSpans, startAddress);
    }

    public int processSpansFromDisk(ProgressMonitor monitor, BandSpanAndAddressHandler handler,
            BandSpanFactory factory, PacketRangeList<BandSpan> currentClusterSpans, int startAddress)
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
        FileBufferSupplier supplier = new FileBufferSupplier();
        return processSpansFromDisk(monitor, startAddress, getLastAddressWritten(), handler,
                currentClusterSpans, supplier, factory);
    }

	private int processSpansFromDisk(ProgressMonitor monitor,
			int startAddress, int endAddress, PacketRangeHandler<BandSpan> handler,
			PacketRangeList<BandSpan> currentClusterSpans,
			FileBufferSupplier supplier, BandSpanFactory factory)
	throws IOException, InvalidSpanException, CorruptedStoreException
	{
		return processSpansFromDisk(monitor, startAddress, endAddress, handler, currentClusterSpans, supplier, factory, null);
	}

	/**
	 * allSpansResult, when not null, receives the spans read that are outside the current cluster,
	 * for the chunk cache.
	 */
	private int processSpansFromDisk(ProgressMonitor monitor,
			int startAddress, int endAddress, PacketRangeHandler<BandSpan> handler,
			PacketRangeList<BandSpan> currentClusterSpans,
			FileBufferSupplier supplier, BandSpanFactory factory, List<BandSpan> allSpansResult)
	throws IOException, InvalidSpanException, CorruptedStoreException
	{
		return processSpansFromDisk(monitor, startAddress, endAddress,
				new AddressRemoverBandSpanAndAddressHandler(handler, allSpansResult),
				currentClusterSpans, supplier, factory);
	}


	/**
	 * Visits spans of the given chunks, from the chunk cache when present and from disk otherwise,
	 * storing the disk result in the cache with its load time; in-memory current spans go to the
	 * handler once, after the first chunk, and with no chunks they are the only spans visited.
	 */
	final void processSpansFromChunks(ProgressMonitor monitor, List<MetaBandIndex.SpanTableChunk> chunks,
            PacketRangeHandler<BandSpan> handler)
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
        PacketRangeList<BandSpan> currentClusterSpans = getCurrentClusterSpans();
        if (chunks.isEmpty() && !currentClusterSpans.isEmpty())
        {
        	processCurrentClusterSpans(monitor, currentClusterSpans, 
                    new AddressRemoverBandSpanAndAddressHandler(handler, null));
        }
        else
        {
        	FileBufferSupplier supplier = new FileBufferSupplier();
        	for (MetaBandIndex.SpanTableChunk chunk : chunks)
        	{
        		List<BandSpan> cache = getSpanTableChunkCache().get(chunk);
        		if (cache == null)
        		{
        			int expectedNumSpans = (int) Math.ceil((chunk.getEndAddress() - chunk.getStartAddress()) / getSpanSize());
        			cache = new ArrayList<BandSpan>(expectedNumSpans);
        			long startMark = MonotonicTime.mark();
        			// The cache list receives every non-current span of the chunk even if the
        			// handler stops early, so a later cache hit replays the whole chunk.
        			processSpansFromDisk(monitor, chunk.getStartAddress(), chunk.getEndAddress(),
        					handler, currentClusterSpans, supplier, getSpanFactoryForNonCurrentClusters(),
        					cache);
        			getSpanTableChunkCache().put(chunk, cache, MonotonicTime.elapsedMillis(startMark));
        		}
        		else
        		{
        			for (BandSpan span : cache)
        			{
        				handler.handle(span);
        			}
        			processCurrentClusterSpans(monitor, currentClusterSpans,
                            new AddressRemoverBandSpanAndAddressHandler(handler, null));
        		}
        		currentClusterSpans = null;	// only need to process current spans once
        		
        		if (monitor != null)
        		{
        			monitor.touch();
        		}
        	}
        }
    }

	/**
	 * @param monitor 
	 * @param startAddress 
     * @param currentClusterSpans null to ignore and load from disk   
	 * @throws InvalidSpanException if span is invalid indicating an internal problem in the files
	 */
	private int processSpansFromDisk(ProgressMonitor monitor, int startAddress, int endAddress,
    		BandSpanAndAddressHandler handler, PacketRangeList<BandSpan> currentClusterSpans,
            FileBufferSupplier bufferSupplier, BandSpanFactory factory)
    throws IOException, InvalidSpanException, CorruptedStoreException
    {
        // Returns the address of the last span handed to the handler, lastAddressWritten when none
        // was, or NULL_INT for an empty table.
        int lastAddressRead = NULL_INT;
        long startMark = MonotonicTime.mark();
        long startMarkLocked = 0;
        int numSpansRead = 0;

    	synchronized (m_file)
        {
    		startMarkLocked = MonotonicTime.mark();
			BandSpanAndAddress spanAndAddress = null;
			int nextSpanAddress = startAddress;
			try 
			{
				int lastAddressWritten = getLastAddressWritten();
				if (lastAddressWritten != NULL_INT)
				{
					// The buffer covers the file from offset 0 through the end marker, so slots
					// are read from memory.
					byte[] buffer = bufferSupplier.getFileBuffer();
					getActivity().activity();
					if (monitor != null)
					{
						monitor.touch();
					}

					boolean found = false;
					spanAndAddress = readSpanWithSkipping(buffer, nextSpanAddress, factory);
					ClusterId currentClusterId = getCurrentClusterId();
					// Stops at the end marker (null) or past endAddress.
					while (spanAndAddress != null && spanAndAddress.getSpanAddress() <= endAddress)
					{
						numSpansRead ++;
						BandSpan span = spanAndAddress.getSpan();
                        // Once in-memory current spans exist, the walk ends at the disk copies of
                        // that cluster and the in-memory ones are handled below instead, so no
                        // span is seen twice.
                        if (currentClusterSpans != null && currentClusterId != null &&
                                span.getClusterId().equals(currentClusterId) &&
								!currentClusterSpans.isEmpty())
						{
							break;
						}
                        found = true;
						int rc = handler.handle(spanAndAddress);
						lastAddressRead = spanAndAddress.getSpanAddress();
                        // The next slot follows the one actually read after skips.
                        nextSpanAddress = lastAddressRead + span.getSize();

                        getActivity().activity();
                        if (monitor != null)
                        {
                            monitor.touch();
                        }
						
                        // A handler result of 2 ends the disk walk; the in-memory current spans
                        // are still passed to the handler after the lock is released.
                        if (rc == 2)
                        {
                            break;
                        }
    
						spanAndAddress = readSpanWithSkipping(buffer, nextSpanAddress, factory);
					}
					if (!found)
					{
						lastAddressRead = lastAddressWritten;
					}
				}
			} 
			catch (InvalidSpanException e) 
			{
				// Adds the cluster id of the last good span when the failing slot lies in the
				// current region.
				if (nextSpanAddress >= getFirstCurrentAddress() && spanAndAddress != null)
				{
					e.setClusterId(spanAndAddress.getSpan().getClusterId());
				}
				throw e;
			}
        }

    	long elapsed = MonotonicTime.elapsedMillis(startMark);
    	// Warns with a stack trace when the walk, lock wait included, took over 15 seconds.
    	if (elapsed > Time.secondsToMillis(15))
        {
            Log.warning(this, 99,
                    getLabel() + "process " + numSpansRead + " spans took " + elapsed
                    + " ms (gaining lock took " + MonotonicTime.elapsedMillis(startMark, startMarkLocked)
                    + " ms)",
                    new StoreException());
        }

    	processCurrentClusterSpans(monitor, currentClusterSpans, handler);

    	return lastAddressRead;
    }

    /**
     * Assume file has been locked first
     */
    final void processCurrentClusterSpans(PacketRangeHandler<BandSpan> handler)
    {
        // Passes each in-memory current span to the handler wrapped in a ReadOnlyBandSpan rather
        // than the stored object.
        PacketRangeList<BandSpan> currentClusterSpans = getCurrentClusterSpans();
        if (currentClusterSpans != null)
        {
            currentClusterSpans.processRanges(new PacketRangeHandler<BandSpan>()
            {
                public int handle(BandSpan range)
                {
                    return handler.handle(new ReadOnlyBandSpan(range));
                }
            });
        }
    }

    private void processCurrentClusterSpans(ProgressMonitor monitor,
            PacketRangeList<BandSpan> currentClusterSpans,
            BandSpanAndAddressHandler handler)
    {
        if (currentClusterSpans != null)
        {
            currentClusterSpans.processRanges(new PacketRangeHandler<BandSpan>()
            {
                public int handle(BandSpan span)
                {
                    if (monitor != null)
                    {
                        monitor.touch();
                    }

                    // In-memory spans have no file slot, so they are given UNKNOWN_ADDRESS (-1).
                    return handler.handle(new BandSpanAndAddress(new ReadOnlyBandSpan(span), UNKNOWN_ADDRESS));
                }
            });
        }
    }

    /**
     * Assume file has been locked first
     */
    byte[] getFileBuffer()
    throws EOFException, IOException 
    {
        // Covers the header, every slot through the last written one and the 16-byte footer, e.g.
        // last 432 with 100-byte slots gives 548 bytes; an EOFException here means the pointers
        // run past the file.
        return loadFileBuffer(getLastAddressWritten() + getSpanSize() + SPAN_TABLE_FOOTER_SIZE);
    }

    byte[] getCompleteFileBuffer()
    throws EOFException, IOException 
    {
        return loadFileBuffer(getFileSize());
    }

    /**
     * Assume file has been locked first
     * 
     * @param size count of bytes required
     * @return buffer of given size
     * @throws EOFException if there are no spans in the file
     * @throws IOException
     */
    private byte[] loadFileBuffer(int size)
    throws EOFException, IOException 
    {
        // Reading from offset 0 makes buffer indexes equal file addresses.
        byte[] buffer = new byte[size];
        m_file.seek(0);
        m_file.readFully(buffer);
        return buffer;
    }

    
    /**
     * Synchronization must be enforced by caller method
     */
    private GapRange add(BandSpan span, boolean issueGapNotifications)
    throws CorruptedStoreException, InvalidSpanException
    {
    	// Sets the current cluster from the first span when none is set, then refuses a span of
    	// another cluster with CorruptedStoreException.
    	StoreSegmentId currentClusterId = getCurrentClusterId();
        ClusterId clusterId = span.getClusterId();
        if (currentClusterId == null)
        {
            setCurrentClusterId(clusterId);
            currentClusterId = clusterId;
        }
        if (span.getClusterId() != currentClusterId)
        {
            String message = getLabel() + "Attempted to add span for " + span.getClusterId() +
                    " Current Cluster is " + currentClusterId; 
            Log.warning(this, 101, message);
            throw new CorruptedStoreException(message);
        }

        getCurrentClusterSpans().add(span);

        GapRange gap = null;
        if (issueGapNotifications)
        {
            // A gap is reported when the new span's first sequence number is more than one past
            // the newest span's last, e.g. last 100 and first 105; a first of 101 is contiguous.
            if (m_newestLiveSpan != null &&
                span.getFirstSeqNo() > m_newestLiveSpan.getLastSeqNo() + 1)
            {
                gap = PacketRangeList.constructGap(m_newestLiveSpan.getEndTime(), span.getStartTime(), 
                        m_newestLiveSpan.getLastSeqNo(), span.getFirstSeqNo());
            }
            // The stored copy is replaced only when span.isAfter reports the new span later than
            // it.
            if (m_newestLiveSpan == null || span.isAfter(m_newestLiveSpan))
            {
                m_newestLiveSpan = span.copy();
            }
        }
        
        return gap;
    }


    public final SpanTableId getSpanTableId()
    {
        return m_spanTableId;
    }


    final SpanTableId getPrevFileId()
    {
        return m_prevFileId;
    }


    /**
     * @param prevFileId
     * @return true if prevFileId changed
     */
    final boolean setPrevFileId(SpanTableId prevFileId)
    {
        // Compares references, not equals, to decide whether the id changed.
        if (prevFileId != m_prevFileId)
        {
            m_prevFileId = prevFileId;
            return true;
        }
        return false;
    }


    /**
     * @return value returned by IntRandomAccessFile.getLength()
     */
    final int getFileSize()
    {
    	return m_file.getLength();
    }


    private int overwriteEndMarker()
    throws IOException
    {
        // must determine if overwriting the first span
        // and leaving garbage in the beginning.
        // otherwise, would not know that any space at beginning was needed
    	// overwriting is necessary to keep re-flushes from infinitely retrying
    	int lastAddressWritten = getLastAddressWritten();
        int endMarkerAddress;
        // With no span written the old marker is at the first slot; otherwise one slot after the
        // last written span.
        if (lastAddressWritten == NULL_INT)
        {
        	 endMarkerAddress = FIRST_SPAN_ADDRESS;
         	 if (!m_virgin && getNumSpans() > 1)
             {
         		 Log.warning(this, 534,
         				 getLabel() + "Overwriting end marker @" + endMarkerAddress + " " + getPointers(), new StoreException("stack trace: "));
             }
        }
        else
        {
        	endMarkerAddress = lastAddressWritten + getSpanSize(); 
        }

        try
        {
    		m_file.seek(endMarkerAddress);
    		// Only the first 8 bytes (ENDTABLE) are overwritten; the old sequence number stays
    		// until the new marker is written.
    		m_file.writeLong(END_MARKER_OVERWRITE);
        }
        catch (EOFException e)
        {
            Log.error(this, 75,
                    getLabel() + "Could not overwrite end marker @" + endMarkerAddress + getPointers(), e);
            throw e;
        }
        return endMarkerAddress;
    }


    /**
     * Writes the 16-byte footer, ENDT, ABLE and the sequence number, and keeps the number in
     * memory.
     */
    private void writeEndMarker(IntRandomAccessFile file, int address, long sequenceNumberOfWrite) 
    throws IOException
    {
        try
        {
            file.seek(address);
            file.write(END_OF_TABLE_START);
            file.write(END_OF_TABLE_END);
            file.writeLong(sequenceNumberOfWrite);
            setLastWriteSequenceNumber(sequenceNumberOfWrite);
        }
        catch (EOFException e)
        {
            Log.error(this, 76,
                    getLabel() + "Could not write end marker @" + address +
                    getPointers(), e);
            throw e;
        }
    }

    private String getPointers()
    {
        return appendPointers(new StringBuilder()).toString();
    }

    private StringBuilder appendPointers(StringBuilder buffer)
    {
        buffer.append(" (First address of current ");
        buffer.append(getCurrentClusterId());
        buffer.append(" @");
        buffer.append(getFirstCurrentAddress());
        buffer.append(", Address of last BandSpan @");
        buffer.append(getLastAddressWritten());
        buffer.append(", Num active ");
        buffer.append(getNumSpans());
        buffer.append(LOG_SPANS_COMMA_SPACE);
        buffer.append(getNumSkippedSpans());
        buffer.append(" skipped, Num current cluster ");
        buffer.append(getNumCurrentClusterSpans());
        buffer.append("spans, Prev ");
        buffer.append(getPrevFileId());
        buffer.append(')');
        return buffer;
    }


    /**
     * Reads at the current file pointer: expects ENDT, following any SKIP records to their targets
     * first, then ABLE and the sequence number, which it stores; any other bytes give false after
     * a warning.
     */
    private boolean readEndOfDataId(IntRandomAccessFile file)
    throws IOException
    {
        byte[] buffer = new byte[END_OF_TABLE_START.length];
        int startAddress = file.getPointer();
        file.readFully(buffer);
        boolean result = true;
        if (!Arrays.equals(buffer, END_OF_TABLE_START))
        {
            while (isSkipFlag(buffer))
            {
                // The 8 bytes after SKIP hold the target address.
                int address = (int) m_file.readLong();
                m_file.seek(address);                
                buffer = BandSpanFactory.readSpanType(m_file);
            }
            result = Arrays.equals(buffer, END_OF_TABLE_START);
        }
        if (result)
        {
            buffer = new byte[END_OF_TABLE_END.length];
            file.readFully(buffer);
            if (!Arrays.equals(buffer, END_OF_TABLE_END))
            {
                result = false;
            }
        }
        if (!result)
        {
            Log.warning(this, 66, 
                    getLabel() + "Invalid End of Data Id found @" + startAddress + ":" + Header.makeString(buffer));
            return false;
        }

    	setLastWriteSequenceNumber(file.readLong());

        return true;
    }

    /**
     * @param writeSequenceNumber
     */
    private void setLastWriteSequenceNumber(long writeSequenceNumber)
    {
		m_lastWriteSequenceNumber = writeSequenceNumber;
    }

    
    final long getLastWriteSequenceNumber()
    {
    	return m_lastWriteSequenceNumber;
    }

    /**
     * Retrieved and set in Header
     */
    final boolean isClosedProperly()
    {
        return m_closedProperly;
    }


    /**
     * Logs a warning whenever the header did not say CLOSED.
     */
    final void setClosedProperly(boolean wasClosed)
    {
    	if (!wasClosed)
    	{
    		Log.warning(this, 98,
                    getLabel() + "was not closed properly before opening");
    	}
        m_closedProperly = wasClosed;
    }

    /**
     * Empty needs both no span written on disk and no span counted in memory.
     */
    final boolean isEmpty()
    {
    	return getLastAddressWritten() < FIRST_SPAN_ADDRESS && getNumSpans() < 1;
    }


    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder(getLabel());
        
        buffer.append(" Current ");
        buffer.append(getCurrentClusterId());
        buffer.append(", ");
        buffer.append(getNumSpans());
        buffer.append(LOG_SPANS_COMMA_SPACE);
        buffer.append(getNumSkippedSpans());
        buffer.append(" deleted, Prev");
        buffer.append(getPrevFileId());
        return buffer.toString();
    }


    /**
     * Pairs a span with the slot it was read from; in-memory spans carry UNKNOWN_ADDRESS.
     */
    public static final class BandSpanAndAddress
    {
        private final BandSpan m_span;
        private final int m_spanAddress;
        
        BandSpanAndAddress(BandSpan aSpan, int address)
        {
            m_span = aSpan;
            m_spanAddress = address;
        }
        public BandSpan getSpan()
        {
            return m_span;
        }
        public int getSpanAddress()
        {
            return m_spanAddress;
        }
        
        
    }

    /**
     * Collects spans in the order they are handled; readLastSpan uses it to rebuild the in-memory
     * current list.
     */
    static class BandSpanListBuilder
    implements PacketRangeHandler<BandSpan>
    {
        private final List<BandSpan> m_spans;

        BandSpanListBuilder(int size)
        {
            m_spans = new ArrayList<BandSpan>(size);
        }
        
        Collection<BandSpan> getSpans()
        {
            return m_spans;
        }

        @Override
        public int handle(BandSpan span)
        {
            m_spans.add(span);
            return 0;
        }
    }


    /**
     * Groups spans into chunks of getChunkSize bytes from the first slot and records each chunk's
     * time for the index; the last chunk stretches to the end of the file.
     */
    private final class SpanTableIndexBuilder
    implements BandSpanAndAddressHandler
    {
        private final List<MetaBandIndex.SpanTableChunk> m_chunks;
        private final List<TimeRange> m_chunkTimes = new ArrayList<TimeRange>();
        private final int m_chunkSize;
        private int m_chunkStartAddress;
        private int m_chunkEndAddress;
        private int m_numSpans = 0;

        SpanTableIndexBuilder()
        {
            m_chunks = new ArrayList<MetaBandIndex.SpanTableChunk>(1);
            m_chunkStartAddress = FIRST_SPAN_ADDRESS;
            m_chunkSize = getChunkSize();
            m_chunkEndAddress = getNextChunkEndAddress();
        }

        public List<MetaBandIndex.SpanTableChunk> getChunks()
        {
            // Closes the chunk being filled and adds empty ones until there are exactly
            // NUM_CHUNKS_PER_SPAN_TABLE.
            while (m_chunks.size() != MetaBandIndex.NUM_CHUNKS_PER_SPAN_TABLE)
            {
                m_chunks.add(new MetaBandIndex.SpanTableChunk(getSpanTableId(), m_chunkStartAddress,
                        m_chunkEndAddress, getCompressedChunkTimes()));

                m_chunkStartAddress += m_chunkSize;
                m_chunkEndAddress = getNextChunkEndAddress();

                m_chunkTimes.clear();
            }

            return m_chunks; 
        }

        public int getNumSpansRead()
        {
            return m_numSpans;
        }

        private int getNextChunkEndAddress()
        {
            int end = m_chunkStartAddress + m_chunkSize;
            // When fewer than NUM_CHUNKS_PER_SPAN_TABLE slots would remain after this chunk, it
            // runs to the end of the file instead, leaving no small chunk at the end.
            if ((getFileSize() - end) / getSpanSize() < MetaBandIndex.NUM_CHUNKS_PER_SPAN_TABLE)
            {
                end =  getFileSize();
            }
            return end;
        }

        public int handle(BandSpanAndAddress spanAndAddress)
        {
            m_numSpans++;
            int address = spanAndAddress.getSpanAddress();
            // Moves past chunks that end before the span, recording them even when empty; a span
            // starting exactly at a chunk's end address stays in that chunk.
            while (address > m_chunkEndAddress)
            {
                nextChunk();
            }

            m_chunkTimes.add(spanAndAddress.getSpan().getTime());

            return 0;
        }

        private void nextChunk()
        {
            List<TimeRange> times = getCompressedChunkTimes();

            m_chunks.add(new MetaBandIndex.SpanTableChunk(getSpanTableId(), m_chunkStartAddress,
                    m_chunkEndAddress, times));
            m_chunkStartAddress += m_chunkSize;
            m_chunkEndAddress = getNextChunkEndAddress();

            m_chunkTimes.clear();
        }

        private List<TimeRange> getCompressedChunkTimes()
        {
            List<TimeRange> times;
            // One time is kept as is; several collapse into one range from the earliest start to
            // the latest end, e.g. [10, 20) and [30, 40) give [10, 40), built through the last
            // range's create; none gives an empty list.
            if (m_chunkTimes.size() == 1)
            {
                times = new ArrayList<TimeRange>(Collections.singleton(m_chunkTimes.get(0)));
            }
            else if (m_chunkTimes.size() > 1)
            {
                // Combine into one range
                long start = Long.MAX_VALUE;
                long end = Long.MIN_VALUE;
                TimeRange factory = null;
                for (TimeRange range : m_chunkTimes)
                {
                    start = Math.min(range.getStart(), start);
                    end = Math.max(range.getEnd(), end);
                    factory = range;
                }
                times = new ArrayList<TimeRange>(Collections.singleton(
                        factory == null ? EmptyTimeRange.instance(): factory.create(start, end)));
            }
            else // empty
            {
                times = getChunkTimesClone(getChunkTimesAsTimeRangeList());
            }
            return times;
        }

        private TimeRangeList getChunkTimesAsTimeRangeList()
        {
            TimeRangeList chunkTimes = new TimeRangeList();
            
            Collections.sort(m_chunkTimes);
            chunkTimes.addAll(m_chunkTimes);
            
            return chunkTimes;
        }

        private List<TimeRange> getChunkTimesClone(TimeRangeList chunkTimes)
        {
            return new ArrayList<TimeRange>(Arrays.asList(
                    chunkTimes.toArray(new TimeRange[chunkTimes.size()])));
        }
    }


    /**
     * Adapts a PacketRangeHandler to span-and-address calls, dropping the address; with a cache
     * list it also stores every span outside the current cluster, and after the handler returns 2
     * it stops calling it but answers 0 so the walk completes the cache list.
     */
    private final class AddressRemoverBandSpanAndAddressHandler
	implements BandSpanAndAddressHandler
    {
		private final PacketRangeHandler<BandSpan> m_handler;
		private final List<BandSpan> m_allSpansResult;
		private boolean m_delegate = true;

		AddressRemoverBandSpanAndAddressHandler(PacketRangeHandler<BandSpan> handler, List<BandSpan> allSpansResult)
		{
			m_handler = handler;
			m_allSpansResult = allSpansResult;
		}

		@Override
		public int handle(BandSpanAndAddress spanAndAddress)
		{
			BandSpan span = spanAndAddress.getSpan();
			if (m_allSpansResult != null &&
			        !span.getClusterId().equals(getCurrentClusterId()))
			{
				m_allSpansResult.add(span);
			}
			if (m_delegate)
			{
				int rc = m_handler.handle(span);
				// Without a cache list the handler's 2 is passed on and ends the walk.
				if (rc != 2 || m_allSpansResult == null)
				{
					return rc;
				}
				m_delegate = false;
			}
			return 0;
		}

    }


	/**
	 * Loads the file buffer on first use and hands out the same array after that, so one scan over
	 * several chunks reads the file once.
	 */
	class FileBufferSupplier
    {
        private byte[] m_buffer;

        byte[] getFileBuffer() throws EOFException, IOException
        {
            if (m_buffer == null)
            {
                m_buffer = createBuffer();
            }
            return m_buffer;
        }
        
        byte[] createBuffer() throws EOFException, IOException
        {
            return BandSpanTable.this.getFileBuffer();
        }

    }

    /**
     * Loads the whole file, for reads where the last address cannot bound the data.
     */
    class CompleteFileBufferSupplier
    extends FileBufferSupplier
    {
        @Override
        byte[] createBuffer()
        throws EOFException, IOException
        {
            return getCompleteFileBuffer();
        }

    }

    /**
     * Return 2 to stop the walk; 0 to go on.
     */
    public interface BandSpanAndAddressHandler
    {
        int handle(BandSpanAndAddress spanAndAddress);
    }

}
