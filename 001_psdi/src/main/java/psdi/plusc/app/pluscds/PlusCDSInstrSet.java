/*
 * An instrument set whose rows are each built as a PlusCDSInstr, so the owners of points can be
 * notified through childHasChanged.
 */
package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The instruments of calibration data sheets (PLUSCDSINSTR rows).
 */
public class PlusCDSInstrSet extends MboSet
{
    public PlusCDSInstrSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Called by the set for each row it builds.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new PlusCDSInstr(ms);
    }
}
