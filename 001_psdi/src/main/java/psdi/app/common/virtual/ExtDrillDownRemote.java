package psdi.app.common.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The drill-down of a location hierarchy of an external system.
 */
public interface ExtDrillDownRemote extends MboRemote
{
    /**
     * The node the drill-down points at, as set by setPointedMbo.
     */
    public MboRemote getPointedMbo() throws RemoteException, MXException;

    public void setPointedMbo(MboRemote mbo) throws RemoteException, MXException;
}
