package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A user's standing at a site (a SITEUSER row: user name, site and the user's labor code there).
 */
public class SiteAuth extends Mbo
{
    /**
     * No rules of its own: every field behaves as Mbo defines.
     */
    public SiteAuth(MboSet ms) throws RemoteException
    {
        super(ms);
    }
}
