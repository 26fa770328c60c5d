package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MaxType;

// This domain handles the actions associated with the Quantity field of WPLabor
public class FldWpLaborQty extends MboValueAdapter {
    public FldWpLaborQty(MboValue mbv) {
        super(mbv);
    }

    // This method implements the basic action associated with the field. It
    // accrues the estimated labor hours on the work order and updates the
    // line cost. The quantity * laborhrs is accrued on the base.

    public void action() throws MXException, RemoteException {
        MboValue mbov = getMboValue();
        double qty;

        // A null quantity counts as zero and skips the assignment update, which needs a whole
        // count.
        if (mbov.isNull())
            qty = 0;
        else {
            qty = mbov.getDouble();

            ((WPLabor) getMboValue().getMbo()).updateAssignments((int) qty);
        }

        // retrieve the previous quantity
        MaxType mxt = mbov.getPreviousValue();
        double prevQty;

        if (mxt.isNull())
            prevQty = 0;
        else
            prevQty = mxt.asDouble();

        MboValue mbohrs = getMboValue("LaborHrs");
        // Without hours there is nothing to accrue, so cost and work order hours are left alone.
        if (mbohrs.isNull())
            return;
        double hrs = mbohrs.getDouble();

        // update labor cost
        WPLabor wpl = (WPLabor) getMboValue().getMbo();

        wpl.setLineCost();

        // Update WO Estimated Hours
        double delta = qty * hrs - prevQty * hrs;
        if (delta != 0.0) {
            WO wo = (WO) getMboValue().getMbo().getOwner();
            wo.incrEstLabHours(delta, wpl.getBoolean("outside"));
        }
        wpl.updateAssociatedToolData();
        
        super.action();
    }

    // This method validates that the quantity is set and not less than zero.
    public void validate() throws MXException, RemoteException {
        MboValue mbo = getMboValue();

        // A null quantity falls through to the error, so the field must be set and not negative.
        if (!mbo.isNull()) {
            int qty = mbo.getInt();

            if (qty >= 0)
                return;
        }

        throw new MXApplicationException("labor", "quantitynegative");
    }
}
