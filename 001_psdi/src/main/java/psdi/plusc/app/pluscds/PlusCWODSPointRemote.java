/*
 * Remote interface of PlusCWODSPoint, which implements getMyInstrOwner by returning the point's
 * owner mbo.
 */
package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface PlusCWODSPointRemote extends PlusCDSPointRemote
{
    public MboRemote getMyInstrOwner() throws MXException, RemoteException;
}
