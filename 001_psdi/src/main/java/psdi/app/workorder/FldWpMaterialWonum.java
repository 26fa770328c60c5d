package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

// This class handles the work order of a planned material made on its own (over the REST API):
// once it names its work order, the line takes from it what a line made under it takes when added
// (its storeroom site and required date).
public class FldWpMaterialWonum extends MboValueAdapter {
    public FldWpMaterialWonum(MboValue mbv) {
        super(mbv);
    }

    public void action() throws MXException, RemoteException {
        super.action();
        WPMaterial line = (WPMaterial) getMboValue().getMbo();
        if (line.toBeAdded() && line.getThisMboSet().getOwner() == null)
            line.add();
    }
}
