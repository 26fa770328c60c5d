package psdi.app.labor;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote view of a service receipt against a purchase order line.
 */
public interface ServRecTransRemote extends MboRemote
{
    /**
     * Beyond MboRemote, only approval can be called remotely.
     */
    public void approve(Date statusDate, boolean checkSigOption) throws MXException, RemoteException;
}
