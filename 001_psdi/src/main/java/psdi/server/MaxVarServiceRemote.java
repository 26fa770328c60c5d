package psdi.server;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * The settings of MAXVARS, system wide or by organization or site.
 */
public interface MaxVarServiceRemote extends AppServiceRemote
{
    public String getString(String varName, String orgSite) throws MXException, RemoteException;

    public boolean getBoolean(String varName, String orgSite) throws MXException, RemoteException;

    /**
     * An unset variable reads as 0.
     */
    public int getInt(String varName, String orgSite) throws MXException, RemoteException;
}
