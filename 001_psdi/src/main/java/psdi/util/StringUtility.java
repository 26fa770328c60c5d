package psdi.util;

import java.util.List;

/**
 * String helpers of the database tools.
 */
public class StringUtility
{
    /**
     * Replaces, in turn, each pair of the array: pairs[0] by pairs[1], pairs[2] by pairs[3], ...
     */
    public static String replaceAll(String s, Object[] pairs)
    {
        // Pairs apply in turn, so later pairs see earlier results: {"a","b","b","c"} turns "a"
        // into "c". An odd last element is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2)
            s = s.replace(String.valueOf(pairs[i]), String.valueOf(pairs[i + 1]));
        return s;
    }

    /**
     * The text in upper case, null for null.
     */
    public static String toUpperCase(String s)
    {
        return s == null ? null : s.toUpperCase();
    }

    public static boolean isEmpty(String s)
    {
        // Text made only of blanks and control characters counts as empty.
        return s == null || s.trim().length() == 0;
    }

    public static boolean stringsEqual(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public static String createListString(String separator, String[] items)
    {
        return String.join(separator, items);
    }

    public static String delimit(List<String> items, String separator)
    {
        return String.join(separator, items);
    }

    public static String createCommaString(List<String> items)
    {
        return String.join(",", items);
    }

    public static String createCommaString(String[] items)
    {
        return String.join(",", items);
    }

    /**
     * Doubles each single quote, for a string literal in SQL.
     */
    public static String singleToDoubleQuotes(String s)
    {
        // For example, it's becomes it''s.
        return s == null ? null : s.replace("'", "''");
    }
}
