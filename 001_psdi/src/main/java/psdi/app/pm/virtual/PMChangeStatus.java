package psdi.app.pm.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.util.MXException;

/**
 * The row of a PM's change status dialog: the new status and whether it rolls to all children.
 */
public class PMChangeStatus extends NonPersistentMbo
{
    /**
     * The dialog's values are never stored as a record of their own.
     */
    public PMChangeStatus(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
