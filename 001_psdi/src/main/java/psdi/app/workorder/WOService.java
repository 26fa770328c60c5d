/*
 * Provides the work-order application service: it caches per-site priority data, per-org edit
 * settings and work-type flags, and it exposes web methods that act on a work order or assignment
 * record passed in by key. Each cache is a hashtable filled on demand. A failed lookup calls a
 * synchronized fetch method, and the lookup is then repeated. restart() replaces all four tables
 * with empty ones. Most web methods cast the incoming record to WO or WORemote and delegate to it.
 * Assignment actions first find and select the matching WMASSIGNMENT record, act on its assign
 * set, then save. Two methods build HTTP requests from server properties, send them through the
 * router's HTTP handler and return the parsed JSON.
 */
package psdi.app.workorder;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.amcrew.app.workorder.virtual.AssignCrew;
import com.ibm.tivoli.maximo.amcrew.app.workorder.virtual.AssignCrewSetRemote;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.provider.OslcRequest;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import javax.jws.WebMethod;

import psdi.app.asset.Asset;
import psdi.app.common.DateUtility;
import psdi.app.jobplan.JobPlan;
import psdi.app.jobplan.JobPlanSetRemote;
import psdi.app.labor.Labor;
import psdi.app.labor.LaborCraftRateSetRemote;
import psdi.app.labor.LaborRemote;
import psdi.app.ticket.WorkLogSetRemote;
import psdi.app.workorder.virtual.AssignLabor;
import psdi.app.workorder.virtual.AssignLaborSetRemote;
import psdi.iface.router.Router;
import psdi.iface.webservices.action.GET;
import psdi.iface.webservices.action.ParamFacets;
import psdi.iface.webservices.action.SigOption;
import psdi.iface.webservices.action.WSMbo;
import psdi.iface.webservices.action.WSMboKey;
import psdi.iface.webservices.action.WSMboSet;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetEnumeration;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;

/**
 * One service instance is shared by its callers, so its hashtables and the parent vector are
 * shared state. Cache reads are not synchronized; only the fill methods are.
 */
public class WOService extends AppService implements WOServiceRemote
{

    public static final int MAXPRIORITY = 999;

    public WOService() throws RemoteException
    {
        super();
    }

    public WOService(MXServer mxserver) throws RemoteException
    {
        super(mxserver);
    }

    /**
     * Dropping the four caches makes the next lookups reread the database tables. historySettings
     * and parentsInApproveWO are left untouched.
     */
    public void restart() throws java.rmi.RemoteException
    {
        super.restart();
        prioritySettings = new Hashtable();
        settings = new Hashtable();
        worktypeSettings = new Hashtable();
		isCalSettings = new Hashtable();
    }
	/**
	 * Keyed by status plus org ID, the same shape getStatusSiteKey builds. It holds WoEditSettings
	 * whose first three flags come from the PLUSC columns of WPEDITSETTING.
	 */
	private Hashtable isCalSettings = new Hashtable();
    // the following code handles caching of the priority information for a site.
    // the private class handles the contents of a priority info cache

    private Hashtable prioritySettings = new Hashtable();

    /**
     * Builds a fresh PriorityData for the site and puts it under the site ID, replacing any
     * earlier entry. Callers read the table without the lock, so two callers that miss at the same
     * moment may each build one, and the later put wins.
     */
    private synchronized void fetchPriority(UserInfo ui, String siteid) throws MXException, RemoteException
    {
        PriorityData psd = new PriorityData(ui, siteid);
        prioritySettings.put(siteid, psd);
    }

    /**
     * Computes CalcPriority from the site's PriorityData, fetching it on a cache miss. It returns
     * without touching the record when the site has priority calculation turned off. A null
     * WoPriority or AssetLocPriority counts as 0, so WoPriority null and AssetLocPriority 3 call
     * calculatePriority(0, 3). The result is written with NOACCESSCHECK so it is stored even when
     * the field is read-only for the user.
     */
    public void calculateWorkPriority(MboRemote forWO, UserInfo ui) throws MXException, RemoteException
    {
        PriorityData pd = (PriorityData) prioritySettings.get(forWO.getString("SiteID"));
        if (pd == null)
        {
            fetchPriority(ui, forWO.getString("SiteID"));
            pd = (PriorityData) prioritySettings.get(forWO.getString("SiteID"));
        }
        if (!pd.doPriorityCalc())
        {
            return; // if no priority calculation---skip this step
        }
        int woPriority = 0;
        if (!forWO.isNull("WoPriority"))
        {
            woPriority = forWO.getInt("WoPriority");
        }
        int assetLocPriority = 0;
        if (!forWO.isNull("AssetLocPriority"))
        {
            assetLocPriority = forWO.getInt("AssetLocPriority");
        }
        int calcPriority = pd.calculatePriority(woPriority, assetLocPriority);
        forWO.setValue("CalcPriority", calcPriority, MboConstants.NOACCESSCHECK);
    }

    /**
     * Sets RespondBy to the report date plus the response minutes that PriorityData gives for the
     * current CalcPriority. When ReportDate is empty, the server's current date is used. The
     * method reads CalcPriority as stored, so it uses a fresh value only if calculateWorkPriority
     * ran first. A null CalcPriority is treated as 0.
     */
    public void calculateResponseDate(WO forWO) throws MXException, RemoteException
    {
        PriorityData pd = (PriorityData) prioritySettings.get(forWO.getString("SiteID"));
        if (pd == null)
        {
            fetchPriority(forWO.getUserInfo(), forWO.getString("SiteID"));
            pd = (PriorityData) prioritySettings.get(forWO.getString("SiteID"));
        }
        if (!pd.doRespondByCalc())
        {
            return; // if no response by calculation---skip this step
        }
        int calcPriority = 0;
        if (!forWO.isNull("CalcPriority"))
        {
            calcPriority = forWO.getInt("CalcPriority");
        }
        int responseTime = pd.calculateResponseTime(calcPriority);
        Date reportDate = null;
        if (forWO.isNull("ReportDate"))
        {
            reportDate = MXServer.getMXServer().getDate();
        }
        else
        {
            reportDate = forWO.getDate("ReportDate");
        }
        // Calendar addition carries across hour and day boundaries. For example, 23:30 plus a
        // 90-minute response time gives 01:00 on the next day.
        GregorianCalendar gcScratch = new GregorianCalendar();
        gcScratch.setTime(reportDate);
        gcScratch.add(Calendar.MINUTE, responseTime);
        forWO.setValue("RespondBy", gcScratch.getTime(), MboConstants.NOACCESSCHECK);
    }

    // the following code handles caching of the workorder edit settings for a site.
    // the private class handles the contents of an edit setting cache

    private WoEditSettings historySettings = new WoEditSettings(false, false, false, false, false, false, false, false);

    /**
     * Maps status plus org ID to WoEditSettings. A key has no separator, so status INPRG in org
     * ORG1 is stored as "INPRGORG1".
     */
    private Hashtable settings = new Hashtable();

    /**
     * Loads every WPEDITSETTING row, because the where clause is empty. Each row is stored under
     * its status plus org, and each org seen is remembered. Afterwards the CAN, CLOSE and HISTEDIT
     * keys of those orgs are pointed at the all-false historySettings, overriding any row stored
     * for them. An org with no rows gets no entries, so a lookup for it still returns null after
     * the fetch.
     */
    private synchronized void fetchEditSettings(WO forWO) throws MXException, RemoteException
    {
        TreeSet orgs = new TreeSet();
        MboSetRemote lookupSettings = forWO.getMboSet("$lookupSetttings", "WPEDITSETTING", "");

        MboSetEnumeration mse = new MboSetEnumeration(lookupSettings);
        while (mse.hasMoreElements())
        {
            MboRemote wpEdit = mse.nextMbo();
            orgs.add(wpEdit.getString("ORGID"));
            WoEditSettings newWes = new WoEditSettings(wpEdit.getBoolean("EditGLAccount"), wpEdit.getBoolean("EditAsset"),
                    wpEdit.getBoolean("EditLoc"), wpEdit.getBoolean("EditWpLab"), wpEdit.getBoolean("EditWpMat"),
                    wpEdit.getBoolean("EditWpSer"), wpEdit.getBoolean("EditWpTool"), wpEdit.getBoolean("EditSafety"));
            // A later row with the same status and org replaces an earlier one.
            settings.put(wpEdit.getString("status") + wpEdit.getString("OrgID"), newWes);
        }
        // The lookup set has been fully read here, so its resources are released before the
        // history defaults are added.
        lookupSettings.cleanup();

        // These puts run after the row loop so that the read-only defaults win over rows for these
        // three statuses.
        Iterator iterator = orgs.iterator();
        while (iterator.hasNext())
        {
            String orgid = (String) iterator.next();
            settings.put("CAN" + orgid, historySettings);
            settings.put("CLOSE" + orgid, historySettings);
            settings.put("HISTEDIT" + orgid, historySettings);
        }
    }

    /**
     * Builds the cache key from the internal status and the org. A record with no status yet is
     * treated as WAPPR, so a new order in ORG1 maps to "WAPPRORG1". A synonym status maps to its
     * internal value, so all synonyms share one entry.
     */
    private String getStatusSiteKey(WO forWO) throws MXException, RemoteException
    {
        if (forWO.isNull("status"))
        {
            return "WAPPR" + forWO.getString("OrgID");
        }
        else
        {
            return forWO.getInternalStatus() + forWO.getString("OrgID");
        }
    }

    // this gets the edit settings for the supplied WO based on its current status and org
    public WoEditSettings getEditSettings(WO forWO) throws MXException, RemoteException
    {
        // On a miss the whole table is refetched and the key is looked up again, which can still
        // give null for a status the org has no setting for. Any Throwable, including an
        // MXException from the fetch, is printed and rethrown wrapped as a system/major
        // MXSystemException.
        try
        {
            WoEditSettings wes = (WoEditSettings) settings.get(getStatusSiteKey(forWO));
            if (wes == null)
            {
                fetchEditSettings(forWO);
                wes = (WoEditSettings) settings.get(getStatusSiteKey(forWO));
            }
            return wes;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            throw new MXSystemException("system", "major", t);
        }
    }

    // the following code handles the caching of worktype attributes per org

    Hashtable worktypeSettings = new Hashtable();

    /**
     * Caches one boolean per work type, org and attribute. The attribute is upper-cased in the
     * key, so "flag" and "FLAG" share an entry, for example "CM ORG1 FLAG". The WORKTYPE lookup
     * binds :worktype and :orgid from the work order. A missing row caches false, and that value
     * stays until restart().
     */
    public boolean getWorkTypeAttribute(WO forWO, String attr) throws MXException, RemoteException
    {
        String key = forWO.getString("WorkType") + " " + forWO.getString("OrgID") + " " + attr.toUpperCase();
        Boolean value = (Boolean) worktypeSettings.get(key);
        if (value == null)
        {
            MboRemote worktypeMbo = forWO.getMboSet("$WORKTYPECACHE", "WORKTYPE", "worktype = :worktype and orgid = :orgid").getMbo(
                    0);
            value = new Boolean((worktypeMbo != null) && worktypeMbo.getBoolean(attr));
            worktypeSettings.put(key, value);
        }
        return value.booleanValue();
    }

    // when an asset is moved, update each of its open WOs except the one driving the move

    public void updateWoForMovedAsset(MboRemote movedAsset) throws MXException, RemoteException
    {

        // Returns early when the asset has its own priority, has no location, or its location has
        // no priority. Only assets that take their priority from the location go on to update
        // their open work orders.
        if (!movedAsset.isNull("Priority"))
        {
            return;
        }

        if (movedAsset.isNull("Location"))
        {
            return;
        }

        boolean hasLocPriority = false;

        try
        {
            // Reads through the location and locoper relationships. An exception here is treated
            // as no location priority, so the method returns.
            hasLocPriority = !movedAsset.isNull("location.locoper.locpriority");
        }
        catch (MXException mxe)
        {
            // treat an error reading the location priority as no priority
        	hasLocPriority = false;
        }
        if (!hasLocPriority)
        {
            return;
        }

        MboRemote currentWO = null;

        // Takes the work order driving the move when the asset belongs to a MULTIASSETLOCCI row
        // that is itself owned by a WORKORDER record. That order is skipped below.
        MboRemote owner = movedAsset.getOwner();
        if ((owner != null) && owner.isBasedOn("MULTIASSETLOCCI"))
        {
            MboRemote ownersOwner = owner.getOwner();
            if ((ownersOwner != null) && ownersOwner.isBasedOn("WORKORDER"))
            {
                currentWO = ownersOwner;
            }
        }

        // Walks OPENWO by index until getMbo returns null past the end. ndx has to advance on both
        // the skip path and the update path, or the loop would repeat the same record.
        MboSetRemote OpenOnAsset = movedAsset.getMboSet("OPENWO");
        int ndx = 0;
        for (MboRemote openWO = OpenOnAsset.getMbo(ndx); openWO != null; openWO = OpenOnAsset.getMbo(ndx))
        {
            // The driving work order is recognised by wonum and siteid, both compared without
            // regard to case.
            if ((currentWO != null) && currentWO.getString("wonum").equalsIgnoreCase(openWO.getString("wonum"))
                    && currentWO.getString("siteid").equalsIgnoreCase(openWO.getString("siteid")))
            {
                ndx++;
                continue;
            }
            ((WORemote) openWO).updateForMovedAsset(movedAsset);
            ndx++;
        }
    }

    // the following code fills the named where-clause criteria used by the WO set.

    public void initCriteriaList(Hashtable criteriaTable) throws MXException, RemoteException
    {
        // '''''''''''''''''''''''''''''''''
        // the base criteria for all siteid set control
        String siteW = "(:siteid is null or (:siteid is not null and siteid=:siteid)) and ";
        // '''''''''''''''''''''''''''''''''
        // open
        criteriaTable.put("OPEN", siteW + "(historyflag = :no)");
        // '''''''''''''''''''''''''''''''''
        // history
        criteriaTable.put("HISTORY", siteW + "(historyflag = :yes)");
        // '''''''''''''''''''''''''''''''''
        // open charges
        criteriaTable.put("OPENCHARGES", siteW + "(historyflag = :no and woacceptscharges = :yes)");
        // '''''''''''''''''''''''''''''''''
        // approved work orders
        Translate tr = getMaximoDD().getTranslator();
        // Every criterion starts with siteW, which matches all sites when :siteid is bound to null
        // and one site otherwise. toExternalList turns internal WAPPR into the list of its synonym
        // values, so user-defined synonyms are filtered too.
        String wapprSyns = tr.toExternalList("WOSTATUS", "WAPPR");
        // APPROVED means open (historyflag no) and not in any WAPPR synonym.
        criteriaTable.put("APPROVED", siteW + "(historyflag = :no and status not in (" + wapprSyns + "))");
        // '''''''''''''''''''''''''''''''''
        // approved work orders with charges
        criteriaTable.put("APPROVEDCHARGES", siteW + "(historyflag = :no and woacceptscharges = :yes and status not in (" + wapprSyns
                + "))");
        // '''''''''''''''''''''''''''''''''
        // unapproved work orders
        criteriaTable.put("UNAPPROVED", siteW + "(status in (" + wapprSyns + "))");
        // '''''''''''''''''''''''''''''''''
        // incomplete work orders
        String wapprCompSyns = tr.toExternalList("WOSTATUS", new String[] { "WAPPR", "COMP" });
        // INCOMPLETE also excludes COMP synonyms, so it covers open orders that are neither
        // awaiting approval nor complete.
        criteriaTable.put("INCOMPLETE", siteW + "(historyflag = :no and status not in (" + wapprCompSyns + "))");
        // '''''''''''''''''''''''''''''''''
        // incomplete wo with charges
        criteriaTable.put("INCOMPLETECHARGES", siteW + "(historyflag = :no and woacceptscharges = :yes and status not in (" + wapprCompSyns
                + "))");
        // '''''''''''''''''''''''''''''''''
        // not cancelled
        String wapprCancelSyns = tr.toExternalList("WOSTATUS", new String[] { "WAPPR", "CAN" });
        // NOTCANCELLED does not test historyflag, so closed history records can match it.
        criteriaTable.put("NOTCANCELLED", siteW + "(status not in (" + wapprCancelSyns + ") )");
        // '''''''''''''''''''''''''''''''''
        // not completed
        String compSyns = tr.toExternalList("WOSTATUS", "COMP");
        // NOTCOMPLETE leaves WAPPR orders in and excludes only COMP synonyms.
        criteriaTable.put("NOTCOMPLETE", siteW + "(historyflag = :no and status not in (" + compSyns + "))");

    }

    /**
     * Returns true without any lookup.
     */
    public boolean tagoutsMustBelongToHazards() throws MXException, RemoteException
    {
        return true;
    }

    /**
     * Starts both listeners after the base init. A failure is logged as a fatal ServiceInitFailed
     * error and not rethrown, so the service still comes up.
     */
    public void init()
    {
        super.init();
        try
        {
            WorkOrderListener.init();
            psdi.app.workorder.WOStatusChangeListener.init();
        }
        catch (Throwable t)
        {
            MXException mxe = new psdi.util.MXApplicationException("system", "ServiceInitFailed", t);
            getServiceLogger().fatal(mxe);
        }
    }

    /**
     * Shuts down the listeners before the base service is destroyed, the reverse of the order used
     * in init.
     */
    public void destroy()
    {
    	WorkOrderListener.destroy();
        psdi.app.workorder.WOStatusChangeListener.destroy();
        super.destroy();
    }

    /**
     * Passes the request straight to the work order. Unlike changeWOStatus, it does not check for
     * a downtime report first.
     */
    @WebMethod
    @SigOption("STATUS")
    public void changeStatus(@WSMboKey("WORKORDER") WORemote wo, String status, Date date, String memo) throws MXException,
            RemoteException
    {
        wo.changeStatus(status, date, memo);
    }
    
    /**
     * Follows the same miss-then-fetch pattern as getEditSettings, but against isCalSettings. Its
     * fetch adds no CAN, CLOSE or HISTEDIT defaults, so only statuses that have rows return a
     * value.
     */
    public WoEditSettings getISCalEditSettings(WO wo) throws MXException, RemoteException {
		try {
			WoEditSettings woeditsettings = (WoEditSettings)isCalSettings.get(getStatusSiteKey(wo));
			if(woeditsettings == null)
			{
                fetchISEditSettings(wo);
                woeditsettings = (WoEditSettings)isCalSettings.get(getStatusSiteKey(wo));
			}
			return woeditsettings;
		}
		catch (Throwable throwable) {
			throwable.printStackTrace();
			throw new MXSystemException("system", "major", throwable);
		}
	}

    /**
     * Reads every WPEDITSETTING row by index. The three PLUSC flags fill the first three
     * constructor arguments, and the remaining five are false. A row with the same status and org
     * as an earlier one replaces it.
     */
    private synchronized void fetchISEditSettings(WO wo) throws MXException, RemoteException {
        MboSetRemote mbosetremote = wo.getMboSet("$lookupSetttings", "WPEDITSETTING", "");
        MboRemote mboremote;
        for (int i = 0; (mboremote = mbosetremote.getMbo(i)) != null; i++) {
            WoEditSettings woeditsettings = new WoEditSettings(mboremote.getBoolean("PLUSCEDITAFAL"),
                    mboremote.getBoolean("PLUSCEDITDS"), mboremote.getBoolean("PLUSCEDITPOINT"), false, false, false,
                    false, false);
            isCalSettings.put(mboremote.getString("status") + mboremote.getString("OrgID"), woeditsettings);
        }

        mbosetremote.cleanup();
    }


	/**
	 * Finds an ASSIGNMENT by ID. SqlFormat binds the value with the ASSIGNMENTID attribute type,
	 * so it is formatted for SQL. Returns the first match, or null when there is none.
	 */
	public Assignment getAssingment(String assignmentid, UserInfo userInfo) throws RemoteException, MXException {
		SqlFormat assignSqf = new SqlFormat (userInfo, "assignmentid=:1");
		assignSqf.setObject(1,"ASSIGNMENT","ASSIGNMENTID", assignmentid);
		MboSetRemote assignSet = getMboSet("ASSIGNMENT", userInfo);
		assignSet.setWhere(assignSqf.format());
		return (Assignment)assignSet.getMbo(0);
	}
	
	/**
	 * Returns the labor record whose personid matches the calling user's person, or null when none
	 * matches.
	 */
	public Labor getLaborCode(UserInfo userInfo) throws RemoteException, MXException {
		SqlFormat assignSqf = new SqlFormat (userInfo, "personid=:1");
		assignSqf.setObject(1,"LABOR","PERSONID", userInfo.getPersonId());
		MboSetRemote laborSet = getMboSet("LABOR", userInfo);
		laborSet.setWhere(assignSqf.format());
		return (Labor)laborSet.getMbo(0);
	}

	@WebMethod
	public void ownership(@WSMboKey("WORKORDER") MboRemote wo) throws RemoteException, MXException {
	  ((WORemote)wo).ownership();	  
	}

	/**
	 * canRemoveWorkPlan runs before removal so its checks apply first. The boolean comes from
	 * removeWorkPlan.
	 */
	@WebMethod
	@SigOption("REMOVEWP")
	public boolean removeWorkPlan(@WSMboKey("WORKORDER") MboRemote wo) throws MXException, RemoteException
	  {
	    ((WO)wo).canRemoveWorkPlan();
	    return ((WORemote)wo).removeWorkPlan();
	  }

	
	/**
	 * Runs the safety-plan check before the removal, as removeWorkPlan does.
	 */
	@WebMethod
	@SigOption("REMOVESP")
	public void removeSafetyPlan(@WSMboKey("WORKORDER") MboRemote wo) throws MXException, RemoteException
	{
	  ((WO)wo).canRemoveSafetyPlan();
	  ((WORemote)wo).removeSafetyPlan();
	  
	}

	/**
	 * After canReportDowntime runs, the downtime is recorded on the first ASSET record related to
	 * the work order, which is passed along as context.
	 */
	@WebMethod
	@SigOption("REPDOWN")
	public void reportDowntime(@WSMboKey("WORKORDER") MboRemote wo, Date startDate, Date endDate, double hoursDown, String code, boolean operational) throws MXException, RemoteException {
		((WO)wo).canReportDowntime();
		Asset asset = (Asset)wo.getMboSet("ASSET").getMbo(0);
		asset.reportDowntime((WO)wo,startDate,endDate,hoursDown,code,operational);
	}

	@WebMethod
	@SigOption("STARTTIMER")
	public void startTimer(@WSMboKey("WORKORDER") MboRemote wo) throws MXException, RemoteException {
		((WO)wo).startTimer();		
	}
	
	/**
	 * Before the timer starts, DateUtility converts the supplied start time using the server's
	 * default time zone and the user's time zone. The Anywhere reference ID and the transaction
	 * type are passed through unchanged.
	 */
	@WebMethod
	@SigOption("STARTTIMER")
	@ParamFacets ("startDateTime:DATETIME")
	public void startTimerStartDate(@WSMboKey("WORKORDER") MboRemote wo, Date startDateTime, Long anywhererefid, String transtype) throws MXException, RemoteException {
		Date clientDateTime=DateUtility.getDate(startDateTime, TimeZone.getDefault(), wo.getUserInfo().getTimeZone());
		((WO)wo).startTimer(clientDateTime, anywhererefid, transtype);		
	}
	
	@WebMethod
	@SigOption("STOPTIMER")
	public void stopTimer(@WSMboKey("WORKORDER") MboRemote wo) throws MXException, RemoteException {
		((WO)wo).stopTimer();		
	}
	
	/**
	 * noStopTimerPopup is unboxed, so the caller must supply it.
	 */
	@WebMethod
	@SigOption("STOPTIMER")
	@ParamFacets ("finishDateTime:DATETIME,startDateTime:DATETIME")
	public void stopTimerStartFinishDates(@WSMboKey("WORKORDER") MboRemote wo, Date finishDateTime, Date startDateTime, Boolean noStopTimerPopup) throws MXException, RemoteException {
		((WO)wo).stopTimer(finishDateTime, startDateTime, noStopTimerPopup.booleanValue());		
	}

	/**
	 * Returns the new work order that createWorkorder builds from this one.
	 */
	@WebMethod
	@SigOption("CREATEWO")
	@WSMbo(name = "WORKORDER")
	public MboRemote createFollowUp(@WSMboKey("WORKORDER") MboRemote wo) throws MXException, RemoteException {
		return ((WO)wo).createWorkorder();		
	}
	
	@WebMethod
	@SigOption("CREATECHG")
	@WSMbo(name = "WOCHANGE")
	public MboRemote createChange(@WSMboKey("WORKORDER") MboRemote wo) throws MXException, RemoteException {
		return ((WO)wo).createChange();		
	}

	/**
	 * Adds a new work order to a fresh WORKORDER set and switches it into quick-reporting mode.
	 * The set is closed before the new record is returned.
	 */
	@WebMethod
	@WSMbo(name = "WORKORDER")
	@GET
	public MboRemote getQuickReportingWO(UserInfo userInfo) throws MXException, RemoteException {
			WOSet woSet = (WOSet)(MXServer.getMXServer()).getMboSet("workorder",userInfo);
			WO wo = (WO)woSet.add();
			wo.enterQuickReportingMode();
			woSet.close();
			return wo;
	}

	@WebMethod
	@SigOption("CREATEPROB")
	@WSMbo(name = "PROBLEM")
	public MboRemote createProblem(@WSMboKey("WORKORDER") MboRemote wo) throws MXException, RemoteException {
		return ((WO)wo).createProblem();
	}
	/**
	 * When no job plan number is supplied, one is taken from the job plan auto key. The job plan
	 * is then created from the work order with that number and the given descriptions.
	 */
	@WebMethod
	@SigOption("CREATEJP")
	@WSMbo(name = "JOBPLAN")	
	public MboRemote createJPFromWO(@WSMboKey("WORKORDER") MboRemote wo, String jpnum, String description, String longdescription) throws MXException, RemoteException {
		JobPlanSetRemote targetJobPlanSetRemote;
		// if no jp number is supplied, take the auto key of a temporary jobplan
		// added to a throwaway set, then remove it again
		if (jpnum==null) {
			// The "1=2" clause never matches, so the throwaway set starts empty and loads no
			// existing job plans.
			targetJobPlanSetRemote = (JobPlanSetRemote)wo.getMboSet("$new123", "jobplan", "1=2");
			JobPlan newJobPlan = (JobPlan) targetJobPlanSetRemote.add(MboConstants.NOACCESSCHECK);
			newJobPlan.generateAutoKey();
			jpnum = newJobPlan.getString("jpnum");
			// Only the generated number is kept. The temporary job plan is removed from the set so
			// it is never saved.
			targetJobPlanSetRemote.remove();
		}
		return ((WO)wo).createJPFromWO(jpnum,description,longdescription);
	}

	/**
	 * One vector shared by every caller of this service. getParentsInChangeStatus creates it on
	 * first use, and clearParentsInChangeStatus empties it and sets it to null, so the next get
	 * starts a new one.
	 */
	Vector parentsInApproveWO=null;
	public Vector getParentsInChangeStatus() throws MXException, RemoteException
	{
		if (parentsInApproveWO==null) {
			parentsInApproveWO = new Vector();
		}
		return parentsInApproveWO;
	}

	public void clearParentsInChangeStatus() throws MXException, RemoteException
	{
		if (parentsInApproveWO!=null) {
			parentsInApproveWO.clear();
			parentsInApproveWO=null;
		}
	}

	/**
	 * Assigns a labor code to an assignment. It first makes sure the craft-rate set has a client
	 * work date, narrows the set to the labor and org, then selects the first rate. Next it
	 * selects the matching WMASSIGNMENT record and calls assignLabor with a null day. The
	 * resulting assign set is saved. Nothing happens when no craft rate matches.
	 */
	@WebMethod
	@SigOption("ASSIGNLAB")
	public void assignLabor(@WSMboKey("ASSIGNMENT") MboRemote assignment, String laborcode, String orgid) throws MXException, RemoteException
	{
		LaborCraftRateSetRemote laborCraftRateSet=(LaborCraftRateSetRemote)getLaborCraftRateSet(assignment);
		// The labor of the first default-craft row is used here only to convert the server time
		// into that labor's client date.
		LaborRemote laborMbo=(LaborRemote)laborCraftRateSet.getMbo(0).getMboSet("LABOR").getMbo(0);
		Date clientWorkDate=laborCraftRateSet.getClientWorkDate();
		if (clientWorkDate==null) {
			Date serverDateTime=MXServer.getMXServer().getDate();
			GregorianCalendar scratchCal = new GregorianCalendar();
			// The server time is converted to the labor's client date and time. getDateOnly then
			// drops the time part, and the date is stored on the set so later calls find it set.
			Date clientWorkDateTime=laborMbo.getClientDTFromServerDT(serverDateTime, scratchCal);
			clientWorkDate=MXFormat.getDateOnly(clientWorkDateTime);
			laborCraftRateSet.setClientWorkDate(clientWorkDate);
		}
		// These QBE values narrow the set built by getLaborCraftRateSet to one labor code and org.
		// reset() requeries it.
		laborCraftRateSet.setQbe("laborcode",laborcode);
		laborCraftRateSet.setQbe("orgid",orgid);
		laborCraftRateSet.reset();
		if (!laborCraftRateSet.isEmpty()){
			if ( laborCraftRateSet.getMbo(0) != null){
				laborCraftRateSet.getMbo(0).select();
				String theDay = null;
				// select the craft rate mbo since assignLabor() works on the selected one;
				// the assignment itself comes from the WMASSIGNMENT set
				WMAssignmentSet wmassignSet = (WMAssignmentSet)MXServer.getMXServer().getMboSet("WMASSIGNMENT",assignment.getUserInfo());
				// Exact match keeps assignment ID 12 from also matching 123.
				wmassignSet.setQbeExactMatch(true);
				wmassignSet.setQbe("assignmentid", assignment.getString("assignmentid"));
				wmassignSet.reset();  // sets wmassignSet to point to the right mbo
				// The assignment is selected the same way processAssignmentAction does.
				wmassignSet.getMbo(0).select();
				
				AssignmentSetRemote assignSet = null;
				assignSet = (AssignmentSetRemote)wmassignSet.assignLabor(laborCraftRateSet,theDay);
				assignSet.save();
			}
		}
	}

	/**
	 * Shared by the start, interrupt and finish actions. It gives back the WMASSIGNMENT set
	 * positioned on, and selecting, the one assignment that matches by exact ID.
	 */
	private WMAssignmentSet processAssignmentAction(MboRemote assignment) throws MXException, RemoteException
	{
		WMAssignmentSet wmassignSet = (WMAssignmentSet)MXServer.getMXServer().getMboSet("WMASSIGNMENT",assignment.getUserInfo());
		wmassignSet.setQbeExactMatch(true);
		wmassignSet.setQbe("assignmentid", assignment.getString("assignmentid"));
		wmassignSet.reset();  // sets wmassignSet to point to the right mbo
		// need to select the wmassignment mbo so setSelected() in WMAssignment.checkAssignSet() can pick it up
		wmassignSet.getMbo(0).select();
		return wmassignSet;
	}
	
	/**
	 * checkAssignSet runs with the target state before the assign set is fetched. The transition
	 * is then applied and saved, in that order.
	 */
	@WebMethod
	@SigOption("STARTASSN")
	public void startAssignment(@WSMboKey("ASSIGNMENT") MboRemote assignment) throws MXException, RemoteException
	{
		WMAssignmentSet wmassignSet = processAssignmentAction(assignment);
		wmassignSet.checkAssignSet("STARTED");
		AssignmentSetRemote assignSet=null;
		assignSet = (AssignmentSetRemote)wmassignSet.getAssignSet();
		assignSet.startAssignment();	
		assignSet.save();
	}
	
	/**
	 * Follows the same order as startAssignment, with INTERRUPT as the checked state.
	 */
	@WebMethod
	@SigOption("INTRPTASSN")
	public void interruptAssignment(@WSMboKey("ASSIGNMENT") MboRemote assignment) throws MXException, RemoteException
	{
		WMAssignmentSet wmassignSet = processAssignmentAction(assignment);
		wmassignSet.checkAssignSet("INTERRUPT");
		AssignmentSetRemote assignSet=null;
		assignSet = (AssignmentSetRemote)wmassignSet.getAssignSet();
		assignSet.interruptAssignment();
		assignSet.save();
	}
	
	/**
	 * Follows the same order as startAssignment, with FINISH as the checked state.
	 */
	@WebMethod
	@SigOption("FNSHASSN")
	public void finishAssignment(@WSMboKey("ASSIGNMENT") MboRemote assignment) throws MXException, RemoteException
	{
		WMAssignmentSet wmassignSet = processAssignmentAction(assignment);
		wmassignSet.checkAssignSet("FINISH");
		AssignmentSetRemote assignSet=null;
		assignSet = (AssignmentSetRemote)wmassignSet.getAssignSet();
		assignSet.finishAssignment();
		assignSet.save();
	}
		
	/**
	 * Returns the default-craft rates for labor that is active (any LABORSTATUS synonym of
	 * ACTIVE), belongs to the user's default org and has either no vendor or an enabled vendor
	 * company. The rate row must also be in that org. The org comes from the user's profile, not
	 * from the assignment.
	 */
	public MboSetRemote getLaborCraftRateSet(MboRemote assignment) throws MXException, RemoteException
	{
		final String activeLaborRestriction = "(status in (select value from synonymdomain where domainid='LABORSTATUS' and maxvalue='ACTIVE'))";
		final String activeVendorRestriction = "(vendor is null or vendor in (select company from companies where disabled=0))";
		LaborCraftRateSetRemote laborCraftRateSet = (LaborCraftRateSetRemote) MXServer.getMXServer().getMboSet("LABORCRAFTRATE",assignment.getUserInfo());
		laborCraftRateSet.setQbe("defaultcraft","1");
		String oldWhere = laborCraftRateSet.getWhere();
		String orgID = laborCraftRateSet.getProfile().getDefaultOrg();
		SqlFormat sqf = new SqlFormat(assignment.getUserInfo(), "orgid=:1");
		sqf.setObject(1, "organization", "orgid", orgID);
		// An empty or null where clause becomes "1=1" so the appended " and ..." is still valid
		// SQL. For example, "" becomes "1=1 and laborcode in (...)".
		if (oldWhere==null || oldWhere.equals(""))
			oldWhere="1=1";
		laborCraftRateSet.setWhere(oldWhere + " and laborcode in (select laborcode from labor where " + sqf.format() + " and " + activeLaborRestriction + ") and " + activeVendorRestriction + " and " + sqf.format());
		laborCraftRateSet.reset();
		return laborCraftRateSet;
	}
	
	/**
	 * Adds one assignment to the work order with the given labor, schedule date and hours, then
	 * saves the assignment set. The hours arrive as a string and are set through the string form
	 * of setValue.
	 */
	@WebMethod
	public void createAssignmentwithAssignedLabor(@WSMboKey("WORKORDER") MboRemote workorder, String laborcode, String orgid, String laborhrs, Date starttime) throws MXException, RemoteException{
		AssignmentSetRemote assignmentSet = (AssignmentSetRemote) workorder.getMboSet("assignment");
		AssignmentRemote assignment = (AssignmentRemote) assignmentSet.add();
		assignment.setValue("laborcode", laborcode);
		assignment.setValue("scheduledate", starttime);
		assignment.setValue("laborhrs", laborhrs);
		assignmentSet.save();
	}
	
	/**
	 * Fills the virtual ASSIGNLABOR filter row of a new, unsaved assignment with the request's
	 * criteria, then turns off its first-time-through state. Finally it narrows the labor set to
	 * the default craft and skill level. The returned labor set is the search result. The assigned
	 * flag is unboxed, so it must be supplied.
	 */
	@WebMethod
	@WSMboSet(name = "LABOR")
	@GET
	public MboSetRemote getAvailableLabor(@WSMboKey("WORKORDER") MboRemote wo, Date fromdate,  Date todate, String vendor, String contractnum, String location, Boolean assigned, String siteid, String craft, String skilllevel, String orgid) throws MXException, RemoteException {
			AssignmentSetRemote assignmentSet = (AssignmentSetRemote) wo.getMboSet("assignment");
			AssignmentRemote assignment = (AssignmentRemote) assignmentSet.add();
			
	        assignmentSet.setFlag(8L, true);
	        AssignLaborSetRemote assignLaborSet = (AssignLaborSetRemote)assignment.getMboSet("ASSIGNLABOR");
	        assignLaborSet.add();
	        assignLaborSet.getMbo(0).setValue("fromdate", fromdate);
	        assignLaborSet.getMbo(0).setValue("todate", todate);
	        assignLaborSet.getMbo(0).setValue("vendor", vendor);
	        assignLaborSet.getMbo(0).setValue("contractnum", contractnum);
	        assignLaborSet.getMbo(0).setValue("location", location);
	        assignLaborSet.getMbo(0).setValue("assigned", assigned.booleanValue());
	        assignLaborSet.getMbo(0).setValue("siteid", siteid);
	        assignLaborSet.getMbo(0).setValue("orgid", orgid);
	        assignLaborSet.getMbo(0).setValue("craft", craft);
	        assignLaborSet.getMbo(0).setValue("skilllevel", skilllevel);
	        ((AssignLabor)assignLaborSet.getMbo(0)).setFirstTimeThrough(false);
	        MboSetRemote laborSet = assignLaborSet.getLaborSet();
	        laborSet.setQbe("laborcraftratedefault.craft", craft);
	        laborSet.setQbe("laborcraftratedefault.skilllevel", skilllevel);
	        laborSet.reset();

		return laborSet;
	}
	
	@WebMethod
	@SigOption("OWNER")
	public void applyOwner(@WSMboKey("WORKORDER") MboRemote wo, String owner) throws MXException, RemoteException {
	  ((WO)wo).applyOwner(owner);
	}
	
	@WebMethod
	@SigOption("OWNER")
	public void applyOwnerGroup(@WSMboKey("WORKORDER") MboRemote wo,  String ownergroup) throws MXException, RemoteException {
	  ((WO)wo).applyOwnerGroup(ownergroup);
	}
	
    /**
     * A null viewSR defaults to true before the work log set is asked for the logs of related
     * records.
     */
    @WebMethod
    @WSMboSet(name = "WORKLOG")
	@GET
    public MboSetRemote getWorkLog(@WSMboKey("WORKORDER") MboRemote wo, Boolean viewSR)
            throws MXException, RemoteException
    {

        WorkLogSetRemote workLogSet = (WorkLogSetRemote) wo.getMboSet("worklog");

        if (viewSR == null)
        {
            viewSR = true;
        }

        workLogSet.getWorkLogForRelatedRecords(viewSR);
        return workLogSet;

    }
    
    /**
     * Finds the target work order by number, site, non-task, and the default external value of
     * WOCLASS WORKORDER. The source order relates itself to it, and the lookup set is saved, which
     * writes any changes made on the related record.
     */
    @WebMethod
    @WSMbo(name = "WORKORDER")
	public void generateWORelRecord(@WSMboKey("WORKORDER") MboRemote wo,String wonum,String siteId) throws MXException, RemoteException {
    	MboSetRemote woSet = (MXServer.getMXServer()).getMboSet("WORKORDER", wo.getUserInfo());
    	Translate t = ((MXServer.getMXServer()).getMaximoDD()).getTranslator();
    	String woclass = t.toExternalDefaultValue("WOCLASS", "WORKORDER", wo);
		woSet.setQbe("woclass", woclass);
		woSet.setQbe("wonum", wonum);
		woSet.setQbe("istask", "false");
		woSet.setQbe("siteid", siteId);
		WORemote relateWO = (WORemote)woSet.getMbo(0);
		
    	((WO)wo).generateWORelRecord(relateWO);
    	woSet.save();
   }
    
    /**
     * Records downtime through a non-persistent DOWNTIMEREPORT row, which is executed and then
     * saved. It returns the work order asset's status row whose changedate equals the latest one.
     * If two rows share that date, the first one fetched is returned.
     */
    @WebMethod
    @WSMbo(name = "ASSETSTATUS")
	public MboRemote downtimereport(@WSMboKey("WORKORDER") MboRemote wo, Date statuschangedate, String statuschangecode, String operational) throws MXException, RemoteException {
    	 NonPersistentMboSet woSet = (NonPersistentMboSet)wo.getMboSet("DOWNTIMEREPORT");
    	 MboRemote reportdownTime = woSet.add();
    	 reportdownTime.setValue("statuschangedate", statuschangedate);
    	 reportdownTime.setValue("statuschangecode", statuschangecode);
    	 reportdownTime.setValue("operational", operational);
    	 woSet.execute();
    	 woSet.save();
    	 MboRemote assetMbo = wo.getMboSet("ASSET").getMbo(0);
   	     MboSetRemote assetStatusSet = assetMbo.getMboSet("ASSETSTATUS");
   	     SqlFormat assetStatusSqf = new SqlFormat(assetMbo.getUserInfo(), "changedate=:1");
   	     assetStatusSqf.setDate(1, assetStatusSet.latestDate("changedate"));
         assetStatusSet.setWhere(assetStatusSqf.format());
   	     return assetStatusSet.getMbo(0);
   	 
    }
    
    /**
     * isvalid is true only when both ea.url and ea.apikey are non-null and non-empty. The two raw
     * values are returned alongside it.
     */
    @WebMethod
    @GET
	public Map<String,Object> checkEAcfg() throws MXException, RemoteException {
    	Map<String,Object> eaCfgResponse = new HashMap<String,Object>();
    	String url = (MXServer.getMXServer()).getProperty("ea.url");
        String apikey = (MXServer.getMXServer()).getProperty("ea.apikey");
        eaCfgResponse.put("url",url);
        eaCfgResponse.put("apikey",apikey);
        boolean isEAcfgValid = false;
        if( url != null && !"".equals(url) && apikey != null && !"".equals(apikey)){
        	isEAcfgValid = true;
        }
        eaCfgResponse.put("isvalid", isEAcfgValid);
        return eaCfgResponse;
    }
    
    @WebMethod
    @GET
	public Map<String,Object> getEAToken() throws MXException, RemoteException {
    	String url = (MXServer.getMXServer()).getProperty("ea.url");
        String apikey = (MXServer.getMXServer()).getProperty("ea.apikey");
        String publicapiurl = (MXServer.getMXServer()).getProperty("ea.publicapiurl");
        Map<String,Object> metaData = new HashMap<String,Object>();
        Boolean usingPublicApiUrlForToken = false;
        if( publicapiurl != null && !"".equals(publicapiurl)){
        	try{
		        String string = url.split("\\.")[0];
		        String[] strs = string.split("/");
		        String tenantid = strs[strs.length-1];
		        if(tenantid!=null){
		        	usingPublicApiUrlForToken = true;
		        	String publicTokenUrl = publicapiurl.endsWith("/") ? publicapiurl + "token" : publicapiurl + "/" + "token";
		        	metaData.put("URL", publicTokenUrl);
		        	metaData.put("HEADERS", "X-API-KEY:" + apikey + ", X-TENANT-ID:" + tenantid);
		        }
        	}catch(Exception e){
        		usingPublicApiUrlForToken = false;
        	}
        }
        if(!usingPublicApiUrlForToken){
        		// A trailing slash is not doubled: both "u" and "u/" become "u/token".
        		String tokenUrl = url.endsWith("/") ? url + "token" : url + "/" + "token";
        		tokenUrl = tokenUrl + "?apikey=" + apikey;
        		metaData.put("URL", tokenUrl);
        }
        byte[] response = null;
		metaData.put("HTTPMETHOD", "GET");
		response = Router.getHandlerImpl("HTTP").invoke(metaData, null);
		return OslcUtils.bytesToJSONObject(response);
    	
    }
    /**
     * The two flags are set on the work order before getList so they are in place when the jpnum
     * list is built. Both Booleans are unboxed, so both must be supplied.
     */
    @WebMethod
    @WSMboSet(name = "JOBPLAN")
	@GET
    public MboSetRemote getJobPlans(@WSMboKey("WORKORDER") WORemote wo, Boolean jpincludeclassless,Boolean jpassets) throws MXException, RemoteException{
    	
	    wo.setValue("jpincludeclassless", jpincludeclassless.booleanValue());
	    wo.setValue("jpassets", jpassets.booleanValue());
	    return wo.getList("jpnum");
    }
    /**
     * Refuses with workorder/NeedDowntime when the new status calls for a downtime report.
     * Otherwise it changes status exactly as changeStatus does.
     */
    @WebMethod
    @SigOption("STATUS")
	public void changeWOStatus(@WSMboKey("WORKORDER") WORemote wo, String status, Date date, String memo) throws MXException,
    RemoteException
    {
		if(wo.promptForDowntimeReport(status))
		{
            throw new MXApplicationException("workorder", "NeedDowntime");
		}
		wo.changeStatus(status, date, memo);
	}
    /**
     * Completes the assignment, passing true to completeAssignment.
     */
    @WebMethod
    public void completeAssignment(@WSMboKey("ASSIGNMENT") MboRemote assignment) throws MXException, RemoteException {
		((AssignmentRemote) assignment).completeAssignment(true);
	}
    /**
     * Fills the virtual ASSIGNCREW filter row of a new assignment and returns its crew set. Both
     * branches set the same two dates. When SCHEDSTART is empty, todate is set before fromdate,
     * and the other way round when it is filled. The company parameter goes into vendor, and
     * persongroup goes into crewworkgroup.
     */
    @WebMethod
  	@WSMboSet(name = "AMCREW")
  	@GET
	public MboSetRemote getAvailableCrew(@WSMboKey("WORKORDER") MboRemote wo, Date fromdate,  Date todate, String persongroup,String amcrewtype, String company, Boolean assigned, String siteid, String orgid)
				throws MXException, RemoteException {
		AssignmentSetRemote assignmentSet = (AssignmentSetRemote) wo.getMboSet("assignment");
		AssignmentRemote assignment = (AssignmentRemote) assignmentSet.add();
		assignmentSet.setFlag(8L, false);
		
		AssignCrewSetRemote assignCrewSet = (AssignCrewSetRemote)assignment.getMboSet("ASSIGNCREW");
		
		assignCrewSet.add();
		assignCrewSet.setRefresh(true);
		Date schedDate = wo.getDate("SCHEDSTART");
		if (schedDate == null)
		{
			assignCrewSet.getMbo(0).setValue("todate", todate);
			assignCrewSet.getMbo(0).setValue("fromdate", fromdate);			
		} else
		{
			assignCrewSet.getMbo(0).setValue("fromdate", fromdate);
			assignCrewSet.getMbo(0).setValue("todate", todate);
		}
		
        assignCrewSet.getMbo(0).setValue("vendor", company);
        assignCrewSet.getMbo(0).setValue("assigned", assigned.booleanValue());
        assignCrewSet.getMbo(0).setValue("crewworkgroup", persongroup);
        assignCrewSet.getMbo(0).setValue("amcrewtype", amcrewtype);
        assignCrewSet.getMbo(0).setValue("siteid", siteid);
        assignCrewSet.getMbo(0).setValue("orgid", orgid);
        ((AssignCrew)assignCrewSet.getMbo(0)).setFirstTimeThrough(false);
        return assignCrewSet.getCrewSet();
}
    @WebMethod
	@GET
    public Map<String,Object> getAssistUri(OslcRequest request) throws MXException, RemoteException{
		MXServer mxs = MXServer.getMXServer();	
		String url = mxs.getProperty("mxe.assist.apiUrl");
        String apikey = mxs.getProperty("mxe.assist.apikey");
        String tenantid = mxs.getProperty("mxe.assist.tenantid");
        String clientid = mxs.getProperty("mxe.assist.clientid");
        String tokenExpireTime = mxs.getProperty("mxe.assist.apikeyexpiration");
        String displayname = request.getUserInfo().getDisplayName();
        String userid = request.getUserInfo().getLoginUserName();
        // The default is 1800 seconds. The property is in minutes and is multiplied by 60, so 45
        // becomes 2700. A non-numeric value makes parseInt throw.
        int expirationInSeconds = 1800;
        if(tokenExpireTime != null && !tokenExpireTime.isEmpty()){
        	 expirationInSeconds = Integer.parseInt((MXServer.getMXServer()).getProperty("mxe.assist.apikeyexpiration")) * 60;
        }
        
        Map<String,Object> metaData = new HashMap<String,Object>();
        try{
	        // The first call asks the endpoints resource for seekAdvicePostUrl, using key and
	        // tenant headers.
	        if(tenantid!=null && !tenantid.isEmpty()){
	        	String endPointUrl = url.endsWith("/") ? url + "seek-advice/endpoints" : url + "/" + "seek-advice/endpoints";
	        	metaData.put("URL", endPointUrl);
	        	metaData.put("HEADERS", "X-API-KEY:" + apikey + ", X-TENANT-ID:" + tenantid);
	        	
	        }
        }catch(Exception e){
        	return null;
        }
        byte[] response = null;
		metaData.put("HTTPMETHOD", "GET");
		response = Router.getHandlerImpl("HTTP").invoke(metaData, null);
		// The post URL read here is later returned as assisturi.
		String seekAdvicePostUrl = (String) OslcUtils.bytesToJSONObject(response).get("seekAdvicePostUrl");
		
		try{
			// When a post URL came back, the same metadata map is switched to the accessToken
			// resource and JSON content headers for the second call.
			if(seekAdvicePostUrl!=null && !seekAdvicePostUrl.isEmpty()){
				String accessTokenUrl = url.endsWith("/") ? url + "seek-advice/accessToken" : url + "/" + "seek-advice/accessToken";
	        	metaData.put("URL", accessTokenUrl);
	        	metaData.put("HEADERS", "X-API-KEY:" + apikey + ", X-TENANT-ID:" + tenantid + ", Content-Type: application/json" + ", accept: application/json");
			}
		}catch(Exception e){
        	return null;
        }
		
		// Missing client, user or display name values are sent as empty strings rather than left
		// out of the body.
		if(clientid == null || clientid.isEmpty()){
			clientid="";
		}
		if(userid == null || userid.isEmpty()){
			userid="";
		}
		if(displayname == null || displayname.isEmpty()){
			displayname="";
		}
		
	    response=null;
		byte[] data = null;
		JSONObject ojo;
		try {
			// build the body as an object so user values are escaped properly
			ojo = new JSONObject();
			ojo.put("clientId", clientid);
			ojo.put("userId", userid);
			ojo.put("username", displayname);
			ojo.put("expireTime", expirationInSeconds);
			data = OslcUtils.jsonToBytes(ojo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	 	// The POST reuses metaData, so it goes to whatever URL and headers the earlier steps last
	 	// put in it.
	 	metaData.put("HTTPMETHOD", "POST");
	 	response = Router.getHandlerImpl("HTTP").invoke(
						metaData, data);
	 	
	 	// The token from the POST reply is returned with the post URL under the keys assisturi and
	 	// assisttoken.
	 	String seekAdviceToken = (String) OslcUtils.bytesToJSONObject(response).get("token");
		Map<String,Object> assistUriResponse = new HashMap<String,Object>();
		assistUriResponse.put("assisturi", seekAdvicePostUrl);
		assistUriResponse.put("assisttoken", seekAdviceToken);
		return assistUriResponse;
    }
}
