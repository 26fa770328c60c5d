package psdi.app.labor;

import java.rmi.RemoteException;

import psdi.app.common.receipt.ReceiptMboSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The service receipts (SERVRECTRANS) of a where clause, or of a PO line.
 */
public class ServRecTransSet extends ReceiptMboSet implements ServRecTransSetRemote
{
    public ServRecTransSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Every row this set reads or adds is a ServRecTrans, whatever its where clause.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new ServRecTrans(ms);
    }
}
