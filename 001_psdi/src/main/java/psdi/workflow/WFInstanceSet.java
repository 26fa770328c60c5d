/*
 * Makes every record of this set a WFInstance: the set calls getMboInstance for each record it
 * creates.
 */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Workflow processes running on records (the WFINSTANCE object).
 */
public class WFInstanceSet extends MboSet implements WFInstanceSetRemote
{
    public WFInstanceSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Returns a new WFInstance bound to the set passed in.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new WFInstance(ms);
    }
}
