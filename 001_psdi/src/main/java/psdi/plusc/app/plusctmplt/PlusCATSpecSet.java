/*
 * MboSet whose members are PlusCATSpec objects; the constructor only passes the server interface
 * up, and getMboInstance picks the member class.
 */
package psdi.plusc.app.plusctmplt;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The specifications of asset templates (PLUSCATSPEC rows).
 */
public class PlusCATSpecSet extends MboSet
{
    public PlusCATSpecSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * MboSet calls this when it needs a new member; the new PlusCATSpec is bound to this set.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new PlusCATSpec(ms);
    }
}
