/*
 * Remote view of location sets; setNonStoreroom keeps storerooms out of the set's queries.
 */
package psdi.app.location;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface LocationSetRemote extends MboSetRemote
{
    public void setNonStoreroom() throws MXException, RemoteException;
}
