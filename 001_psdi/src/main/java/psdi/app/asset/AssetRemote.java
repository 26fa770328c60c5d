/*
 * Remote contract of an asset: besides stateful and address behavior, clients can ask whether it
 * rotates and get the downtime hours between two dates.
 */
package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.Date;

import com.ibm.tivoli.maximo.srvad.app.common.AddressableMbo;

import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;

public interface AssetRemote extends StatefulMboRemote, AddressableMbo
{
    public boolean isRotating() throws MXException, RemoteException;

    public double calculateDownTime(Date start, Date end) throws MXException, RemoteException;
}
