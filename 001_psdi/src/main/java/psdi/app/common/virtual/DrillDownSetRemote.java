package psdi.app.common.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.MXException;

/**
 * The drill-down of a location or asset field into the location hierarchy and the assets of a
 * location.
 */
public interface DrillDownSetRemote extends NonPersistentMboSetRemote
{
    /**
     * pageType 2 reads the set's query and 3 its default values; any other type reads the current
     * record.
     */
    public void setOriginatingInfo(MboSetRemote originatingSet, String dataAttribute, int pageType) throws MXException, RemoteException;

    public String startWithLocationOrAsset() throws MXException, RemoteException;

    public String getAssetField() throws MXException, RemoteException;

    /**
     * True until setOriginatingInfo finds an asset value.
     */
    public boolean wasAssetNull() throws MXException, RemoteException;

    public boolean wasLocNull() throws MXException, RemoteException;
}
