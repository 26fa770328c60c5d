package com.ibm.tivoli.maximo.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the named tokens of a text template with what a resolver gives for each name. The
 * scheduler's tooltip templates write a token as ${name}; a name may be "function:argument".
 */
public class TextReplacement {

	/** Gives the text of a token's name. */
	public interface TextResolver {
		String resolve(String name);
	}

	/**
	 * A name runs to the first }, so it cannot contain one, and ${} gives an empty name.
	 */
	private static final Pattern PREFIX_DOLLAR = Pattern.compile("\\$\\{([^}]*)\\}");

	private final Pattern pattern;
	private final TextResolver resolver;

	public TextReplacement(Pattern pattern, TextResolver resolver) {
		this.pattern = pattern;
		this.resolver = resolver;
	}

	/** Tokens written ${name}. */
	public static TextReplacement newPrefixDollarTextReplacement(TextResolver resolver) {
		return new TextReplacement(PREFIX_DOLLAR, resolver);
	}

	/** The text with each token replaced by its resolved text (a null resolution is empty). */
	public String doReplacements(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = pattern.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			// The name is trimmed, so ${ a } resolves a.
			String value = resolver.resolve(m.group(1).trim());
			// quoteReplacement keeps a $ or \ in the resolved text literal instead of reading it
			// as a group reference.
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(out);
		return out.toString();
	}
}
