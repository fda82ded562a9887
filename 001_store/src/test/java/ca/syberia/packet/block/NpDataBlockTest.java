/*
 * Builds a block the way packets lie in a cluster: a 32-byte header, padding, a damaged packet and
 * a final packet cut short. It then checks that NpDataBlock walks past the bytes between packets,
 * reports the damaged one as an NPException and goes on, stops before the cut packet, and records
 * where the last whole packet ends.
 */
package ca.syberia.packet.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.exception.NPException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.NoSuchElementException;

import org.junit.Test;

public class NpDataBlockTest
{
	private static final BandId BAND = BandId.get(InstrumentId.get("taurus_1234"), PredefinedTokens.BAND_LOG_APOLLO);

	private static NPPacket packet(final int a_seqNo)
	{
		// The time is offset by the sequence number so that each packet differs.
		return NpPacketFactory.instance().create(a_seqNo, 0, 1500000000000000000L + a_seqNo, null, BAND, PredefinedTokens.BAND_CONFIG);
	}

	@Test
	public void walksPacketsSkippingWhatLiesBetweenAndLeavingACutPacket() throws Exception
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// a cluster header, a packet, alignment padding, a second packet
		out.write(new byte[32]);
		packet(1).write(out);
		out.write(new byte[3]);
		packet(2).write(out);
		// a damaged packet: right start and size, wrong content
		final int damagedSize = packet(3).getSize();
		// The damaged packet starts with the bytes 'N' and 1 and a 4-byte size equal to a real
		// packet's, then zeros: 8 header bytes plus damagedSize - 8 of body.
		out.write('N');
		out.write(1);
		out.write(new byte[2]);
		out.writeInt(damagedSize);
		out.write(new byte[damagedSize - 8]);
		packet(4).write(out);
		final int endOfLastWhole = bytes.size();
		// a packet cut off by the end of the block
		final ByteArrayOutputStream cut = new ByteArrayOutputStream();
		packet(5).write(new DataOutputStream(cut));
		// The last 5 bytes of packet 5 are left off.
		out.write(cut.toByteArray(), 0, cut.size() - 5);

		final NpDataBlock block = new NpDataBlock(bytes.toByteArray());
		final StringBuilder seqNos = new StringBuilder();
		int errors = 0;
		while (block.hasNextPacket())
		{
			try
			{
				seqNos.append(block.getNextNpPacket().getSeqNo());
			}
			catch (final NPException e)
			{
				errors++;
			}
		}
		// Packets 1, 2 and 4 are read, and packet 3 fails once.
		assertEquals("124", seqNos.toString());
		assertEquals(1, errors);
		// The end offset is the end of packet 4, before the cut bytes.
		assertEquals(endOfLastWhole, block.getOffsetToEndOfLastValidPacket());
		assertFalse(block.hasNextPacket());
		try
		{
			block.getNextNpPacket();
			fail("no packet left");
		}
		catch (final NoSuchElementException e)
		{
			// expected
		}
	}
}
