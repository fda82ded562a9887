package ca.syberia.store;

import ca.syberia.field.BandId;

/** BandFilter that allows all bands */
public class AllBandFilter implements BandFilter {
  /**
   * Accepts every band, including null.
   */
  public boolean accept(BandId bandId) {
    return true;
  }
}
