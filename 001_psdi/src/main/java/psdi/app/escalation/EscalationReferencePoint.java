package psdi.app.escalation;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A reference point of an escalation (an ESCREFPOINT row): the records of the escalation's object that meet its condition ELAPSEDTIME hours after their TIMEATTRIBUTE get its action (once each, or again after another ELAPSEDTIME when REPEAT is set).
 */
public class EscalationReferencePoint extends Mbo implements EscalationReferencePointRemote
{
    public EscalationReferencePoint(MboSet ms) throws RemoteException
    {
        super(ms);
    }
}
