package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.PositionFactory;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractTimeSeriesPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.one.PayloadOneFactory;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.SeparatePacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An NP data packet: a header (band, sequence numbers, time, position) and its payloads. The
 * encoded bytes (layout in NpPacketFactory) are what the store keeps; a decoded packet writes
 * back exactly the bytes it was read from. Created by NpPacketFactory.
 */
public class NPPacket
{
	/**
	 * Not final, because resetToSimilarPacket reuses the object for another packet.
	 */
	private NpHeader m_header;
	private List<Payload> m_payloads;
	/**
	 * The encoded packet; null while a new packet is still being built.
	 */
	private byte[] m_bytes;
	/**
	 * Buffer the packet was decoded from, or null.
	 */
	private ByteArray m_buffer;

	NPPacket(final NpHeader a_header)
	{
		m_header = a_header;
		m_payloads = new ArrayList<Payload>(1);
	}

	NPPacket(final byte[] a_bytes, final ByteArray a_buffer)
	{
		// Decoding comes first, so a failure throws before m_buffer is set.
		decode(a_bytes);
		m_buffer = a_buffer;
	}

	public BandId getBandId()
	{
		return m_header.getBandId();
	}

	public long getTime()
	{
		return m_header.getTime();
	}

	/**
	 * End of the data: for a contiguous packet the time just after its last sample (where the next
	 * packet starts), otherwise the packet time.
	 */
	public long getEndTime()
	{
		// The end starts at the packet time. A packet with no time series payload, or whose
		// payloads end earlier, ends at its own time.
		long end = getTime();
		if (isContiguous())
		{
			for (final Payload payload : m_payloads)
			{
				if (payload instanceof AbstractTimeSeriesPayload)
				{
					end = Math.max(end, ((AbstractTimeSeriesPayload) payload).getEndTime());
				}
			}
		}
		return end;
	}

	/**
	 * [getTime(), getEndTime()), at least one nanosecond long.
	 */
	public TimeRange getTimeRange()
	{
		// A packet whose end equals its time gives [t, t + 1), never an empty range.
		return new InclusiveExclusiveTimeRange(getTime(), Math.max(getEndTime(), getTime() + 1));
	}

	public int getSeqNo()
	{
		return m_header.getSeqNo();
	}

	public int getMetaSeqNo()
	{
		return m_header.getMetaSeqNo();
	}

	/**
	 * The packet as a one-packet range: contiguous from getTime() to getEndTime(), or separate at
	 * getTime().
	 */
	public PacketRange getPacketRange()
	{
		if (isContiguous())
		{
			return new ContiguousPacketRange(getTime(), getEndTime(), getSeqNo(), getSeqNo());
		}
		return new SeparatePacketRange(getTime(), getTime(), getSeqNo(), getSeqNo());
	}

	public boolean isContiguous()
	{
		return m_header.isContiguous();
	}

	public boolean isRetx()
	{
		return m_header.isRetx();
	}

	public Position getPosition()
	{
		return m_header.getPosition();
	}

	/**
	 * Encoded size in bytes.
	 */
	public int getSize()
	{
		// For a packet that is being built, this encodes it and caches the bytes.
		return getBytes().length;
	}

	public NpHeader getHeader()
	{
		return m_header;
	}

	public List<Payload> getPayloads()
	{
		// A read-only view: payloads added later through addPayload still show in it.
		return Collections.unmodifiableList(m_payloads);
	}

	public List<Payload> getPayloadsByType(final NmxField a_type)
	{
		final List<Payload> result = new ArrayList<Payload>();
		for (final Payload payload : m_payloads)
		{
			// Every payload must be an AbstractPayload; any other Payload throws
			// ClassCastException.
			if (((AbstractPayload) payload).getType().equals(a_type))
			{
				result.add(payload);
			}
		}
		return result;
	}

	/**
	 * Appends a payload made by one of the payload factories for this packet's header.
	 */
	public void addPayload(final Payload a_payload)
	{
		m_payloads.add(a_payload);
		// Drops the cached bytes, so the next getBytes re-encodes. Payloads of unknown kinds live
		// only in the decoded bytes, so re-encoding a decoded packet leaves them out.
		m_bytes = null;
	}

	/**
	 * The buffer this packet was decoded from, or null if it was built or copied.
	 */
	public ByteArray getByteArray()
	{
		return m_buffer;
	}

	/**
	 * Makes this object the packet at address in the buffer (object reuse while iterating).
	 */
	public NPPacket resetToSimilarPacket(final ByteArray a_buffer, final int a_address)
	{
		// getSize already rejects an address without the magic and version, or with a size below
		// MIN_SIZE.
		return resetToSimilarPacket(a_buffer, a_address, NpPacketFactory.getSize(a_buffer, a_address));
	}

	/**
	 * Same, with the packet size already known; NPException if the packet there has another size.
	 */
	public NPPacket resetToSimilarPacket(final ByteArray a_buffer, final int a_address, final int a_packetSize)
	{
		// decode replaces the header, payloads and bytes only on success; if it throws, this
		// object keeps its previous packet and buffer.
		decode(NpPacketFactory.read(a_buffer, a_address, a_packetSize));
		m_buffer = a_buffer;
		return this;
	}

	public void write(final DataOutput a_out) throws IOException
	{
		a_out.write(getBytes());
	}

	byte[] getBytes()
	{
		if (m_bytes == null)
		{
			m_bytes = encode();
		}
		return m_bytes;
	}

	/**
	 * Packets are equal when their encoded bytes are.
	 */
	@Override
	public boolean equals(final Object a_other)
	{
		// Equal bytes decode to equal band, sequence number and time, so the header-based hashCode
		// agrees with this. A packet being built is encoded here.
		return a_other instanceof NPPacket && Arrays.equals(getBytes(), ((NPPacket) a_other).getBytes());
	}

	@Override
	public int hashCode()
	{
		return m_header.hashCode();
	}

	@Override
	public String toString()
	{
		return "NP " + m_header + " " + m_payloads.size() + " payloads";
	}

	private byte[] encode()
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
		final DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeByte(NpPacketFactory.MAGIC);
			out.writeByte(NpPacketFactory.VERSION);
			out.writeByte((isContiguous() ? NpPacketFactory.FLAG_CONTIGUOUS : 0) | (isRetx() ? NpPacketFactory.FLAG_RETX : 0));
			// Only the low 8 bits are written, so a packet of more than 255 payloads would not
			// decode back.
			out.writeByte(m_payloads.size());
			// the size is filled in below
			out.writeInt(0);
			out.writeInt(getSeqNo());
			out.writeInt(getMetaSeqNo());
			out.writeLong(getTime());
			final byte[] position = new byte[8];
			getPosition().writeWithoutAltitude(position, 0);
			out.write(position);
			NpPacketFactory.writeField(out, getBandId().toField());
			NpPacketFactory.writeField(out, m_header.getMetaBandName());
			for (final Payload payload : m_payloads)
			{
				((AbstractPayload) payload).write(out);
			}
		}
		catch (final IOException e)
		{
			throw new IllegalStateException("Writing to memory failed", e);
		}
		final byte[] result = bytes.toByteArray();
		final int size = result.length;
		// Writes the size big-endian into bytes 4 to 7: 300 gives 00 00 01 2C.
		for (int i = 0; i < 4; i++)
		{
			result[NpPacketFactory.OFFSET_SIZE + i] = (byte) (size >>> (24 - 8 * i));
		}
		return result;
	}

	/**
	 * Decodes the bytes of exactly one packet into this object; any inconsistency is an
	 * NPException.
	 */
	private void decode(final byte[] a_bytes)
	{
		try
		{
			// The size field must equal the array length, so the bytes hold exactly one packet.
			if (!NpPacketFactory.isKnownNp(a_bytes[0], a_bytes[1])
					|| NpPacketFactory.readInt(a_bytes, NpPacketFactory.OFFSET_SIZE) != a_bytes.length)
			{
				throw new NPException("Malformed NP packet header");
			}
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(a_bytes));
			// Skips the magic and version bytes, which were checked above.
			in.skipBytes(2);
			final int flags = in.readUnsignedByte();
			final int numPayloads = in.readUnsignedByte();
			// The size was checked above.
			in.readInt();
			final int seqNo = in.readInt();
			final int metaSeqNo = in.readInt();
			final long time = in.readLong();
			// The position is read straight from the array at its fixed offset, then the stream
			// skips the same 8 bytes.
			final Position position = PositionFactory.get().readWithoutAltitude(a_bytes, NpPacketFactory.OFFSET_POSITION, PositionFactory.BUILDER);
			in.skipBytes(8);
			final BandId bandId = BandId.get(NpPacketFactory.readCachedField(in));
			final NmxField metaBandName = NpPacketFactory.readCachedField(in);
			final NpHeader header = new NpHeader(bandId, metaBandName, seqNo, metaSeqNo, time, position,
					(flags & NpPacketFactory.FLAG_CONTIGUOUS) != 0, (flags & NpPacketFactory.FLAG_RETX) != 0);
			final List<Payload> payloads = new ArrayList<Payload>(numPayloads);
			for (int i = 0; i < numPayloads; i++)
			{
				final int kind = in.readUnsignedByte();
				final NmxField name = NpPacketFactory.readCachedField(in);
				final byte[] body = new byte[in.readInt()];
				in.readFully(body);
				final Payload payload = readPayload(kind, header, name, body);
				// payloads of unknown kinds stay in the bytes only
				if (payload != null)
				{
					payloads.add(payload);
				}
			}
			if (in.available() != 0)
			{
				throw new NPException(in.available() + " bytes left after the last payload");
			}
			// Fields are assigned only after everything is decoded, so a failure leaves the object
			// unchanged.
			m_header = header;
			m_payloads = payloads;
			m_bytes = a_bytes;
		}
		catch (final NPException e)
		{
			// decode declares no exceptions, so NPException is unchecked. Without this clause the
			// RuntimeException clause below would wrap it again.
			throw e;
		}
		catch (final IOException | RuntimeException e)
		{
			// For example, truncated bytes give EOFException, and a negative body length gives
			// NegativeArraySizeException.
			throw new NPException("Malformed NP packet: " + e, e);
		}
	}

	private static Payload readPayload(final int a_kind, final NpHeader a_header, final NmxField a_name, final byte[] a_body) throws IOException
	{
		switch (a_kind)
		{
		case PayloadOneFactory.BINARY_RDF:
			return PayloadOneFactory.instance().read(a_header, a_name, a_body);
		case PayloadTwoFactory.STEIM_ONE:
			return PayloadTwoFactory.instance().read(a_header, a_name, a_body);
		default:
			return null;
		}
	}
}
