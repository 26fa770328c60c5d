package psdi.app.labor;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The labor craft rates of a where clause; when labor is assigned from it, the set keeps the
 * user's work date the availability is reckoned on.
 */
public class LaborCraftRateSet extends MboSet implements LaborCraftRateSetRemote
{
    /**
     * Null until set, and kept only for the life of this set.
     */
    private Date clientWorkDate = null;

    public LaborCraftRateSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new LaborCraftRate(ms);
    }

    public Date getClientWorkDate()
    {
        return clientWorkDate;
    }

    public void setClientWorkDate(Date date)
    {
        // A null clears the date.
        clientWorkDate = date;
    }
}
