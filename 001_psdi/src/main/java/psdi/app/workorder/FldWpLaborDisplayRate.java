package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

// This class handles the rate shown on a planned labor line (its crew type's rate, set by
// FldWPLaborAMCrewType): it becomes the line's rate, and so its line cost.
public class FldWpLaborDisplayRate extends MboValueAdapter {
    public FldWpLaborDisplayRate(MboValue mbv) {
        super(mbv);
    }

    public void action() throws MXException, RemoteException {
        super.action();
        WPLabor line = (WPLabor) getMboValue().getMbo();
        // The rate must be set before the line cost is worked out, since the cost reads it.
        line.setValue("rate", getMboValue().getDouble(), MboConstants.NOACCESSCHECK);
        line.setLineCost();
    }
}
