package psdi.plusc.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of the set of a work order's tools whose calibration status is checked.
 */
public interface PlusCWTCheckToolStatusSetRemote extends MboSetRemote
{
    /**
     * Remote callers get the list for a row's attribute through this.
     */
    public MboSetRemote getListFromAllSites(int row, String attribute) throws MXException, RemoteException;
}
