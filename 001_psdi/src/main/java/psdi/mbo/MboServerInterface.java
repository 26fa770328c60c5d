package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.security.UserInfo;
import psdi.server.MaxVarServiceRemote;
import psdi.util.MXException;

/**
 * What the business objects ask of the server that holds them.
 */
public interface MboServerInterface
{
    public MboSetRemote getMboSet(String objectName, UserInfo userInfo) throws MXException, RemoteException;

    public MboSetInfo getMboSetInfo(String objectName) throws MXException, RemoteException;

    public MaximoDD getMaximoDD() throws RemoteException;

    public Date getDate() throws RemoteException;

    public MaxVarServiceRemote getMaxVar() throws MXException, RemoteException;

    public String getProperty(String name) throws RemoteException;
}
