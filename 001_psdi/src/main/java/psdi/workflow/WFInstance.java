package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A workflow process running for a record (a WFINSTANCE row).
 */
public class WFInstance extends Mbo
{
    public WFInstance(MboSet ms) throws RemoteException
    {
        super(ms);
    }
}
