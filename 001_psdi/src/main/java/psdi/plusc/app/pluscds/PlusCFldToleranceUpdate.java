package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

public class PlusCFldToleranceUpdate extends MboValueAdapter
{
    public PlusCFldToleranceUpdate(MboValue mbv) throws MXException
    {
        super(mbv);
    }

    /**
     * The instrument of a data sheet record: the record itself when it is an instrument, the
     * owner of a point, else null.
     */
    protected MboRemote getMyInstr(MboRemote mbo) throws MXException, RemoteException
    {
        // The instrument check comes first.
        if (mbo instanceof PlusCDSInstrRemote)
            return mbo;
        // A point whose owner is not an instrument gives null.
        if (mbo instanceof PlusCDSPointRemote && mbo.getOwner() instanceof PlusCDSInstrRemote)
            return mbo.getOwner();
        return null;
    }
}
