package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;

/**
 * A long description (a LONGDESCRIPTION row).
 */
public interface LongDescRemote extends MboRemote
{
    /**
     * Whether the row may be undeleted after a delete.
     */
    public void setUndeleteAllowed(boolean allowed) throws RemoteException;
}
