package psdi.app.site;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A site (a SITE row) of an organization; an organization made inactive makes its sites inactive.
 */
public class Site extends Mbo implements SiteRemote
{
    /**
     * No rules of its own: every field behaves as Mbo defines.
     */
    public Site(MboSet ms) throws RemoteException
    {
        super(ms);
    }
}
