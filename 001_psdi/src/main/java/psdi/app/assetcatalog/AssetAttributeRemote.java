/*
 * Remote interface exposing an asset attribute's data type as an internal domain value.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface AssetAttributeRemote extends MboRemote
{
    public String getInternalDataType() throws MXException, RemoteException;
}
