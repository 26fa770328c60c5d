/*
 * Builds each record as a Craft; the set adds no filter, so its where clause alone decides which
 * crafts it holds.
 */
package psdi.app.craft;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The crafts of a where clause.
 */
public class CraftSet extends MboSet
{
    public CraftSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * The framework calls this for each row the set loads or adds.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Craft(ms);
    }
}
