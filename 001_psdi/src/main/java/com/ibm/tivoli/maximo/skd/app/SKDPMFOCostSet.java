package com.ibm.tivoli.maximo.skd.app;

import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import psdi.app.pm.PMRemote;
import psdi.app.pm.PMSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * <p>Title: SKDPMFOCostSet.java</p>
 * <p>Description:Set Class which contains the business logic for PM Forecasting Cost calulation</p>
 */
public class SKDPMFOCostSet extends MboSet implements SKDPMFOCostSetRemote {
    public SKDPMFOCostSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new SKDPMFOCost(ms);
    }
    /**
     * Resolved once when the set is created. Every method reads the database platform from
     * mxServer.
     */
    MXServer mxServer = MXServer.getMXServer();
    DBManager dbManager = mxServer.getDBManager();
    UserInfo userInfo;
    Connection connection;
    /**
     * Calculate and create the PM forecasting cost with budget for a given scheduler project ID
     * 
     * @param startWeekDay
     * @param SKDProjectId
     * @throws MXException
     * @throws RemoteException
     */
    public void populate(String startWeekDay, long SKDProjectId) throws MXException, RemoteException {
        userInfo = getUserInfo();
        // connection is a field, and every helper below, including the no-argument wrappers, runs
        // its SQL on it. It must therefore be obtained here before they are called. It is freed
        // when populate ends, whether it returns or throws.
        connection = dbManager.getConnection(userInfo.getConnectionKey());
        try {

        // Clears the final and temp rows for the project and refreshes the PM forecast resource
        // data before the temp table is rebuilt. The steps after that rely on temp rows having no
        // nulls and no all-zero totals.
        deleteSKDPMFOCost(SKDProjectId);
        deleteSKDPMFOCostTemp(SKDProjectId);
        CalculatePMCost(SKDProjectId);

        populatePMCost(startWeekDay, SKDProjectId);
        updateSKDPMFOCostTemp();
        // When no temp row survives, the project is left with no skdpmfocost rows at all, because
        // they were deleted above.
        if (isSKDPMTempEmpty(SKDProjectId)) {
            return;
        }

        // Temp rows are aggregated into skdpmfocost first, because the total and timeperiod steps
        // update skdpmfocost in place.
        populateSKDPMCost(SKDProjectId);
        updateTotalCost(SKDProjectId);
        updateTimePeriod(SKDProjectId);
        // getMbo(0) is null when the set is empty, so the flag is set only when the set has a
        // member.
        if(getMbo(0) != null)
        	getMbo(0).setModified(true);
        deleteSKDPMFOCostTemp(SKDProjectId);
        } finally {
        if (connection != null) {
            dbManager.freeConnection(userInfo.getConnectionKey());
        }
        }
    }

    
    
    /**
     * Refresh the forecast resource data of all PMs scheduled in a given scheduler project ID
     * 
     * @param SKDProjectId
     * @throws MXException
     * @throws RemoteException
     */
    public void CalculatePMCost(long SKDProjectId) throws MXException, RemoteException   {
    	MXServer mxserver = MXServer.getMXServer();
    	// get all PMs related to this SKD activity
		PMSetRemote pmSet = (PMSetRemote)mxserver.getMboSet("PM", getUserInfo());
		String SKDPMCost = "pmnum in (select pmnum from pm p, skdactivity s where s.objectname = 'PM' and skdprojectid=:1 and s.objectid = p.pmuid) and siteid in (select siteid from pm p, skdactivity s where s.objectname = 'PM' and skdprojectid=:1 and s.objectid = p.pmuid) ";
		SqlFormat sqf = new SqlFormat(SKDPMCost.toString());
		// Both :1 placeholders take the project ID.
		sqf.setLong(1,SKDProjectId);
		pmSet.setWhere(sqf.format());
		System.out.println("CalculatePMCost  sql: " + sqf.format()); 
		if (!pmSet.isEmpty()){
			pmSet.setFlag(DISCARDABLE, true);
			PMRemote pmMbo = null;
			PMSetRemote tempPMSet = (PMSetRemote)mxserver.getMboSet("PM", getUserInfo());
			// Each PM is reloaded alone into tempPMSet and saved there, so every PM is saved
			// separately. An MXException becomes a warning on pmSet, and the loop continues with
			// the next PM.
			for (int i=0; (pmMbo = (PMRemote)pmSet.getMbo(i)) != null; i++) {
				try {
					SqlFormat sqf2 = new SqlFormat(pmMbo,
							"pmnum = :pmnum and siteid = :siteid");
					
					tempPMSet.setWhere(sqf2.format());
					
					// save PM
					((PMRemote)tempPMSet.getMbo(0)).storeResourceDataForForecast();
					tempPMSet.save();
						
				} catch (MXException mxe) {
					pmSet.addWarning(mxe);
				}
				tempPMSet.cleanup();
			}
			
			pmSet.reset();	
		}
		
    }
    
    /**
     * Calculate and create the PM forecasting cost with budget for a given scheduler project ID
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public void populate() throws MXException, RemoteException {
        MboRemote owner = getOwner();
        String startWeekDay = owner.getString("STARTWEEKDAY");
        long SKDProjectId = owner.getLong("SKDPROJECTID");
        populate(startWeekDay, SKDProjectId);
        // The calculation time is set on the owner after populate returns, including the run that
        // produced no cost rows.
        owner.setValue("skdpmfocostcaldate", ((AppService) getMboServer()).getMXServer().getDate(), 11L);
    }

    /**
     * Delete all the PM forecasting cost and budget data from schedule activity data @ owner
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public void deleteSKDPMFOCost() throws MXException, RemoteException {
        MboRemote owner = getOwner();
        long SKDProjectId = owner.getLong("SKDPROJECTID");
        deleteSKDPMFOCost(SKDProjectId);
    }

    /**
     * Delete all the PM forecasting cost and budget data from schedule activities
     * 
     * @param SKDProjectId
     * @throws MXException
     * @throws RemoteException
     */

    public void deleteSKDPMFOCost(long SKDProjectId) throws MXException, RemoteException {
        String deleteSKDPMCost = "delete from skdpmfocost where skdprojectid=" + SKDProjectId;
        executeStatement(deleteSKDPMCost);

        // Temp rows for the same project are removed as well.
        deleteSKDPMFOCostTemp(SKDProjectId);

    }

    /**
     * Delete all the PM forecasting cost and budget data from intermediate temp table @ owner
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public void deleteSKDPMFOCostTemp() throws MXException, RemoteException {
        MboRemote owner = getOwner();
        long SKDProjectId = owner.getLong("SKDPROJECTID");
        deleteSKDPMFOCostTemp(SKDProjectId);
    }

    /**
     * Delete all the PM forecasting cost and budget data from intermediate temp table
     * 
     * @throws MXException
     * @throws RemoteException
     */

    public void deleteSKDPMFOCostTemp(long SKDProjectId) throws MXException, RemoteException {
        String deletePMCostTemp = "delete from skdpmfocosttemp where skdprojectid=" + SKDProjectId;
        executeStatement(deletePMCostTemp);
    }

    /**
     * Populate forecasting cost and budget data from PM to temp table @ owner
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public void populatePMCost() throws MXException, RemoteException {
        MboRemote owner = getOwner();
        String startWeekDay = owner.getString("STARTWEEKDAY");
        long SKDProjectId = owner.getLong("SKDPROJECTID");
        populatePMCost(startWeekDay, SKDProjectId);
    }

    /**
     * Populate forecasting cost and budget data from PM to temp table
     * 
     * @param startWeekDay
     * @param SKDProjectId
     * @throws MXException
     * @throws RemoteException
     */
    public void populatePMCost(String startWeekDay, long SKDProjectId) throws MXException, RemoteException {
        String project = SKDProjectId + "";
        // Each period is placed by newdate when it is present, otherwise by forecastdate.
        String yearDate = "to_char(coalesce(newdate, forecastdate),'YYYY')";
        String yearDateP = yearDate;
        String monthDate = "to_number(to_char(coalesce(newdate, forecastdate), 'MM'))";
        String monthDateP = monthDate;
        String weekDate = "to_char(coalesce(newdate, forecastdate), 'WW')";
        // With Oracle day number D, "01" moves the date by +(1-D), "07" moves it back D mod 7 days,
        // and any other value moves it back (D+5) mod 7 days. For D=4, that is 3, 4 and 2 days
        // earlier. With the default, a date whose D is 1 moves six days back.
        String startWeekDate = null;

        // 1 means Sunday
        if (startWeekDay.equalsIgnoreCase("01"))
            startWeekDate = "to_char(coalesce(newdate, forecastdate)+ (1-to_char(coalesce(newdate, forecastdate),'D')))";
        // 7 means Saturday
        else if (startWeekDay.equalsIgnoreCase("07"))
            startWeekDate = "to_char(coalesce(newdate, forecastdate)- mod(to_char(coalesce(newdate, forecastdate),'D'),7))";
        // 2 means Monday
        else
            startWeekDate = "to_char(coalesce(newdate, forecastdate)- mod(to_char(coalesce(newdate, forecastdate),'D')+5,7))";

        String primaryKey = getPrimaryKey(project, "pmforecastjpid");
        String cond1 = "'_WEEK_LAB'";
        String cond2 = "'_MONTH_LAB'";
        String cond3 = "'_YEAR_LAB'";

        // Codes 2 and 3 select the SQL Server and DB2 expressions. Any other value keeps the
        // expressions built above.
        int dbType = mxServer.getDBPlatform();
        // SQL_SERVER
        if (dbType == DBManager.DBSQLSERVER) {
            yearDate = "datepart(year, coalesce(newdate, forecastdate))";
            yearDateP = yearDate;
            monthDate = "datepart(month, coalesce(newdate, forecastdate))";
            monthDateP = monthDate;
            weekDate = "datepart(week, coalesce(newdate, forecastdate))";
            // Uses the same day arithmetic as the Oracle form, based on DATEPART(dw).
            if (startWeekDay.equalsIgnoreCase("01"))
                startWeekDate = "dateadd(dd, 1-(DATEPART(dw, coalesce(newdate, forecastdate))), coalesce(newdate, forecastdate))";
            else if (startWeekDay.equalsIgnoreCase("07"))
                startWeekDate = "dateadd(dd, -(DATEPART(dw, coalesce(newdate, forecastdate)) % 7), coalesce(newdate, forecastdate))";
            else
                startWeekDate = "dateadd(dd, -((DATEPART(dw, coalesce(newdate, forecastdate)) + 5) % 7), coalesce(newdate, forecastdate))";
        }
        // DB2
        else if (dbType == DBManager.DBDB2) {
            // On DB2, year and timeperiod are filled from char() forms, while the P variants stay
            // numeric for the period column.
            yearDate = "char(year(coalesce(newdate, forecastdate)))";
            yearDateP = "year(coalesce(newdate, forecastdate))";
            monthDate = "char(month(coalesce(newdate, forecastdate)))";
            monthDateP = "month(coalesce(newdate, forecastdate))";
            weekDate = "week(coalesce(newdate, forecastdate))";
            // Counts the days since a fixed anchor date, truncates that to whole weeks by integer
            // division, and adds it back. The result is the latest date on or before the row's
            // date that falls on the anchor's weekday. For example, 17 days past the anchor
            // becomes 14. The anchor (7, 6 or 1) sets the week start for "01", "07" and other
            // values.
            if (startWeekDay.equalsIgnoreCase("01"))
                startWeekDate = "(date(7) + (((days(coalesce(newdate, forecastdate)) - days(date(7)))/7)*7) days)";
            else if (startWeekDay.equalsIgnoreCase("07"))
                startWeekDate = "(date(6) + (((days(coalesce(newdate, forecastdate)) - days(date(6)))/7)*7) days)";
            else
                startWeekDate = "(date(1) + (((days(coalesce(newdate, forecastdate)) - days(date(1)))/7)*7) days)";
        }

        // Week PM forecasting cost insertion
        StringBuffer queryBufWeek = new StringBuffer();
        StringBuffer queryBufMonth = new StringBuffer();
        StringBuffer queryBufYear = new StringBuffer();

        String pmCommon1 = " insert into skdpmfocosttemp (skdprojectid, timeperiod, year, period, startweekdate, totallabhrs, totallabcost," + "totalmatcost, totaltoolcost, totalservcost, contentuid) ";
        String weekPMCost2 = " select skd.skdprojectid, skd.timeperiod, skd.year, skd.period, skd.startweekdate, sum(totallabhrs), sum(totallabcost), sum(totalmatcost), sum(totaltoolcost), sum(totalservcost), " + primaryKey + cond1 + " from ";
        // Week rows carry timeperiod '13', the week number as period, and a week start date. Month
        // rows use the month number itself as timeperiod, and year rows use '14'.
        // populateSKDPMCost splits on '13', and updateTimePeriod maps these codes through the
        // TIMEPERIOD synonyms.
        String weekPMCost3 = " (select :1 as skdprojectid, '13' as timeperiod, " + yearDate + " as year, " + weekDate + " as period, " + startWeekDate + " as startweekdate, ";
        String pmCommon4 = " totallabhrs, totallabcost,totalmatcost, totaltoolcost, totalservcost, pmforecastjpid ";
        String pmCommon5 = " from pmforecastjp pmfjp, pmforecast pf, pmancestor pma where pmfjp.pmnum = pma.pmnum and pmfjp.siteid = pma.siteid and pmfjp.pmnum in ";
        String pmCommon6 = " (select pmnum from pm p, skdactivity s where s.objectname = 'PM' and skdprojectid=:1 and s.objectid = p.pmuid) and ((pf.pmnum = pmfjp.pmnum and pf.siteid = pmfjp.siteid and pf.forecastseqno = pmfjp.forecastseqno) ";
        // A forecast row matches either on the PM itself or, through pmancestor at hierarchylevels
        // 1, on that ancestor's forecast with the same forecastseqno.
        pmCommon6 += " or (pma.ancestor = pf.pmnum and pma.siteid = pf.siteid and pma.hierarchylevels = 1 and pma.pmnum = pmfjp.pmnum and pma.siteid = pmfjp.siteid and pf.forecastseqno = pmfjp.forecastseqno)) ";

        String pmCommon7 = " ) skd ";
        String groupBy8 = " group by skd.skdprojectid, skd.timeperiod, skd.year, skd.period, skd.startweekdate";
        String orderBy9 = " order by skd.year, skd.period";

        queryBufWeek.append(pmCommon1);
        queryBufWeek.append(weekPMCost2);
        queryBufWeek.append(weekPMCost3);
        queryBufWeek.append(pmCommon4);
        queryBufWeek.append(pmCommon5);
        queryBufWeek.append(pmCommon6);
        queryBufWeek.append(pmCommon7);
        queryBufWeek.append(groupBy8);
        queryBufWeek.append(orderBy9);

        SqlFormat sqf = new SqlFormat(queryBufWeek.toString());
        // :1 appears twice, once as the skdprojectid column and once in the skdactivity filter,
        // and both take this value.
        sqf.setLong(1, SKDProjectId);
        System.out.println("PMFORECASTCOST week CALCULATE SQL: " + sqf.format());
        executeStatement(sqf.format());

        // Month PM forecasting cost insertion
        pmCommon1 = " insert into skdpmfocosttemp (skdprojectid, timeperiod, year, period, totallabhrs, totallabcost," + "totalmatcost, totaltoolcost, totalservcost, contentuid) ";
        String monthPMCost2 = " select skd.skdprojectid, skd.timeperiod, skd.year, skd.period, sum(totallabhrs), sum(totallabcost), sum(totalmatcost), sum(totaltoolcost), sum(totalservcost), " + primaryKey + cond2 + " from ";
        String monthPMCost3 = " (select :1 as skdprojectid, " + monthDate + " as timeperiod, " + yearDate + " as year, " + monthDateP + " as period, ";

        groupBy8 = " group by skd.skdprojectid, skd.timeperiod, skd.year, skd.period";

        queryBufMonth.append(pmCommon1);
        queryBufMonth.append(monthPMCost2);
        queryBufMonth.append(monthPMCost3);
        queryBufMonth.append(pmCommon4);
        queryBufMonth.append(pmCommon5);
        queryBufMonth.append(pmCommon6);
        queryBufMonth.append(pmCommon7);
        queryBufMonth.append(groupBy8);
        queryBufMonth.append(orderBy9);

        sqf = new SqlFormat(queryBufMonth.toString());
        sqf.setLong(1, SKDProjectId);
        System.out.println("PMFORECASTCOST month CALCULATE SQL: " + sqf.format());
        executeStatement(sqf.format());

        // Year PM forecasting cost insertion
        pmCommon1 = " insert into skdpmfocosttemp (skdprojectid, timeperiod, year, period, totallabhrs, totallabcost," + "totalmatcost, totaltoolcost, totalservcost, contentuid) ";
        String yearPMCost2 = " select skd.skdprojectid, skd.timeperiod, skd.year, skd.period, sum(totallabhrs), sum(totallabcost), sum(totalmatcost), sum(totaltoolcost), sum(totalservcost), " + primaryKey + cond3 + " from ";
        String yearPMCost3 = " (select :1 as skdprojectid, '14' as timeperiod, " + yearDate + " as year, " + yearDateP + " as period, ";

        groupBy8 = " group by skd.skdprojectid, skd.timeperiod, skd.year, skd.period";

        queryBufYear.append(pmCommon1);
        queryBufYear.append(yearPMCost2);
        queryBufYear.append(yearPMCost3);
        queryBufYear.append(pmCommon4);
        queryBufYear.append(pmCommon5);
        queryBufYear.append(pmCommon6);
        queryBufYear.append(pmCommon7);
        queryBufYear.append(groupBy8);
        queryBufYear.append(orderBy9);

        sqf = new SqlFormat(queryBufYear.toString());
        sqf.setLong(1, SKDProjectId);
        System.out.println("PMFORECASTCOST year CALCULATE SQL: " + sqf.format());
        executeStatement(sqf.format());

    }

    /**
     * Normalize PM forecasting cost values in temp table @ owner
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public void updateSKDPMFOCostTemp() throws MXException, RemoteException {
        MboRemote owner = getOwner();
        long SKDProjectId = owner.getLong("SKDPROJECTID");
        updateSKDPMFOCostTemp(SKDProjectId);
    }

    /**
     * Normalize PM forecasting cost values in temp table
     * 
     * @param SKDProjectId
     * @throws MXException
     * @throws RemoteException
     */

    public void updateSKDPMFOCostTemp(long SKDProjectId) throws MXException, RemoteException {

        // A sum() over a group whose values are all null gives null. Setting it to 0 lets the
        // addition in the delete below and in updateTotalCost produce a number.
        String updateNullFields = "update skdpmfocosttemp set totallabhrs=0 where totallabhrs is null and skdprojectid=" + SKDProjectId;
        executeStatement(updateNullFields);
        updateNullFields = "update skdpmfocosttemp set totallabcost=0 where totallabcost is null and skdprojectid=" + SKDProjectId;
        executeStatement(updateNullFields);
        updateNullFields = "update skdpmfocosttemp set totalmatcost=0 where totalmatcost is null and skdprojectid=" + SKDProjectId;
        executeStatement(updateNullFields);
        updateNullFields = "update skdpmfocosttemp set totaltoolcost=0 where totaltoolcost is null and skdprojectid=" + SKDProjectId;
        executeStatement(updateNullFields);
        updateNullFields = "update skdpmfocosttemp set totalservcost=0 where totalservcost is null and skdprojectid=" + SKDProjectId;
        executeStatement(updateNullFields);

        // SQL_SERVER
        if (mxServer.getDBPlatform() == DBManager.DBSQLSERVER) {
            // dateadd keeps the time of day of the source date. The cast drops it so that rows
            // with the same week start group together in populateSKDPMCost.
            updateNullFields = "update skdpmfocosttemp set startweekdate = cast(startweekdate as date) where skdprojectid=" + SKDProjectId;
            executeStatement(updateNullFields);
        }
        // This must run after the null replacements, because a null in any of the five columns
        // would make the sum null and the row would survive. Rows whose five values add up to zero
        // carry no cost and are removed.
        updateNullFields = "delete from skdpmfocosttemp where totallabhrs+totallabcost+totalmatcost+totaltoolcost+totalservcost = 0 and skdprojectid=" + SKDProjectId;
        executeStatement(updateNullFields);
    }

    /**
     * Check whether the temp table is empty @ owner
     * 
     * @return
     * @throws MXException
     * @throws RemoteException
     */
    public boolean isSKDPMTempEmpty() throws MXException, RemoteException {
        MboRemote owner = getOwner();
        long SKDProjectId = owner.getLong("SKDPROJECTID");
        return isSKDPMTempEmpty(SKDProjectId);
    }

    /**
     * Check whether the temp table is empty
     * 
     * @param SKDProjectId
     * @return
     * @throws MXException
     * @throws RemoteException
     */

    public boolean isSKDPMTempEmpty(long SKDProjectId) throws MXException, RemoteException {

        String selectCostTemp = "select * from skdpmfocosttemp where skdprojectid=" + SKDProjectId + " order by year, timeperiod, period";

        ResultSet temprs;
        try {
            Statement stmt1 = connection.createStatement();
            temprs = stmt1.executeQuery(selectCostTemp);
            // Only the first row is read, because the question is just whether any row exists.
            if (!temprs.next()) {
                temprs.close();
                stmt1.close();
                return true;
            }
            stmt1.close();
            stmt1 = null;

            temprs.close();

        } catch (Exception ex) {
            try {
                if (connection != null)
                    connection.rollback();
            } catch (Exception e) {
            }
            // Any SQL error rolls back the shared connection before the SchedulerException is
            // thrown.
            throw new SchedulerException("failedtopopulateactivities", ex);
        }

        return false;
    }

    /**
     * Populate PM forecasting cost with budget to schedule activities @ owner
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public void populateSKDPMCost() throws MXException, RemoteException {
        MboRemote owner = getOwner();
        long SKDProjectId = owner.getLong("SKDPROJECTID");
        populateSKDPMCost(SKDProjectId);
    }

    /**
     * Populate PM forecasting cost with budget to schedule activities
     * 
     * @param SKDProjectId
     * @throws MXException
     * @throws RemoteException
     */
    public void populateSKDPMCost(long SKDProjectId) throws MXException, RemoteException {

    	// monthly and yearly cost
        String insertCost = new StringBuilder()

        .append("insert into skdpmfocost (skdprojectid, timeperiod, year, period, startweekdate, totallabhrs, totallabcost,")
        .append("totalmatcost, totaltoolcost, totalservcost,  contentuid) select skd.skdprojectid, skd.timeperiod, skd.year, skd.period, skd.startweekdate, sum(totallabhrs), sum(totallabcost), sum(totalmatcost), ")
        .append(" sum(totaltoolcost), sum(totalservcost),   max(contentuid) from  ")
        .append("(select skdprojectid, timeperiod, year, period, startweekdate, totallabhrs, totallabcost, totalmatcost, ")
        .append(" totaltoolcost, totalservcost,  contentuid  from skdpmfocosttemp where timeperiod !='13' and skdprojectid=")
        .append(SKDProjectId)
        .append(") skd ")
        .append(" group by skd.skdprojectid, skd.timeperiod, skd.year, skd.period, skd.startweekdate ")
        .append(" order by skd.year, skd.timeperiod, skd.period").toString();
        System.out.println("PMFORECASTCOST week insertCost SQL1: " + insertCost);
        // Month and year rows (everything except '13') are regrouped on their keys, and max()
        // keeps one contentuid per group.
        executeStatement(insertCost);

        // weekly cost
        insertCost = new StringBuilder()
        .append("insert into skdpmfocost (skdprojectid, timeperiod, year, startweekdate, totallabhrs, totallabcost,")
        .append("totalmatcost, totaltoolcost, totalservcost,  contentuid) select skd.skdprojectid, skd.timeperiod, skd.year, skd.startweekdate, sum(totallabhrs), sum(totallabcost), sum(totalmatcost), ")
        .append(" sum(totaltoolcost), sum(totalservcost),   max(contentuid) from  ")
        .append("(select skdprojectid, timeperiod, year, startweekdate,  totallabhrs, totallabcost, totalmatcost,")
        .append(" totaltoolcost, totalservcost,  contentuid  from skdpmfocosttemp where timeperiod ='13' and skdprojectid=")
        .append(SKDProjectId)
        .append(") skd ")
        .append(" group by skd.skdprojectid, skd.timeperiod, skd.year, skd.startweekdate ")
        .append(" order by skd.year, skd.timeperiod").toString();
        System.out.println("PMFORECASTCOST week insertCost SQL 2: " + insertCost);
        // Week rows are regrouped by start date rather than week number. Temp rows with different
        // week numbers but the same start date in the same year merge into one row. period stays
        // null for weekly rows.
        executeStatement(insertCost);
    }

    /**
     * Summarize total cost and update field values @ owner
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public void updateTotalCost() throws MXException, RemoteException {
        MboRemote owner = getOwner();
        long SKDProjectId = owner.getLong("SKDPROJECTID");
        updateTotalCost(SKDProjectId);
    }

    /**
     * Summarize total cost and update field values
     * 
     * @param SKDProjectId
     * @throws MXException
     * @throws RemoteException
     */
    public void updateTotalCost(long SKDProjectId) throws MXException, RemoteException {
        int dbType = mxServer.getDBPlatform();
        String dateStr = "sysdate";
        if (dbType == DBManager.DBSQLSERVER) {
            dateStr = "getdate()";
        } else if (dbType == DBManager.DBDB2) {
            dateStr = "current timestamp";
        }

        // totalcost adds only the four cost columns, not labor hours. It depends on the nulls
        // having been replaced in the temp table. createdate uses the platform's current-time
        // function.
        String updateCost = "update skdpmfocost set totalcost=totallabcost+totalmatcost+totaltoolcost+totalservcost , " + "createdate=" + dateStr + " where skdprojectid=" + SKDProjectId;
        executeStatement(updateCost);
    }

    /**
     * Replace timeperiod values matching a default TIMEPERIOD synonym maxvalue with that synonym's value @ owner
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public void updateTimePeriod() throws MXException, RemoteException {
        MboRemote owner = getOwner();
        long SKDProjectId = owner.getLong("SKDPROJECTID");
        updateTimePeriod(SKDProjectId);
    }

    /**
     * Replace timeperiod values matching a default TIMEPERIOD synonym maxvalue with that synonym's value
     * 
     * @param SKDProjectId
     * @throws MXException
     * @throws RemoteException
     */
    public void updateTimePeriod(long SKDProjectId) throws MXException, RemoteException {
        String selectSyn = "select maxvalue from synonymdomain where domainid='TIMEPERIOD' and defaults=1";
        ResultSet synrs = null;
        try {
            Statement stmt9 = connection.createStatement();
            Statement stmt10 = connection.createStatement();
            // :1 appears twice and both are bound to the same maxvalue. Only rows whose code
            // equals that maxvalue take the default synonym's value, and codes without a default
            // synonym keep their computed value. All updates are committed once after the loop.
            String updateSKD = "update skdpmfocost set timeperiod=(select value from synonymdomain " + " where domainid='TIMEPERIOD' and maxvalue=:1 and defaults=1)" + " where timeperiod=:1 and skdprojectid=" + SKDProjectId;
            synrs = stmt9.executeQuery(selectSyn);
            while (synrs.next()) {
                SqlFormat sqf = new SqlFormat(updateSKD);
                sqf.setObject(1, "SYNONYMDOMAIN", "MAXVALUE", synrs.getString("MAXVALUE"));
                stmt10.executeUpdate(sqf.format());
            }
            stmt9.close();
            stmt9 = null;
            stmt10.close();
            stmt10 = null;
            synrs.close();
            connection.commit();

        } catch (Exception ex) {
            try {
                if (connection != null)
                    connection.rollback();
            } catch (Exception e) {
            }
            deleteSKDPMFOCostTemp();
            throw new SchedulerException("failedtopopulateactivities", ex);
        }

    }

    /**
     * This method executes a given sql statement
     * 
     * @param sqlStatement
     * @throws MXException
     * @throws RemoteException
     */
    public void executeStatement(String sqlStatement) throws MXException, RemoteException {
        try {
            // Each statement is committed on its own, so steps of populate that already ran stay
            // committed if a later one fails. The rollback undoes only the failing statement. The
            // temp rows removed afterwards belong to the owner's project, not to the ID in the
            // failing SQL.
            Statement stmt = connection.createStatement();
            stmt.executeUpdate(sqlStatement);

            stmt.close();
            stmt = null;
            connection.commit();

        } catch (Exception ex) {
            try {
                if (connection != null)
                    connection.rollback();
            } catch (Exception e) {
            }
            try {
                PreparedStatement cleanup = connection.prepareStatement("delete from skdpmfocosttemp where skdprojectid=?");
                cleanup.setLong(1, getOwner().getLong("SKDPROJECTID"));
                cleanup.executeUpdate();
                cleanup.close();
                connection.commit();
            } catch (Exception e) {
            }
            throw new SchedulerException("failedtopopulateactivities", ex);
        }
    }

    /**
     * Combine two columns to generate new primary key
     * 
     * @param project
     * @param tableID
     * @return
     * @throws MXException
     * @throws RemoteException
     */
    public String getPrimaryKey(String project, String tableID) throws MXException, RemoteException {
        int dbType = mxServer.getDBPlatform();
        // Builds the start of the contentuid expression: the project ID text, then the highest
        // pmforecastjpid in the group, and the caller appends a quoted suffix. For example,
        // project 1001 with a group max of 57 and suffix '_WEEK_LAB' gives '100157_WEEK_LAB' on
        // Oracle. The suffix keeps week, month and year keys apart when their groups share the
        // same max id.
        String primaryKey = project + "||to_char(max(" + tableID + "))||";
        if (dbType == DBManager.DBSQLSERVER) {
            // SQL Server concatenates with + and needs explicit varchar casts. DB2 wraps each
            // char() in strip() so no blanks enter the key.
            primaryKey = "cast(" + project + " as varchar(20))+cast(max(" + tableID + ") as varchar(20))+";
        } else if (dbType == DBManager.DBDB2) {
            primaryKey = "strip(char(" + project + "))||strip(char(max(" + tableID + ")))||";
        }
        return primaryKey;
    }

}
