/*
 * Filters bands, accepting only those whose id reports a time series.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;

public class TimeSeriesBandFilter implements BandFilter {

    public boolean accept(BandId bandId) {
        return bandId.isTimeSeries();
    }

}
