package psdi.app.scconfig;

import java.rmi.RemoteException;

import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

/**
 * The portlet layouts of start centers and start center templates (LAYOUT rows).
 */
public class LayoutSet extends MboSet implements LayoutSetRemote
{
    /**
     * Adds nothing to MboSet beyond exposing it as LayoutSetRemote.
     */
    public LayoutSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }
}
