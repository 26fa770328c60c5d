package psdi.app.route;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The stops of a route; the set knows the route that owns them and numbers new stops.
 */
public class RouteStopSet extends MboSet
{
    /**
     * The route the stops belong to, or null.
     */
    public MboRemote routeOwner = null;

    public RouteStopSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new RouteStop(ms);
    }

    public void setOwner(MboRemote owner) throws MXException, RemoteException
    {
        super.setOwner(owner);
        // routeOwner is kept only when the owner is a ROUTES record, so code that reads it never
        // sees another kind of owner.
        routeOwner = owner != null && owner.isBasedOn("ROUTES") ? owner : null;
    }

    /**
     * The next stop number of the route: one past the highest of its stops.
     */
    public int getNextRouteStopId() throws MXException, RemoteException
    {
        // Starts at 1, so an empty set or stops with null ids give 1; stops numbered 2 and 5 give
        // 6.
        int next = 1;
        // Walks every row until getMbo returns null.
        for (int i = 0; getMbo(i) != null; i++)
            if (!getMbo(i).isNull("routestopid"))
                next = Math.max(next, getMbo(i).getInt("routestopid") + 1);
        return next;
    }
}
