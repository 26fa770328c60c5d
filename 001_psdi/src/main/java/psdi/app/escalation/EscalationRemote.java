/*
 * Adds three calls to MboRemote for remote clients: one returns a record, one validates, and one
 * returns a boolean.
 */
package psdi.app.escalation;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * An escalation (an ESCALATION row).
 */
public interface EscalationRemote extends MboRemote
{
    public MboRemote actDeactEscalation() throws RemoteException, MXException;

    public void validateEscalation() throws MXException, RemoteException;

    public boolean isEscalationActive() throws MXException, RemoteException;
}
