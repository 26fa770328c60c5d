package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The ancestors of class structures (CLASSANCESTOR rows): each structure at level 0 and each
 * structure above it, one level more for each step up.
 */
public class ClassAncestorSet extends MboSet
{
    public ClassAncestorSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Rows are ClassAncestor objects, so each added row takes its class structure id from an
     * owning class structure.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new ClassAncestor(ms);
    }
}
