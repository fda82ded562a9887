/*
 * Enumerates three time series bands, each bound to a band field, a metadata band field, a payload
 * type and a value subject from PredefinedTokens. Combined with an InstrumentId, these fields
 * yield the BandIds used in generated packets. generateMetadataPacket builds a fake time series
 * metadata packet from the band and meta band ids. filterBands walks values() in declaration order
 * and keeps the bands a PredicateT accepts: getTimeSeriesBands keeps bands whose BandId reports
 * isTimeSeries, and getAllBands keeps every band.
 */
package ca.syberia.store.generation;

import ca.syberia.apollo.core.meta.MetadataSourceWithMissingModel;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.workstation.functor.PredicateT;

import java.util.ArrayList;

/**
 * Supported Taurus bands provides a convenient way to generate those Taurus bands
 * when a store generation task gets intitiated.
 */
public enum
SupportedBand
{
    /**
     * The empty body makes each constant an anonymous subclass; all state comes from the shared
     * constructor.
     */
    TIME_SERIES_1 ( PredefinedTokens.BAND_TIME_SERIES_1,
    				PredefinedTokens.BAND_TIME_SERIES_1_META,
    				PredefinedTokens.PAYLOAD_TIME_SERIES,
    				PredefinedTokens.RESOURCE_DIGITIZER_TIME_SERIES_1 ) {

    },

    TIME_SERIES_2 ( PredefinedTokens.BAND_TIME_SERIES_2,
    				PredefinedTokens.BAND_TIME_SERIES_2_META,
    				PredefinedTokens.PAYLOAD_TIME_SERIES,
    				PredefinedTokens.RESOURCE_DIGITIZER_TIME_SERIES_2 ) {

    },

    TIME_SERIES_3 ( PredefinedTokens.BAND_TIME_SERIES_3,
    				PredefinedTokens.BAND_TIME_SERIES_3_META,
    				PredefinedTokens.PAYLOAD_TIME_SERIES,
    				PredefinedTokens.RESOURCE_DIGITIZER_TIME_SERIES_3 ) {

    };

    private final NmxField m_bandIdField;
    private final NmxField m_metaBandIdField;
    private final NmxField m_payloadType;
    private final NmxField m_valueSubject;

	/**
	 * Private construct all enumerated Taurus bands
	 * @param bandId bandId field
	 * @param metadataBandId meta band id
	 * @param payloadType payload type field id
	 * @param valueSubject value subject field id
	 */
	private SupportedBand( final NmxField bandId,
						   final NmxField metadataBandId,
						   final NmxField payloadType,
						   final NmxField valueSubject )
	{
		m_bandIdField = bandId;
		m_metaBandIdField = metadataBandId;
		m_payloadType = payloadType;
		m_valueSubject  = valueSubject;
	}

	/**
	 * This method is protected and not final, so a constant's class body may override it. The
	 * public overload below computes both ids from the instrument and delegates here.
	 */
	protected NPPacket
	generateMetadataPacket ( final BandId bandId, final BandId metadataBandId, final long nanos )
	{
		return MetadataSourceWithMissingModel.fakeTimeSeriesMetadataPacket(
			nanos, bandId, metadataBandId );
	}

	public NPPacket
	generateMetadataPacket ( final InstrumentId instrumentId, final long nanos )
	{
		return generateMetadataPacket(
			getBandId( instrumentId ), getMetaBandId( instrumentId ), nanos );
	}

	public BandId
	getBandId( final InstrumentId instrumentId )
	{
		// One constant yields different BandIds for different instruments, because the id is
		// looked up from both the instrument and the stored band field.
		return BandId.get( instrumentId, m_bandIdField );
	}

	public NmxField
	getMetaBandName()
	{
		// Returns the raw metadata field rather than a BandId; StoreGenerator hands it to the
		// packet factory for each time series packet.
		return m_metaBandIdField;
	}

	public BandId
	getMetaBandId( final InstrumentId instrumentId )
	{
		return BandId.get( instrumentId, m_metaBandIdField );
	}

	public NmxField
	getPayloadType()
	{
		return m_payloadType;
	}

	public NmxField
	getValueSubject()
	{
		return m_valueSubject;
	}

	public static Iterable< SupportedBand >
	getTimeSeriesBands( final InstrumentId instrumentId )
	throws InterruptedException, Exception
	{
		return filterBands( new KeepOnlyTimeSeries( instrumentId ) );
	}

	static Iterable< SupportedBand >
	filterBands( final PredicateT< SupportedBand > filterClosure ) throws InterruptedException, Exception
	{
		// A fresh list is built on every call. If the predicate rejects every band, the result is
		// empty, and StoreGenerator then creates no encoders and writes no time series packets.
		final ArrayList< SupportedBand > bands = new ArrayList< SupportedBand >();

		for ( final SupportedBand supportedBand : values() ) {
			if ( filterClosure.test( supportedBand ) ) {
				bands.add( supportedBand );
			}
		}

		return bands;
	}

	public static Iterable< SupportedBand >
	getAllBands()
	throws InterruptedException, Exception
	{
		return filterBands( new KeepEverything() );
	}

	/**
	 * Keeps only the bands whose band id is a time series band.
	 */
	static final class
	KeepOnlyTimeSeries implements PredicateT< SupportedBand >
	{
		private final InstrumentId m_instrumentId;

		public
		KeepOnlyTimeSeries( final InstrumentId instrumentId )
		{
			m_instrumentId = instrumentId;
		}

		@Override
		public boolean
		test( final SupportedBand input )
		{
			// Filters on the BandId built for the held instrument, so whether a constant passes
			// can differ from one instrument to another.
			return input.getBandId( m_instrumentId ).isTimeSeries();
		}
	}

	/**
	 * Keeps every band.
	 */
	static final class
	KeepEverything implements PredicateT< SupportedBand >
	{
		@Override
		public boolean test( final SupportedBand input ) { return true; }
	}
}
