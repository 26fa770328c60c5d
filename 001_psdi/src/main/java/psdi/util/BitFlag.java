package psdi.util;

import java.io.Serializable;

/**
 * A set of flag bits held in a long.
 */
public class BitFlag implements Serializable, Cloneable
{
    private long flags = 0L;

    public BitFlag()
    {
    }

    public BitFlag(long flags)
    {
        this.flags = flags;
    }

    /**
     * True when every bit of flag is set.
     */
    public boolean isFlagSet(long flag)
    {
        // When flag has several bits, all of them must be set; a flag of 0 always counts as set.
        return (flags & flag) == flag;
    }

    public void setFlag(long flag, boolean state)
    {
        // Only the given bits change; the complement keeps all other bits as they were.
        if (state)
            flags |= flag;
        else
            flags &= ~flag;
    }

    public long getFlags()
    {
        return flags;
    }

    public void setFlags(long flags)
    {
        this.flags = flags;
    }

    public Object clone()
    {
        return new BitFlag(flags);
    }
}
