/*
 * Makes each ESCREFPOINT row an EscalationReferencePoint, so that a new reference point gets
 * numbered after its siblings.
 */
package psdi.app.escalation;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

import psdi.util.MXException;

/**
 * The reference points of escalations.
 */
public class EscalationReferencePointSet extends MboSet
{
    public EscalationReferencePointSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * The framework calls this once for every row it builds.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new EscalationReferencePoint(ms);
    }
}
