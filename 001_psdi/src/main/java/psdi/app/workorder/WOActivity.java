package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * An activity work order (WOACTIVITY): a work order of class ACTIVITY, kept in WORKORDER.
 */
public class WOActivity extends WO implements WOActivityRemote
{
    /**
     * Made by WOActivitySet for each row it fetches; all behaviour comes from WO.
     */
    public WOActivity(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
