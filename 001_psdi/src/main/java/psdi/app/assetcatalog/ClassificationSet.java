package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The classifications (CLASSIFICATION rows) of a where clause.
 */
public class ClassificationSet extends MboSet
{
    /**
     * This class declares no getMboInstance, so its rows are whatever MboSet provides.
     */
    public ClassificationSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
