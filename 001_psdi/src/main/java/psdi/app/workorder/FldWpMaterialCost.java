package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

// This class handles the values a planned material's cost rests on: its item, storeroom and
// storeroom site give its unit cost (the item's issue cost there, unless a unit cost was typed),
// its unit cost and quantity its line cost, whose change counts in the estimated material cost
// of its work order or task.
public class FldWpMaterialCost extends MboValueAdapter {
    public FldWpMaterialCost(MboValue mbv) {
        super(mbv);
    }

    public void action() throws MXException, RemoteException {
        super.action();
        WPMaterial line = (WPMaterial) getMboValue().getMbo();
        String attribute = getMboValue().getAttributeName();
        if (attribute.equals("UNITCOST"))
            line.setValue("unitcosthaschanged", true, MboConstants.NOACCESSCHECK);
        else if (!attribute.equals("ITEMQTY")) {
            // a unit cost taken from the inventory comes back here as a change of UNITCOST
            line.refreshRate();
            return;
        }
        // For example, 3 at 12.50 give 37.50. Against an old line cost of 25, the change is 12.50.
        double lineCost = line.getDouble("unitcost") * line.getDouble("itemqty");
        double delta = lineCost - line.getDouble("linecost");
        line.setValue("linecost", lineCost, MboConstants.NOACCESSCHECK);
        // When the cost is unchanged, or the line has no work order owner, the estimate is left
        // alone.
        if (delta != 0 && line.getWoOwner() != null)
            line.updateEstimateTotal(delta);
    }
}
