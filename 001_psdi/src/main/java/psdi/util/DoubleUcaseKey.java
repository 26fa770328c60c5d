package psdi.util;

/**
 * A pair of names used together as a key, compared in upper case (such as object and attribute).
 */
public class DoubleUcaseKey extends DoubleKey<String, String>
{
    public DoubleUcaseKey(String first, String second)
    {
        super(first == null ? null : first.toUpperCase(), second == null ? null : second.toUpperCase());
    }
}
