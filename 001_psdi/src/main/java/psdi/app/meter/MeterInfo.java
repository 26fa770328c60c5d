package psdi.app.meter;

/**
 * A meter as the meter cache holds it: its id and name.
 */
public class MeterInfo
{
    /**
     * Both fields are final and set only by the constructor, so a cached entry never changes once
     * read.
     */
    private final long meterId;
    private final String name;

    public MeterInfo(long meterId, String name)
    {
        this.meterId = meterId;
        this.name = name;
    }

    public long getMeterId()
    {
        return meterId;
    }

    public String getName()
    {
        return name;
    }
}
