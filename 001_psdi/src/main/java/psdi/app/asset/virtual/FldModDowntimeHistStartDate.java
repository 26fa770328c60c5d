/*
 * Validates a changed start date on a downtime-history row, mirroring the end-date check. With
 * both dates set, it loads the owner's asset status history in ascending change-date order and
 * finds the row's start status. It rejects a start date earlier than the status change before that
 * status, then has the asset recompute downtime. With either date empty, downtime is cleared.
 */
package psdi.app.asset.virtual;

import java.rmi.RemoteException;

import psdi.app.asset.AssetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldModDowntimeHistStartDate extends MboValueAdapter
{

    public FldModDowntimeHistStartDate(MboValue mbv)
        throws MXException
    {
        super(mbv);
    }

    public void action()
        throws MXException, RemoteException
    {
        super.action();
        MboValue startDateValue = getMboValue("startdate");
        MboValue endDateValue = getMboValue("enddate");
        ModDowntimeHist mbo = (ModDowntimeHist)startDateValue.getMbo();
        MboRemote owner = mbo.getOwner();
        if(!startDateValue.isNull() && !endDateValue.isNull())
        {
            MboSetRemote assetStatusSet = null;
            // Any owner other than an asset, work order or MULTIASSETLOCCI record raises
            // assetStatusNoAdd.
            if(owner.isBasedOn("ASSET"))
                assetStatusSet = owner.getMboSet("ASSETSTATUS");
            else
            if(owner.isBasedOn("WORKORDER"))
                assetStatusSet = owner.getMboSet("$WOASSETSTATUS", "ASSETSTATUS", "assetnum=:assetnum and siteid=:siteid");
            else
            if(owner.isBasedOn("MULTIASSETLOCCI"))
                assetStatusSet = owner.getMboSet("$WOASSETSTATSTARTDTMALCI", "ASSETSTATUS", "assetnum=:assetnum and siteid=:siteid and wonum =:recordkey");
            else
                throw new MXApplicationException("asset", "assetStatusNoAdd");
            assetStatusSet.setOrderBy("changedate asc");
            int i = 0;
            for(MboRemote tempMbo = assetStatusSet.getMbo(i); tempMbo != null; tempMbo = assetStatusSet.getMbo(i))
            {
                // This is an identity match against the start status; with no match the scan stops
                // at the first null row and nothing is checked.
                if(tempMbo != mbo.getStartAssetStatus())
                {
                    i++;
                    continue;
                }
                // Only the preceding status bounds the start date: with it at 08:00, a start of
                // 07:00 throws assetStatusOverlap while 09:00 passes.
                tempMbo = assetStatusSet.getMbo(i - 1);
                if(tempMbo != null && startDateValue.getDate().before(tempMbo.getDate("changedate")))
                    throw new MXApplicationException("asset", "assetStatusOverlap");
                break;
            }

            AssetRemote asset = mbo.getAssetMbo();
            double downTime = asset.calculateDownTime(startDateValue.getDate(), endDateValue.getDate());
            mbo.setValue("downtime", downTime, 11L);
        } else
        {
            mbo.setValueNull("downtime", NOACCESSCHECK);
        }
    }
}
