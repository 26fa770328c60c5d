package psdi.app.escalation;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A reference point of an escalation (an ESCREFPOINT row): the records of the escalation's object that meet its condition ELAPSEDINTERVAL (INTERVALUOM) after their EVENTATTRIBUTE get its action (once each, or again after another interval when REPEAT is set).
 */
public class EscalationReferencePoint extends Mbo implements EscalationReferencePointRemote
{
    public EscalationReferencePoint(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * A new point is numbered after the others of its escalation.
     */
    public void add() throws MXException, RemoteException
    {
        super.add();
        // Numbers start at 1. The new point takes one more than the highest in its set, so points
        // 1, 2 and 5 give 6.
        int next = 1;
        MboRemote point;
        for (int i = 0; (point = getThisMboSet().getMbo(i)) != null; i++)
            if (point != this && point.getInt("refpointnum") >= next)
                next = point.getInt("refpointnum") + 1;
        // The number is set without validation or action, so numbering runs no field rules.
        setValue("refpointnum", next, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }
}
