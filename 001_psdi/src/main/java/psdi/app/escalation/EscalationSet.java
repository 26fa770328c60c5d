/*
 * Builds an Escalation object for every ESCALATION row loaded, so each row carries that class's
 * behaviour.
 */
package psdi.app.escalation;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

import psdi.util.MXException;

/**
 * The escalations (ESCALATION rows).
 */
public class EscalationSet extends MboSet
{
    public EscalationSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * The set framework invokes this once per row.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Escalation(ms);
    }
}
