package psdi.common.role;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Roles (the MAXROLE object): who a workflow assignment, notification or communication reaches.
 */
public class MaxRoleSet extends MboSet
{
    public MaxRoleSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        // Every record the set fetches or adds is built as a MaxRole.
        return new MaxRole(ms);
    }
}
