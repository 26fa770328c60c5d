/*
 * Lets remote callers have an organization's autokey set gain its own counters.
 */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The autokey counters (AUTOKEY rows).
 */
public interface AutoKeySetRemote extends MboSetRemote
{
    public void addOrgAutokeys() throws MXException, RemoteException;
}
