/*
 * Makes the rows of this set into sites: getMboInstance hands back a new Site bound to the given
 * set.
 */
package psdi.app.site;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Sites (the SITE object).
 */
public class SiteSet extends MboSet
{
    public SiteSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Site(ms);
    }
}
