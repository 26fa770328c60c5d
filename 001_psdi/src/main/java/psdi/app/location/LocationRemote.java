/*
 * Remote view of a location: its status and address handling, plus the storeroom, hierarchy, meter
 * and item-structure checks and actions that Location implements.
 */
package psdi.app.location;

import java.rmi.RemoteException;

import com.ibm.tivoli.maximo.srvad.app.common.AddressableMbo;

import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;

public interface LocationRemote extends StatefulMboRemote, AddressableMbo
{
    public boolean isStore() throws MXException, RemoteException;

    public MboSetRemote getHierarchies() throws MXException, RemoteException;

    public String getAssetForLocation() throws MXException, RemoteException;

    /**
     * Throws when the user may not use this storeroom.
     */
    public void authorizeUserStore(String userName) throws MXException, RemoteException;

    public void setInitNonInteractiveStatChange(boolean nonInteractive) throws MXException, RemoteException;

    public void hasMeters() throws MXException, RemoteException;

    public void hasReadings() throws MXException, RemoteException;

    public boolean canAssociateSystem() throws MXException, RemoteException;

    /**
     * Throws rather than returning false; applyIASAutoNumAll runs it first itself.
     */
    public void canApplyIAS() throws MXException, RemoteException;

    public void applyIASAutoNumAll() throws MXException, RemoteException;
}
