package psdi.app.sla;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A commitment of an SLA (an SLACOMMITMENTS row): a time (VALUE, UNITOFMEASURE) for a type
 * (RESPONSE, RESOLUTION, CONTACT). It can change only while its SLA is a draft.
 */
public class SLACommitments extends Mbo implements SLACommitmentsRemote
{
    /**
     * The fields locked while the owning SLA is active.
     */
    private static final String[] FIELDS = { "type", "value", "unitofmeasure", "description" };

    public SLACommitments(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    public void add() throws MXException, RemoteException
    {
        super.add();
        MboRemote sla = getOwner();
        // SLANUM is copied quietly, and only when the owner is an SLA.
        if (sla != null && sla instanceof SLA)
            setValue("slanum", sla.getString("slanum"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }

    public void enableFields() throws MXException, RemoteException
    {
        MboRemote sla = getOwner();
        // Without an SLA owner the fields stay editable.
        boolean readOnly = sla instanceof SLA && ((SLA) sla).isActive();
        for (String f : FIELDS)
            setFieldFlag(f, READONLY, readOnly);
    }
}
