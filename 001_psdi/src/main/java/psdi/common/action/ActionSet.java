/*
 * Set of ACTION records whose factory method makes each row an Action, so callers can cast rows
 * and run executeAction.
 */
package psdi.common.action;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The actions (ACTION rows).
 */
public class ActionSet extends MboSet
{
    public ActionSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Action(ms);
    }
}
