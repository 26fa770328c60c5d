package psdi.app.sla;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A commitment of an SLA (an SLACOMMITMENTS row).
 */
public interface SLACommitmentsRemote extends MboRemote
{
    /**
     * Locks or unlocks the fields by the owning SLA's state.
     */
    public void enableFields() throws MXException, RemoteException;
}
