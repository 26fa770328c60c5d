package com.ibm.tivoli.maximo.dbmanage.transform;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a statement written in the Oracle dialect into the SQL Server dialect of the connection it
 * is made for: sequence values, null functions, the current date, substrings and string
 * concatenation. Quoted literals are left as they are.
 */
public class SQLServerTransform
{
    /**
     * Turns "seq1.nextval" into "next value for seq1".
     */
    private static final Pattern NEXTVAL = Pattern.compile("(?i)\\b(\\w+)\\.nextval\\b");
    private static final String[][] WORDS = {
        { "(?i)\\bnvl\\s*\\(", "isnull(" },
        { "(?i)\\bsysdate\\b", "getdate()" },
        { "(?i)\\bsubstr\\s*\\(", "substring(" },
        { "\\|\\|", "+" } };

    private Connection con;

    public SQLServerTransform(Connection con)
    {
        this.con = con;
    }

    public String transform(String sql)
    {
        StringBuilder out = new StringBuilder();
        int from = 0;
        while (from < sql.length())
        {
            int quote = sql.indexOf('\'', from);
            if (quote < 0)
                quote = sql.length();
            out.append(transformCode(sql.substring(from, quote)));
            // No quote remains, so the rest was code and has been transformed.
            if (quote == sql.length())
                break;
            int end = quote + 1;
            // Inside a literal, '' is an escaped quote and is stepped over as a pair; the literal
            // ends at the first quote that stands alone.
            while (end < sql.length() && (sql.charAt(end) != '\'' || (end + 1 < sql.length() && sql.charAt(end + 1) == '\'')))
                end += sql.charAt(end) == '\'' ? 2 : 1;
            // A literal that is never closed runs to the end of the text and is copied unchanged.
            end = Math.min(end + 1, sql.length());
            out.append(sql, quote, end);
            from = end;
        }
        return out.toString();
    }

    private static String transformCode(String code)
    {
        String s = NEXTVAL.matcher(code).replaceAll("next value for $1");
        for (String[] w : WORDS)
            s = s.replaceAll(w[0], Matcher.quoteReplacement(w[1]));
        return s;
    }
}
