/*
 * Set of linear referencing method records, each row built as a LinearRefMethod.
 */
package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The linear referencing methods (LINEARREFMETHOD).
 */
public class LinearRefMethodSet extends MboSet
{
    public LinearRefMethodSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Each record loaded or added to this set is created here.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new LinearRefMethod(ms);
    }
}
