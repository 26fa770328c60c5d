/*
 * Validates a changed end date on a downtime-history row and recomputes its downtime. When both
 * dates are set, it loads the owner's asset status history in ascending change-date order and
 * finds the row's end status. It rejects an end date later than the status change that follows
 * that status, then takes the downtime from the asset's own calculation. When either date is
 * empty, downtime is cleared.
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

public class FldModDowntimeHistEndDate extends MboValueAdapter
{

    public FldModDowntimeHistEndDate(MboValue mbv)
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
        psdi.app.asset.virtual.ModDowntimeHist mbo = (psdi.app.asset.virtual.ModDowntimeHist)endDateValue.getMbo();
        MboRemote owner = mbo.getOwner();
        if(!startDateValue.isNull() && !endDateValue.isNull())
        {
            MboSetRemote assetStatusSet = null;
            // Asset, work order and MULTIASSETLOCCI owners each select their statuses differently;
            // any other owner raises assetStatusNoAdd.
            if(owner.isBasedOn("ASSET"))
                assetStatusSet = owner.getMboSet("ASSETSTATUS");
            else
            if(owner.isBasedOn("WORKORDER"))
                assetStatusSet = owner.getMboSet("$WOASSETSTATUS", "ASSETSTATUS", "assetnum=:assetnum and siteid=:siteid");
            else
            if(owner.isBasedOn("MULTIASSETLOCCI"))
                assetStatusSet = owner.getMboSet("$WOASSETSTATENDDTMALCI", "ASSETSTATUS", "assetnum=:assetnum and siteid=:siteid and wonum =:recordkey");
            else
                throw new MXApplicationException("asset", "assetStatusNoAdd");
            assetStatusSet.setOrderBy("changedate asc");
            int i = 0;
            for(MboRemote tempMbo = assetStatusSet.getMbo(i); tempMbo != null; tempMbo = assetStatusSet.getMbo(i))
            {
                // Rows are matched by object identity with the row's end status; if none matches,
                // the loop runs past the last row and no overlap check is made.
                if(tempMbo != mbo.getEndAssetStatus())
                {
                    i++;
                    continue;
                }
                // Only the next status bounds the end date: with it at 12:00, an end of 13:00
                // throws assetStatusOverlap while 11:00 passes.
                tempMbo = assetStatusSet.getMbo(i + 1);
                if(tempMbo != null && endDateValue.getDate().after(tempMbo.getDate("changedate")))
                    throw new MXApplicationException("asset", "assetStatusOverlap");
                break;
            }

            AssetRemote asset = mbo.getAssetMbo();
            double downTime = asset.calculateDownTime(startDateValue.getDate(), endDateValue.getDate());
            mbo.setValue("downtime", downTime, 11L);
        } else
        {
            getMboValue().getMbo().setValueNull("downtime", NOACCESSCHECK);
        }
    }
}
