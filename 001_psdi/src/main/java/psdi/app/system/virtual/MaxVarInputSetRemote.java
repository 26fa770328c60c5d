package psdi.app.system.virtual;

import java.rmi.RemoteException;

import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.MXException;

/**
 * The organization settings shown for input, kept in MAXVARS.
 */
public interface MaxVarInputSetRemote extends NonPersistentMboSetRemote
{
    /**
     * The class of the set's input rows.
     */
    public void setObjClassPath(String classPath) throws MXException, RemoteException;
}
