package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A change work order (WOCHANGE): a work order of class CHANGE, kept in WORKORDER.
 */
public class WOChange extends WO implements WOChangeRemote
{
    /**
     * Made by WOChangeSet for each row it fetches; all behaviour comes from WO.
     */
    public WOChange(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
