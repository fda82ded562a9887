package ca.syberia.field;

import java.util.Map;
import java.util.TreeMap;

/**
 * Dictionary of token numbers to their fields: the predefined tokens that the binary RDF encoding
 * writes as numbers.
 */
public class TokenDictionary
{
	private final Map<Long, NmxField> m_tokens = new TreeMap<Long, NmxField>();

	public TokenDictionary()
	{
		for (NmxField field : PredefinedTokens.all())
			m_tokens.put((long)field.getToken(), field);
	}

	/**
	 * All token numbers, ascending.
	 */
	public long[] getTokens()
	{
		long[] tokens = new long[m_tokens.size()];
		int i = 0;
		for (Long token : m_tokens.keySet())
			tokens[i++] = token;
		return tokens;
	}

	/**
	 * The field of a token, or null if unknown.
	 */
	public Object get(long a_token)
	{
		return m_tokens.get(a_token);
	}

	public int numTokens()
	{
		return m_tokens.size();
	}
}
