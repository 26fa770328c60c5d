package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A specification that keeps a history of its values.
 */
public interface SpecHistoryInterface
{
    /**
     * The rows that hold the history of this specification's values.
     */
    public MboSetRemote getSpecHistory() throws MXException, RemoteException;

    public void updateSpecHistory() throws MXException, RemoteException;

    public boolean isSpecModified() throws MXException, RemoteException;
}
