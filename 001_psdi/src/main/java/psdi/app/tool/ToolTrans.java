package psdi.app.tool;

import java.rmi.RemoteException;

import psdi.app.workorder.WO;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A tool transaction (TOOLTRANS): the hours a tool was used on a work order.
 */
public class ToolTrans extends Mbo implements ToolTransRemote
{
    public ToolTrans(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * A transaction entered without a rate takes its tool's rate in the organization
     * (ITEMORGINFO.TOOLRATE). Saved, it costs its hours at the rate and
     * charges the cost to its work order's tool actuals and, naming no account, to its work
     * order's account (GLDEBITACCT, which budget rules read).
     */
    protected void save() throws MXException, RemoteException
    {
        if (!toBeDeleted())
        {
            // A rate of 0 counts as no rate, so the rate comes from the ITEMORGINFO row of the
            // tool's item, item set and organization. With no such row, the rate stays 0 and the
            // cost comes out 0.
            MboRemote tool = getDouble("toolrate") != 0 ? null
                    : getMboSet("$TOOLRATE", "ITEMORGINFO", "itemnum = :itemnum and itemsetid = :itemsetid and orgid = :orgid").getMbo(0);
            if (tool != null)
                setValue("toolrate", tool.getDouble("toolrate"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            // The cost is worked out again on every save, so a change of hours or rate reaches the
            // cost. For example, 2.5 hours at 40 give 100.
            setValue("linecost", getDouble("toolhrs") * getDouble("toolrate"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            MboRemote wo = isNull("gldebitacct") ? getMboSet("WORKORDER").getMbo(0) : null;
            if (wo != null)
                setValue("gldebitacct", wo.getString("glaccount"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
        }
        // This also runs for a transaction being deleted, which takes its cost off the actuals. It
        // must follow the line cost above so the actuals get the new cost.
        WO.chargeActuals(this, getString("refwo"), getString("siteid"), new String[] { "acttoolcost" }, new String[] { "linecost" });
        super.save();
    }
}
