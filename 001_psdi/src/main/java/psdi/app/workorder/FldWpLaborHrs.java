package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;
import psdi.util.MaxType;

// This domain handles the actions associated
// with the modification of the labor hours field.
public class FldWpLaborHrs extends MboValueAdapter {
    public FldWpLaborHrs(MboValue mbv) {
        super(mbv);
    }

    // This method implements the basic action associated with the field.
    // It subtracts the previous value and adds the new value to the current
    // cost.

    public void action() throws MXException, RemoteException {

        MboValue mbohrs = getMboValue();
        double hrs;

        // A null value counts as zero hours, so clearing the field removes its whole contribution.
        if (mbohrs.isNull())
            hrs = 0;
        else
            hrs = mbohrs.getDouble();

        MaxType mxt = mbohrs.getPreviousValue();
        double prevHrs;

        if (mxt.isNull())
            prevHrs = 0;
        else
            prevHrs = mxt.asDouble();

        // Assignments are rewritten only on a real change, which avoids needless updates on the
        // linked rows.
        if (hrs != prevHrs) {
            // changes value for all assignments associated to this hrs
            List assigns = ((WPLabor) getMboValue().getMbo()).findAssignments();
            Iterator itr = assigns.iterator();

            while (itr.hasNext()) {
                MboRemote mbosub = (MboRemote) itr.next();
                mbosub.setValue("LaborHrs", hrs);
            }
        }

        //process rest of labor action
        MboValue mboval2 = getMboValue("quantity");

        // Without a quantity there is nothing to accrue, so cost and work order hours are left
        // alone.
        if (mboval2.isNull())
            return;

        double qty = mboval2.getDouble();
        WPLabor wpl = (WPLabor) getMboValue().getMbo();

        // update labor cost
        wpl.setLineCost();

        // Update WO Estimated Hours
        double delta = qty * hrs - qty * prevHrs;
        if (delta != 0.0) {
            WO wo = (WO) getMboValue().getMbo().getOwner();
            wo.incrEstLabHours(delta, wpl.getBoolean("outside"));
        }
        
        wpl.updateAssociatedToolData();

    }
}
