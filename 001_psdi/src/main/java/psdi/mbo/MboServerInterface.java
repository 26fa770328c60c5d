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
    /**
     * A set with no owner. getSharedMboSet opens its shared sets this way.
     */
    public MboSetRemote getMboSet(String objectName, UserInfo userInfo) throws MXException, RemoteException;

    /**
     * A new set of the object related to its owner, which the set's init() sees.
     */
    public MboSetRemote getMboSet(String objectName, UserInfo userInfo, MboRemote owner) throws MXException, RemoteException;

    public MboSetInfo getMboSetInfo(String objectName);

    public MaximoDD getMaximoDD();

    public psdi.security.ProfileRemote getProfile(UserInfo userInfo) throws MXException, RemoteException;

    /**
     * MboSet itself takes its connections from DBManager, and frees each one under the same key in
     * a finally block.
     */
    public java.sql.Connection getDBConnection(psdi.security.ConnectionKey key) throws RemoteException;

    /**
     * Takes the same key as getDBConnection.
     */
    public void freeDBConnection(psdi.security.ConnectionKey key) throws RemoteException;

    public String getSchemaOwner() throws RemoteException;

    public Date getDate() throws RemoteException;

    public MaxVarServiceRemote getMaxVar() throws RemoteException;

    public String getProperty(String name) throws RemoteException;
}
