/*
 * Makes every record of this set a WFNode, so deleting a node through the set also deletes the
 * actions leaving that node.
 */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Nodes of workflow revisions (the WFNODE object).
 */
public class WFNodeSet extends MboSet
{
    public WFNodeSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Called by the set for each record it creates.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new WFNode(ms);
    }
}
