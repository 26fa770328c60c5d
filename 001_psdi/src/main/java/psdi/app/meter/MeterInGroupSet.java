/*
 * A MboSet of a group's meters, whose rows the framework builds through getMboInstance as
 * MeterInGroup objects.
 */
package psdi.app.meter;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The meters of a meter group (METERINGROUP).
 */
public class MeterInGroupSet extends MboSet
{
    public MeterInGroupSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * This is called once for each row the set fetches or adds.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new MeterInGroup(ms);
    }
}
