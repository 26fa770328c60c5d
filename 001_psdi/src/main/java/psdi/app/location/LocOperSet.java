/*
 * Set of location operating records whose row factory gives it LocOper rows.
 */
package psdi.app.location;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The operating data of locations.
 */
public class LocOperSet extends MboSet
{
    public LocOperSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Row factory used by the base set; every row it makes is a LocOper.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new LocOper(ms);
    }
}
