/*
 * Remote entry point for a client to check a data sheet plan revision before linking it.
 */
package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface PlusCDSAssetsLinkRemote extends MboRemote
{
    public void validateDS(String dsPlanNum, String revisionNum, String orgID, String siteID) throws MXException, RemoteException;
}
