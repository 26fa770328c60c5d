/*
 * Makes the rows of this set into saved queries: getMboInstance hands back a new Query bound to
 * the set it is given, so every row here is a Query.
 */
package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The saved queries of the apps (QUERY rows).
 */
public class QuerySet extends MboSet
{
    public QuerySet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Query(ms);
    }
}
