package psdi.app.tool;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A tool transaction (TOOLTRANS): the hours a tool was used on a work order.
 */
public class ToolTrans extends Mbo implements ToolTransRemote
{
    public ToolTrans(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
