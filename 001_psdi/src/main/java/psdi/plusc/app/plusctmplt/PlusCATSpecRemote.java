/*
 * Remote interface of an mbo that reports its data type as a string.
 */
package psdi.plusc.app.plusctmplt;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface PlusCATSpecRemote extends MboRemote
{
    public String getDataType() throws MXException, RemoteException;
}
