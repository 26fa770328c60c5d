/*
 * Remote interface of an inspection result: a stateful record with its own status change, and an
 * update taking the referenced object, asset, location, site, organization, form and result.
 */
package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;

/**
 * The result of an inspection (an INSPECTIONRESULT row).
 */
public interface InspectionResultRemote extends StatefulMboRemote
{
    public void changeResultStatus(String status) throws MXException, RemoteException;

    public void updateAssetLocMeter(String referenceobject, String referenceobjectid, String asset, String location,
        String siteid, String orgid, String inspformnum, String resultnum) throws MXException, RemoteException;
}
