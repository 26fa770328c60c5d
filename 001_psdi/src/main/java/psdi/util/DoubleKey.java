/*
 * Holds two values, either of which may be null, as one key for hash maps. Two keys are equal when
 * both parts are equal, and null equals only null.
 */
package psdi.util;

/**
 * A pair of values used together as a key.
 */
public class DoubleKey<A, B>
{
    private A first;
    private B second;

    public DoubleKey(A first, B second)
    {
        this.first = first;
        this.second = second;
    }

    public A getFirstKey()
    {
        return first;
    }

    public B getSecondKey()
    {
        return second;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof DoubleKey))
            return false;
        DoubleKey k = (DoubleKey) o;
        return (first == null ? k.first == null : first.equals(k.first))
            && (second == null ? k.second == null : second.equals(k.second));
    }

    public int hashCode()
    {
        // For example, parts with hash codes 2 and 5 give 2*31+5 = 67, and a null part counts as
        // 0.
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    public String toString()
    {
        return first + "." + second;
    }
}
