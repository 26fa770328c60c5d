/*
 * Represents a labor record and works out its scheduling availability. Deletion is refused while
 * active job plans, open assignments, attendance, work plans, labor transactions or an inventory
 * location still refer to the labor; otherwise child sets are deleted with it. setWorkHrs walks
 * seven days of the person's work periods, measures assignment and crew hours against each, and
 * fills day1..day7, eligibleHours and serverDateColumn; calculateAvailabilityData calls it and
 * then reads those results. Time conversion helpers move times between server and client clocks,
 * and the location methods read and write the first related lbslocation row.
 */
package psdi.app.labor;

import com.ibm.tivoli.maximo.amcrew.app.AMCrew;
import com.ibm.tivoli.maximo.map.LBSLocationRemote;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import psdi.app.common.AvailCalc;
import psdi.app.common.DateUtility;
import psdi.app.jobplan.JobLaborRemote;
import psdi.app.jobplan.JobPlanRemote;
import psdi.app.person.PersonRemote;
import psdi.app.signature.SiteAuth;
import psdi.app.workorder.AssignmentRemote;
import psdi.app.workorder.WPLaborRemote;
import psdi.mbo.LinkedMboRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXMath;

public class Labor extends StatefulMbo implements LaborRemote, LinkedMboRemote {

    /**
     * Work-period hours for the seven days last computed by setWorkHrs, index 0 being the first
     * day; a day without a work period keeps 0 because the array is replaced at the start of each
     * run.
     */
    private double[] eligibleHours  = new double[7];

    public Labor(MboSet ms) throws MXException, RemoteException {
        super(ms);
    }

    public void init() throws MXException {
        super.init();
        // Marks the hour counters, status and organization read-only on every labor object; in
        // this class the counters are then set only by add and zeroYTD.
        String fields[] =
            {
                "ReportedHrs",
                "YtdOtHrs",
                "Status",
                "OrgID"
            };
        setFieldFlag(fields, READONLY, true);
    }
    
    /**
     * Refuses deletion by throwing on the first reference found, in this order: active job plans
     * naming the labor code or the person as supervisor, job labor lines on active job plans,
     * assignments and work plan labor on non-history work orders, any attendance row, labor
     * transactions against non-history work orders, and an inventory location for which this is
     * the last labor. Each lookup reads only row 0, so one match is enough.
     */
    public void canDelete()
    throws MXException, RemoteException
    {
        // ACTIVE is expanded to all its external synonyms, so a job plan in any status mapped to
        // ACTIVE blocks deletion; the supervisor bind takes the person ID, not the labor code.
        SqlFormat jpSql = new SqlFormat(getUserInfo(),
        "(laborcode = :1 or supervisor=:2) and status in (" +
        getTranslator().toExternalList("JOBPLANSTATUS",
        "ACTIVE",
        this) +
        ") and orgid=:3");
        jpSql.setObject(1, "JOBPLAN", "LABORCODE", getString("laborcode"));
        jpSql.setObject(2, "JOBPLAN", "SUPERVISOR", getString("personid"));
        jpSql.setObject(3, "JOBPLAN", "ORGID", getString("orgid"));
        JobPlanRemote jobPlan = (JobPlanRemote)getMboSet(
            "$JOBPLANLOOKUP", "JOBPLAN", jpSql.format()).getMbo(0);
        if(jobPlan != null) {
            throw new MXApplicationException("labor", "jobplandelete");
        }
        SqlFormat jobLaborSql = new SqlFormat(getUserInfo(), "laborcode = :1 and jpnum in (select jpnum from jobplan where status in (" +
                                              getTranslator().toExternalList("JOBPLANSTATUS",
                                                                             "ACTIVE",
                                                                             this) +
                                              ")) and orgid=:2");
        jobLaborSql.setObject(1, "JOBLABOR", "LABORCODE", getString("laborcode"));
        jobLaborSql.setObject(2, "JOBLABOR", "ORGID", getString("orgid"));
        JobLaborRemote jobLabor = (JobLaborRemote)getMboSet(
            "$JOBLABORLOOKUP", "JOBLABOR", jobLaborSql.format()).getMbo(0);
            if(jobLabor != null) {
            throw new MXApplicationException("labor", "jobplandelete");
        }
        // Binding historyflag to :NO limits the check to work orders not flagged as history.
        SqlFormat assignpSql = new SqlFormat(getUserInfo(), "laborcode = :1 and wonum in (select wonum from workorder where " +
                                             "historyflag=:NO) and orgid=:2");
        assignpSql.setObject(1, "ASSIGNMENT", "LABORCODE",
                             getString("laborcode"));
        assignpSql.setObject(2, "ASSIGNMENT", "ORGID", getString("orgid"));

        AssignmentRemote assign = (AssignmentRemote) getMboSet(
            "$ASSIGNMNTLOOKUP", "ASSIGNMENT", assignpSql.format()).getMbo(0);
        if(assign != null) {
            throw new MXApplicationException("labor", "assignmentdelete");
        }
        // Unlike the other checks this one has no organization or history filter, so any
        // attendance row for the labor code blocks deletion.
        SqlFormat attSql = new SqlFormat(getUserInfo(), "laborcode = :1");
        attSql.setObject(1, "ATTENDANCE", "laborcode", getString("laborcode"));
        AttendanceRemote attendance = (AttendanceRemote)getMboSet(
            "$ATTENDANCELOOKUP", "ATTENDANCE", attSql.format()).getMbo(0);
        if(attendance != null) {
            throw new MXApplicationException("labor", "attendancedelete");
        }

        SqlFormat wplSql = new SqlFormat(getUserInfo(), "laborcode=:1 and wonum in (select wonum from workorder where historyflag=:NO and workorder.wonum=wplabor.wonum and workorder.siteid=wplabor.siteid) and orgid=:2");
        wplSql.setObject(1, "WPLABOR", "LABORCODE", getString("laborcode"));
        wplSql.setObject(2, "WPLABOR", "ORGID", getString("orgid"));

        WPLaborRemote wpLabor = (WPLaborRemote)getMboSet(
            "$WPLABORLOOKUP", "WPLABOR", wplSql.format()).getMbo(0);
        if(wpLabor != null) {
            throw new MXApplicationException("labor", "workplandelete");
        }

        // Transactions count only when their refwo is a work order not flagged as history.
        SqlFormat ltSql = new SqlFormat(this, "laborcode=:1 and refwo in (select wonum from workorder where historyflag=:NO) and orgid=:2");
        ltSql.setObject(1, "LABTRANS", "LABORCODE", getString("laborcode"));
        ltSql.setObject(2, "LABTRANS", "ORGID", getString("orgid"));
        
        LabTransRemote labTrans = (LabTransRemote)getMboSet("$LABTRANS", "LABTRANS", ltSql.format()).getMbo(0);
        if(labTrans != null) {
            throw new MXApplicationException("labor", "labtransdelete");
        }
        // A labor holding an inventory location may be deleted only while another labor shares
        // that location: with inventory at the location and a labor count of 1 (this record alone)
        // the access error is thrown; with two labor on the location the count is 2 and deletion
        // goes ahead.
        if (!isNull("labinventoryloc")){
        	MboSetRemote invLocSet = getMboSet("$INVLOCLABOR","INVENTORY","location=:labinventoryloc and siteid=:labinventorysite and orgid=:orgid");
        	MboSetRemote set = getMboSet("$LABOR","LABOR","labinventoryloc=:labinventoryloc and labinventorysite=:labinventorysite and orgid=:orgid");
        	if (invLocSet != null && !invLocSet.isEmpty() && set.count() <= 1){
        		Object params[] = { getString("laborcode") };
        		throw new MXAccessException("labor", "laborexistininventory", params); 
        	}
        }
    }

    public void delete(long accessModifier) throws MXException,
                                                   RemoteException {

        // The labor is marked first; its status history, qualifications, qualification status,
        // certification history, craft rates and work zones are then removed through their
        // relationships, all with NOACCESSCHECK.
        super.delete(accessModifier);
        MboSetRemote laborStatusSet = getMboSet("LaborStatus");
        laborStatusSet.deleteAll(NOACCESSCHECK);

        MboSetRemote laborQualSet = getMboSet("LABORQUAL");
        laborQualSet.deleteAll(NOACCESSCHECK);

        MboSetRemote laborQualStatusSet = getMboSet("LABORQUALSTATUS");
        laborQualStatusSet.deleteAll(NOACCESSCHECK);

        MboSetRemote laborCertHistSet = getMboSet("LABORCERTHIST");
        laborCertHistSet.deleteAll(NOACCESSCHECK);
        MboSetRemote lcrSet = getMboSet("LABORCRAFTRATE");
        lcrSet.deleteAll(NOACCESSCHECK);
        MboSetRemote laborWorkZoneSet = getMboSet("LABORWORKZONE");
        laborWorkZoneSet.deleteAll(NOACCESSCHECK);

        // Authorizations are found by an explicit laborcode and orgid where clause rather than a
        // relationship, and deleted the same way.
        SqlFormat sqf = new SqlFormat("laborcode=:1 and orgid=:2");
        sqf.setObject(1, "LABORAUTH", "LABORCODE", getString("laborcode"));
        sqf.setObject(2, "LABORAUTH", "ORGID", getString("orgid"));
        MboSetRemote labAuth = getMboSet("$LABORAUTH", "LABORAUTH", sqf.format());
        labAuth.deleteAll(NOACCESSCHECK);

    }


    /**
     * Fill mbo data with defaults and init status
     */
    public void add() throws MXException, RemoteException {
        // Status takes the default external value of the internal ACTIVE status, and both hour
        // counters start at 0 so a new record never begins with null hours.
        setValue("status",
                 getTranslator().toExternalDefaultValue("laborstatus",
                                                        "ACTIVE", this), 11L);
        setValue("reportedhrs", 0.0D, 11L);
        setValue("ytdothrs", 0.0D, 11L);
    } // add

    /*
     Only one labor record is allowed per person within an organization.
     */
     public void appValidate() throws MXException, RemoteException
     {
         // For a new record any existing labor with the same person and organization is a
         // duplicate; for an existing record one match is allowed, as the query may find that
         // record itself, and two or more mean a duplicate.
         super.appValidate();
         MboSetRemote laborSet = getMboSet("$LABOR", "LABOR", "personid=:personid and orgid=:orgid");
         if (toBeAdded())
         {
            if (!laborSet.isEmpty())
            {
                Object params[] = { getString("personid") };
                throw new MXApplicationException("labor", "PersonAlreadyExists", params);
            }
         }
         else
         {       // to be updated
            if(laborSet.count() > 1)
            {
                Object params[] = { getString("personid") };
                throw new MXApplicationException("labor", "PersonAlreadyExists", params);
            }
         }
     }

    /**
     * Duplicates the labor, along with its doclinks, craft rates and qualifications.
     */
    public MboRemote duplicate() throws MXException, RemoteException {

        // The copy leaves out, through skipCopyField, the labor code, person ID, the reported,
        // overtime and refused-hour counters and the crew, so the duplicate needs its own code and
        // person and does not carry the source's counters; doclinks, craft rates and
        // qualifications are then copied into the new record's related sets.
        MboRemote newLaborMbo = this.copy();
        MboSetRemote myDoclinksSetRemote = getMboSet("DOCLINKS");
        myDoclinksSetRemote.copy(newLaborMbo.getMboSet("DOCLINKS"));
        
        MboSetRemote lcrSet = getMboSet("LABORCRAFTRATE");
        lcrSet.copy(newLaborMbo.getMboSet("LABORCRAFTRATE"));
        
        MboSetRemote laborQualSet = getMboSet("LABORQUAL");
        laborQualSet.copy(newLaborMbo.getMboSet("LABORQUAL"));
        return (newLaborMbo);
    } // end duplicate


    // don't copy this set of fields from the "as" labor to the "from" labor
    // during the duplicate.
    protected boolean skipCopyField(MboValueInfo mvi) throws RemoteException, MXException {

        // don't duplicate the ReportedHrs or YTD fields.
        if (mvi.getName().equals("LABORCODE") ||
            mvi.getName().equals("REPORTEDHRS") ||
            mvi.getName().equals("YTDOTHRS") ||
            mvi.getName().equals("YTDHRSREFUSED") ||
            mvi.getName().equals("PERSONID") ||
            mvi.getName().equals("AMCREW"))
            return (true);
        else
            return (false);
    }

    public void generateAutoKey() throws MXException, RemoteException {
        // Auto-numbering the labor code is allowed only while the record is still to be added; on
        // an existing record the access error carries the object name.
        if (toBeAdded()) {
            getMboValue("laborcode").autoKey();
        } else {
            Object[] param = {
                getName()
            };
            throw new MXAccessException("access", "CantGenAutoKey", param);
        }
    } // generateAutoKey

    /**
     * zeroYTD - resets the selected year-to-date hour counters to zero.
     */
    public void zeroYTD(boolean bReported,
                        boolean bOvertime,
                        boolean bOTRefused) throws MXException,
        RemoteException {

        // Each true flag sets one counter to 0: bReported reportedhrs, bOvertime ytdothrs,
        // bOTRefused ytdhrsrefused. Whichever branches run, the end state is that every counter
        // whose flag is true is 0 and the others are untouched; for example (false, true, true)
        // zeroes ytdothrs and ytdhrsrefused and leaves reportedhrs. All false returns at once with
        // nothing written.
        if (!(bReported || bOvertime || bOTRefused))
            return;
        if (bReported)
            setValue("reportedhrs", 0.0D, 11L);
        if (bOvertime) {
            if (bReported) {
                setValue("reportedhrs", 0.0D, 11L);
                setValue("ytdothrs", 0.0D, 11L);
            } else {
                setValue("ytdothrs", 0.0D, 11L);
            }
        }
        if (bOTRefused) {
            if (bReported && !bOvertime) {
                setValue("reportedhrs", 0.0D, 11L);
                setValue("ytdhrsrefused", 0.0D, 11L);
            } else if (bReported && bOvertime) {
                setValue("reportedhrs", 0.0D, 11L);
                setValue("ytdothrs", 0.0D, 11L);
                setValue("ytdhrsrefused", 0.0D, 11L);
            } else if (!bReported && bOvertime) {
                setValue("ytdothrs", 0.0D, 11L);
                setValue("ytdhrsrefused", 0.0D, 11L);
            } else {
                setValue("ytdhrsrefused", 0.0D, 11L);
            }
        }
    }

    public void associateLoc(String loc) throws MXException, RemoteException {

        // An empty string leaves the current location unchanged; loc must not be null, since
        // equals is called on it.
        if (!loc.equals(""))
            this.setValue("labinventoryloc",loc,11L);

    }

    /**
     * Used to return SiteAuth mbo associated with this LABOR.
     */
    public SiteAuth getSiteUserForLabor() throws MXException, RemoteException {

        // The labor code is bound as a LABOR column and the work site as a SITE column for typing,
        // then the first SITEUSER row matching both is returned, or null when the labor has no
        // user at its work site.
        SqlFormat usrSql = new SqlFormat(getUserInfo(),
                "laborcode= :1 and siteid = :2");
        usrSql.setObject(1, "LABOR", "LABORCODE", getString("laborcode"));
        usrSql.setObject(2, "SITE", "SITEID", getString("worksite"));

        MboSetRemote usr = getMboSet("$USERGROUP",
                                     "SITEUSER", usrSql.format());
        return (SiteAuth) usr.getMbo(0);
    }

    /**
     * Returns the username for the labor.
     */
    public String getUserNameForLabor() throws MXException, RemoteException {
        // Null when no site user matches, otherwise that user's username.
        SiteAuth su = getSiteUserForLabor();
        return (su == null ? null : su.getString("username"));
    }


    /**
     * Returns LaborStatus, list of status for this mbo
     */
    protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
        // return the status history mboset.
        return getMboSet("LaborStatus");

    }

    /**
     * Returns the StatusHandler.
     */
    protected StatusHandler getStatusHandler(){
        // A new handler bound to this labor is built on each call.
        return new LaborStatusHandler(this);

    }


    /**
     * Return the LABORSTATUS list name.
     */
    public String getStatusListName() {
        return "LABORSTATUS";
    }

    // overload to send success message on status change.
    public void changeStatus(String newStatus, Date asOfDate, String memo) throws MXException, RemoteException {
        // On success a StatusChangeSuccess warning naming the labor code is queued on the set. A
        // samestatus error from the parent becomes a samestatuslabor warning, so choosing the
        // current status is not a failure; every other error is rethrown unchanged. With
        // bidirectional text enabled the code is wrapped for display before it goes into either
        // message.
        try {
            super.changeStatus(newStatus, asOfDate, memo);
            // send success message
            Object[] param = { getString("laborcode") };
            if (BidiUtils.isBidiEnabled()) {
                param[0] = BidiUtils.buildAndPush(getMboSetInfo(), "laborcode", (String)param[0],getUserInfo().getLangCode());
            }
            getThisMboSet().addWarning(new MXApplicationException("labor", "StatusChangeSuccess", param));
        } catch (MXException ex) {
            // send a success or failure message depending on the exception
            Object[] param = { getString("laborcode") };
            if (BidiUtils.isBidiEnabled()) {
                param[0] = BidiUtils.buildAndPush(getMboSetInfo(), "laborcode", (String)param[0],getUserInfo().getLangCode());
            }
            if (ex.getErrorKey().equalsIgnoreCase("samestatus"))
                getThisMboSet().addWarning(new MXApplicationException("labor", "samestatuslabor", param));
            else
                throw ex;
        }

    }

    /**
     * Per-day start times in server time, index 0 for the first day, written by setWorkHrs: the
     * earliest free time in that day's work period, the period end for a period already over
     * today, or null for a day with no work period. setServerDateColumn stores the caller's array
     * itself.
     */
    public Date[] serverDateColumn = new Date[7];
    public Date[] getServerDateColumn() throws MXException,
                RemoteException {
            return serverDateColumn;
    }
    public void setServerDateColumn(Date[] newServerDateColumn) throws MXException,
                RemoteException {
            serverDateColumn = newServerDateColumn;
    }

    public boolean AMGridCreated=false;
    /**
     * Set availability hrs for next 7 days for scheduler.
     */
    public void setWorkHrs(Date DayOneClientDate) throws MXException,RemoteException {
          // Same as setWorkHrs with isCreateAMGrid false.
          setWorkHrs(DayOneClientDate, false);
    }

    /**
     * For each of seven days from DayOneClientDate, builds the person's composite work period,
     * converts its bounds to server time, collects that day's assigned or started assignments and
     * crew hours, and writes the day's available hours into day1..day7. Work periods are in client
     * time; assignments and the current time are in server time. Afterwards percentalloc holds the
     * share of eligible hours taken by assignments over the seven days.
     */
    public void setWorkHrs(Date DayOneClientDate, boolean isCreateAMGrid)
    throws MXException, RemoteException
    {
        double eligibleHours = 0;
        double assignedHours = 0;
        double availableHours = 0;
        double calculatedHours = 0;
        // A fresh array on each run, so days skipped for lack of a work period read 0 rather than
        // a value from an earlier run.
        this.eligibleHours = new double[7];
        double totalEligibleHours = 0;
        double totalAssignedHours = 0;
        AvailCalc availCalc = new AvailCalc( ) ;
        // Availability comes from the person behind the labor, read as the first row of the Person
        // relationship.
        PersonRemote personMbo = (PersonRemote)getMboSet("Person").getMbo(0);
        String orgID=getString("orgid") ;
        GregorianCalendar DayNClientDateCal=new GregorianCalendar( );
        DayNClientDateCal.setTime( DayOneClientDate ) ;
        GregorianCalendar nextServerAssignStartCal=new GregorianCalendar( );
        GregorianCalendar scratchCal=new GregorianCalendar( ) ;

        /* Work periods are in the user's (client) time zone while assignments
         * are stored in server time, so date times are converted between the two.
         */
        Date currentServerDateTime=MXServer.getMXServer().getDate( ) ;
        // The current time in client terms, and its date part, decide whether a work period falls
        // today and whether it has begun or ended.
        Date currentClientDateTime=getClientDTFromServerDT( currentServerDateTime, scratchCal );
        Date currentClientDate = MXFormat.getDateOnly( currentClientDateTime ) ;
        // load each days working hours, etc into correct day record
        for (int jj = 1; jj <= 7; jj++)
        {
            String workDay ="day"+jj;
            availableHours = 0;

            // get the working time for jj days
            Date DayNClientDate = DayNClientDateCal.getTime();
            // availCalc merges the person's availability records for the day into one composite
            // work period, or returns null when the person does not work that day.
            List<MboRemote> modvailmbos = personMbo.getAvailableMboList(DayNClientDate, orgID,  availCalc );
            MboRemote WorkTimeMbo = availCalc.getCompositeWP(modvailmbos, DayNClientDate, personMbo, orgID, isCreateAMGrid);

            if(WorkTimeMbo == null)
            {
                // No work period: the day value and its start time become null, and the day counts
                // toward neither total.
                setValueNull(workDay, 11L);
                serverDateColumn[jj - 1] = null;
                //getting a new work time record by adding a day
                DayNClientDateCal.add( Calendar.DATE, 1 );
                continue;
            }

            Date wpClientWorkDate = WorkTimeMbo.getDate("workdate");
            Date wpClientStartDateTime = availCalc.getDateTime( wpClientWorkDate, WorkTimeMbo.getDate("starttime"));
            // The end is built on the work date too, and moved to the next day when it falls
            // before the start, for periods that cross midnight.
            Date wpClientEndDateTime = getWPEndDateTime(WorkTimeMbo, wpClientStartDateTime, scratchCal, availCalc ) ;

            Date wpServerStartDateTime = getServerDTFromClientDT( wpClientStartDateTime, scratchCal );
            Date wpServerEndDateTime = getServerDTFromClientDT( wpClientEndDateTime, scratchCal );

            // Only today's period can be flagged: after its end it is expired, and from its start
            // to its end it is in progress. Today before its start, like any other date, is
            // handled as a future day.
            boolean insideCurrentDateWorkingTime=false;
            boolean afterCurrentDateWorkingTime=false;
            if(MXFormat.getDateOnly(wpClientWorkDate).equals(currentClientDate))
            {
                if(currentClientDateTime.after(wpClientEndDateTime))
                    afterCurrentDateWorkingTime = true;
                else if(!currentClientDateTime.before(wpClientStartDateTime))
                    insideCurrentDateWorkingTime=true;
            }

            // Eligible hours are the period's stored workhours, not the span between its start and
            // end.
            eligibleHours = WorkTimeMbo.getDouble("workhours");
            totalEligibleHours +=eligibleHours;

            // calc hrs assigned and available
            MboSetRemote dayNAssignmentSet = getDayNAssignmentSet( this,wpServerStartDateTime, wpServerEndDateTime);

            // get current assigned hrs
            assignedHours=getAssignedHours(insideCurrentDateWorkingTime, wpServerStartDateTime, wpServerEndDateTime,dayNAssignmentSet);
            totalAssignedHours +=assignedHours;

            // Crew hours are found for the work date's calendar day and reduce availability the
            // same way assignment hours do.
            double crewHrs=getCrewHours(MXFormat.getDateOnly(wpClientWorkDate));
            availableHours = MXMath.add( totalAssignedHours ,crewHrs);

            // An expired period offers nothing, and its start column points at the period end.
            if(afterCurrentDateWorkingTime)
            {
                availableHours = 0; //expired date having no availabilility actually
                nextServerAssignStartCal.setTime( wpServerEndDateTime );
            }
            else
            {
                // Future day: availability is eligible minus assigned minus crew hours, e.g. 8 - 3
                // - 1 = 4, and the start column is the first gap from the period start.
                if(!insideCurrentDateWorkingTime)
                {
                    //future date, freeDate is the earliest unassigned date
                    availableHours = eligibleHours - assignedHours - crewHrs;
                    Date freeDateTime = getEarliestUnassignedDateTime(dayNAssignmentSet, wpServerStartDateTime, wpServerEndDateTime);
                    nextServerAssignStartCal.setTime( freeDateTime );
                }
                else
                {
                    // Here we take into account Eligiable hours;
                    //current date, freeDate is the earliest unassigned date from now
                    double pastAssignedHours = getAssignedHours(insideCurrentDateWorkingTime, wpServerStartDateTime, currentServerDateTime, dayNAssignmentSet);
                    availableHours = eligibleHours - pastAssignedHours;
                    calculatedHours = (wpClientEndDateTime.getTime() - currentClientDateTime.getTime()) / (1000.0 * 60 * 60);
                    availableHours = availableHours < calculatedHours?availableHours:calculatedHours ;
                    crewHrs = crewHrs < calculatedHours?crewHrs:calculatedHours;
                    double futureAssignedHours = getAssignedHours(insideCurrentDateWorkingTime, currentServerDateTime, wpServerEndDateTime, dayNAssignmentSet);
                    availableHours = availableHours - futureAssignedHours - crewHrs;
                    Date freeDateTime = getEarliestUnassignedDateTime(dayNAssignmentSet, currentServerDateTime, wpServerEndDateTime);
                    nextServerAssignStartCal.setTime( freeDateTime );
                }
            }

            // The value is written as computed, so it can be negative when bookings exceed
            // eligible hours.
            setValue(workDay, availableHours, 11L);
            this.eligibleHours[jj - 1] = eligibleHours;

            //getting a  server date and time for day jj
            serverDateColumn[jj - 1] = nextServerAssignStartCal.getTime( );

            //getting a new work time record by adding a day
            DayNClientDateCal.add( Calendar.DATE, 1 );
        } // end dayN loop

        //set percent allocation
        double floatPercentAlloc=( totalAssignedHours / totalEligibleHours ) * 100 ;
        // Percent allocation is total assigned over total eligible hours across days with a work
        // period, expired ones included, rounded and capped at 999: 30 assigned of 40 eligible
        // gives 75.
        int intPercentAlloc= (int) Math.round( floatPercentAlloc ) ;
        if(intPercentAlloc>999) intPercentAlloc=999;
        this.setValue("percentalloc", intPercentAlloc, 11L);
    } // setWorkHrs

    /**
     * Sums, in hours, the time the labor spends in crews on the calendar day beginning at
     * dateOnly. Each crew membership in effect at any point that day is clipped to the crew's
     * current shift and counts as the shift's hours or the clipped span, whichever is smaller.
     */
    private double getCrewHours(Date dateOnly) throws RemoteException, MXException 
	{
		GregorianCalendar cal = new GregorianCalendar();
		// cal holds the last millisecond of the day; it bounds the effective date and ends
		// memberships that have no end date.
		cal.setTime(dateOnly);
		cal.add(Calendar.DATE, 1);
		cal.add(Calendar.MILLISECOND, -1);
		// A membership matches if it starts by the end of the day and either has no end date or
		// ends on or after the start of the day; :3 is the day start and :4 the day end.
		SqlFormat sqlf = new SqlFormat("laborcode=:1 and orgid=:2 and ((enddate is null and effectivedate<=:4) or (enddate is not null and (effectivedate<=:4 and enddate>=:3)))");
		sqlf.setObject(1,"amcrewlabor","laborcode", getString("laborcode"));
		sqlf.setObject(2,"amcrewlabor","orgid", getString("orgid"));
		sqlf.setTimestamp(3,dateOnly);
		sqlf.setTimestamp(4,cal.getTime());
		// The set name embeds the labor code and both bounds, so each day queries its own set
		// instead of reusing one built for another day.
		MboSet crewLaborSet= (MboSet)getMboSet("$"+getString("laborcode")+dateOnly.getTime()+cal.getTimeInMillis(),"amcrewlabor", sqlf.format());
		Mbo crewLabor = null;
		double timeAssigned = 0;
		crewLaborSet.getCompleteWhere();

		for(int i = 0;(crewLabor = (Mbo)crewLaborSet.getMbo(i)) != null; i++)
		{
			Date effectiveDate = crewLabor.getDate("effectivedate");
			Date enddate = crewLabor.getDate("enddate");
			if(enddate == null)
			{
				enddate = cal.getTime();
			}
			MboSet crewSet = (MboSet)crewLabor.getMboSet("amcrew");
			crewSet.setFlag(DISCARDABLE,true);
			AMCrew crew = (AMCrew)crewSet.getMbo(0);
			// A membership that began before the shift start is moved up to the shift start.
			Date crewStart = crew.getCurrentShiftStartDate(dateOnly);
			Date crewEndDate = crew.getCurrentShiftEndDate(cal.getTime());
			if(crewStart.after(effectiveDate))
			{
				effectiveDate = crewStart;
			}

			// When the crew's shift start and end fall on different days, the membership end is
			// pushed one day later before clipping, so an overnight shift is not cut at midnight.
			boolean isOverlapping = DateUtility.timeDiffInDays(crewStart, crewEndDate) > 0 ? true:false;
			if(isOverlapping)
			{
				enddate = DateUtility.addDays(enddate, 1);
			}
			if(crewEndDate.before(enddate))
			{
				enddate = crewEndDate;
			}
			// Worked example: an 8-hour shift 8:00–16:00 and a membership from 12:00 with no end
			// date: the start stays 12:00, the end is clipped to 16:00, and the 4 h span is less
			// than 8 h, so 4 h count.
			double workhoursinms = crew.getCurrentShiftHours(dateOnly) * 1000 * 60 *60;

            if(MXMath.subtract(enddate.getTime(), effectiveDate.getTime()) < workhoursinms)
            {
            	workhoursinms = MXMath.subtract(enddate.getTime(), effectiveDate.getTime());
            }
			timeAssigned += workhoursinms;

		}

		// Milliseconds are turned into hours in three divisions.
		double seconds = MXMath.divide(timeAssigned,1000);
		double minutes = MXMath.divide(seconds,60);
		return MXMath.divide(minutes, 60);
	}

    /**
     * Server and client locale and time zone, read on the first conversion and reused for the
     * object's lifetime; the client pair comes from the user info.
     */
    private boolean LocalesTimezonesFetched=false;
    private Locale server_locale;
    private TimeZone server_timezone;
    private Locale client_locale;
    private TimeZone client_timezone;

    private void fetchLocalesTimezones( ) throws MXException,RemoteException {
        server_locale=Locale.getDefault( );
        server_timezone=TimeZone.getDefault( );
        client_locale=getUserInfo( ).getLocale( );
        client_timezone=getUserInfo( ).getTimeZone( );
        LocalesTimezonesFetched=true;
    }

    /**
     * Keeps the wall-clock reading and moves the instant: the date is written as text in the
     * server zone and read back in the client zone. With the server in UTC and the client in
     * UTC-5, a Date reading 09:00 on the server becomes the instant that is 09:00 for the client,
     * 14:00 UTC.
     */
    public Date getServerDTFromClientDT( Date clientDateTime, GregorianCalendar scratchCal )
    throws MXException,RemoteException
    {
        if(!LocalesTimezonesFetched) fetchLocalesTimezones( );
        String client_datetimeStr=MXFormat.dateTimeToString(clientDateTime,server_locale,server_timezone);
        return MXFormat.stringToDateTime(client_datetimeStr,server_locale,client_timezone);
    }

    /**
     * The reverse of getServerDTFromClientDT: the instant is written in the client zone and read
     * back as server time, so 14:00 UTC for a UTC-5 client becomes a Date reading 09:00 on a UTC
     * server.
     */
    public Date getClientDTFromServerDT( Date serverDateTime, GregorianCalendar scratchCal )
    throws MXException,RemoteException
    {
        if(!LocalesTimezonesFetched) fetchLocalesTimezones( );
        String client_datetimeStr=MXFormat.dateTimeToString(serverDateTime,client_locale,client_timezone);
        return MXFormat.stringToDateTime(client_datetimeStr,client_locale,server_timezone);
    }
    
    /**
     * An end time earlier than the start means the period crosses midnight, so a 22:00–06:00
     * period ends at 06:00 the next day; in that case the caller's scratch calendar is
     * overwritten.
     */
    public Date getWPEndDateTime(MboRemote WorkTimeMbo, Date wpStartDateTime, GregorianCalendar scratchCal, AvailCalc availCalc)throws MXException, RemoteException {
        Date wpEndDateTime=null;
        wpEndDateTime = availCalc.getDateTime( WorkTimeMbo.getDate("workdate"), WorkTimeMbo.getDate("endtime") ) ;
        if( wpEndDateTime.before( wpStartDateTime ) )
        {
            scratchCal.setTime( wpEndDateTime );
            scratchCal.add( Calendar.DATE, 1 );
            wpEndDateTime = scratchCal.getTime( ) ;
        }
         return wpEndDateTime;
    }

    /**
     * Returns assigned or started assignments, by all their status synonyms, that overlap the
     * window: starting inside [start, end), finishing inside (start, end], or spanning it. Sorting
     * by scheduledate matters to getEarliestUnassignedDateTime, which stops at the first gap it
     * meets.
     */
    public MboSetRemote getDayNAssignmentSet(MboRemote theLaborMbo,Date wpStartDateTime,Date wpEndDateTime) throws MXException, RemoteException
    {
        //get assignment set
        String assignedSynomyms=getTranslator().toExternalList("ASSTAT", "ASSIGNED", theLaborMbo);
        String startedSynomyms=getTranslator().toExternalList("ASSTAT", "STARTED", theLaborMbo);

        SqlFormat sqf = new SqlFormat( theLaborMbo.getUserInfo( ),
            "laborcode = :1 and orgid = :2 and (status in ("+assignedSynomyms+
            ") or status in ("+startedSynomyms+")) and "+
            "((scheduledate >= :3 and scheduledate < :4) or "+
            "(finishdate > :3 and finishdate <= :4) or "+
            "(scheduledate < :3 and finishdate > :4))"
        );
        sqf.setObject(1,"ASSIGNMENT","LABORCODE",theLaborMbo.getString("laborcode"));
        sqf.setObject(2,"ASSIGNMENT","ORGID",theLaborMbo.getString("orgid"));
        sqf.setTimestamp(3,wpStartDateTime);
        sqf.setTimestamp(4,wpEndDateTime);

        MboSetRemote dayNAssignmentSet = theLaborMbo.getMboSet(
            "$ASSIGNMENT-" + theLaborMbo.getString("laborcode")+"-"+theLaborMbo.getString("orgid"),
            "ASSIGNMENT", sqf.format());
        dayNAssignmentSet.setOrderBy( "scheduledate" );
        return dayNAssignmentSet ;
    }

    
    /**
     * Sums the hours of each assignment overlapping [rangeStart, rangeFinish]. Range and
     * assignment times are all moved to client time first, so they are compared on one clock. An
     * assignment missing either date adds nothing.
     */
    public double getAssignedHours(boolean insideCurrentDateWorkingTime, Date rangeStartDateTime, Date rangeFinishDateTime, MboSetRemote dayNAssignmentSet)
    throws MXException, RemoteException
    {
        double assignedHours=0;
        if ( !dayNAssignmentSet.isEmpty( ) )
        {
            GregorianCalendar rangeCal = new GregorianCalendar( );
            rangeStartDateTime = getClientDTFromServerDT( rangeStartDateTime, rangeCal );
            rangeFinishDateTime = getClientDTFromServerDT( rangeFinishDateTime, rangeCal );
            int assignCount = dayNAssignmentSet.count( );

            for(int ii = 0;ii < assignCount;ii++)
            {
                MboRemote assignMbo = dayNAssignmentSet.getMbo( ii ) ;
                Date assignScheduleDateTime = assignMbo.getDate( "scheduledate" );
                Date assignFinishDateTime = assignMbo.getDate( "finishdate" );

                GregorianCalendar scratchCal = new GregorianCalendar( );
                // Assignment times are converted to client time, as the range bounds were above.
                assignScheduleDateTime = getClientDTFromServerDT( assignScheduleDateTime, scratchCal );
                assignFinishDateTime = getClientDTFromServerDT( assignFinishDateTime, scratchCal );

                if( assignFinishDateTime != null &&
                    assignScheduleDateTime != null
                  )
                  {
                        if( !assignScheduleDateTime.after( rangeFinishDateTime ) &&
                            !assignFinishDateTime.before( rangeStartDateTime )
                        )
                        {
                                //computing the intersections of [rangeStartDate,endDate]
                                //and each assignment of day N.

                                if(assignScheduleDateTime.equals( rangeStartDateTime )||
                                   assignScheduleDateTime.after( rangeStartDateTime )
                                  )
                                {
                                        if(assignFinishDateTime.before( rangeFinishDateTime )||
                                           assignFinishDateTime.equals( rangeFinishDateTime )
                                          )
                                        {
                                                // Fully inside the range: the assignment's own
                                                // laborhrs are added, not its time span.
                                                assignedHours+=assignMbo.getDouble("laborhrs");
                                        }else {
                                                // Starts inside, ends later: only the part up to the
                                                // range end counts, e.g. range 8:00–12:00 and
                                                // assignment 11:00–13:00 add 1 h.
                                                assignedHours+=subtractDates(rangeFinishDateTime,assignScheduleDateTime);
                                        }
                                }else
                                {
                                        if(assignFinishDateTime.before( rangeFinishDateTime )||
                                           assignFinishDateTime.equals( rangeFinishDateTime )
                                          )
                                        {
                                                // Started earlier, ends inside: the part from the
                                                // range start counts.
                                                assignedHours+=subtractDates(assignFinishDateTime,rangeStartDateTime);
                                        }else{
                                                // Covers the whole range: the full range length
                                                // counts.
                                                assignedHours+=subtractDates(rangeFinishDateTime,rangeStartDateTime);
                                        }
                                }
                        }// if intersected
                   }// if assignFinishDate !=null && assignScheduleDate !=null
            }//for
        }//if not empty

        return assignedHours;
    }//getAssignedHours

    /**
     * Starting at rangeStart, walks the assignments in schedule order: a gap before the next
     * assignment ends the search, while an overlapping one moves the free time to its finish, or
     * to rangeFinish and stops when it finishes at or past the range end. For 8:00–16:00 with
     * bookings 8–10, 9–11 and 13–14 the time moves 8 → 10 → 11, then 13 is later than 11, so 11 is
     * returned. Times here are compared as stored, in server time.
     */
    public Date getEarliestUnassignedDateTime(MboSetRemote dayNAssignmentSet, Date rangeStartDateTime, Date rangeFinishDateTime)
    throws MXException, RemoteException
    {
        Date freeDateTime=rangeStartDateTime;
        if ( !dayNAssignmentSet.isEmpty() )
        {
            boolean done=false;
            int assignCount = dayNAssignmentSet.count();
            for( int ii = 0; ii < assignCount && !done; ii++ ) {
                MboRemote assignMbo = dayNAssignmentSet.getMbo(ii) ;
                Date assignScheduleDateTime = assignMbo.getDate("scheduledate");
                Date assignFinishDateTime = assignMbo.getDate("finishdate");
                // stop at the first assignment scheduled after the current free time,
                // otherwise move the free time past the assignment's finish
                if(assignScheduleDateTime != null &&
                   freeDateTime != null &&
                   assignScheduleDateTime.after(freeDateTime)
                  )
                {
                       done=true;
                }else{
                        if(assignFinishDateTime != null &&
                           freeDateTime != null &&
                           assignFinishDateTime.after(freeDateTime)
                          )
                        {
                                if(rangeFinishDateTime!=null && assignFinishDateTime.before(rangeFinishDateTime))
                                {
                                        freeDateTime=assignFinishDateTime;
                                }else{// out of range bound
                                        freeDateTime=rangeFinishDateTime;
                                        done=true;
                                }
                        }//end if(assignFinishDateTime...
                }//end if(assignSchedule...) else {...
            }//end for loop
        }// if not empty
        return freeDateTime;
    }//end getEarliestUnassignedDateTime()


    // difference between two dates in hours
    private double subtractDates( Date dateOne, Date dateTwo )
    {
        // Hours from dateTwo to dateOne; negative when dateOne is earlier.
        return (dateOne.getTime() - dateTwo.getTime()) / (1000.0 * 60 * 60);
    }


    /**
     * Don't allow this labor to be assigned to a workorder if the calendar or shift
     * values are null. Throw an error.
     */
    public void checkCalendarAndShift() throws MXException, RemoteException {
        // Both values are read through the PERSONCAL relationship, the calendar being checked
        // first.
        if (isNull("PERSONCAL.calnum"))
            throw new MXApplicationException("workman", "LaborWithNoCalendar");
        if (isNull("PERSONCAL.shiftnum"))
            throw new MXApplicationException("workman", "LaborWithNoShift");
    }

    /**
     * PERSONCAL row kept between updateCalendar calls so repeated updates change the same row; it
     * is looked up again when unset or marked for deletion.
     */
    MboRemote cal = null;
    /**
     * Copies the org, calnum and shiftnum of this labor to the related
     * PERSONCAL record, adding one if none exists.
     */
    public void updateCalendar() throws MXException,
        RemoteException {
        MboSetRemote calSet = null;
        if (cal == null || cal.toBeDeleted()) {
            calSet = getMboSet("PERSONCAL");
            // With no calendar row a new one is added; otherwise the first row is reused.
            if (calSet.isEmpty()) {
                cal = calSet.add();
                // the person's first work calendar is its primary one, which readers with no organization take
                cal.setValue("isprimary", getMboSet("$PRIMARYCAL", "PERSONCAL", "personid = :personid and isprimary = 1").isEmpty(), 11L);
            } else {
                cal = calSet.getMbo(0);
            }
        }
        // Organization, calendar and shift are copied on every call, after which calnum is
        // required on the labor.
        cal.setValue("orgid", getString("orgid"), 11L);
        cal.setValue("calnum", getString("calnum"), 11L);
        cal.setValue("shiftnum", getString("shiftnum"), 11L);
        // set the calnum as required.
        setFieldFlag("calnum", REQUIRED, true);
    }
    
    public boolean availabilityDataCalculated=false;

    /**
     * Fills availability, starttime and assigned for the first date, from the owner's fromdate up
     * to its todate, that has available hours. The seven day columns are computed from fromdate;
     * when day 7 passes without a hit they are recomputed from the next date and the scan restarts
     * at day 1. The owner must supply fromdate, todate and orgid.
     */
    public void calculateAvailabilityData() throws MXException, RemoteException
    {
        availabilityDataCalculated=true;
        MboRemote owner=this.getOwner( );
        setWorkHrs( owner.getDate("fromdate") );
        GregorianCalendar scratchCal=new GregorianCalendar( );
        scratchCal.setTime( MXFormat.getDateOnly( owner.getDate("fromdate") ) );
        Date toDateDate= owner.getDate("todate");
        double availHours=0;
        double calcHours=0;
        boolean done=false;
        boolean atEndOfRange=false;
        String workDay="";

        //Find the first avaiable day column
        int ii=0;
        while(!atEndOfRange && !done)
        {
            workDay="day"+(ii+1);
            if(!isNull(workDay) && getDouble(workDay) > 0)
            {
                done=true;
            }else{
                // The scan ends at todate even if no day had hours.
                if(scratchCal.getTime().equals(toDateDate) || scratchCal.getTime().after(toDateDate))
                {
                    atEndOfRange=true;
                }else{
                    scratchCal.add(Calendar.DATE, 1);
                    if(ii==6)
                    {
                        setWorkHrs( scratchCal.getTime() );
                        ii=0;
                    }else{
                        ii++;
                    }
                }
            }
        }//end while
        
        PersonRemote personMbo = (PersonRemote)getMboSet("Person").getMbo(0);
        AvailCalc availCalc = new AvailCalc( ) ;
        // The work period is rebuilt for the date where the scan stopped, to get that period's end
        // time.
        List<MboRemote> modvailmbos = personMbo.getAvailableMboList(scratchCal.getTime(), owner.getString("orgid"), availCalc);
        
        MboRemote WorkTimeMbo = availCalc.getCompositeWP(modvailmbos, scratchCal.getTime(), personMbo, owner.getString("orgid") ) ;
        Date wpWorkDate = null ;
        Date wpStartDateTime = null ;
        Date wpEndDateTime = null ;
        if(WorkTimeMbo != null)
        {
            wpWorkDate = WorkTimeMbo.getDate( "workdate" ) ;
            wpStartDateTime = availCalc.getDateTime( wpWorkDate, WorkTimeMbo.getDate( "starttime" ))  ;
            wpEndDateTime = getWPEndDateTime(WorkTimeMbo, wpStartDateTime, scratchCal, availCalc ) ;
        }
        // No available day, or no work period on that date: availability is 0, starttime comes
        // from the day's column (null when the day had no period), and assigned is true unless
        // that date is today and now is past its end.
        if(!done || wpEndDateTime==null)
        {
            boolean currentDatePastWorkTime = false;
            Date currentDateTime = MXServer.getMXServer().getDate();
            Date currentDate = MXFormat.getDateOnly( currentDateTime ) ;

            if( wpWorkDate !=null && wpWorkDate.compareTo( currentDate ) == 0 &&
                wpEndDateTime != null && currentDateTime.after(wpEndDateTime) )
                    currentDatePastWorkTime = true;
            setValue("availability", 0.0,NOACCESSCHECK);
            setValue("starttime", this.serverDateColumn[ii],NOACCESSCHECK);
            if(currentDatePastWorkTime) setValue("assigned", false,NOACCESSCHECK);
            else setValue("assigned", true,NOACCESSCHECK);
        }else{
            // Otherwise availability is that day's hours and starttime its earliest free time;
            // assigned is true when the span from starttime to period end is longer than the
            // available hours, so a 5 h span with 3 h available gives true.
            availHours = getDouble(workDay);
            setValue("availability", availHours , NOACCESSCHECK);
            Date[] serverDateColumn = getServerDateColumn();
            setValue("starttime", serverDateColumn[ii] , NOACCESSCHECK );
            calcHours = subtractDates(wpEndDateTime, getDate("starttime") ) ;
            setValue("assigned", false, NOACCESSCHECK);
            if( calcHours > availHours ) {
               setValue("assigned", true, NOACCESSCHECK);
            }
        }
    }

    /*  LBS GIS Locator Methods */
    public Boolean hasCoords() throws MXException, RemoteException {
        // True exactly when a location row exists, since getLatitudeY is null only without one.
        return (getLatitudeY() != null ? true : false);
    }

    /**
     * Each location getter reads the first lbslocation row and returns null when there is none.
     */
    public Double getLatitudeY() throws MXException, RemoteException {
        MboSetRemote lastLocationSet = getMboSet("lbslocation");
        MboRemote location = lastLocationSet.getMbo(0);
        if (location != null) {
            return location.getDouble("latitude");
        } else {
            return null;
        }
    }

    public Double getLongitudeX() throws MXException, RemoteException {
        MboSetRemote lastLocationSet = getMboSet("lbslocation");
        MboRemote location = lastLocationSet.getMbo(0);
        if (location != null) {
            return location.getDouble("longitude");
        } else {
            return null;
        }
    }

    /**
     * No address is kept for a labor; always null.
     */
    public String getAddressString()
        throws MXException, RemoteException {
        return null;
        
    }

    /**
     * Editable when no location row exists; read-only when the row itself is read-only or both
     * coordinates are.
     */
    public boolean isGISDataReadonly() throws MXException, RemoteException {
        MboSetRemote lastLocationSet = getMboSet("lbslocation");
        MboRemote location = lastLocationSet.getMbo(0);
        if (location != null) {
            return ((location.isFlagSet(READONLY)) || (location.getMboValueData("latitude").isReadOnly() && location.getMboValueData("longitude").isReadOnly()));
        } else {
            return false;
        }
    }

    /**
     * Saves only when both coordinate strings are non-empty; the address is ignored and the other
     * location values are passed as null. A non-numeric string makes Double.valueOf throw
     * NumberFormatException.
     */
    public void saveGISData(String address, String lat, String lng)
        throws MXException, RemoteException {
    	if ((lat != null) && (lat.length() > 0) && (lng != null) && (lng.length() > 0)) {
     		saveLBSData(Double.valueOf(lat), Double.valueOf(lng), null, null, null, null, null);
    	}
    }

    public Double getLocationAccuracy() throws MXException, RemoteException {
        MboSetRemote lastLocationSet = getMboSet("lbslocation");
        MboRemote location = lastLocationSet.getMbo(0);
        if (location != null) {
            return location.getDouble("LOCATIONACCURACY");
        } else {
            return null;
        }
    }
    public Double getAltitude()
        throws MXException, RemoteException {
        MboSetRemote lastLocationSet = getMboSet("lbslocation");
        MboRemote location = lastLocationSet.getMbo(0);
        if (location != null) {
            return location.getDouble("ALTITUDE");
        } else {
            return null;
        }
    }
    public Double getAltitudeAccuracy() throws MXException, RemoteException {
        MboSetRemote lastLocationSet = getMboSet("lbslocation");
        MboRemote location = lastLocationSet.getMbo(0);
        if (location != null) {
            return location.getDouble("ALTITUDEACCURACY");
        } else {
            return null;
        }
    }
    public Double getHeading() throws MXException, RemoteException {
        MboSetRemote lastLocationSet = getMboSet("lbslocation");
        MboRemote location = lastLocationSet.getMbo(0);
        if (location != null) {
            return location.getDouble("HEADING");
        } else {
            return null;
        }
    }
    public Date getLastUpdate() throws MXException, RemoteException {
        MboSetRemote lastLocationSet = getMboSet("lbslocation");
        MboRemote location = lastLocationSet.getMbo(0);
        if (location != null) {
            return location.getDate("LASTUPDATE");
        } else {
            return null;
        }
    }
    public Double getSpeed() throws MXException, RemoteException {
        MboSetRemote lastLocationSet = getMboSet("lbslocation");
        MboRemote location = lastLocationSet.getMbo(0);
        if (location != null) {
            return location.getDouble("SPEED");
        } else {
            return null;
        }
    }     

    /**
     * Updates the first location row, or adds one when none exists, tags it with object name LABOR
     * and this labor's key values in key-attribute order, then saves the location set at once.
     */
    public void saveLBSData(
        Double lat,
        Double lng, 
        Double locationAccuracy,
        Double altitudeAccuracy,
        Double altitude,
        Double heading,
        Double speed)
        throws MXException, RemoteException {
        MboSetRemote lastLocationSet = getMboSet("lbslocation");
        LBSLocationRemote newMbo = (LBSLocationRemote) lastLocationSet.getMbo(0);
        if (newMbo == null) {
            // no location recorded yet, create one
            newMbo = (LBSLocationRemote) lastLocationSet.add();
        }
        String[] names = getMboSetInfo().getKeyAttributes();
        String[] values = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            values[i] = this.getString(names[i]);
        }
        newMbo.setLBSValues("LABOR", values, lat, lng, locationAccuracy, altitudeAccuracy, altitude, heading, speed);
        lastLocationSet.save();
    }
	/**
	 * Returns the array filled by the last setWorkHrs run itself, so changes made by the caller
	 * show in this labor.
	 */
	public double[] getEligibleHours() throws MXException, RemoteException {
		return eligibleHours;
	}


}
