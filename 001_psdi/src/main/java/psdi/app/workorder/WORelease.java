package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A release work order (WORELEASE): a work order of class RELEASE, kept in WORKORDER.
 */
public class WORelease extends WO implements WOReleaseRemote
{
    /**
     * Made by WOReleaseSet for each row it fetches; all behaviour comes from WO.
     */
    public WORelease(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
