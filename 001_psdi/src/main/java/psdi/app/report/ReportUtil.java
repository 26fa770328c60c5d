package psdi.app.report;

import java.security.SecureRandom;

/**
 * Helpers of the report jobs.
 */
public class ReportUtil
{
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom random = new SecureRandom();

    /**
     * A random string of letters and digits of the given length.
     */
    public static String getRandomString(int length)
    {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        return sb.toString();
    }

    private static final java.util.Set<String> SQL_WORDS = new java.util.HashSet<String>(java.util.Arrays.asList(
        "AND", "OR", "NOT", "IN", "IS", "NULL", "LIKE", "BETWEEN", "EXISTS", "SELECT", "FROM", "WHERE", "AS",
        "CASE", "WHEN", "THEN", "ELSE", "END", "ESCAPE", "TRUE", "FALSE", "ANY", "ALL", "SOME", "DISTINCT"));

    /**
     * The where clause with its bare column names qualified by the main table (status = 'A'
     * becomes maintable.status = 'A'), so that it stays right once the report joins other
     * tables. Strings, qualified names, functions, keywords and subselects are left alone.
     */
    public static String qualifyWhere(String whereClause, String mainTableName)
    {
        if (whereClause == null || whereClause.trim().length() == 0 || mainTableName == null)
            return whereClause;
        StringBuilder out = new StringBuilder();
        int n = whereClause.length();
        int depthOfSelect = 0;
        java.util.ArrayDeque<Boolean> parens = new java.util.ArrayDeque<Boolean>();
        for (int i = 0; i < n; i++)
        {
            char c = whereClause.charAt(i);
            if (c == '\'')
            {
                int j = i + 1;
                while (j < n && !(whereClause.charAt(j) == '\'' && (j + 1 >= n || whereClause.charAt(j + 1) != '\'')))
                    j += whereClause.charAt(j) == '\'' ? 2 : 1;
                out.append(whereClause, i, Math.min(n, j + 1));
                i = j;
                continue;
            }
            if (c == '(')
            {
                String rest = whereClause.substring(i + 1).trim().toUpperCase();
                boolean select = rest.startsWith("SELECT");
                parens.push(select);
                if (select)
                    depthOfSelect++;
                out.append(c);
                continue;
            }
            if (c == ')')
            {
                if (!parens.isEmpty() && parens.pop())
                    depthOfSelect--;
                out.append(c);
                continue;
            }
            if (Character.isLetter(c) || c == '_')
            {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(whereClause.charAt(j)) || whereClause.charAt(j) == '_'
                    || whereClause.charAt(j) == '$' || whereClause.charAt(j) == '#'))
                    j++;
                String word = whereClause.substring(i, j);
                boolean qualified = (i > 0 && whereClause.charAt(i - 1) == '.') || (j < n && whereClause.charAt(j) == '.');
                int k = j;
                while (k < n && whereClause.charAt(k) == ' ')
                    k++;
                boolean function = k < n && whereClause.charAt(k) == '(';
                boolean bind = i > 0 && whereClause.charAt(i - 1) == ':';
                if (depthOfSelect == 0 && !qualified && !function && !bind && !SQL_WORDS.contains(word.toUpperCase()))
                    out.append(mainTableName).append('.');
                out.append(word);
                i = j - 1;
                continue;
            }
            if (Character.isDigit(c))
            {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(whereClause.charAt(j)) || whereClause.charAt(j) == '.'))
                    j++;
                out.append(whereClause, i, j);
                i = j - 1;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }
}
