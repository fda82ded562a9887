package ca.syberia.field;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The predefined tokens of the NMX vocabulary. Each is a single resource instance with a fixed
 * token number (its compact binary form), so callers may compare them with ==. Band name tokens
 * are the text after the instrument in a band id ("taurus_9000/timeseries1"); metadata band names
 * end in "/meta". Token numbers are stored on disk and must not be renumbered.
 */
public class PredefinedTokens
{
	/**
	 * Prefix shared by the NMX vocabulary URIs below.
	 */
	private static final String NMX = "http://nmx.ca/09/";

	/** Tokens by text and by number, in token order; filled as the constants below are built. */
	private static final Map<String, NmxField> s_byText = new LinkedHashMap<String, NmxField>();
	/**
	 * Both maps must be declared before the constants. Static initialisers run in order, and
	 * token() writes to the maps.
	 */
	private static final Map<Integer, NmxField> s_byToken = new LinkedHashMap<Integer, NmxField>();

	/**
	 * Keep numbers ascending in declaration order, because TokenDictionary.getTokens relies on map
	 * order. Numbers must stay within 2 bytes, the size the encoding writes. Never reuse or change
	 * a number, since they are stored on disk.
	 */
	public static final NmxField BAND_TIME_SERIES_1 = token(1, "timeseries1");
	public static final NmxField BAND_TIME_SERIES_2 = token(2, "timeseries2");
	public static final NmxField BAND_TIME_SERIES_3 = token(3, "timeseries3");
	public static final NmxField BAND_TIME_SERIES_1_META = token(4, "timeseries1/meta");
	public static final NmxField BAND_TIME_SERIES_2_META = token(5, "timeseries2/meta");
	public static final NmxField BAND_TIME_SERIES_3_META = token(6, "timeseries3/meta");
	public static final NmxField BAND_LOG_APOLLO = token(7, "log/apollo");
	public static final NmxField BAND_LOG_ARM = token(8, "log/arm");
	public static final NmxField BAND_LOG_DSP = token(9, "log/dsp");
	public static final NmxField BAND_CONFIG = token(10, "config");
	public static final NmxField BAND_SOH_ARM = token(11, "soh/arm");
	public static final NmxField BAND_SOH_DSP = token(12, "soh/dsp");
	public static final NmxField BAND_SOH_CONTROLLER = token(13, "soh/controller");
	public static final NmxField PAYLOAD_TIME_SERIES = token(14, NMX + "payload/timeSeries");
	public static final NmxField RESOURCE_DIGITIZER_TIME_SERIES_1 = token(15, NMX + "digitizer/timeSeries1");
	public static final NmxField RESOURCE_DIGITIZER_TIME_SERIES_2 = token(16, NMX + "digitizer/timeSeries2");
	public static final NmxField RESOURCE_DIGITIZER_TIME_SERIES_3 = token(17, NMX + "digitizer/timeSeries3");
	public static final NmxField MEDIA_TYPE_BRDF = token(18, "application/x-nmx-brdf");
	public static final NmxField NMX_LOG_SEVERITY_DEBUG = token(19, NMX + "log/severity/debug");
	public static final NmxField NMX_LOG_SEVERITY_VERBOSE = token(20, NMX + "log/severity/verbose");
	public static final NmxField NMX_LOG_SEVERITY_INFO = token(21, NMX + "log/severity/info");
	public static final NmxField NMX_LOG_SEVERITY_WARNING = token(22, NMX + "log/severity/warning");
	public static final NmxField NMX_LOG_SEVERITY_ERROR = token(23, NMX + "log/severity/error");
	public static final NmxField NMX_LOG_SEVERITY_FATAL = token(24, NMX + "log/severity/fatal");
	public static final NmxField NMX_UNIT_BYTES = token(25, "bytes");
	/** rdf:value, published as RdfSchema.RDF_VALUE. */
	static final NmxField RDF_VALUE = token(26, "http://www.w3.org/1999/02/22-rdf-syntax-ns#value");

	private PredefinedTokens()
	{
	}

	/**
	 * A repeated text or number would replace the earlier map entry, and lookups would return the
	 * later token.
	 */
	private static NmxField token(int a_number, String a_text)
	{
		NmxField field = new NmxField(NmxField.TYPE_RESOURCE, a_text, a_number);
		s_byText.put(a_text, field);
		s_byToken.put(a_number, field);
		return field;
	}

	/**
	 * The token with this text, or null. The maps are only written during class initialisation.
	 */
	static NmxField lookup(String a_text)
	{
		return s_byText.get(a_text);
	}

	/**
	 * The token with this number, or null.
	 */
	static NmxField token(long a_number)
	{
		// The loader passes 2-byte values, which always fit the int cast.
		return s_byToken.get((int)a_number);
	}

	static Collection<NmxField> all()
	{
		// Values come back in insertion order, which is ascending token order.
		return s_byToken.values();
	}
}
