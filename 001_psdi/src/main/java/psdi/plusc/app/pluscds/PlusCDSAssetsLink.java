/*
 * Validates a linked data sheet. It builds a PLUSDSPLAN where clause with typed bind values, and
 * throws NotValidDS when the resulting related set is empty.
 */
package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class PlusCDSAssetsLink extends Mbo implements PlusCDSAssetsLinkRemote
{
    public PlusCDSAssetsLink(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * The linked data sheet must be an approved revision that is global, of the organization, or
     * of its site; else NotValidDS.
     */
    public void validateDS(String dsPlanNum, String revisionNum, String orgID, String siteID) throws MXException, RemoteException
    {
        // Example: org O1 and site S1 accept rows with no org and no site, O1 with no site, or O1
        // with S1; :3 appears twice but is bound once. The status list holds every external value
        // of APPR.
        SqlFormat sqf = new SqlFormat(this, "dsplannum = :1 and revisionnum = :2 and status in ("
                + getTranslator().toExternalList("PLUSCDSSTATUS", "APPR") + ")"
                + " and ((orgid is null and siteid is null) or (orgid = :3 and siteid is null) or (orgid = :3 and siteid = :4))");
        sqf.setObject(1, "PLUSDSPLAN", "DSPLANNUM", dsPlanNum);
        sqf.setObject(2, "PLUSDSPLAN", "REVISIONNUM", revisionNum);
        sqf.setObject(3, "PLUSDSPLAN", "ORGID", orgID);
        sqf.setObject(4, "PLUSDSPLAN", "SITEID", siteID);
        if (getMboSet("$VALIDDS", "PLUSDSPLAN", sqf.format()).isEmpty())
            throw new MXApplicationException("plusdsplan", "NotValidDS");
    }
}
