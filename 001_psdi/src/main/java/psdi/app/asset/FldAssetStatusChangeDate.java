package psdi.app.asset;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import psdi.app.asset.virtual.DowntimeReport;
import psdi.mbo.DBShortcut;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Uses the asset's isReportingDownTime() to choose between two checks. A status change is refused
 * when any ASSETSTATUS row is at or after the chosen date. A downtime report is checked against
 * its other row and the asset's upper date limit.
 */
public class FldAssetStatusChangeDate extends MboValueAdapter {
	// Validates status change dates of ASSETSTATUS and DOWNTIMEREPORT records.
	Asset theAsset = null; 
	Mbo theMbo;
	MboRemote theOwner;
	MboSetRemote laterAssetStatusSet = null;
	
	public FldAssetStatusChangeDate(MboValue mbv) throws MXException {
		super(mbv);
		theMbo = getMboValue().getMbo();
		theOwner = theMbo.getOwner();
		
	}

	@Override
	public void validate() throws MXException, RemoteException {
		// The asset is found from an ASSET owner, or for a downtime report under a work order or
		// multi-asset record, from the report or the owner's first ASSET row.
		if(theOwner.isBasedOn("ASSET")) {
			if(theMbo.isBasedOn("ASSETSTATUS") || theMbo.isBasedOn("DOWNTIMEREPORT")) {
				theAsset = (Asset)theOwner;
			}
		}
		else if (theOwner.isBasedOn("WORKORDER") || theOwner.isBasedOn("MULTIASSETLOCCI")) {
			if (theMbo.isBasedOn("DOWNTIMEREPORT")) {
				theAsset = (Asset)((DowntimeReport)theMbo).getAssetMbo();
				if (theAsset == null) {
					MboSetRemote msr = theOwner.getMboSet("ASSET");
					if (!msr.isEmpty()) {
						theAsset = (Asset)msr.getMbo(0);
					}
				}
			}
		}
		// A missing or new asset has no status history to conflict with.
		if((theAsset == null) || theAsset.toBeAdded()) {
			return;
		}
		Date selectedDate = getMboValue().getDate();
		// A null date is checked as the current time.
		if (selectedDate == null) {
			selectedDate = new Date();
		}
		/*
		 * When ALLOWSAMEUPDOWNTM is set, the asset is running and a running assetstatus record already
		 * exists at the selected date, add 1 ms to the date so that two running assetstatus records
		 * are not created at the same time.
		 */
 		boolean downTimeReporting = (theAsset.isReportingDownTime());
 		boolean assetStatusChange = !downTimeReporting;                 //Is this an asset change request.
 		boolean addMillisecondToSTATUSCHANGEDATE = false;               //Need to add a millisecond to the new downtime report change date.
 		boolean allowVirtullyContiguousCycles = theMbo.getMboServer().getMaxVar().getBoolean("ALLOWSAMEUPDOWNTM", theMbo.getOrgSiteForMaxvar("ALLOWSAMEUPDOWNTM"));
 		// Example: a running ASSETSTATUS row exists at 10:00:00.000, so the date becomes
 		// 10:00:00.001, which keeps the two rows from sharing an instant.
 		if (allowVirtullyContiguousCycles && assetStatusChange && (theAsset != null) && (theAsset.getBoolean("isrunning")) && (theMbo.isBasedOn("DOWNTIMEREPORT")) && (getMboValue().getAttributeName().equalsIgnoreCase("STATUSCHANGEDATE"))) {
 			ResultSet rs = null;
 			DBShortcut dbShortcut = null;
 			dbShortcut = new DBShortcut();
 			dbShortcut.connect(theMbo.getUserInfo().getConnectionKey());

 			try {
 				SqlFormat psqf = new SqlFormat(theMbo, "select 1 from assetstatus where assetnum = :1 and siteid = :2 and isrunning=:3 and changedate = :4");
				psqf.setObject(1, "ASSET", "ASSETNUM", theMbo.getString("assetnum"));
				psqf.setObject(2, "SITE", "SITEID", theMbo.getString("siteid"));
				psqf.setBoolean(3, true);
				psqf.setTimestamp(4, selectedDate);
				rs = dbShortcut.executeQuery(psqf.format());

				if (rs.next()) {
					GregorianCalendar gc = new GregorianCalendar();
					gc.setTime(selectedDate);
					gc.add(Calendar.MILLISECOND, 1);
					selectedDate = gc.getTime();
					addMillisecondToSTATUSCHANGEDATE = true;
				}
 				rs.close();
 			} catch (Exception e) {
 				e.printStackTrace();
 			}finally {
 				dbShortcut.close();
 			}
 		}
 		
		//selects all assetstatus records that happen at or after the new status change date
		SqlFormat sqf = new SqlFormat(theAsset,
				"assetnum = :assetnum and siteid = :siteid and changedate >= :1");
		sqf.setTimestamp(1, selectedDate);		
		laterAssetStatusSet = theAsset.getMboSet("$fldassetstatuschange", "ASSETSTATUS", sqf.format());

		// Ascending order makes getMbo(0) the row nearest to the chosen date.
		laterAssetStatusSet.setOrderBy("changedate asc");
		
		if (assetStatusChange) {
			//Are there any assetstatus happens after this time? if yes, status change is not valid.
			if (!laterAssetStatusSet.isEmpty()) {
				throw new MXApplicationException("asset", "invalidnewdate");
			}
			if (addMillisecondToSTATUSCHANGEDATE) {
				// Written back only on the status-change path, after the later-row check has
				// passed.
				getMboValue("STATUSCHANGEDATE").setValue(selectedDate, 11L);
			}
		}
		else {
			//check the new changedate against the later assetstatus records of the downtime report
			checkDates();
		}		
	}
	
	/**
	 * Method to check the hierarchy and the dates of the current assetstatus and the new assetstatus being added
	 * to the downtime report in question.
	 */
	private void checkDates() throws MXException, RemoteException {
		// Read before checkDates() may set a new limit, so the checks below use the previous
		// limit.
		Date dateUL = theAsset.getDowntimeReportUpperDateLimit();
		//if no later assetstatus and if the asset is not running OR 
		//if the asset is currently running, but the upper date limit is not set (null), then just return
		if(laterAssetStatusSet.isEmpty() && ( !getMboValue("isrunning").getBoolean() || (getMboValue("isrunning").getBoolean() && dateUL==null)))
			return;
		MboRemote assetStatCloserToNowThanNewAssetStat = laterAssetStatusSet.getMbo(0); //For compound downtime report, this is the current assetstatus
		MboSetRemote dtReportSet = (getMboValue().getMbo().getThisMboSet());
		//if the dtreport is compound and there is a later assetstatus, then check following:
		//1. if the later assetstatus has the same changedate as the new one then error
		//2. if the later assetstatus is running then error
		//otherwise the later changedate becomes the upper date limit of the asset
		if((dtReportSet.getMbo(1) != null) && (!dtReportSet.getMbo(1).toBeAdded()) && (!dtReportSet.getMbo(1).toBeUpdated()) 
				&& (dtReportSet.getMbo(0) != null) && (dtReportSet.getMbo(0).toBeAdded() || dtReportSet.getMbo(0).toBeUpdated())
				&& assetStatCloserToNowThanNewAssetStat != null)
		{
			// the two dates are the same instant
			if ( !assetStatCloserToNowThanNewAssetStat.isNull("changedate") && !getMboValue().isNull()
					&& (!assetStatCloserToNowThanNewAssetStat.getDate("changedate").before(getMboValue().getDate()))
					&& (!assetStatCloserToNowThanNewAssetStat.getDate("changedate").after(getMboValue().getDate())) )
			{
				throw new MXApplicationException("asset", "dtstartdatealreadyreported");
			}
			else if (assetStatCloserToNowThanNewAssetStat.getBoolean("isrunning")) {
					Object[] dtErr = { theAsset.getString("assetnum") };
					throw new MXApplicationException("asset", "splitcompdtreport", dtErr);				
			}
			//set the upper date limit for the asset if the current assetstatus is not running
			else{
				theAsset.setDowntimeReportUpperDateLimit(assetStatCloserToNowThanNewAssetStat.getDate("changedate"));
			}
		}
		//for a compound dtreport, the 2nd assetstatus must not start at the upper date limit and the
		//first one must start before it, otherwise throw error
		if (dateUL != null && dtReportSet.getMbo(1) != null && (dtReportSet.getMbo(1).toBeAdded() || dtReportSet.getMbo(1).toBeUpdated())) {
			// Row 1 must not start exactly at the limit, and row 0 must start strictly before it.
			if (dtReportSet.getMbo(1).getDate("changedate").equals(dateUL)) {
				throw new MXApplicationException("asset", "dtstartdatealreadyreported");
			} else if (!(dtReportSet.getMbo(0).getDate("changedate").before(dateUL))) {
				Object[] dtErr = {dtReportSet.getMbo(1).getDate("changedate"), dateUL};
				throw new MXApplicationException("asset", "spancompdtreport", dtErr);
			}
		}
	}

}
