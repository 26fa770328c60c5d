package psdi.app.asset.virtual;

import java.rmi.RemoteException;

import psdi.app.asset.AssetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * Non-persistent set of downtime lines built from an asset's status history, edited, then written
 * back through execute.
 */
public class ModDowntimeHistSet extends NonPersistentMboSet implements ModDowntimeHistSetRemote
{
	public ModDowntimeHistSet (MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);

	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new ModDowntimeHist(ms);
	}
	
	MboRemote owner = null;
	AssetRemote asset = null;
	
	/**
	 * Rebuilds the lines from the owner's asset statuses and returns the first line, or null when
	 * none qualify.
	 */
	public MboRemote setup() throws MXException, RemoteException
    {
		// clear out any rows from a previous setup
		while (this.getMbo(0) != null)
			this.remove(0);
		
        this.owner = this.getOwner();
        
        MboSetRemote assetStatusSet = null;
        // For an owner of any other type assetStatusSet stays null and the setOrderBy call below
        // throws.
        if (owner.isBasedOn("ASSET"))
        {
            assetStatusSet = owner.getMboSet("ASSETSTATUS");
            asset = (AssetRemote)owner;
        }
        else if (owner.isBasedOn("WORKORDER"))
        {
            assetStatusSet = owner.getMboSet("$WOASSETSTATUS", "ASSETSTATUS", "assetnum=:assetnum and siteid=:siteid");
            // For work order owners the asset is the first row of the ASSET relationship; asset
            // stays null if that set is empty.
            asset = (AssetRemote)owner.getMboSet("ASSET").getMbo(0);
        }
        else if (owner.isBasedOn("MULTIASSETLOCCI"))
        {
            assetStatusSet = owner.getMboSet("$MALCIASSETSTATUS", "ASSETSTATUS", "assetnum=:assetnum and siteid=:siteid and wonum =:recordkey");
            asset = (AssetRemote)owner.getMboSet("ASSET").getMbo(0);
        }
        
        // List is sorted by the assetstatus transaction's changedate.  
        // Assuming that asset status does not allow overlapping periods.
        assetStatusSet.setOrderBy("changedate asc");
        // reset makes the new order by take effect before rows are read by index.
        assetStatusSet.reset();
        
        int i = 0;
        MboRemote assetStatus = assetStatusSet.getMbo(i);
        // The lookahead lets a stop status and the following running status be paired into one
        // line.
        MboRemote nextAssetStatus = assetStatusSet.getMbo(i+1);
        
        while (assetStatus != null)
        {
            ModDowntimeHistRemote downtime = null;
            // a not-running assetStatus followed by a running one (or by nothing)
            // forms one downtime interval
            if ( !assetStatus.getBoolean("isrunning") && 
                (nextAssetStatus == null || nextAssetStatus.getBoolean("isrunning")))
            {
                // not running all the way until running. make sure this interval starts or ends
                // at this work order. Otherwise skip the entire interval
                boolean doCheck = false;
                if (owner.isBasedOn("ASSET"))
                {
                    doCheck = true;
                }
                else
                {
                    if (owner.isBasedOn("WORKORDER"))
                    {
                        // A pair is shown if either of its statuses belongs to this work order; a
                        // status with a null wonum would throw here.
                        doCheck = owner.getString("wonum").equals(assetStatus.getString("wonum")) ||
                            (nextAssetStatus != null && owner.getString("wonum").equals(nextAssetStatus.getString("wonum")));
                    }
                    else if (owner.isBasedOn("MULTIASSETLOCCI"))
                    {
                        doCheck = owner.getString("recordkey").equals(assetStatus.getString("wonum")) ||
                            (nextAssetStatus != null && owner.getString("recordkey").equals(nextAssetStatus.getString("wonum")));
                    }
                }
                if (doCheck)
                {
                    downtime = createModDowntimeHist(asset, assetStatus);
                    downtime.setStartAssetStatus(assetStatus);
                    // depending on owner, prevent end user to update the assetstatus if it is
                    // out of scope (i.e., outside of this work order)
                    if (owner.isBasedOn("WORKORDER") && !owner.getString("wonum").equals(assetStatus.getString("wonum")))
                    {
                        downtime.makeStartAssetStatusReadonly();
                    }
                    else if (owner.isBasedOn("MULTIASSETLOCCI") && !owner.getString("recordkey").equals(assetStatus.getString("wonum")))
                    {
                        downtime.makeStartAssetStatusReadonly();
                    }
                    
                    // end status could be null, which means the current period never ends
                    if (nextAssetStatus == null)
                    {
                        downtime.makeEndAssetStatusReadonly();
                    }
                    else
                    {
                        downtime.setEndAssetStatus(nextAssetStatus);
                        // depending on owner, prevent end user to update the assetstatus if it is
                        // out of scope (i.e., outside of this work order)
                        if (owner.isBasedOn("WORKORDER") && !owner.getString("wonum").equals(nextAssetStatus.getString("wonum")))
                        {
                            downtime.makeEndAssetStatusReadonly();
                        }
                        else if (owner.isBasedOn("MULTIASSETLOCCI") && !owner.getString("recordkey").equals(nextAssetStatus.getString("wonum")))
                        {
                            downtime.makeEndAssetStatusReadonly();
                        }
                    }
                }
                // jump to the next interval
                i += 2;
                assetStatus = assetStatusSet.getMbo(i);
                nextAssetStatus = assetStatusSet.getMbo(i+1);
            }
            else
            {
                // a single assetstatus that does not form an interval with the next one
                boolean doCheck = false;
                if (owner.isBasedOn("ASSET"))
                {
                    doCheck = true;
                }
                else
                {
                    if (owner.isBasedOn("WORKORDER"))
                    {
                        doCheck = owner.getString("wonum").equals(assetStatus.getString("wonum"));
                    }
                    else if (owner.isBasedOn("MULTIASSETLOCCI"))
                    {
                        doCheck = owner.getString("recordkey").equals(assetStatus.getString("wonum"));
                    }
                }
                if (doCheck)
                {
                    downtime = createModDowntimeHist(asset, assetStatus);
                    // A lone running status fills only the end side and a lone stopped status only
                    // the start side; both sides stay read-only.
                    if (assetStatus.getBoolean("isrunning"))
                        downtime.setEndAssetStatus(assetStatus);
                    else
                        downtime.setStartAssetStatus(assetStatus);
                    
                    downtime.makeStartAssetStatusReadonly();
                    downtime.makeEndAssetStatusReadonly();
                }
                // jump to the next one
                i++;
                assetStatus = assetStatusSet.getMbo(i);
                nextAssetStatus = assetStatusSet.getMbo(i+1);
            }
        }
        
        return getMbo(0);
    }
	
	/**
	 * Writes every line back to asset status, then for a loaded asset sets totdowntime and
	 * isrunning from the kept lines.
	 */
	public void execute() throws MXException, RemoteException 
    {
        validate();
        int i = 0;
        ModDowntimeHistRemote mbo = (ModDowntimeHistRemote)getMbo(i);
        double modTotDownTime = 0.0;
        boolean recalcDownTime = false;
        boolean modIsRunning = true; // by default, assume isrunning if no startdate/enddate in the mod
        // asset is only set by setup, so calling execute before setup skips the totals.
        if (asset != null)
            recalcDownTime = true;
        
        while (mbo != null) 
        {
            mbo.writeChangesToAssetStatus();
            
            // for asset, we need manually update totdowntime and isrunning
            if (recalcDownTime && !mbo.toBeDeleted())
            {
                modTotDownTime += mbo.getDouble("downtime");
                // a line with no downtime and no enddate means the asset is not running
                if (mbo.getDouble("downtime") == 0.0 && mbo.getDate("enddate") == null)
                    modIsRunning = false;
            }
            
            i++;
            mbo = (ModDowntimeHistRemote)getMbo(i);
        }
        
        
        if (recalcDownTime)
        {
            // propagate the changed total downtime and the isrunning flag to asset
            if (modTotDownTime != asset.getDouble("totdowntime"))
                asset.setValue("totdowntime", modTotDownTime, 11L);
            if (modIsRunning != asset.getBoolean("isrunning"))
                asset.setValue("isrunning", modIsRunning, 11L);
        }
	}
	
	/**
	 * Adds a line tied to the asset and copies its key fields from the status row; flag 11 is used
	 * as elsewhere for system set values.
	 */
	private ModDowntimeHistRemote createModDowntimeHist(AssetRemote asset, MboRemote assetStatus) throws MXException, RemoteException
    {
        ModDowntimeHistRemote downtime  = (ModDowntimeHistRemote)this.add();
        downtime.setAssetMbo(asset);
        // copy asset info into the new mod downtime record
        downtime.copyValue(assetStatus, new String[] {"assetnum", "siteid", "orgid"}, new String[] {"assetnum", "siteid", "orgid"}, 11L);
        return downtime;
    }

}
