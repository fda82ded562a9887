package ca.syberia.range;

/**
 * The gap between two packet ranges: the time from the end of the earlier range to the start of
 * the later one, and the sequence numbers missing between them. When no sequence number is
 * missing (a time tear, a sequence reset or ranges without sequence numbers) the first sequence
 * number is -1 and the last 0.
 */
public class GapRange implements Range
{
	/**
	 * A gap found only because sequence numbers are missing may lie between ranges that touch or
	 * overlap, so m_end can be at or before m_start.
	 */
	private final long m_start;
	private final long m_end;
	private final int m_firstSeqNo;
	private final int m_lastSeqNo;

	GapRange(long a_start, long a_end, int a_firstSeqNo, int a_lastSeqNo)
	{
		m_start = a_start;
		m_end = a_end;
		m_firstSeqNo = a_firstSeqNo;
		m_lastSeqNo = a_lastSeqNo;
	}

	public long getStart()
	{
		return m_start;
	}

	public long getEnd()
	{
		return m_end;
	}

	/**
	 * @return the first missing sequence number, -1 if none is missing
	 */
	public int getFirstSeqNo()
	{
		return m_firstSeqNo;
	}

	/**
	 * @return the last missing sequence number, 0 if none is missing
	 */
	public int getLastSeqNo()
	{
		return m_lastSeqNo;
	}

	@Override
	public String toString()
	{
		// Time is shown half-open and sequence numbers inclusive.
		return "Gap [" + m_start + ", " + m_end + ") #" + m_firstSeqNo + '-' + m_lastSeqNo;
	}
}
