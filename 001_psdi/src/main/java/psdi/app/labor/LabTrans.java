package psdi.app.labor;

import java.rmi.RemoteException;

import psdi.app.craft.CraftRateSet;
import psdi.app.workorder.WO;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A labor transaction (LABTRANS): hours a labor worked (regular and premium pay), on a work order
 * or not (LTTYPE), and what they cost.
 */
public class LabTrans extends Mbo implements LabTransRemote
{
    public LabTrans(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * The line cost: regular hours at the pay rate plus premium pay hours at the premium rate.
     */
    public void setLineCost() throws MXException, RemoteException
    {
        // 8 regular hours at 20 plus 2 premium hours at 30 gives 160 + 60 = 220.
        double cost = getDouble("regularhrs") * getDouble("payrate") + getDouble("premiumpayhours") * getDouble("premiumpayrate");
        setValue("linecost", cost, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }

    /**
     * A transaction entered without a pay rate takes its labor's rate at its craft
     * (LABORCRAFTRATE; one with no craft takes the labor's default craft), else the craft's
     * standard rate (CRAFTRATE), as planned labor is rated. Saved, it costs its hours at the rate
     * and charges hours and cost to its work order's actuals and, naming no account, to its work
     * order's account (GLDEBITACCT, which budget rules read).
     */
    protected void save() throws MXException, RemoteException
    {
        // A rate is looked up only when the pay rate is zero; any given rate is left as it is.
        if (!toBeDeleted() && getDouble("payrate") == 0 && !isNull("laborcode"))
        {
            // With no craft, the labor's default-craft row is read, and its craft and skill level
            // are taken.
            MboRemote rate = getMboSet("$LABORRATE", "LABORCRAFTRATE", "laborcode = :laborcode and orgid = :orgid and "
                    + (isNull("craft") ? "defaultcraft = 1" : "craft = :craft")).getMbo(0);
            if (rate != null && isNull("craft"))
            {
                setValue("craft", rate.getString("craft"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
                setValue("skilllevel", rate.getString("skilllevel"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            }
            // A zero labor rate counts as none and falls back to the craft's standard rate.
            if (rate != null && rate.getDouble("rate") != 0)
                setValue("payrate", rate.getDouble("rate"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            else if (!isNull("craft"))
            {
                // This needs a craft, which may have just come from the default-craft row.
                MboRemote craftRate = ((CraftRateSet) getMboSet("$CRAFTRATE", "CRAFTRATE")).matchLabor(this).getMbo(0);
                if (craftRate != null)
                    setValue("payrate", craftRate.getDouble("standardrate"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            }
        }
        // Cost is recomputed on every save after the rate lookup, so it uses the final rate.
        if (!toBeDeleted())
        {
            setLineCost();
            // An account already given is kept.
            MboRemote wo = isNull("gldebitacct") ? getMboSet("WORKORDER").getMbo(0) : null;
            if (wo != null)
                setValue("gldebitacct", wo.getString("glaccount"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
        }
        // This runs for deleted rows too. Regular and premium hours both go to ACTLABHRS, and the
        // cost to ACTLABCOST.
        WO.chargeActuals(this, getString("refwo"), getString("siteid"), new String[] { "actlabhrs", "actlabhrs", "actlabcost" },
                new String[] { "regularhrs", "premiumpayhours", "linecost" });
        super.save();
    }
}
