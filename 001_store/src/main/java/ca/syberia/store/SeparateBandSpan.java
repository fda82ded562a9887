package ca.syberia.store;

import ca.syberia.io.Header;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeLoader;
import ca.syberia.range.SeparatePacketRange;
import ca.syberia.store.exception.InvalidSpanException;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Span of instantaneous packets. The end time is stored exclusive; older spans written with an
 * inclusive end are converted on read.
 */
class SeparateBandSpan extends BandSpan {
  static final byte[] START_ID_BYTES_INCLUSIVE_EXCLUSIVE = {
    (byte) 'S', (byte) 'S', (byte) 'I', (byte) 'E'};
  static final byte[] START_ID_BYTES_INCLUSIVE_INCLUSIVE = {
    (byte) 'S', (byte) 'P', (byte) 'N', (byte) 'S'};


  SeparateBandSpan(PacketRange range) {
    super(range.getStartTime(), range.getEndTime(),
          -1,
          range.getFirstSeqNo(), range.getLastSeqNo());
  }

  SeparateBandSpan(long start, long end, int clusterId, int seqNo) {
    super(start, end, clusterId, seqNo);
  }

  SeparateBandSpan(PacketRange range, int clusterId) {
    super(range, clusterId);
  }

  SeparateBandSpan(long start, long end,
                   int clusterId,
                   int firstSeqNo, int lastSeqNo) {
    super(start, end, clusterId, firstSeqNo, lastSeqNo);
  }

  SeparateBandSpan(DataInput file)
    throws InvalidSpanException, IOException {
    super(file);
  }

  SeparateBandSpan(byte[] header, DataInput file)
    throws InvalidSpanException, IOException {
    super(header, file);
  }

  protected static boolean isSpanType(byte[] spanType) {
    return Arrays.equals(spanType, START_ID_BYTES_INCLUSIVE_EXCLUSIVE)
        || Arrays.equals(spanType, START_ID_BYTES_INCLUSIVE_INCLUSIVE);
  }

  /**
   * An "SPNS" header marks an inclusive end, so one is added to it; an "SSIE" header is read as
   * is. Any other header raises InvalidSpanException.
   */
  protected void read(byte[] spanType, DataInput in) throws IOException {
    boolean upgrade = false;
    if (Arrays.equals(spanType, START_ID_BYTES_INCLUSIVE_EXCLUSIVE)) {
      // don't do anything
    }
    else if (Arrays.equals(spanType, START_ID_BYTES_INCLUSIVE_INCLUSIVE)) {
      // inclusive end times are converted to exclusive ones
      upgrade = true;
    }
    else {
      throw new InvalidSpanException(Header.makeString(spanType));
    }

    PacketRange range = createEmptyRange();
    range.setStartTime(in.readLong());
    long end = in.readLong();
    range.setEndTime(upgrade ? end + 1 : end);
    setClusterId(in.readInt());
    range.setFirstSeqNo(in.readInt());
    range.setLastSeqNo(in.readInt());

    setRange(range);
  }

  /**
   * New spans are always written with the exclusive-end header, so an upgraded span is never saved
   * back in the inclusive form.
   */
  protected byte[] getStartIdBytes() {
    return START_ID_BYTES_INCLUSIVE_EXCLUSIVE;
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

  public PacketRange createPacketRange(PacketRangeLoader loader) {
    return loader.createSeparate(this);
  }

  /**
   * Builds a new span from the current values instead of calling super.clone().
   */
  public Object clone() {
    return new SeparateBandSpan(getStartTime(), getEndTime(), getClusterId(),
                                getFirstSeqNo(), getLastSeqNo());
  }
}
