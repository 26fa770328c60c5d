/*
 * Checks QueryParser by parsing queries, each a class name followed by a condition in parentheses,
 * and comparing the toString of the resulting filter tree with an expected fully parenthesized
 * form. It also checks that a class map given to one parser resolves a short class name for that
 * parser. Finally it checks that each malformed query raises InvalidQueryStringException with a
 * message holding an expected fragment.
 */
package com.seldelor.platform.util.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;

/**
 * The query language into a QueryFilter tree, checked against the model interfaces.
 */
public class QueryParserTest {

    /**
     * The queries start with these fully qualified class names, and the parser must resolve them:
     * the INVALID_CLASS case below shows an unknown name being rejected.
     */
    private static final String ORACLE = "com.seldelor.platform.model.topology.app.db.oracle.OracleInstance";

    private static final String SCOPE = "com.seldelor.platform.model.discovery.scope.Scope";

    @Test
    public void parsesTheQueryOfMain() throws Exception {
        String query = ORACLE + "(CDMSource equals \"All\" and name is-null and displayName is-not-null )";
        // The three conditions joined by "and" group from the left, as ((a and b) and c), and the
        // trailing space before the closing parenthesis is ignored.
        assertEquals("(((CDMSource equals \"All\") and (name is-null)) and (displayName is-not-null))",
                     new QueryParser(query).parseQueryToFilter().toString());
    }

    @Test
    public void parsesGroupsArraysAndOperators() throws Exception {
        // Here "and" inside the inner group binds before the outer "or", and not-contains is
        // rendered as a "not" wrapped around a contains test.
        assertEquals("((name not-equals \"x\") or ((not (name contains \"y\")) and (name starts-with \"z\")))",
                     new QueryParser(ORACLE + "(name not-equals \"x\" or (name not-contains \"y\" and name starts-with \"z\"))")
                         .parseQueryToFilter().toString());
        // A bracketed class filter on the array property elements is rendered as an "any" test
        // over the elements.
        assertEquals("(elements any (ip ends-with \".7\"))",
                     new QueryParser(SCOPE + "(elements[com.seldelor.platform.model.discovery.scope.IpAddressScope(ip ends-with \".7\")])")
                         .parseQueryToFilter().toString());
        // The class and the condition go to parseQuery separately. The condition has no outer
        // parentheses, "==" needs no spaces around it, and the quoted value keeps its inner space.
        assertEquals("(name == \"a b\")", new QueryParser("x").parseQuery(ORACLE, "name==\"a b\"").toString());
    }

    @Test
    public void classMapStaysWithItsParser() throws Exception {
        HashMap classMap = new HashMap();
        classMap.put("Instance", ORACLE);
        QueryParser mapped = new QueryParser("Instance(name is-null)", classMap, null);
        // A second parser is built between creating the mapped parser and using it, so this test
        // fails if the class map were replaced by later parsers instead of staying with its own.
        new QueryParser(ORACLE + "(name is-null)");
        assertEquals("(name is-null)", mapped.parseQueryToFilter().toString());
    }

    @Test
    public void rejectsBadQueries() {
        // Each case pairs a bad query with a fragment its error message must contain. For example,
        // a missing ")" gives the PARANTHESIS_MISMATCH text, a bare class name gives
        // MALFORMED_QUERY, and the unknown property version is named in the message.
        String[][] cases = {
            {ORACLE + "(name is-null", "PARANTHESIS_MISMATCH: The parentheses of the query do not pair up"},
            {SCOPE + "(elements[" + ORACLE + "(name is-null))", "BRACKETS_MISMATCH"},
            {"no.such.Class(name is-null)", "INVALID_CLASS"},
            {ORACLE + " name is-null", "MALFORMED_QUERY"},
            {ORACLE, "MALFORMED_QUERY"},
            {ORACLE + "(name equals)", "MALFORMED_QUERY"},
            {ORACLE + "(name likes \"a\")", "operator of the query language: likes"},
            {ORACLE + "(version equals \"9\")", "version"},
            {SCOPE + "(elements is-null)", "array"},
            {"  ", "EMPTY_QUERY"},
        };
        for (int i = 0; i < cases.length; i++) {
            try {
                new QueryParser(cases[i][0]).parseQueryToFilter();
                // This is reached only if parsing returns normally, and the AssertionError that
                // fail throws is not caught by the InvalidQueryStringException handler below.
                fail(cases[i][0]);
            } catch (InvalidQueryStringException e) {
                // The actual message is passed as the assertion text, so a failing case shows what
                // the parser reported.
                assertTrue(e.getMessage(), e.getMessage().contains(cases[i][1]));
            }
        }
    }
}
