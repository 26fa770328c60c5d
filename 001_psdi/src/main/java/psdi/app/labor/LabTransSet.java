package psdi.app.labor;

import java.rmi.RemoteException;

import psdi.app.workorder.WPItemSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The labor transactions of a where clause; opened from a work order or a labor record, the set
 * knows it. The views of a work order's actuals (ShowActualLaborSet) listen to it.
 */
public class LabTransSet extends WPItemSet implements LabTransSetRemote
{
    /**
     * The work order the transactions are entered for, or null.
     */
    public MboRemote woOwner = null;

    /**
     * The labor the transactions are entered for, or null.
     */
    public MboRemote laborOwner = null;

    public LabTransSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new LabTrans(ms);
    }

    public void setOwner(MboRemote owner) throws MXException, RemoteException
    {
        super.setOwner(owner);
        // Both are reset on every owner change, and an owner of neither kind leaves both null.
        woOwner = owner != null && owner.isBasedOn("WORKORDER") ? owner : null;
        laborOwner = owner != null && owner.isBasedOn("LABOR") ? owner : null;
    }
}
