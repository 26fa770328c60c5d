package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * The View Work Orders and PMs dialog (VIEWWOPMS): its one row stands for the location or asset
 * it is opened on.
 */
public class ViewWOPMsSet extends NonPersistentMboSet
{
    public ViewWOPMsSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Each row is a ViewWOPMs, whose add() fills it from the record the dialog is opened on.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new ViewWOPMs(ms);
    }
}
