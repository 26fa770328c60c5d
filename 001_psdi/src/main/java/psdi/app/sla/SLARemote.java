package psdi.app.sla;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;

/**
 * A service level agreement (an SLA row).
 */
public interface SLARemote extends StatefulMboRemote
{
    public boolean isInactive() throws MXException, RemoteException;
}
