/*
 * Remote face of SCConfigSet: callers first select the user's desktop or mobile start centers,
 * then move to a row before calling canUpdateSC, which reads the current row.
 */
package psdi.app.scconfig;

import java.rmi.RemoteException;
import java.util.HashSet;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The start centers of a user.
 */
public interface SCConfigSetRemote extends MboSetRemote
{
    public void getUserStartCenters() throws MXException, RemoteException;

    public void getUserMobileStartCenters() throws MXException, RemoteException;

    public boolean isSCAdmin() throws MXException, RemoteException;

    public boolean canUpdateSC() throws MXException, RemoteException;

    public HashSet getAllowedPortlets() throws MXException, RemoteException;
}
