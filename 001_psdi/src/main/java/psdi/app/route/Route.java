package psdi.app.route;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A route (ROUTES): the stops (assets or locations) to visit in order, each with its job plan.
 */
public class Route extends psdi.mbo.Mbo
{
    /**
     * Set only on a copy made by duplicate; routes read or added keep false.
     */
    private boolean isDuplicate = false;

    public Route(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * True for a route made by duplicating another: its stops are copied, not checked again.
     */
    public boolean getIsDuplicate()
    {
        return isDuplicate;
    }

    public MboRemote duplicate() throws MXException, RemoteException
    {
        // The flag is set on the new copy after the superclass copies it, so the original route
        // stays unmarked.
        Route copy = (Route) super.duplicate();
        copy.isDuplicate = true;
        return copy;
    }
}
