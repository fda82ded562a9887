package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.Position;

import java.util.Objects;

/**
 * The header of an NP packet: band, meta band, sequence numbers, time, position and kind.
 * Immutable; two headers are equal when all their fields are.
 */
public final class NpHeader
{
	private final BandId m_bandId;
	private final NmxField m_metaBandName;
	private final int m_seqNo;
	private final int m_metaSeqNo;
	private final long m_time;
	private final Position m_position;
	private final boolean m_contiguous;
	private final boolean m_retx;

	/**
	 * equals dereferences the band id, meta band name and position, so these must not be null.
	 */
	NpHeader(final BandId a_bandId, final NmxField a_metaBandName, final int a_seqNo, final int a_metaSeqNo,
			final long a_time, final Position a_position, final boolean a_contiguous, final boolean a_retx)
	{
		m_bandId = a_bandId;
		m_metaBandName = a_metaBandName;
		m_seqNo = a_seqNo;
		m_metaSeqNo = a_metaSeqNo;
		m_time = a_time;
		m_position = a_position;
		m_contiguous = a_contiguous;
		m_retx = a_retx;
	}

	public BandId getBandId()
	{
		return m_bandId;
	}

	/**
	 * The band of the metadata packets: same data source, the meta band name.
	 */
	public BandId getMetaBandId()
	{
		// A new lookup on each call, from the data source of this band and the meta band name.
		return BandId.get(m_bandId.getDataSource(), m_metaBandName);
	}

	/**
	 * Sequence number of the packet within its band.
	 */
	public int getSeqNo()
	{
		return m_seqNo;
	}

	/**
	 * Packet (start) time, ns since the epoch.
	 */
	public long getTime()
	{
		return m_time;
	}

	NmxField getMetaBandName()
	{
		return m_metaBandName;
	}

	int getMetaSeqNo()
	{
		return m_metaSeqNo;
	}

	Position getPosition()
	{
		return m_position;
	}

	boolean isContiguous()
	{
		return m_contiguous;
	}

	boolean isRetx()
	{
		return m_retx;
	}

	@Override
	public boolean equals(final Object a_other)
	{
		if (!(a_other instanceof NpHeader))
		{
			return false;
		}
		final NpHeader that = (NpHeader) a_other;
		// Compares every field. hashCode uses only the band, sequence number and time, all of
		// which are compared here, so equal headers hash alike.
		return m_seqNo == that.m_seqNo && m_time == that.m_time && m_metaSeqNo == that.m_metaSeqNo
				&& m_contiguous == that.m_contiguous && m_retx == that.m_retx
				&& m_bandId.equals(that.m_bandId) && m_metaBandName.equals(that.m_metaBandName)
				&& m_position.equals(that.m_position);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_bandId, m_seqNo, m_time);
	}

	@Override
	public String toString()
	{
		return m_bandId + " #" + m_seqNo + " @" + m_time + (m_retx ? " retx" : "");
	}
}
