/*
 * Makes each row of a commitments set an SLACommitments object, which copies its SLA's number on
 * add and locks its fields while that SLA is active.
 */
package psdi.app.sla;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The commitments of SLAs (SLACOMMITMENTS).
 */
public class SLACommitmentsSet extends MboSet
{
    public SLACommitmentsSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new SLACommitments(ms);
    }
}
