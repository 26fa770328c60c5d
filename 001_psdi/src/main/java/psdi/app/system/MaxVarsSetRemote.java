package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The settings of an organization or site (MAXVARS rows).
 */
public interface MaxVarsSetRemote extends MboSetRemote
{
    /**
     * Adds only the organization variables the owner lacks.
     */
    public void addSiteOrgMaxvars() throws MXException, RemoteException;
}
