package psdi.server;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * An application service: opens sets for the objects it serves.
 */
public interface AppServiceRemote extends ServiceRemote
{
    /**
     * The set is opened for the given user.
     */
    public MboSetRemote getMboSet(String objectName, UserInfo userInfo) throws MXException, RemoteException;

    /**
     * Returns null for an unknown name.
     */
    public String getCriteria(String name) throws MXException, RemoteException;
}
