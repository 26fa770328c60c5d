package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.app.site.SiteServiceRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A planned item line of a work order (material, tool): the work order it belongs to, the cost it
 * adds to the work order's estimate, and the hazard of its item, which the work order's safety
 * plan takes over.
 */
public class WPItem extends Mbo implements WPItemRemote
{
    public WPItem(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * A new line is of its organization's item set.
     */
    public void add() throws MXException, RemoteException
    {
        super.add();
        String itemSet = ((SiteServiceRemote) MXServer.getMXServer().lookup("SITE")).getItemSetIdForOrg(getUserInfo(), getString("orgid"));
        if (itemSet != null)
            setValue("itemsetid", itemSet, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }

    /**
     * The owner of the line's set, else (a line made or changed on its own) its WORKORDER.
     */
    public MboRemote getOwner()
    {
        return getOwnerOrRelated("WORKORDER");
    }

    /**
     * The work order of the line: its owner when that is a work order, else the work order of
     * its wonum and site.
     */
    public MboRemote getWoOwner() throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        if (owner != null && owner.isBasedOn("WORKORDER"))
            return owner;
        return getMboSet("$WOOWNER", "WORKORDER", "wonum = :wonum and siteid = :siteid").getMbo(0);
    }

    /**
     * A line is saved on its work order: the owner of its set, else the work order of its wonum
     * and site.
     */
    public void appValidate() throws MXException, RemoteException
    {
        super.appValidate();
        if (getWoOwner() == null)
            throw new MXApplicationException("workorder", "needwotomodify");
    }

    /**
     * Adds or takes away the line cost from the work order's estimate.
     */
    public void updateTotals(MboRemote wo, boolean add) throws MXException, RemoteException
    {
        if (wo == null)
            return;
        double cost = getDouble("linecost");
        setEstCost(wo, add ? cost : -cost);
    }

    /**
     * Adds the cost to the work order's estimate of this kind of line; subclasses say which.
     */
    public void setEstCost(MboRemote wo, double lineCost) throws MXException, RemoteException
    {
    }

    /**
     * The hazard of the line's item, or null.
     */
    public String getMaterialsHazardID() throws MXException, RemoteException
    {
        if (isNull("itemnum"))
            return null;
        MboRemote item = getMboSet("$WPITEM", "ITEM", "itemnum = :itemnum and itemsetid = :itemsetid").getMbo(0);
        return item == null || item.isNull("hazardid") ? null : item.getString("hazardid");
    }

    /**
     * Puts the hazard of the line's item on the work order's safety plan, unless it is there.
     */
    public void copyHazardForItem() throws MXException, RemoteException
    {
        String hazardID = getMaterialsHazardID();
        MboRemote wo = getWoOwner();
        if (hazardID == null || wo == null)
            return;
        MboSetRemote hazards = wo.getMboSet("WOHAZARD");
        for (int i = 0; hazards.getMbo(i) != null; i++)
            if (hazards.getMbo(i).getString("hazardid").equals(hazardID) && !hazards.getMbo(i).toBeDeleted())
                return;
        MboRemote hazard = hazards.add(NOACCESSCHECK);
        hazard.setValue("hazardid", hazardID, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
        hazard.setValue("wosafetydatasource", "WP", NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }

    /**
     * Takes the values of a job plan line of the same kind: its item and quantity, description,
     * task and the storeroom it names.
     */
    public void copyPlan(MboRemote source) throws MXException, RemoteException
    {
        String[] attrs = { "itemnum", "itemsetid", "itemqty", "description", "taskid", "location", "storelocsite" };
        for (String a : attrs)
            if (WO.hasAttribute(this, a) && WO.hasAttribute(source, a)
                    && !source.isNull(a))
                setValue(a, source.getString(a), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }
}
