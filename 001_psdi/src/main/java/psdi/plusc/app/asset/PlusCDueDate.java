/*
 * Computes a due date for an asset, a tool transaction's rotating asset, a location or a work
 * order. The date is the earliest target start date among work orders whose status synonym is not
 * CLOSE, COMP or CAN and whose work type has TYPE equal to worktypecal; when no such date is
 * found, the code falls back to the next dates of matching active PMs. The public getters first
 * resolve a location and its PLUSCLOOP flag, which decides whether queries match the asset alone
 * or the asset or a location. Query helpers build SqlFormat where clauses and fetch MboSets, and
 * setDateFromWO and setDateFromPM fold those rows into one earliest date. The instance caches the
 * active PM status and the matching work types on first use and never reloads them.
 */
package psdi.plusc.app.asset;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.TimeZone;

import psdi.app.asset.AssetRemote;
import psdi.app.common.DateUtility;
import psdi.app.location.LocationRemote;
import psdi.app.location.LocationSetRemote;
import psdi.app.pm.PMRemote;
import psdi.app.pm.PMSetRemote;
import psdi.app.timezone.util.TimeZoneUtil;
import psdi.app.tool.ToolTransRemote;
import psdi.app.workorder.WO;
import psdi.app.workorder.WORemote;
import psdi.app.workorder.WOSetRemote;
import psdi.app.workorder.WorkTypeRemote;
import psdi.app.workorder.WorkTypeSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Because the two caches are filled once from the first PM checked and never cleared, an instance
 * reused across organizations keeps the first organization's work types.
 */
public class PlusCDueDate implements MboConstants {

	/**
	 * Guards setValidPMStatuses so the translator lookup runs once per instance.
	 */
	private boolean isPMStatusesSet = false;
	/**
	 * Holds the external value of the internal PMSTATUS ACTIVE, compared against PM.STATUS in
	 * isValidPM.
	 */
	private HashSet<String> pmStatuses = new HashSet();
	/**
	 * Guards loadWorkTypesMap so the WORKTYPE query runs once per instance.
	 */
	private boolean isworkTypesSetLoaded = false;
	/**
	 * Holds the WORKTYPE codes whose TYPE equals worktypecal in the first PM's organization; an
	 * empty set makes isValidPM reject every PM.
	 */
	private HashSet<String> workTypesSet = new HashSet();
	/**
	 * Bound as WORKTYPE.TYPE in every work order query and in loadWorkTypesMap; fixed for the
	 * instance's life.
	 */
	private final String worktypecal; 

	public PlusCDueDate(String worktypecal) throws RemoteException, MXException{
		this.worktypecal = worktypecal;
	}

	/**
	 * The Mbo cast is needed because the translator is reached through Mbo; translating ACTIVE
	 * lets the check compare against the stored external status.
	 */
	private void setValidPMStatuses(MboRemote pmRemote) throws RemoteException, MXException {
		if(!isPMStatusesSet) {
			Mbo mbo = (Mbo)pmRemote;
			pmStatuses.add(mbo.getTranslator().toExternalDefaultValue("PMSTATUS", "ACTIVE", mbo));
			isPMStatusesSet = true;
		}
	}

	/**
	 * Reads every WORKTYPE row of type worktypecal in the passed record's ORGID; getMbo returns
	 * null past the last row, which ends the loop.
	 */
	private void loadWorkTypesMap(MboRemote mboRemote) throws RemoteException, MXException {

		if(!isworkTypesSetLoaded) {
			SqlFormat sqf = new SqlFormat("type = :1 and orgid = :2");
			sqf.setObject(1, "WORKTYPE", "TYPE", worktypecal);
			sqf.setObject(2, "ORGANIZATION", "ORGID", mboRemote.getString("ORGID"));
			WorkTypeSetRemote worktypeSet = (WorkTypeSetRemote)mboRemote.getMboSet("$WORKTYPE", "WORKTYPE", sqf.format());

			WorkTypeRemote workTypeMbo = null;
			for(int i = 0; (workTypeMbo = (WorkTypeRemote)worktypeSet.getMbo(i)) != null; i++) {
				workTypesSet.add(workTypeMbo.getString("WORKTYPE"));
			}

			isworkTypesSetLoaded = true;
		}
	}

	/**
	 * Returns the earlier of the two dates, taking currentMboDate when nothing is recorded yet; on
	 * equal dates earliestDate is kept, and currentMboDate must not be null. Example: current day
	 * 3 against earliest day 5 gives day 3.
	 */
	private Date validateEarliestDate(Date currentMboDate, Date earliestDate) {

		return earliestDate == null ? currentMboDate : (currentMboDate.before(earliestDate) ? currentMboDate : earliestDate);

	}

	/**
	 * The location comes from the asset's plusclploc if non-null, else its location. A set
	 * PLUSCLOOP widens both the work order and PM searches to the asset or that location. No work
	 * order row leads to the PM fallback, and no PM row gives null.
	 */
	public Date getAssetDueDate(AssetRemote mboRemote) throws RemoteException, MXException {

		LocationSetRemote locationSet =  getLocationSet(mboRemote);
		boolean pluscLoop;

		// A missing location is treated like a location without PLUSCLOOP, so only the asset is
		// matched.
		if (locationSet == null || locationSet.isEmpty()) {
			pluscLoop = false;
		} else {
			// Only the first row is read, since the query filters on one site and location code.
			LocationRemote locationMboRemote = (LocationRemote) locationSet.getMbo(0);

			pluscLoop = locationMboRemote.getBoolean("PLUSCLOOP");
		}

		WOSetRemote woSet = null;

		if(pluscLoop) {
			woSet = getRelatedWOSetByAssetLocation(mboRemote, false, false, null, mboRemote.getString("plusclploc"));
		}else {
			woSet = getRelatedWOSetByAsset(mboRemote, false, false, null);
		}

		// The query already keeps only rows at the minimum target start, so setDateFromWO reads
		// just the first row.
		if(woSet == null || woSet.isEmpty()){
			PMSetRemote pmSet = null;

			if(pluscLoop) {
				pmSet = getPMSetByAssetLocation(mboRemote, false);
			}else{
				pmSet = getRelatedSetByAsset(mboRemote, false);
			}
			if(pmSet == null || pmSet.isEmpty()){
				return null;
			}else { 
				return setDateFromPM(pmSet, false, null, null);
			}
		}else {
			return setDateFromWO(woSet, null, false, null);
		}
	}

	/**
	 * Uses the transaction's rotassetnum and rotassetsite. The work order search always matches
	 * the rotating asset alone. The PLUSCLOOP flag only decides which PM query the fallback uses.
	 * earliestDate stays null, so the result comes only from the fetched sets.
	 */
	public Date getToolTransDueDate(ToolTransRemote mboRemote) throws RemoteException, MXException {

		boolean pluscLoop = false;

		LocationSetRemote locationSet = getLocationSetByRotAsset(mboRemote);
		Date earliestDate = null;

		// Leaving this branch empty keeps pluscLoop false when the rotating asset has no location.
		if (locationSet == null || locationSet.isEmpty()) {

		} else {
			LocationRemote locationMboRemote = (LocationRemote) locationSet.getMbo(0);

			pluscLoop = locationMboRemote.getBoolean("PLUSCLOOP");
		}

		MboSetRemote woSet = getRelatedWOSetByAssetLocationTools(mboRemote, true, false, null, null);

		if(woSet == null || woSet.isEmpty()){
			MboSetRemote pmSet = null;

			if(pluscLoop) {
				// isRotating true binds the transaction's rotassetnum; location and siteid are
				// read from the transaction's own fields.
				pmSet = getRelatedSetByAssetLocation(mboRemote, true);
			}else{
				pmSet = getRelatedSetByAsset(mboRemote, true);
			}
			if(pmSet == null || pmSet.isEmpty()){
				return null;
			}else { 
				return setDateFromPM(pmSet, false, earliestDate, null);
			}
		}else {
			return setDateFromWO(woSet, null, false, earliestDate);
		}
	}

	/**
	 * Selects work orders at the location and site that pass the status and type filters and whose
	 * targstartdate equals the minimum over the same filters; ties return several rows. Markers :1
	 * to :6 each appear in both the outer filter and the subquery and take one binding each.
	 */
	private WOSetRemote getRelatedWOSetByLocation(LocationRemote mboRemote) throws RemoteException, MXException {

		SqlFormat sqf = new SqlFormat(mboRemote.getUserInfo(), ("status in (select value from synonymdomain where domainid = 'WOSTATUS'" + 
				" and maxvalue not in (:1, :2, :3))" +                              
				" and worktype in (select worktype from worktype A where type = :4 and A.orgid = orgid)" +
				" and location = :5" +
				" and siteid = :6" +
				" and targstartdate = (" +
				"select min(targstartdate) from workorder where targstartdate is not null and status in" +
				"(select value from synonymdomain where domainid = 'WOSTATUS' and maxvalue not in (:1, :2, :3))" +
				" and worktype in (select worktype from worktype A where type = :4 and A.orgid = orgid)" +
				" and location = :5" +
				" and siteid = :6)")); 


		sqf.setObject(1, "SYNONYMDOMAIN", "MAXVALUE", "CLOSE");
		sqf.setObject(2, "SYNONYMDOMAIN", "MAXVALUE", "COMP");
		sqf.setObject(3, "SYNONYMDOMAIN", "MAXVALUE", "CAN");
		sqf.setObject(4, "WORKTYPE", "TYPE", worktypecal);
		sqf.setObject(5, "LOCATIONS", "LOCATION", mboRemote.getString("location"));
		sqf.setObject(6, "SITE", "SITEID", mboRemote.getString("siteid"));

		return (WOSetRemote) mboRemote.getMboSet("$WORKORDER", "WORKORDER", sqf.format());

	}

	/**
	 * Same search as the one-argument overload. When compOrClosed is true, the passed work order
	 * is excluded by WORKORDERID, so it cannot supply its own date. woMboRemote is read only in
	 * that case, so it may be null otherwise.
	 */
	private WOSetRemote getRelatedWOSetByLocation(LocationRemote mboRemote, boolean compOrClosed, WORemote woMboRemote) throws RemoteException, MXException {

		StringBuffer composeQuery = new StringBuffer();

		composeQuery.append("status in ").append("(select value from synonymdomain where domainid = 'WOSTATUS' ")
		.append("and maxvalue not in (:1, :2, :3)) ")
		.append("and worktype in (select worktype from worktype A where type = :4 and A.orgid = orgid) ")
		.append("and location = :5 and siteid = :6 ")
		.append("and targstartdate = ")
		.append("(")
		.append("select min(targstartdate) from workorder ")
		.append("where targstartdate is not null and status in")
		.append("(select value from synonymdomain where domainid = 'WOSTATUS' ")
		.append("and maxvalue not in (:1, :2, :3)) ")
		.append("and worktype in ")
		.append("(select worktype from worktype A where type = :4 and A.orgid = orgid) ")
		.append("and location = :5 and siteid = :6");

		if (compOrClosed) {
			// The first :7 sits before the subquery's closing parenthesis and filters the minimum;
			// the second filters the outer rows.
			composeQuery.append(" and workorderid <> :7 ) and workorderid <> :7 ");
		} else {
			composeQuery.append(") ");
		}

		SqlFormat sqf = new SqlFormat(mboRemote.getUserInfo(), composeQuery.toString());

		sqf.setObject(1, "SYNONYMDOMAIN", "MAXVALUE", "CLOSE");
		sqf.setObject(2, "SYNONYMDOMAIN", "MAXVALUE", "COMP");
		sqf.setObject(3, "SYNONYMDOMAIN", "MAXVALUE", "CAN");
		sqf.setObject(4, "WORKTYPE", "TYPE", worktypecal);
		sqf.setObject(5, "LOCATIONS", "LOCATION", mboRemote.getString("location"));
		sqf.setObject(6, "SITE", "SITEID", mboRemote.getString("siteid"));

		if (compOrClosed) {
			sqf.setLong(7, woMboRemote.getLong("WORKORDERID"));
		}

		return (WOSetRemote) mboRemote.getMboSet("$WORKORDER", "WORKORDER", sqf.format());

	}

	/**
	 * Finds the minimum target start work orders for an asset. When compOrClosed and woMbo are
	 * set, the passed work order's WOANCESTOR relatives and its own id are first excluded.
	 * isRotating switches the asset and site bindings to rotassetnum and rotassetsite.
	 */
	private WOSetRemote getRelatedWOSetByAsset(MboRemote mboRemote, boolean isRotating, boolean compOrClosed, WORemote woMbo) throws RemoteException, MXException {

		StringBuffer composeQuery = new StringBuffer();
		String woAncestorStr = "";

		if (compOrClosed && woMbo != null) {

			// The connection is taken for the user's connection key, and the finally block returns
			// it even after an SQLException.
			Connection con = MXServer.getMXServer().getDBManager().getConnection(mboRemote.getUserInfo().getConnectionKey());

			try {
				Statement s = con.createStatement();
				SqlFormat sqf = new SqlFormat("select wonum, ancestor from woancestor where (wonum=:1 or ancestor=:1) and siteid=:2");
				sqf.setObject(1, "WORKORDER", "WONUM", woMbo.getString("wonum"));
				sqf.setObject(2, "SITE", "SITEID", woMbo.getString("siteid"));

				ResultSet rs = s.executeQuery(sqf.format());
				// The set removes duplicates. Example: for W1 with parent W0 and child W2, the
				// rows (W1, W0) and (W2, W1) give 'W1', 'W0' and 'W2', in no fixed order.
				HashSet<String> woAncestorSet = new HashSet<String>();

				// Quote each value as a SQL literal, escaping embedded quotes
				while (rs.next()) {
					woAncestorSet.add("'" + String.valueOf(rs.getString(1)).replace("'", "''") + "'");
					woAncestorSet.add("'" + String.valueOf(rs.getString(2)).replace("'", "''") + "'");
				}

				// An empty string means no ancestry rows, and the checks below then skip the NOT
				// IN clauses, since an empty IN list is not valid SQL.
				woAncestorStr = String.join(",", woAncestorSet);

				s.close();
				rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}finally {
				MXServer.getMXServer().getDBManager().freeConnection(mboRemote.getUserInfo().getConnectionKey());
			}
		}

		composeQuery.append("status in ")
		.append("(select value from synonymdomain where domainid = 'WOSTATUS' ")
		.append("and maxvalue not in (:1, :2, :3)) ")
		.append("and worktype in (select worktype from worktype A where type = :4 and A.orgid = orgid) ")
		.append("and assetnum = :5 and siteid = :6 ")
		.append("and targstartdate = ")
		.append("(")
		.append("select min(targstartdate) from workorder ")
		.append("where targstartdate is not null and status in")
		.append("(select value from synonymdomain where domainid = 'WOSTATUS' ")
		.append("and maxvalue not in (:1, :2, :3)) ")
		.append("and worktype in ")
		.append("(select worktype from worktype A where type = :4 and A.orgid = orgid) ")
		.append("and assetnum = :5")
		.append(" and siteid = :6");

		// The first NOT IN and the workorderid filter go inside the subquery before its
		// parenthesis closes; the trailing NOT IN filters the outer rows.
		if (compOrClosed && woMbo != null) {
			if(!woAncestorStr.isEmpty())
				composeQuery.append(" and wonum not in ("+woAncestorStr+")");
			composeQuery.append(" and workorderid <> :7 ) ");
			if(!woAncestorStr.isEmpty())
				composeQuery.append("and wonum not in ("+woAncestorStr+")");
		} else {
			composeQuery.append(")");
		}

		SqlFormat sqf = new SqlFormat(mboRemote.getUserInfo(), composeQuery.toString());

		sqf.setObject(1, "SYNONYMDOMAIN", "MAXVALUE", "CLOSE");
		sqf.setObject(2, "SYNONYMDOMAIN", "MAXVALUE", "COMP");
		sqf.setObject(3, "SYNONYMDOMAIN", "MAXVALUE", "CAN");
		sqf.setObject(4, "WORKTYPE", "TYPE", worktypecal);
		// A tool transaction carries its asset as rotassetnum and rotassetsite instead of assetnum
		// and siteid.
		if (isRotating) {
			sqf.setObject(5, "TOOLTRANS", "ROTASSETNUM", mboRemote.getString("rotassetnum"));
			sqf.setObject(6, "SITE", "SITEID", mboRemote.getString("rotassetsite"));
		} else {
			sqf.setObject(5, "ASSET", "ASSETNUM", mboRemote.getString("assetnum"));
			sqf.setObject(6, "SITE", "SITEID", mboRemote.getString("siteid"));

		}

		if (compOrClosed && woMbo != null) {
			sqf.setLong(7, woMbo.getLong("WORKORDERID"));
			sqf.setObject(8, "WORKORDER", "WONUM", woMbo.getString("wonum"));
		}

		return (WOSetRemote) mboRemote.getMboSet("$WORKORDER", "WORKORDER", sqf.format());

	}

	/**
	 * Tries the location's work orders first. setDateFromWO returns null when the set is empty or
	 * the first row has no target start, and only then are the location's PMs consulted.
	 */
	public Date getLocationDueDate(LocationRemote mboRemote) throws RemoteException, MXException {

		WOSetRemote relatedMboSet = getRelatedWOSetByLocation(mboRemote);

		Date earliestDate = null;
		earliestDate = setDateFromWO(relatedMboSet, null, false, earliestDate);

		if(earliestDate == null) {

			MboSetRemote pmMboSet = getRelatedSetByLocation(mboRemote);
			earliestDate = setDateFromPM(pmMboSet, false, earliestDate, null);
		}

		return earliestDate;
	}


	/**
	 * Used by getWODueDate for work orders without an asset. isGettingWoDueDate passes through, so
	 * setDateFromWO can compare against the work order's own target start and consult its PM. An
	 * empty work order set goes straight to the PMs.
	 */
	private Date getLocationDueDate(boolean compOrClosed, LocationRemote mboRemote, boolean isGettingWoDueDate, WORemote woMboRemote, Date earliestDate) throws RemoteException, MXException {

		Date newEarliestDate = earliestDate;
		MboSetRemote relatedMboSet = getRelatedWOSetByLocation(mboRemote, compOrClosed, woMboRemote);

		if (relatedMboSet.isEmpty()) {

			relatedMboSet = getRelatedSetByLocation(mboRemote);

			return setDateFromPM(relatedMboSet, isGettingWoDueDate, newEarliestDate, null);
		} else {

			newEarliestDate = setDateFromWO(relatedMboSet, woMboRemote, isGettingWoDueDate, newEarliestDate);

			if (newEarliestDate == null) {

				relatedMboSet = getRelatedSetByLocation(mboRemote);
				newEarliestDate = setDateFromPM(relatedMboSet, isGettingWoDueDate, newEarliestDate, null);
			}
		}

		return newEarliestDate;

	}

	/**
	 * Finds a zone through the PMWOGEN rule for the record's insert organization and site, then
	 * shifts the date between that zone and the JVM default zone. A null date or no zone returns
	 * the date unchanged.
	 */
	public Date getDateWithServerTimeZone(Date date, MboRemote mbo) throws MXException, RemoteException {
		String timeZoneID;

		if(date != null ) {        
			timeZoneID = TimeZoneUtil.getTimeZoneUsingRule(mbo, "PMWOGEN", mbo.getInsertOrganization(), mbo.getInsertSite());        
			if (timeZoneID != null) { 
				TimeZone systemTimeZone = TimeZone.getDefault();
				TimeZone objectTimeZone = TimeZone.getTimeZone(timeZoneID);
				date = DateUtility.getDate(date, objectTimeZone, systemTimeZone);
			}
		}
		return date;
	}

	/**
	 * Resolves a location through the work order's asset record, else through the work order's own
	 * location. With no location, only the asset is queried. With a location but no assetnum, the
	 * location path decides the date. Otherwise PLUSCLOOP picks the asset-only or the
	 * asset-or-location query. The work order result, or else the PM fallback, runs with
	 * isGettingWoDueDate true.
	 */
	public Date getWODueDate(boolean compOrClosed, WORemote woMboRemote) throws RemoteException, MXException {

		boolean noAsset = false;
		boolean loopCal = false;
		WOSetRemote woSet = null;

		Date earliestDate = null;

		LocationSetRemote locationSet = getLocationSetByAsset(woMboRemote);


		if (locationSet == null ||  locationSet.isEmpty() ){
			locationSet = getLocationSet(woMboRemote);
		}

		if (locationSet == null || locationSet.isEmpty()) {
			noAsset = true;
			// compOrClosed makes the query skip this work order and its ancestry relatives.
			woSet = getRelatedWOSetByAsset(woMboRemote, false, compOrClosed, woMboRemote);
		}

		MboRemote newMbo = woMboRemote;
		if (!noAsset) {
			LocationRemote locationMboRemote = (LocationRemote) locationSet.getMbo(0);

			// A work order without an asset is dated from its location alone and returns here.
			if(newMbo.isNull("assetnum")) { 
				newMbo = locationMboRemote;
				earliestDate = getLocationDueDate(compOrClosed, locationMboRemote, true, woMboRemote, earliestDate);
				return earliestDate;
			}

			if(locationMboRemote.getBoolean("PLUSCLOOP")) {
				// A null plusclploc makes the query bind the work order's own location field.
				woSet = getRelatedWOSetByAssetLocation(newMbo, false, compOrClosed, woMboRemote, null);
				loopCal = true;
			}else{
				woSet = getRelatedWOSetByAsset(newMbo, false, compOrClosed, woMboRemote);
			}

		} 

		if (woSet == null || woSet.isEmpty()){
			PMSetRemote pmSet;
			if(loopCal) {
				// With isRotating true and a work order, getRelatedSetByAssetLocation binds
				// ASSETNUM under the WORKORDER attribute.
				pmSet = getRelatedSetByAssetLocation(newMbo, true);
			}else{
				pmSet = getRelatedSetByAsset(newMbo, false);
			}
			// Passing the work order lets setDateFromPM use its PM's unsaved next date.
			earliestDate = setDateFromPM(pmSet, true, earliestDate, woMboRemote);
		} else {			
			earliestDate = setDateFromWO(woSet, woMboRemote, true, earliestDate); 
		}

		return earliestDate;
	}

	/**
	 * Walks every PM row. For each PM passing isValidPM it takes EXTDATE if set, else NEXTDATE. It
	 * sets the time to TARGSTARTTIME's hour and minute, or to midnight, and zeroes seconds. After
	 * a time zone shift, it folds the result into earliestDate. An empty set returns earliestDate
	 * unchanged.
	 */
	private Date setDateFromPM(MboSetRemote pmSet, boolean isGettingWoDueDate, Date earliestDate, WORemote wo) throws RemoteException, MXException
	{
		int iloop = 0;
		MboRemote relatedMboRemote = null;
		Date pmNextDate = null, pmExtDate = null;

		if (!pmSet.isEmpty()) 
		{
			PMRemote pmOnWO = null;
			// isBasedOn is checked before the cast to WO. The work order's PM is kept only when
			// its nextdate is modified and usetargetdate is false; it then supplies a date for the
			// matching row whose stored dates are null.
			if(wo != null && wo.isBasedOn("WORKORDER") ) {
				pmOnWO = ((WO) wo).getPM();
				if(pmOnWO != null &&(!pmOnWO.isModified("nextdate") || pmOnWO.getBoolean("usetargetdate"))) {
					pmOnWO = null;
				}

			}

			while ((relatedMboRemote = pmSet.getMbo(iloop)) != null) 
			{						
				if(isValidPM(relatedMboRemote, isGettingWoDueDate)) {

					pmExtDate = relatedMboRemote.getDate("EXTDATE");
					pmNextDate =  (pmExtDate != null ? pmExtDate : relatedMboRemote.getDate("NEXTDATE"));

					if (pmNextDate == null && pmOnWO != null) {
						// Matching by pmuid ensures the in-memory date is applied only to the same
						// PM record.
						if (relatedMboRemote.getLong("pmuid") == pmOnWO.getLong("pmuid")) {
							pmNextDate = pmOnWO.getDate("nextdate");
						}
					}

					if (pmNextDate != null) {

						Date targStartTime = relatedMboRemote.getDate("TARGSTARTTIME");
						int hour = 0, minute = 0;

						if(targStartTime != null) {
							Calendar targStartTimeCal = new GregorianCalendar();
							targStartTimeCal.setTime(targStartTime);

							hour = targStartTimeCal.get(Calendar.HOUR_OF_DAY);
							minute = targStartTimeCal.get(Calendar.MINUTE);
						}

						// Example: a next date with TARGSTARTTIME 08:30 becomes that day at
						// 08:30:00.000 in the default zone before the zone shift.
						Calendar earliestDateCal = new GregorianCalendar();
						earliestDateCal.setTime(pmNextDate);
						earliestDateCal.set(Calendar.HOUR_OF_DAY, hour);
						earliestDateCal.set(Calendar.MINUTE, minute);
						// Clearing seconds and milliseconds makes equal schedules compare equal in
						// validateEarliestDate.
						earliestDateCal.clear(Calendar.SECOND);
						earliestDateCal.clear(Calendar.MILLISECOND);
						
						pmNextDate = earliestDateCal.getTime();
						
						// Convert the date to the server time zone
						pmNextDate = getDateWithServerTimeZone(pmNextDate, relatedMboRemote);

						earliestDate = validateEarliestDate(pmNextDate, earliestDate);
					}
				}

				iloop++;
			}
		}

		return earliestDate;
	}

	/**
	 * Reads only the first row, since the queries return rows tied at the minimum target start.
	 * When isGettingWoDueDate is true, woMboRemote must be non-null. Example: a found day 5
	 * against an own start of day 3 is not before it, so the work order's PM is consulted and the
	 * earlier date wins.
	 */
	private Date setDateFromWO(MboSetRemote woSet, WORemote woMboRemote, boolean isGettingWoDueDate, Date earliestDate)
			throws RemoteException, MXException {

		Date woTargStartDate = null;

		Date newEarliestDate = earliestDate;

		MboRemote relatedMboRemote = woSet.getMbo(0);

		if(relatedMboRemote != null){
			woTargStartDate = relatedMboRemote.getDate("TARGSTARTDATE");

			if (woTargStartDate != null) {
				newEarliestDate = validateEarliestDate(woTargStartDate,
						newEarliestDate);
			}
		}


		if (isGettingWoDueDate) {
			// With no candidate, the work order's own target start is used, and the PM check below
			// then runs on that equal date.
			if (newEarliestDate == null) {
				newEarliestDate = woMboRemote.getDate("TARGSTARTDATE");
			}

			// A null own target start short-circuits here, which also avoids calling before on a
			// null candidate.
			if ((woMboRemote.getDate("TARGSTARTDATE") != null)
					&& !newEarliestDate.before(woMboRemote
							.getDate("TARGSTARTDATE"))) {

				MboSetRemote pmSet = getPMSetByWO(woMboRemote);
				newEarliestDate = setDateFromPM(pmSet, isGettingWoDueDate, newEarliestDate, woMboRemote);

			}
		}
		return newEarliestDate;
	}

	/**
	 * Fetches the PM named on the work order at the work order's site, used by setDateFromWO.
	 */
	private PMSetRemote getPMSetByWO(WORemote mboRemote) throws RemoteException, MXException {

		SqlFormat sqf = new SqlFormat(mboRemote.getUserInfo(), "pmnum = :1 and siteid = :2");

		sqf.setObject(1, "PM", "PMNUM", mboRemote.getString("pmnum"));
		sqf.setObject(2, "SITE", "SITEID", mboRemote.getString("siteid"));

		return (PMSetRemote) mboRemote.getMboSet("$PM", "PM", sqf.format());
	}

	/**
	 * Prefers the asset's plusclploc over its location when it is non-null, matching the location
	 * getAssetDueDate reads PLUSCLOOP from.
	 */
	private LocationSetRemote getLocationSet(AssetRemote mboRemote) throws RemoteException, MXException {

		String siteid = mboRemote.getString("siteid");
		String location = mboRemote.getString("location");
		String plusclploc = mboRemote.getString("plusclploc");

		String sql = "siteid = :1 and location = :2";

		SqlFormat sqf = new SqlFormat(mboRemote.getUserInfo(), sql);

		sqf.setObject(1, "SITE", "SITEID", siteid);
		sqf.setObject(2, "LOCATIONS", "LOCATION", (plusclploc != null ? plusclploc : location));

		return (LocationSetRemote) mboRemote.getMboSet("$LOCATION", "LOCATIONS", sqf.format());
	}

	/**
	 * Fallback used by getWODueDate when the work order's asset yields no location.
	 */
	private LocationSetRemote getLocationSet(WORemote mboRemote) throws RemoteException, MXException {

		String siteid = mboRemote.getString("siteid");
		String location  = mboRemote.getString("location");

		String sql = "siteid = :1 and (location = :2)";

		SqlFormat sqf = new SqlFormat(mboRemote.getUserInfo(),sql.toString());

		sqf.setObject(1, "SITE", "SITEID", siteid);
		sqf.setObject(2, "LOCATIONS", "LOCATION", location);

		return (LocationSetRemote) mboRemote.getMboSet("$LOCATION", "LOCATIONS", sqf.format());

	}

	/**
	 * Returns null when the work order's asset is not found; otherwise it uses the first asset
	 * row's location, or its plusclploc.
	 */
	private LocationSetRemote getLocationSetByAsset(WORemote mboRemote) throws RemoteException, MXException {

		SqlFormat sqf = new SqlFormat(mboRemote.getUserInfo(), "assetnum = :1 and siteid=:2");

		sqf.setObject(1, "ASSET", "ASSETNUM", mboRemote.getString("assetnum"));
		sqf.setObject(2, "SITE", "SITEID", mboRemote.getString("siteid"));

		MboSetRemote assetSet = mboRemote.getMboSet("$ASSET", "ASSET", sqf.format());

		if (assetSet.isEmpty()) { 
			return null;
		}else {
			AssetRemote assetMbo = (AssetRemote) assetSet.getMbo(0);

			return getLocationSet(assetMbo);

		}

	}

	/**
	 * Same lookup keyed by the transaction's rotassetnum and rotassetsite.
	 */
	private LocationSetRemote getLocationSetByRotAsset(ToolTransRemote mboRemote) throws RemoteException, MXException {

		SqlFormat sqf = new SqlFormat(mboRemote.getUserInfo(), "assetnum = :1 and siteid=:2");

		sqf.setObject(1, "TOOLTRANS", "ROTASSETNUM", mboRemote.getString("rotassetnum"));
		sqf.setObject(2, "SITE", "SITEID", mboRemote.getString("rotassetsite"));

		MboSetRemote assetSet = mboRemote.getMboSet("$ASSET", "ASSET", sqf.format());

		if (assetSet.isEmpty()) { 
			return null;
		}else {
			AssetRemote assetMbo = (AssetRemote) assetSet.getMbo(0);

			return getLocationSet(assetMbo);

		}

	}

	/**
	 * PMs on one asset at one site; isRotating switches the source fields to rotassetnum and
	 * rotassetsite.
	 */
	private PMSetRemote getRelatedSetByAsset(MboRemote mboRemote, boolean isRotating) throws RemoteException, MXException {

		SqlFormat sqf = new SqlFormat(mboRemote.getUserInfo(), "assetnum = :1 and siteid=:2");

		if(isRotating) {
			sqf.setObject(1, "TOOLTRANS", "ROTASSETNUM", mboRemote.getString("rotassetnum"));
			sqf.setObject(2, "SITE", "SITEID", mboRemote.getString("rotassetsite"));
		}else {
			sqf.setObject(1, "ASSET", "ASSETNUM", mboRemote.getString("assetnum"));
			sqf.setObject(2, "SITE", "SITEID", mboRemote.getString("siteid"));
		}

		return (PMSetRemote) mboRemote.getMboSet("$PM", "PM", sqf.format());
	}

	/**
	 * PMs on the asset or on the location at the site. For a work order with isRotating true, the
	 * asset binding uses the WORKORDER ASSETNUM attribute.
	 */
	private PMSetRemote getRelatedSetByAssetLocation(MboRemote mboRemote, boolean isRotating) throws RemoteException, MXException {

		SqlFormat sqf = new SqlFormat(mboRemote.getUserInfo(), "(assetnum = :1 or location = :2) and siteid=:3");

		boolean isWO = mboRemote instanceof WO;

		if(isRotating){
			if(isWO) {
				sqf.setObject(1, "WORKORDER", "ASSETNUM", mboRemote.getString("assetnum"));
			}else {
				sqf.setObject(1, "TOOLTRANS", "ROTASSETNUM", mboRemote.getString("rotassetnum"));
			}
		}else{
			sqf.setObject(1, "ASSET", "ASSETNUM", mboRemote.getString("assetnum"));

		}

		sqf.setObject(2, "LOCATIONS", "LOCATION", mboRemote.getString("location"));
		sqf.setObject(3, "SITE", "SITEID", mboRemote.getString("siteid"));

		return (PMSetRemote) mboRemote.getMboSet("$PM", "PM", sqf.format());
	}

	/**
	 * Like getRelatedSetByAssetLocation for an asset record, but the location comes from
	 * plusclploc when it is non-null.
	 */
	private PMSetRemote getPMSetByAssetLocation(AssetRemote mboRemote, boolean isRotating) throws RemoteException, MXException {
		String plusclploc = mboRemote.getString("plusclploc");

		SqlFormat sqf = new SqlFormat(mboRemote.getUserInfo(), "(assetnum = :1 or location = :2) and siteid=:3");
		if(isRotating) {
			sqf.setObject(1, "TOOLTRANS", "ROTASSETNUM", mboRemote.getString("rotassetnum"));
		}else {
			sqf.setObject(1, "ASSET", "ASSETNUM", mboRemote.getString("assetnum"));
		}
		sqf.setObject(2, "LOCATIONS", "LOCATION", (plusclploc != null ? plusclploc : mboRemote.getString("location")));
		sqf.setObject(3, "SITE", "SITEID", mboRemote.getString("siteid"));

		return (PMSetRemote) mboRemote.getMboSet("$PM", "PM", sqf.format());

	}

	/**
	 * Work order search matching the asset or the location, excluding statuses whose synonym is
	 * CLOSE, COMP or CAN. The location comes from plusclploc when it is non-null, else from the
	 * record's location. When compOrClosed and woMbo are set, the passed work order is excluded
	 * from the minimum subquery.
	 */
	private WOSetRemote getRelatedWOSetByAssetLocation(MboRemote mboRemote, boolean isRotating, boolean compOrClosed, WORemote woMbo, String plusclploc) throws RemoteException, MXException {

		StringBuffer composeQuery = new StringBuffer();

		composeQuery.append("status not in ").append("(select value from synonymdomain where domainid = 'WOSTATUS' ")
		.append("and maxvalue in (:1, :2, :3)) ")
		.append("and worktype in (select worktype from worktype A where type = :4 and A.orgid = orgid) ")
		.append("and (assetnum = :5 or location = :6) and siteid = :7 ")
		.append("and targstartdate = ")
		.append("(")
		.append("select min(targstartdate) from workorder ")
		.append("where targstartdate is not null and status not in")
		.append("(select value from synonymdomain where domainid = 'WOSTATUS' ")
		.append("and maxvalue in (:1, :2, :3)) ")
		.append("and worktype in ")
		.append("(select worktype from worktype A where type = :4 and A.orgid = orgid) ")
		.append("and (assetnum = :5 or location = :6) and siteid = :7");

		if (compOrClosed && woMbo != null) {
			composeQuery.append(" and workorderid <> :8 ) ");
		} else {
			composeQuery.append(")");
		}

		SqlFormat sqf = new SqlFormat(mboRemote.getUserInfo(), composeQuery.toString());

		sqf.setObject(1, "SYNONYMDOMAIN", "MAXVALUE", "CLOSE");
		sqf.setObject(2, "SYNONYMDOMAIN", "MAXVALUE", "COMP");
		sqf.setObject(3, "SYNONYMDOMAIN", "MAXVALUE", "CAN");
		sqf.setObject(4, "WORKTYPE", "TYPE", worktypecal);
		if(isRotating) {
			sqf.setObject(5, "TOOLTRANS", "ROTASSETNUM", mboRemote.getString("rotassetnum"));
		}else {
			sqf.setObject(5, "ASSET", "ASSETNUM", mboRemote.getString("assetnum"));
		}
		sqf.setObject(6, "LOCATIONS", "LOCATION", (plusclploc != null ? plusclploc : mboRemote.getString("location")));

		sqf.setObject(7, "SITE", "SITEID", mboRemote.getString("siteid"));

		if (compOrClosed && woMbo != null) {
			sqf.setLong(8, woMbo.getLong("WORKORDERID"));
		}

		return (WOSetRemote) mboRemote.getMboSet("$WORKORDER", "WORKORDER", sqf.format());

	}

	/**
	 * Matches only the transaction's rotating asset and site, with the same status, type and
	 * minimum target start filters as getRelatedWOSetByAssetLocation.
	 */
	private WOSetRemote getRelatedWOSetByAssetLocationTools(MboRemote mboRemote, boolean isRotating, boolean compOrClosed, WORemote woMbo, String plusclploc) throws RemoteException, MXException {

		StringBuffer composeQuery = new StringBuffer();

		composeQuery.append("status not in ").append("(select value from synonymdomain where domainid = 'WOSTATUS' ")
		.append("and maxvalue in (:1, :2, :3)) ")
		.append("and worktype in (select worktype from worktype A where type = :4 and A.orgid = orgid) ")
		.append("and assetnum = :5 ")
		.append("and siteid = :7 ")
		.append("and targstartdate = ")
		.append("(")
		.append("select min(targstartdate) from workorder ")
		.append("where targstartdate is not null and status not in")
		.append("(select value from synonymdomain where domainid = 'WOSTATUS' ")
		.append("and maxvalue in (:1, :2, :3)) ")
		.append("and worktype in ")
		.append("(select worktype from worktype A where type = :4 and A.orgid = orgid) ")
		.append("and assetnum = :5 ")
		.append("and siteid = :7 ")
		.append(")");

		SqlFormat sqf = new SqlFormat(mboRemote.getUserInfo(), composeQuery.toString());

		sqf.setObject(1, "SYNONYMDOMAIN", "MAXVALUE", "CLOSE");
		sqf.setObject(2, "SYNONYMDOMAIN", "MAXVALUE", "COMP");
		sqf.setObject(3, "SYNONYMDOMAIN", "MAXVALUE", "CAN");
		sqf.setObject(4, "WORKTYPE", "TYPE", worktypecal);
		sqf.setObject(5, "TOOLTRANS", "ROTASSETNUM", mboRemote.getString("rotassetnum"));
		sqf.setObject(7, "SITE", "SITEID", mboRemote.getString("rotassetsite"));


		return (WOSetRemote) mboRemote.getMboSet("$WORKORDER", "WORKORDER", sqf.format());

	}

	/**
	 * PMs at the location and site, the fallback for both location due date paths.
	 */
	private PMSetRemote getRelatedSetByLocation(LocationRemote mboRemote) throws RemoteException, MXException {

		SqlFormat sqf = new SqlFormat(mboRemote.getUserInfo(), "location = :1 and siteid=:2");

		sqf.setObject(1, "LOCATIONS", "LOCATION", mboRemote.getString("location"));
		sqf.setObject(2, "SITE", "SITEID", mboRemote.getString("siteid"));

		return (PMSetRemote) mboRemote.getMboSet("$PM", "PM", sqf.format());
	}

	/**
	 * Fills both caches from this PM on first use, then accepts the PM only if its STATUS is the
	 * active value and its WORKTYPE is in the loaded set.
	 */
	private boolean isValidPM(MboRemote pmRemote, boolean isGettingWoDueDate) throws RemoteException, MXException {

		setValidPMStatuses(pmRemote);

		loadWorkTypesMap(pmRemote);

		if(pmStatuses.contains(pmRemote.getString("STATUS")) && workTypesSet.contains(pmRemote.getString("WORKTYPE"))) {
			return true;
		}

		return false;
	}


}
