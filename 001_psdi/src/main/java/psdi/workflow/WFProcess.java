package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A workflow process revision (a WFPROCESS row).
 */
public class WFProcess extends Mbo implements WFProcessRemote
{
    public WFProcess(MboSet ms) throws RemoteException
    {
        super(ms);
    }
}
