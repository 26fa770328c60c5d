/*
 * A record naming an object that a class spec is used with; it adds no behaviour to Mbo.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class ClassSpecUseWith extends Mbo
{
    public ClassSpecUseWith(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
