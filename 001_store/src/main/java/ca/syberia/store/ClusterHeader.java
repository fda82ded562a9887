/*
 * Encodes and decodes the fixed 32-byte header at the start of a cluster: a CLUS marker, a
 * version, an OPEN or CLOS flag, the cluster's segment id, its size and the next address to write.
 * read checks the marker, records the version and hands the buffer to the version 1 parser, which
 * fills the fields. write builds a new buffer from the current fields and emits it in one call.
 * Ints are big-endian, and the cluster id goes out as its segment id and comes back through
 * StoreSegmentIds, so the two sides round-trip.
 */
package ca.syberia.store;

import ca.syberia.io.Header;
import ca.syberia.store.exception.InvalidDataException;
import ca.syberia.store.ids.ClusterId;
import ca.syberia.store.ids.StoreSegmentIds;
import ca.syberia.util.BigEndian;
import ca.syberia.util.EqualsHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ClusterHeader
	{
    public static final byte[] START_ID = new byte[] {'C', 'L', 'U', 'S'};
    private static final byte[] OPEN_FLAG = new byte[] {'O', 'P', 'E', 'N'};
	private static final byte[] CLOSED_FLAG = new byte[] {'C', 'L', 'O', 'S'};
    private static final int CURRENT_VERSION = 1;
    public static final int CLUSTER_HEADER_SIZE = 32;
    
    private static final int OFFSET_START_ID = 0;
    private static final int OFFSET_VERSION = OFFSET_START_ID + START_ID.length;  // 4
    private static final int OFFSET_OPEN_CLOSE_FLAG = OFFSET_VERSION + 4; // 8
    
    private static final int OFFSET_CLUSTER_ID = OFFSET_OPEN_CLOSE_FLAG + OPEN_FLAG.length; //12
    
    // the cluster id field occupies 8 bytes
    private static final int OFFSET_CLUSTER_SIZE = OFFSET_CLUSTER_ID + 8; // 20
    /**
     * Fixed at 28, so bytes 24–27 sit between the size field and this one; write leaves them zero,
     * and also bytes 16–19 after the 4-byte cluster id.
     */
    private static final int OFFSET_NEXT_ADDRESS = 28;

    // fields
        private ClusterId m_clusterId;
        private int m_clusterSize;
        private int m_version;
        private int m_nextAddressToWrite;
        private boolean m_wasClosed;
        

    ClusterHeader(StoreSegmentIds storeIds, DataInput file) throws IOException
		{
		read(storeIds, file);
		}
		
    /**
     * Header for a new cluster; version, next address and the closed flag keep their defaults (0,
     * 0, false) until set.
     */
    ClusterHeader(ClusterId id, int size)
		{
		setClusterId(id);
		setClusterSize(size);
		}
	
	void read(final StoreSegmentIds storeIds, final DataInput file) throws IOException
		{
		 byte[] buf = new byte[CLUSTER_HEADER_SIZE];

		// readFully takes exactly 32 bytes or throws an EOFException, so a short stream never
		// yields a partial header.
		file.readFully(buf);

		if(!EqualsHelper.equals(START_ID, 0, buf, OFFSET_START_ID, START_ID.length))
			throw new InvalidDataException("Invalid ClusterHeader: '"+Header.makeString(buf)+'\'');

		final int version = BigEndian.readInt(buf, OFFSET_VERSION);
		// The version is stored before the switch, so even an unknown version is recorded before
		// the exception is thrown.
		setVersion(version);

		switch(version)
			{
			case 1:
				readVersion1(storeIds, buf);
				break;
			default:
				throw new InvalidDataException("Unknown ClusterHeader version: "+version);
			}
		}	
	
	void readVersion1(final StoreSegmentIds storeIds, final byte[] buf) throws IOException
		{
		// open & close state
			// check if closed
			if(EqualsHelper.equals(CLOSED_FLAG, 0, buf, OFFSET_OPEN_CLOSE_FLAG, CLOSED_FLAG.length))
			    {
			    setWasClosed(true);
			    }
			else if(EqualsHelper.equals(OPEN_FLAG, 0, buf, OFFSET_OPEN_CLOSE_FLAG, OPEN_FLAG.length))
			    {
			    setWasClosed(false);
			    }
			else
			    {
			    // Any four bytes other than CLOS or OPEN make the header unreadable, and nothing
			    // after the flag is parsed.
			    throw new InvalidDataException("Cluster #" + getClusterId()
			            + " Invalid Closed/Open flag found: "
			            + Header.makeString(buf));
			    }

		// cluster id
		setClusterId(storeIds.getClusterId(BigEndian.readInt(buf, OFFSET_CLUSTER_ID)));

		// cluster size
		setClusterSize(BigEndian.readInt(buf, OFFSET_CLUSTER_SIZE));
		
		setNextAddressToWrite(BigEndian.readInt(buf, OFFSET_NEXT_ADDRESS));
		}	

	/**
	 * The flag comes from isClosed rather than from wasClosed, and the version field is always
	 * CURRENT_VERSION, whatever version was read.
	 */
	void write(final DataOutput file, boolean isClosed) throws IOException
	    {
        byte[] buf = new byte[CLUSTER_HEADER_SIZE];
		System.arraycopy(START_ID, 0, buf, OFFSET_START_ID, START_ID.length);

		BigEndian.writeInt(buf, OFFSET_VERSION, CURRENT_VERSION);

		System.arraycopy(isClosed ? CLOSED_FLAG : OPEN_FLAG, 0, buf, OFFSET_OPEN_CLOSE_FLAG, 4);

		// cluster id
		BigEndian.writeInt(buf, OFFSET_CLUSTER_ID, getClusterId().getSegmentId());

		// cluster size
		BigEndian.writeInt(buf, OFFSET_CLUSTER_SIZE, getClusterSize());
		
        BigEndian.writeInt(buf, OFFSET_NEXT_ADDRESS, getNextAddressToWrite());
		
		file.write(buf);
	    } 
	
	int getVersion()
		{
		return m_version;
		}

	protected void setVersion(int version)
		{
		m_version = version;
		}

    ClusterId getClusterId()
        {
        return m_clusterId;
        }

    void setClusterId(ClusterId clusterId)
        {
        m_clusterId = clusterId;
        }

    int getClusterSize()
        {
        return m_clusterSize;
        }

    void setClusterSize(int clusterSize)
        {
        m_clusterSize = clusterSize;
        }

    protected int getNextAddressToWrite()
        {
        return m_nextAddressToWrite;
        }

    protected void setNextAddressToWrite(int address)
        {
        m_nextAddressToWrite = address;
        }

    public int getSize()
		{
		return CLUSTER_HEADER_SIZE;
		}

	@Override
	public String toString()
		{
		return getClusterId() + " " + getClusterSize() + "B ver=" + getVersion();
		}

    /**
     * Reflects only the flag read from disk; write does not change it.
     */
    boolean wasClosed()
        {
        return m_wasClosed;
        }

    private void setWasClosed(boolean wasClosed)
        {
        m_wasClosed = wasClosed;
        }	
	}
