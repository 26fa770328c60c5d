package psdi.plusc.app.pm;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * The job plan revision of a PM's job plan: fills the PM's pluscjprevnum_np with the revision of
 * its job plan that has one of the given statuses and is of the PM's org and site (or global).
 */
public class PlusCFldPMJpnumCfg
{
    public void PMJpnumCfg(MboValue thisMboValue, String status) throws MXException, RemoteException
    {
        MboRemote pm = thisMboValue.getMbo();
        String jpNum = thisMboValue.getString();
        // With no PM or no job plan number, the field is left unchanged.
        if (pm == null || jpNum == null || jpNum.equals(""))
            return;

        // status is inserted as it is, so the caller passes a ready SQL list such as
        // "'ACTIVE','INACTIVE'".
        SqlFormat sqf = new SqlFormat(pm, "jpnum = :1 and status in (" + status + ")"
                + " and ((orgid = :2 and (siteid = :3 or siteid is null)) or (orgid is null and siteid is null))");
        sqf.setObject(1, "JOBPLAN", "jpnum", jpNum);
        sqf.setObject(2, "JOBPLAN", "orgid", pm.getString("orgid"));
        sqf.setObject(3, "JOBPLAN", "siteid", pm.getString("siteid"));
        MboSetRemote jpSet = pm.getMboSet("$PMJPREVNUM", "JOBPLAN", sqf.format());
        // No order is set, so when several revisions match, whichever comes first is used.
        MboRemote jobPlan = jpSet.getMbo(0);
        if (jobPlan != null)
            pm.setValue("pluscjprevnum_np", jobPlan.getString("pluscrevnum"), 11L);
        // The set is closed once its first row has been read.
        jpSet.close();
    }
}
