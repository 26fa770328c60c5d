/*
 * Makes each row of a property definition set a MaxProp object, the owner whose encrypted flag new
 * MaxPropValue rows copy on add.
 */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The system property definitions (MAXPROP).
 */
public class MaxPropSet extends MboSet
{
    public MaxPropSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new MaxProp(ms);
    }
}
