/*
 * Exposes a stateful solution row and its newSR action to remote callers.
 */
package psdi.app.solution;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;

/**
 * A solution (a SOLUTION row).
 */
public interface SolutionRemote extends StatefulMboRemote
{
    public void newSR() throws MXException, RemoteException;
}
