package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The class structures of a where clause. Opened from a record of another object (as the list of
 * its classification), it is a lookup for that object, which shows the specs used with it.
 */
public class ClassStructureSet extends MboSet implements ClassStructureSetRemote
{
    public ClassStructureSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new ClassStructure(ms);
    }

    public boolean isLookup() throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        return owner != null && !(owner instanceof ClassStructureRemote);
    }

    /**
     * The object that this lookup is for, or "" when this set is no lookup.
     */
    public String getbjectNameForUseWith() throws MXException, RemoteException
    {
        return isLookup() ? getOwner().getName() : "";
    }
}
