package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.MapLocation;
import ca.syberia.geographic.Position;
import ca.syberia.io.IntRandomAccessFile;
import ca.syberia.packet.np.core.one.NpStructureCache;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Creates and decodes NP packets. The static helpers read header fields straight from raw bytes
 * without building a packet.
 * <p>
 * Encoded packet (big-endian), version 1:
 * <pre>
 *  0  'N'                     magic
 *  1  1                       version
 *  2  flags                   1 = contiguous (time series), 2 = retransmitted
 *  3  number of payloads
 *  4  int   size              whole packet in bytes
 *  8  int   sequence number
 * 12  int   meta sequence number
 * 16  long  time (ns since the epoch)
 * 24  8 bytes position        Position.writeWithoutAltitude
 * 32  field band id           each field: short length, then the NmxField bytes
 *     field meta band name
 *     payloads                each: byte kind, field name, int body length, body
 * </pre>
 */
public class NpPacketFactory
{
	static final byte MAGIC = 'N';
	static final byte VERSION = 1;
	static final int FLAG_CONTIGUOUS = 1;
	static final int FLAG_RETX = 2;
	static final int OFFSET_SIZE = 4;
	static final int OFFSET_SEQ_NO = 8;
	static final int OFFSET_TIME = 16;
	static final int OFFSET_POSITION = 24;
	static final int OFFSET_BAND_ID = 32;
	/**
	 * Smallest possible packet: fixed part plus two empty fields and no payload.
	 */
	public static final int MIN_SIZE = OFFSET_BAND_ID + 4;

	private static final NpPacketFactory INSTANCE = new NpPacketFactory();
	private static final NpStructureCache STRUCTURES = new NpStructureCache();

	private NpPacketFactory()
	{
	}

	public static NpPacketFactory instance()
	{
		return INSTANCE;
	}

	/**
	 * Reads the packet at the file's current position, leaving the file just past it.
	 */
	public NPPacket create(final IntRandomAccessFile a_file) throws IOException
	{
		// Reads the first 8 bytes (magic, version, flags, count and size) to learn how much more
		// to read.
		final byte[] head = new byte[OFFSET_SEQ_NO];
		a_file.readFully(head);
		if (!isKnownNp(head[0], head[1]))
		{
			// Reports the offset where the packet should start, 8 bytes before the pointer.
			throw new NPException("No NP packet @" + (a_file.getPointer() - head.length) + " of " + a_file);
		}
		final int size = checkSize(readInt(head, OFFSET_SIZE));
		// Keeps the 8 bytes already read and extends to the full size; checkSize guarantees the
		// size is at least 36.
		final byte[] bytes = Arrays.copyOf(head, size);
		a_file.readFully(bytes, head.length, size - head.length);
		return new NPPacket(bytes, null);
	}

	/**
	 * A copy of the packet that shares no buffer with it (safe to keep while the original is
	 * reused).
	 */
	public NPPacket create(final NPPacket a_packet)
	{
		// The bytes are cloned, so the copy shares no array with a_packet, and it has no buffer.
		return new NPPacket(a_packet.getBytes().clone(), null);
	}

	/**
	 * The packet at address in the buffer; it remembers the buffer so it can be re-pointed with
	 * NPPacket.resetToSimilarPacket.
	 */
	public NPPacket create(final ByteArray a_buffer, final int a_address)
	{
		return new NPPacket(read(a_buffer, a_address, getSize(a_buffer, a_address)), a_buffer);
	}

	/**
	 * A new packet without payloads; a time-series band gives a contiguous packet. A null location
	 * gives a packet without location.
	 *
	 * @param a_seqNo sequence number in the band
	 * @param a_metaSeqNo sequence number of the metadata packet describing this one
	 * @param a_timeNanos packet time, ns since the epoch
	 * @param a_location where the data was recorded
	 * @param a_bandId band of the packet
	 * @param a_metaBandName band name of the metadata band of the same data source
	 */
	public NPPacket create(final int a_seqNo, final int a_metaSeqNo, final long a_timeNanos, final MapLocation a_location,
			final BandId a_bandId, final NmxField a_metaBandName)
	{
		return new NPPacket(new NpHeader(a_bandId, a_metaBandName, a_seqNo, a_metaSeqNo, a_timeNanos,
				toPosition(a_location), a_bandId.isTimeSeries(), false));
	}

	public static BandId getBandId(final ByteArray a_buffer, final int a_address)
	{
		// Checked twice, because the field length is known only after reading it.
		check(a_buffer, a_address, OFFSET_BAND_ID + 2);
		final int length = readShort(a_buffer, a_address + OFFSET_BAND_ID);
		check(a_buffer, a_address, OFFSET_BAND_ID + 2 + length);
		return BandId.get(getField(a_buffer.get(a_address + OFFSET_BAND_ID + 2, length)));
	}

	public static int getSeqNo(final ByteArray a_buffer, final int a_address)
	{
		check(a_buffer, a_address, OFFSET_SEQ_NO + 4);
		return readInt(a_buffer.getArray(), a_address + OFFSET_SEQ_NO);
	}

	public static long getTime(final ByteArray a_buffer, final int a_address)
	{
		check(a_buffer, a_address, OFFSET_TIME + 8);
		// The low word is masked so its sign does not spill into the high word: 0x00000001 and
		// 0x80000000 give 0x0000000180000000.
		return ((long) readInt(a_buffer.getArray(), a_address + OFFSET_TIME) << 32)
				| (readInt(a_buffer.getArray(), a_address + OFFSET_TIME + 4) & 0xffffffffL);
	}

	/**
	 * Size in bytes of the packet at address; NPException if there is no plausible packet there.
	 */
	public static int getSize(final ByteArray a_buffer, final int a_address)
	{
		check(a_buffer, a_address, OFFSET_SIZE + 4);
		// Only the lower bound is checked here; callers check that the packet fits where it lies.
		return checkSize(readInt(a_buffer.getArray(), a_address + OFFSET_SIZE));
	}

	/**
	 * The NP version of the packet at address, or -1 if it does not start with the NP magic byte.
	 */
	public static int getVersion(final ByteArray a_buffer, final int a_address)
	{
		// Unlike the other accessors, a short or out-of-range address gives -1 instead of an
		// NPException.
		if (a_address < 0 || a_address + 2 > a_buffer.getLength() || a_buffer.get(a_address) != MAGIC)
		{
			return -1;
		}
		return a_buffer.get(a_address + 1) & 0xff;
	}

	/**
	 * Reads the two first bytes at the file's current position; -1 if they are not an NP start.
	 */
	public static int readVersion(final IntRandomAccessFile a_file) throws IOException
	{
		final byte first = a_file.readByte();
		final byte second = a_file.readByte();
		// Both bytes are always read, so the file moves on by two even when they are not an NP
		// start.
		return first == MAGIC ? second & 0xff : -1;
	}

	public static boolean isKnownNp(final int a_version)
	{
		return a_version == VERSION;
	}

	/**
	 * True if these two bytes start a packet of a known version.
	 */
	public static boolean isKnownNp(final byte a_first, final byte a_second)
	{
		return a_first == MAGIC && a_second == VERSION;
	}

	/**
	 * Writes a field as its length (short) followed by its bytes.
	 */
	public static void writeField(final DataOutput a_out, final NmxField a_field) throws IOException
	{
		final byte[] bytes = new byte[a_field.getByteSize()];
		a_field.write(new ByteArray(bytes), 0);
		// The length is written as 16 bits and read back unsigned, so fields of up to 65535 bytes
		// round-trip.
		a_out.writeShort(bytes.length);
		a_out.write(bytes);
	}

	/**
	 * Reads a field written by writeField.
	 */
	public static NmxField readField(final DataInput a_in) throws IOException
	{
		return BinaryRdfFieldLoader.get().load(readFieldBytes(a_in), 0);
	}

	/**
	 * Bytes taken by writeField for this field.
	 */
	public static int getFieldSize(final NmxField a_field)
	{
		return 2 + a_field.getByteSize();
	}

	/**
	 * Like readField, for fields repeated in many packets (band ids, payload names).
	 */
	static NmxField readCachedField(final DataInput a_in) throws IOException
	{
		// Goes through the shared static structure cache, so equal bytes can yield a shared field.
		return getField(readFieldBytes(a_in));
	}

	static byte[] read(final ByteArray a_buffer, final int a_address, final int a_size)
	{
		check(a_buffer, a_address, a_size);
		return a_buffer.get(a_address, a_size);
	}

	private static NmxField getField(final byte[] a_encoded)
	{
		return STRUCTURES.getField(a_encoded);
	}

	private static byte[] readFieldBytes(final DataInput a_in) throws IOException
	{
		final byte[] bytes = new byte[a_in.readUnsignedShort()];
		a_in.readFully(bytes);
		return bytes;
	}

	private static int checkSize(final int a_size)
	{
		// Only a lower bound; an oversized value is caught where the bytes are read.
		if (a_size < MIN_SIZE)
		{
			throw new NPException("Invalid NP packet size " + a_size);
		}
		return a_size;
	}

	private static void check(final ByteArray a_buffer, final int a_address, final int a_length)
	{
		if (a_address < 0 || a_address + a_length > a_buffer.getLength())
		{
			throw new NPException("NP packet of " + a_length + " bytes @" + a_address + " is outside the buffer of " + a_buffer.getLength());
		}
		// Every accessor checks the magic and version first, so reading a field at an address with
		// no packet throws instead of returning stray bytes.
		if (!isKnownNp(a_buffer.get(a_address), a_buffer.get(a_address + 1)))
		{
			throw new NPException("No NP packet @" + a_address);
		}
	}

	private static int readShort(final ByteArray a_buffer, final int a_offset)
	{
		// Unsigned 16 bits, big-endian: 01 2C gives 300.
		return ((a_buffer.get(a_offset) & 0xff) << 8) | (a_buffer.get(a_offset + 1) & 0xff);
	}

	static int readInt(final byte[] a_bytes, final int a_offset)
	{
		// Big-endian: 00 00 01 2C gives 300.
		return ((a_bytes[a_offset] & 0xff) << 24) | ((a_bytes[a_offset + 1] & 0xff) << 16)
				| ((a_bytes[a_offset + 2] & 0xff) << 8) | (a_bytes[a_offset + 3] & 0xff);
	}

	/**
	 * The location as a Position; a null location gives a packet with no location (NaN coordinates).
	 */
	private static Position toPosition(final MapLocation a_location)
	{
		if (a_location == null)
		{
			// NaN coordinates stand for "no location".
			return new Position(Double.NaN, Double.NaN);
		}
		return new Position(a_location.getLatitude(), a_location.getLongitude());
	}
}
