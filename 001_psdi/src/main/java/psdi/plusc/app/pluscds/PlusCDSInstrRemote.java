/*
 * Remote interface that lets a child record mark its instrument as modified.
 */
package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface PlusCDSInstrRemote extends MboRemote
{
    public void childHasChanged() throws MXException, RemoteException;
}
