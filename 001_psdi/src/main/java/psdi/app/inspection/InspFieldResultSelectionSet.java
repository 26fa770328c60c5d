/*
 * Set of selection records; whenever the framework needs a new member, it calls getMboInstance,
 * which creates an InspFieldResultSelection bound to this set.
 */
package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class InspFieldResultSelectionSet extends MboSet implements InspFieldResultSelectionSetRemote
{
    public InspFieldResultSelectionSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new InspFieldResultSelection(ms);
    }
}
