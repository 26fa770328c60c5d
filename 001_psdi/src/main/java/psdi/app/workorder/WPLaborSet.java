/*
 * Holds planned labor lines as a WPItemSet, so listeners hear of lines added, removed or changed;
 * each record is a WPLabor.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The planned labor lines of a work order.
 */
public class WPLaborSet extends WPItemSet
{
    public WPLaborSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new WPLabor(ms);
    }
}
