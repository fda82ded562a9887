package ca.syberia.field;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Identifies a band (data stream): a data source (instrument) and a band name token. The text form
 * is "instrument/bandName", e.g. "taurus_9000/timeseries1" or "taurus_9000/timeseries1/meta"; the
 * band name is everything after the first '/' and is the predefined token of that name when there
 * is one. Band ids are interned, compared and hashed by their text, and sort by it.
 */
public class BandId implements Comparable<BandId>
{
	/**
	 * Tested with endsWith, so "timeseries1/meta" counts as metadata, but so would any name ending
	 * in "/meta".
	 */
	private static final String META_SUFFIX = "/meta";
	private static final String TIME_SERIES_PREFIX = "timeseries";
	private static final String LOG_PREFIX = "log/";
	private static final String CONFIG_PREFIX = "config";

	/**
	 * Ids are interned by text, so each text has one instance. computeIfAbsent keeps that true
	 * when threads race on a new id.
	 */
	private static final ConcurrentMap<String, BandId> s_bandIds = new ConcurrentHashMap<String, BandId>();

	private final InstrumentId m_dataSource;
	private final NmxField m_bandName;
	private final String m_text;

	private BandId(InstrumentId a_dataSource, NmxField a_bandName, String a_text)
	{
		m_dataSource = a_dataSource;
		m_bandName = a_bandName;
		m_text = a_text;
	}

	/**
	 * The band id of its text form, or null if the text has no instrument or no band name.
	 */
	public static BandId get(String a_bandId)
	{
		if (a_bandId == null)
			return null;
		BandId bandId = s_bandIds.get(a_bandId);
		if (bandId != null)
			return bandId;
		// Splits at the first slash, so "taurus_9000/timeseries1/meta" gives "taurus_9000" and
		// "timeseries1/meta". A slash at 0 means no instrument; a trailing slash means no band
		// name.
		int slash = a_bandId.indexOf('/');
		if (slash <= 0 || slash == a_bandId.length() - 1)
			return null;
		return get(InstrumentId.get(a_bandId.substring(0, slash)), NmxFieldFactory.loadResource(a_bandId.substring(slash + 1)));
	}

	/**
	 * The band id decoded from its field form (see toField), or null.
	 */
	public static BandId get(NmxField a_field)
	{
		return a_field == null ? null : get(a_field.toString());
	}

	/**
	 * The band id of an instrument and a band name token.
	 */
	public static BandId get(InstrumentId a_instrument, NmxField a_bandName)
	{
		// The key is rebuilt from the parts, so the same text reached through get(String) finds
		// this entry.
		String text = a_instrument + "/" + a_bandName;
		return s_bandIds.computeIfAbsent(text, t -> new BandId(a_instrument, a_bandName, t));
	}

	public InstrumentId getDataSource()
	{
		return m_dataSource;
	}

	public NmxField getBandName()
	{
		return m_bandName;
	}

	/**
	 * The band id as one literal field of its text, as written to the band table.
	 */
	public NmxField toField()
	{
		return NmxFieldFactory.loadLiteral(m_text);
	}

	/**
	 * True for metadata bands, whose name ends in "/meta".
	 */
	public boolean isMeta()
	{
		return name().endsWith(META_SUFFIX);
	}

	/**
	 * True for time-series bands: names starting with "timeseries" that are not metadata bands.
	 */
	public boolean isTimeSeries()
	{
		// Metadata names such as "timeseries1/meta" also start with the prefix, so they are
		// excluded here.
		return name().startsWith(TIME_SERIES_PREFIX) && !isMeta();
	}

	/**
	 * True for log bands, whose name starts with "log/".
	 */
	public boolean isLog()
	{
		return name().startsWith(LOG_PREFIX);
	}

	/**
	 * True for configuration bands, whose name starts with "config".
	 */
	public boolean isConfig()
	{
		return name().startsWith(CONFIG_PREFIX);
	}

	private String name()
	{
		return m_bandName.toString();
	}

	@Override
	public int compareTo(BandId a_other)
	{
		return m_text.compareTo(a_other.m_text);
	}

	@Override
	public boolean equals(Object a_other)
	{
		return a_other == this || (a_other instanceof BandId && m_text.equals(((BandId)a_other).m_text));
	}

	@Override
	public int hashCode()
	{
		return m_text.hashCode();
	}

	@Override
	public String toString()
	{
		return m_text;
	}
}
