package ca.syberia.range;

/**
 * Range of packet sequence numbers, start inclusive and end exclusive: one packet seqNo is
 * (seqNo, seqNo + 1). The default range has both ends at -1, meaning unset.
 */
public class SequenceRange
{
	private final int m_start;
	private final int m_end;

	public SequenceRange()
	{
		// Unset: it contains no seqNo, since none is both >= -1 and < -1.
		this(-1, -1);
	}

	public SequenceRange(int a_start, int a_end)
	{
		m_start = a_start;
		m_end = a_end;
	}

	public int getStart()
	{
		return m_start;
	}

	public int getEnd()
	{
		return m_end;
	}

	/**
	 * End excluded: (5, 8) holds 5, 6 and 7.
	 */
	public boolean contains(int a_seqNo)
	{
		return a_seqNo >= m_start && a_seqNo < m_end;
	}
}
