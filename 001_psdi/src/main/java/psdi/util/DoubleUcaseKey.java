package psdi.util;

/**
 * A pair of names used together as a key, compared in upper case (such as object and attribute).
 */
public class DoubleUcaseKey extends DoubleKey<String, String> implements Comparable<DoubleUcaseKey>
{
    public DoubleUcaseKey(String first, String second)
    {
        // Upper-cased once here, so equals, hashCode and compareTo ignore case with no further
        // conversion.
        super(first == null ? null : first.toUpperCase(), second == null ? null : second.toUpperCase());
    }

    /**
     * By the first key, then the second; null before any name.
     */
    public int compareTo(DoubleUcaseKey o)
    {
        int c = compare(getFirstKey(), o.getFirstKey());
        return c != 0 ? c : compare(getSecondKey(), o.getSecondKey());
    }

    private static int compare(String a, String b)
    {
        // Null sorts before any name; names compare by String.compareTo after upper-casing.
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.compareTo(b);
    }
}
