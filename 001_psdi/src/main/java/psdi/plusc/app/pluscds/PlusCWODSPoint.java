package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A calibration point of a work order's data sheet.
 */
public class PlusCWODSPoint extends PlusCDSPoint implements PlusCWODSPointRemote
{
    public PlusCWODSPoint(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * The work order instrument that this point belongs to.
     */
    public MboRemote getMyInstrOwner() throws MXException, RemoteException
    {
        // The owner as it is, with no type check, unlike getMyInstr.
        return getOwner();
    }
}
