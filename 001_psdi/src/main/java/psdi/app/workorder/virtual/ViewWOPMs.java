package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.util.MXException;

/**
 * The row of the View Work Order PMs dialog (its related work is listed from WORKVIEW).
 */
public class ViewWOPMs extends NonPersistentMbo
{
    public ViewWOPMs(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
