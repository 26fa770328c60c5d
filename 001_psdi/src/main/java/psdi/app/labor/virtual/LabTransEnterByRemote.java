package psdi.app.labor.virtual;

import java.rmi.RemoteException;

import psdi.app.workorder.WORemote;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote interface of the record of labor entered by crew (LABTRANSENTERBY).
 */
public interface LabTransEnterByRemote extends MboRemote
{
    /**
     * When wo is null, all work orders of the crew's assignments that day are taken.
     */
    public void fillTemporaryMbos(WORemote wo) throws MXException, RemoteException;

    /**
     * Empties the temporary rows and sets the named attribute to null.
     */
    public void cleanMainRecord(String attribute) throws MXException, RemoteException;
}
