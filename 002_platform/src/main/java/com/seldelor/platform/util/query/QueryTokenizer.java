package com.seldelor.platform.util.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a query string into tokens at white space; a quoted string is one token.
 */
public class QueryTokenizer {

    /**
     * A quoted string is one token together with its quotes, spaces inside included; anything else
     * is a run of non-space characters. For example, name equals "a b" gives three tokens, the
     * last one "a b" with its quotes. A quote that is never closed matches the second alternative,
     * so it stays glued to the characters that follow it.
     */
    private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|\\S+");

    private ArrayList tokens_ = new ArrayList();

    // index of the current token
    private int current_ = -1;

    /**
     * @param className the class whose fields the variables of the query name
     * @param classMap the parser's interface names and their classes, ignoreMap its ignored classes
     */
    public QueryTokenizer(String query, String className, HashMap classMap, HashMap ignoreMap) {
        Matcher m = TOKEN.matcher(query);
        while (m.find()) {
            tokens_.add(new QueryToken(m.group(), className, classMap, ignoreMap));
        }
    }

    /**
     * Goes back to the first token.
     * @return the first token, or null if there is none
     */
    public QueryToken getFirstToken() {
        // This resets the position even when there are no tokens; hasMoreTokens is then false, and
        // getNextToken throws.
        current_ = 0;
        return tokens_.isEmpty() ? null : (QueryToken) tokens_.get(0);
    }

    /**
     * @throws NoSuchElementException if there are no more tokens
     */
    public QueryToken getNextToken() {
        if (!hasMoreTokens()) {
            throw new NoSuchElementException();
        }
        return (QueryToken) tokens_.get(++current_);
    }

    /**
     * @return the next token without moving to it, or null if there is none
     */
    public QueryToken peekNextToken() {
        return hasMoreTokens() ? (QueryToken) tokens_.get(current_ + 1) : null;
    }

    /**
     * @return the token before the current one, or null if there is none
     */
    public QueryToken peekPreviousToken() {
        // This is null at the first token and before the first call.
        return current_ > 0 ? (QueryToken) tokens_.get(current_ - 1) : null;
    }

    public boolean hasMoreTokens() {
        // Because current_ starts at -1, the first getNextToken returns index 0 without
        // getFirstToken being called.
        return current_ + 1 < tokens_.size();
    }
}
