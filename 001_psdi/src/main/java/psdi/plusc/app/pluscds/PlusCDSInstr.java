package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class PlusCDSInstr extends Mbo implements PlusCDSInstrRemote
{
    public PlusCDSInstr(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * One of this instrument's points changed: the instrument is saved with it.
     */
    public void childHasChanged() throws MXException, RemoteException
    {
        // Only the modified flag is set; no field of the instrument changes.
        setModified(true);
    }
}
