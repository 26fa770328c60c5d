package psdi.mbo;

/**
 * An object that lives only in memory (MAXOBJECT.PERSISTENT 0): saving it writes nothing.
 */
public class NonPersistentMbo extends Mbo
{
    /**
     * Made by NonPersistentMboSet.getMboInstance for each object the set adds.
     */
    public NonPersistentMbo(MboSet ms)
    {
        super(ms);
    }
}
