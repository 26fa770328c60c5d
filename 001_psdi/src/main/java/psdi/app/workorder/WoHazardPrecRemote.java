/*
 * Remote type of a hazard precaution, which can take over the attributes of a precaution record.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface WoHazardPrecRemote extends MboRemote
{
    public void copyAttributesFromPrecaution(MboRemote precMbo) throws MXException, RemoteException;
}
