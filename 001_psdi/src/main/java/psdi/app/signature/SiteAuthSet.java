/*
 * Makes the rows of this set into users at sites: getMboInstance hands back a new SiteAuth bound
 * to the given set.
 */
package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Users at sites (the SITEUSER object).
 */
public class SiteAuthSet extends MboSet
{
    public SiteAuthSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new SiteAuth(ms);
    }
}
