/*
 * Makes every route this set fetches or adds a Route rather than a plain Mbo, so each one carries
 * the duplicate flag that Route.duplicate sets.
 */
package psdi.app.route;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The routes of a where clause.
 */
public class RouteSet extends MboSet
{
    public RouteSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Route(ms);
    }
}
