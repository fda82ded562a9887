package ca.syberia.store;

import ca.syberia.field.BandId;

/**
 * Decides whether a given band is accepted.
 * 
 * @see ca.syberia.field.BandId
 * 
 */
public interface BandFilter {
  /**
   * Returns true when the band should be included.
   */
  public boolean accept(BandId bandId);
}
