package ca.syberia.field;

/**
 * Dictionary of token numbers to their fields: the predefined tokens that the binary RDF encoding
 * writes as numbers.
 */
public class TokenDictionary
{
	/**
	 * All token numbers, ascending.
	 */
	public long[] getTokens()
	{
		// Ascending only because the tokens are registered in ascending number order.
		return PredefinedTokens.all().stream().mapToLong(NmxField::getToken).toArray();
	}

	/**
	 * The field of a token, or null if unknown.
	 */
	public Object get(long a_token)
	{
		return PredefinedTokens.token(a_token);
	}

	public int numTokens()
	{
		return PredefinedTokens.all().size();
	}
}
