/*
 * Builds each record of the set as a WORelease through getMboInstance; loading, selection and
 * commit are inherited unchanged from WOSet.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The WORELEASE records of a where clause.
 */
public class WOReleaseSet extends WOSet
{
    public WOReleaseSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new WORelease(ms);
    }
}
