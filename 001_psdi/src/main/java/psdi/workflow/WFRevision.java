package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * The subprocess revision a main process revision uses (a WFREVISION row).
 */
public class WFRevision extends Mbo
{
    /**
     * No behaviour beyond Mbo; its fields are read and set directly.
     */
    public WFRevision(MboSet ms) throws RemoteException
    {
        super(ms);
    }
}
