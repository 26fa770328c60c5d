/*
 * Makes each row of an image set an ImgLib object, so rows read or added through it get that
 * class's behavior.
 */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Images of records (the IMGLIB object).
 */
public class ImgLibSet extends MboSet
{
    public ImgLibSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new ImgLib(ms);
    }
}
