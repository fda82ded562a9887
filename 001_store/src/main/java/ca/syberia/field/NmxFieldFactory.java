package ca.syberia.field;

/**
 * Creates NmxFields. Resources naming a predefined token give that token's single instance.
 */
public class NmxFieldFactory
{
	private NmxFieldFactory()
	{
	}

	/**
	 * The resource field for a URI or token name, such as "http://nmx.ca/09/store/reindex/state".
	 */
	public static NmxField loadResource(String a_uri)
	{
		// Predefined text gives the shared token, which then encodes compactly as its number.
		NmxField predefined = PredefinedTokens.lookup(a_uri);
		return predefined != null ? predefined : new NmxField(NmxField.TYPE_RESOURCE, a_uri, -1);
	}

	/**
	 * A literal string field.
	 */
	public static NmxField loadLiteral(String a_text)
	{
		return new NmxField(NmxField.TYPE_LITERAL, a_text, -1);
	}
}
