package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A planned tool of a work order; its line cost counts in the work order's estimated tool cost.
 */
public class WPTool extends WPItem implements WPToolRemote
{
    public WPTool(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * A saved line keeps its reservation in step, as a planned material does: a tool of an
     * approved work order is reserved in its storeroom.
     */
    public void save() throws MXException, RemoteException
    {
        super.save();
        ((WPToolSet) getThisMboSet()).updateInvReserve(this);
    }

    public void setEstCost(MboRemote wo, double lineCost) throws MXException, RemoteException
    {
        wo.setValue("EstToolCost", wo.getDouble("EstToolCost") + lineCost, NOACCESSCHECK);
    }
}
