/*
 * A MboSet of meter groups: the framework calls getMboInstance for each row, so every row is a
 * MeterGroup with its required-attribute helpers.
 */
package psdi.app.meter;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The meter groups (METERGROUP).
 */
public class MeterGroupSet extends MboSet
{
    public MeterGroupSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * The set passed in becomes the row's owning set.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new MeterGroup(ms);
    }
}
