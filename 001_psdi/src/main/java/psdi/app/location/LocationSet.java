package psdi.app.location;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class LocationSet extends MboSet implements LocationSetRemote
{
    private boolean nonStoreroom = false;

    public LocationSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Location(ms);
    }

    /**
     * Leaves the storerooms out of the set.
     */
    public void setNonStoreroom() throws MXException, RemoteException
    {
        nonStoreroom = true;
    }

    public String appendToWhere() throws MXException, RemoteException
    {
        String where = super.appendToWhere();
        if (!nonStoreroom)
            return where;
        String notStore = "type not in (" + getTranslator().toExternalList("LOCTYPE", "STOREROOM") + ")";
        return where == null || where.length() == 0 ? notStore : where + " and " + notStore;
    }
}
