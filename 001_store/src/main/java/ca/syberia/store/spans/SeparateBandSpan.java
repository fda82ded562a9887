/*
 * Describes a band span with start and end times, first and last sequence numbers and an optional
 * cluster id, built from a packet range or read from a stored header, file or buffer. Two
 * four-byte tags are accepted when reading: SSIE, whose end time is exclusive, and SPNS, whose end
 * time is inclusive. For SPNS the end time is raised by one after loading, so every instance holds
 * an exclusive end. Only SSIE is reported by getStartIdBytes and getStartId. Ranges it creates are
 * SeparatePacketRange objects, and it always reports itself as instantaneous.
 */
package ca.syberia.store.spans;

import ca.syberia.io.Header;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeLoader;
import ca.syberia.range.SeparatePacketRange;
import ca.syberia.store.exception.InvalidSpanException;
import ca.syberia.store.ids.ClusterId;
import ca.syberia.store.ids.StoreSegmentIds;
import ca.syberia.util.EqualsHelper;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

class SeparateBandSpan extends AbstractBandSpan {
  private static final String START_ID = "SSIE";

  static final byte[] START_ID_BYTES_INCLUSIVE_EXCLUSIVE = {
    'S', 'S', 'I', 'E'};
  static final byte[] START_ID_BYTES_INCLUSIVE_INCLUSIVE = {
    'S', 'P', 'N', 'S'};


  SeparateBandSpan(PacketRange range) {
    // A span built from a range alone has no cluster id.
    super(range.getStartTime(), range.getEndTime(),
          null,
          range.getFirstSeqNo(), range.getLastSeqNo());
  }

  SeparateBandSpan(PacketRange range, ClusterId clusterId) {
    super(range, clusterId);
  }

  SeparateBandSpan(long start, long end,
                   ClusterId clusterId,
                   int firstSeqNo, int lastSeqNo) {
    super(start, end, clusterId, firstSeqNo, lastSeqNo);
  }

  SeparateBandSpan(StoreSegmentIds storeIds, byte[] header, DataInput file)
    throws InvalidSpanException, IOException {
    super(storeIds, header, file);
    // Runs after the superclass has read the end time, so the SPNS adjustment applies to the
    // loaded value; the tag is taken from the start of the header array.
    upgrade(header, 0);
  }

  SeparateBandSpan(StoreSegmentIds storeIds, byte[] buf, int offset)
    throws InvalidSpanException {
    super(storeIds, buf, offset);
    upgrade(buf, offset);
  }

  protected static boolean isSpanType(byte[] spanType) {
    return Arrays.equals(spanType, START_ID_BYTES_INCLUSIVE_EXCLUSIVE)
        || Arrays.equals(spanType, START_ID_BYTES_INCLUSIVE_INCLUSIVE);
  }

  protected static boolean isSpanType(byte[] buf, int offset) {
    // Compares the four bytes at offset with each tag in turn.
    return EqualsHelper.equals(START_ID_BYTES_INCLUSIVE_EXCLUSIVE, 0, buf, offset, 4)
        || EqualsHelper.equals(START_ID_BYTES_INCLUSIVE_INCLUSIVE, 0, buf, offset, 4);
  }

  /**
   * Both headers are valid here; any other header raises InvalidSpanException.
   */
  @Override
  protected void isValidStartId(byte[] buffer, int address) throws InvalidSpanException {
    if (!isSpanType(buffer, address))
      throw new InvalidSpanException(Header.makeString(buffer, address, 4));
  }

  /**
   * An "SPNS" header marks an inclusive end, so one is added to it; an "SSIE" header is read as
   * is.
   */
  private void upgrade(byte[] spanType, int offset) {
    // For example, an SPNS span stored with end time 1000 becomes 1001, the same end an SSIE span
    // would store.
    if (EqualsHelper.equals(START_ID_BYTES_INCLUSIVE_INCLUSIVE, 0, spanType, offset, 4)) {
      // inclusive end times are converted to exclusive ones
      setEndTime(getEndTime() + 1);
    }
  }

  protected byte[] getStartIdBytes() {
    return START_ID_BYTES_INCLUSIVE_EXCLUSIVE;
  }

  protected String getStartId() {
    return START_ID;
  }

  protected PacketRange createEmptyRange() {
    return new SeparatePacketRange();
  }

  public PacketRange createPacketRange(long start, long end,
                                       int first, int last) {
    return new SeparatePacketRange(start, end, first, last);
  }

  public boolean isInstantaneous() {
    return true;
  }

  public <P extends PacketRange> P createPacketRange(PacketRangeLoader<P> loader) {
    return loader.createSeparate(this);
  }
}
