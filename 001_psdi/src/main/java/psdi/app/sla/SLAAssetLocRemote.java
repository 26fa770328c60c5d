package psdi.app.sla;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * An asset or location an SLA covers (an SLAASSETLOC row).
 */
public interface SLAAssetLocRemote extends MboRemote
{
    /**
     * Takes the asset's number, site and location.
     */
    public void setAsset(MboRemote asset) throws MXException, RemoteException;

    /**
     * Takes the location and its site.
     */
    public void setLocation(MboRemote location) throws MXException, RemoteException;
}
