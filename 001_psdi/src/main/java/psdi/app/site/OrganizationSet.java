/*
 * Makes the rows of this set into organizations: getMboInstance hands back a new Organization
 * bound to the set it is given, so each row here is one.
 */
package psdi.app.site;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Organizations (the ORGANIZATION object).
 */
public class OrganizationSet extends MboSet
{
    public OrganizationSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Organization(ms);
    }
}
