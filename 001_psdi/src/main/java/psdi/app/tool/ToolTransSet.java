package psdi.app.tool;

import java.rmi.RemoteException;

import psdi.app.workorder.WPItemSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The tool transactions of a where clause; the views of a work order's actuals
 * (ShowActualToolSet) listen to it.
 */
public class ToolTransSet extends WPItemSet implements ToolTransSetRemote
{
    public ToolTransSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Every row is a ToolTrans, so saving one charges its work order's tool actuals.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new ToolTrans(ms);
    }
}
