package psdi.server;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * The server as its clients see it.
 */
public interface MXServerRemote
{
    public String getName() throws RemoteException;

    /**
     * The interface takes no class argument, so the result is cast to whatever type the caller
     * assigns it to; a wrong type fails there with a ClassCastException.
     */
    public <T> T lookup(String serviceName) throws RemoteException, MXException;

    public MboSetRemote getMboSet(String objectName, UserInfo userInfo) throws MXException, RemoteException;

    public Date getDate() throws RemoteException;

    public String getProperty(String name) throws RemoteException;

    /**
     * The enabled languages: {code, name} rows of LANGUAGE.
     */
    public String[][] getLanguageList() throws MXException, RemoteException;

    public boolean isValidSite(String siteid) throws RemoteException;

    /**
     * The organization of a site.
     */
    public String getOrganization(String siteid) throws RemoteException;

    /**
     * The answer posted to the question id by this user, or -1.
     */
    public int getUserInput(String id, UserInfo userInfo) throws RemoteException;
}
