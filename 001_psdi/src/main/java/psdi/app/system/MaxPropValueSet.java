/*
 * A set of system property values whose rows are MaxPropValue objects.
 */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The values of system properties (MAXPROPVALUE).
 */
public class MaxPropValueSet extends MboSet
{
    public MaxPropValueSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Makes the row object for the given set, always a MaxPropValue bound to ms.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new MaxPropValue(ms);
    }
}
