package ca.syberia.rdf.turtle;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.TripleFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the Turtle written by TurtleWriter: statements of &lt;uri&gt; resources, quoted string
 * literals and integers, with ';' and ',' lists and '#' comments. Prefixes are not supported.
 */
public class TurtleReader
{
	private String m_text;
	private int m_pos;

	/**
	 * Reads the whole stream (UTF-8) into a new model; malformed text throws IOException. A stream
	 * without statements (empty, blanks or comments only, such as a just created status file)
	 * gives null: nothing was saved.
	 */
	public RdfModel read(InputStream a_in) throws IOException
	{
		m_text = new String(a_in.readAllBytes(), StandardCharsets.UTF_8);
		m_pos = 0;
		// Checked before any model is made, so text with no statements gives null rather than an
		// empty model.
		if (!skipSpace())
			return null;
		RdfModel model = RdfModelFactory.load(8);
		while (skipSpace()) {
			NmxField subject = term();
			do {
				if (peek('.'))
					break; // trailing ';'
				NmxField predicate = term();
				do {
					model.addTriple(TripleFactory.triple(subject, predicate, term()));
				} while (accept(','));
			} while (accept(';'));
			// The ',' and ';' loops stop at the first character that is neither, and that
			// character must be the '.' ending the statement.
			if (!accept('.'))
				throw error("'.' expected");
		}
		return model;
	}

	/**
	 * Skips blanks and comments; false at the end of the text.
	 */
	private boolean skipSpace()
	{
		while (m_pos < m_text.length()) {
			char c = m_text.charAt(m_pos);
			if (c == '#') {
				// A comment runs to the end of the line; the newline is then skipped as
				// whitespace.
				while (m_pos < m_text.length() && m_text.charAt(m_pos) != '\n')
					m_pos++;
			} else if (Character.isWhitespace(c)) {
				m_pos++;
			} else {
				return true;
			}
		}
		return false;
	}

	private boolean peek(char a_c)
	{
		// Skips blanks and comments first, so peek and accept look past them. Returns false at the
		// end of the text.
		return skipSpace() && m_text.charAt(m_pos) == a_c;
	}

	private boolean accept(char a_c)
	{
		if (!peek(a_c))
			return false;
		m_pos++;
		return true;
	}

	private NmxField term() throws IOException
	{
		if (!skipSpace())
			throw error("term expected");
		char c = m_text.charAt(m_pos);
		if (c == '<') {
			// URIs have no escapes: the first '>' ends the resource.
			int end = m_text.indexOf('>', m_pos);
			if (end < 0)
				throw error("'>' expected");
			String uri = m_text.substring(m_pos + 1, end);
			m_pos = end + 1;
			return NmxFieldFactory.loadResource(uri);
		}
		if (c == '"')
			return NmxFieldFactory.loadLiteral(string());
		// Takes only an optional sign followed by digits. A lone sign, or a value outside long
		// range, fails parseLong and is reported as an IOException.
		if (c == '-' || c == '+' || Character.isDigit(c)) {
			int start = m_pos++;
			while (m_pos < m_text.length() && Character.isDigit(m_text.charAt(m_pos)))
				m_pos++;
			try {
				return NmxNumber.get(Long.parseLong(m_text.substring(start, m_pos)));
			} catch (NumberFormatException e) {
				throw error("number expected");
			}
		}
		throw error("unexpected '" + c + "'");
	}

	private String string() throws IOException
	{
		StringBuilder string = new StringBuilder();
		// Skips the opening quote. On return, m_pos is just past the closing quote.
		m_pos++;
		while (m_pos < m_text.length()) {
			char c = m_text.charAt(m_pos++);
			if (c == '"')
				return string.toString();
			// A backslash as the very last character is appended as text, and the string is then
			// reported unterminated.
			if (c == '\\' && m_pos < m_text.length()) {
				char escaped = m_text.charAt(m_pos++);
				switch (escaped) {
					case 'n': c = '\n'; break;
					case 'r': c = '\r'; break;
					case 't': c = '\t'; break;
					// Any other escaped character stands for itself, so \" and \\ give '"' and
					// '\'.
					default: c = escaped;
				}
			}
			string.append(c);
		}
		throw error("unterminated string");
	}

	private IOException error(String a_message)
	{
		// The offset is a char index into the decoded text, not a byte offset in the stream.
		return new IOException("Turtle: " + a_message + " at offset " + m_pos);
	}
}
