package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A node of a workflow revision (a WFNODE row): NODETYPE (WFNODETYPE: WFSTART, WFTASK, WFINPUT,
 * WFINTERACTION, WFCONDITION, WFSTOP) tells what happens when an instance reaches it; the actions
 * leaving it (WFACTION) lead to the next nodes.
 */
public class WFNode extends Mbo
{
    public WFNode(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * A deleted node takes the actions leaving it (ACTIONS) with it.
     */
    public void delete(long accessModifier) throws MXException, RemoteException
    {
        // The leaving actions are deleted first, with the same modifier, so none is left behind
        // the deleted node.
        getMboSet("ACTIONS").deleteAll(accessModifier);
        super.delete(accessModifier);
    }
}
