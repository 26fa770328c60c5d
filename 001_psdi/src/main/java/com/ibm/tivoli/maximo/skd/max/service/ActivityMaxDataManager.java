package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.ActivityBuilder;
import com.ibm.tivoli.maximo.skd.max.model.Filter;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.max.model.Sort;
import com.ibm.tivoli.maximo.skd.max.util.DataManagerUtil;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.service.AbstractActivityDataManager;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.SKDDD;
import com.ibm.tivoli.maximo.skd.service.SKDPropertyInfo;
import com.ibm.tivoli.maximo.skd.util.ConnUtil;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.skd.util.SQLValidator;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import psdi.app.common.DateUtility;
import psdi.mbo.MaximoDD;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.StringUtility;
import psdi.util.logging.MXLogger;

/**
 * Builds SKDACTIVITY rows for a scheduling project from work orders using set-based SQL rather
 * than per-row MBOs.
 * Builds schedule activities from SKDACTIVITY rows joined to their source object and returns them
 * as JSON, one page at a time.
 * Loads scheduler activities for one object type by joining SKDACTIVITY rows with the matching
 * rows of that object's table, one page at a time.
 * Manages activity data for the scheduler: builds and runs the SQL statements
 * that update work orders and scheduler activities, builds restriction and
 * filter clauses, and formats dates for SQL.
 */
public class ActivityMaxDataManager extends AbstractActivityDataManager implements IMaxDataManager<Activity> {

	/**
	 * Server handle passed in at construction. It supplies the database platform, the data
	 * dictionary and DBManager, while the SCHEDULER and SECURITY services are still looked up
	 * through the static MXServer.getMXServer().
	 */
	private MXServer mxServer;
	/**
	 * Number of activities per UPDATE statement in processChanges, 50 by default. processChanges
	 * and commitChanges overwrite it from the skd.commit.batchsize property on every call, so the
	 * last value read stays on this instance for later calls.
	 */
	private int batchSize = 50;
	/**
	 * Only stores the server handle; no connection is opened and no service is looked up until a
	 * data method runs.
	 */
	public ActivityMaxDataManager(MXServer mxServer) {
		this.mxServer = mxServer;
	}

	// As the data manager of work order activities in the classic views (SKDAppServiceBean): an
	// activity's record is its SKDACTIVITY row, which the service bean writes itself.

	public void loadActivity(IMXActivity activity, String objectName, MboRemote mboObject) throws MXException {
	}

	public void loadActivity(IMXActivity activity, String objectName, IMXGanttModel model) throws MXException {
	}

	public void saveActivities(IMXActivity activity) throws MXException {
	}

	public void saveActivities(IMXActivity activity, MXTransaction txn) throws MXException {
	}

	/**
	 * Maps the object name stored in refobjname to its internal WOCLASS value. It is shared static
	 * state, filled once when the class loads.
     * This map is shared by every instance and keyed by object name to a work-order class. Its
     * keys also decide whether the work-order columns are selected.
	 * Static and shared by all instances. Maps an object name to its work order class and also
	 * decides which objects get work order columns.
     * Static and shared by every instance. Keys are object names, values are the work order class.
     * Only a key present here adds the work order columns, and a missing key leaves "_WOCLASS"
     * null on every activity.
	 */
	public static HashMap<String, String> woClassMap = new HashMap<String, String>();

	
	static {
		// Each entry produces one WHEN arm in the create statement's CASE, in HashMap iteration
		// order, and the WORKORDER restriction in getWOClassRestriction also pulls in the
		// WOACTIVITY entry's class.
		woClassMap.put("WORKORDER","WORKORDER");
		woClassMap.put("WOCHANGE","CHANGE");
		woClassMap.put("WORELEASE","RELEASE");
		woClassMap.put("WOACTIVITY", "ACTIVITY");
	}
	
	
	
	
	/**
	 * Synchronizes the project's SKDACTIVITY rows with the work orders picked by the WORKORDER
	 * entry of queryMap in five statements, each committed on its own: a refresh of unedited
	 * activities whose source row changed, a refresh of names, insertion of work orders that have
	 * no activity yet, removal of rows no longer picked (only when preserveskddata is false), and
	 * a last pass that rewrites id and parentid and clears the computed schedule fields. Other
	 * queryMap keys are ignored. A failure rolls back only the statement in progress; statements
	 * already committed stay, and the error is rethrown as SchedulerException
	 * failedtopopulateactivities.
	 */
	@Override
	public void populateDataObjects(MboRemote projectMbo, Map<String, ArrayList<String>> queryMap)
			throws RemoteException, MXException {
		// Start of the whole-method timing that is written at debug level after the finally block.
		long st = System.currentTimeMillis();
		SKDAppService scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
		DBManager dbManager = null;
		java.sql.Connection connection = null;
		
		// When this logger's info level is on, each statement's text is logged together with a
		// line giving user, database session id, project, milliseconds and row count.
		MXLogger sqlLogger = scheduler.getSqlLogger();
		UserInfo userInfo = projectMbo.getUserInfo();
		// The selection is evaluated with the rights of the user named in the project's CREATEBY,
		// not the caller: getCompleteQueryWhere opens its object set with createdByUserInfo. If
		// SECURITY rejects that lookup with MXAccessException, the caller's own UserInfo is used
		// instead.
		String createdByUserId = projectMbo.getString("CREATEBY");
		SecurityService securityService = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
		UserInfo createdByUserInfo;
		try {
			createdByUserInfo = securityService.getUserInfo(createdByUserId);
		} catch (MXAccessException e) {
			createdByUserInfo = userInfo;
		}
		
		Statement stmt = null;
		Statement stmt1 = null;
		Statement stmt2 = null;
		Statement stmt3 = null;
		Statement stmt4 = null;
		try {

			// Numeric unique id of the project as text; it is concatenated straight into every
			// statement below as a number literal.
			String projectId = new Long(projectMbo.getUniqueIDValue())
					.toString();
			// When true, the delete statement is neither built nor run, so activities whose work
			// orders drop out of the selection remain in the project.
			boolean preserveSkdData = projectMbo
					.getBoolean("preserveskddata");
			// dbType picks the dialect in each branch below; a platform other than DBDB2,
			// DBSQLSERVER or DBORACLE keeps the defaults, such as the plain schedstart and
			// schedfinish columns.
			int dbType = mxServer.getDBPlatform();
			MaximoDD maximoDD = mxServer.getMaximoDD();
			dbManager = mxServer.getDBManager();
			// The statements run on the caller's connection (userInfo), even though the selection
			// uses the creator's rights; this key is the one freed in the finally block.
			connection = dbManager.getConnection(userInfo.getConnectionKey());

			/*
			 * query buffer to create activities
			 */
			String skdOrgid = projectMbo.getString("orgid");
			// Org filter, set only when the project has a non-blank orgid. The value is escaped
			// with SqlFormat.getSQLString and quoted, and the fragment ties both wo and woan to
			// that org. It is reused by the create and delete statements; without it neither is
			// restricted by org.
			String orgQuery = null;
			if( skdOrgid != null && skdOrgid.trim().length() > 0) {  
				skdOrgid = "'" + SqlFormat.getSQLString(skdOrgid) + "'";
				orgQuery = " and wo.orgid = "  + skdOrgid + " and wo.orgid = woan.orgid ";
			}
			StringBuffer queryBufCreate = new StringBuffer();

			// Concatenation operator for the text ids built below: || by default, + on
			// DBSQLSERVER.
			String STRING_CONCATENATION_CHAR = "||";
			if(dbType == DBManager.DBSQLSERVER)
				STRING_CONCATENATION_CHAR = "+";
			
			// Builds one WHEN arm per woClassMap entry, mapping the external WOCLASS values of a
			// work order back to the object name that goes into refobjname. toExternalList gives
			// the external synonyms of the internal class as a comma separated list, and this code
			// pastes each token in unquoted, so they must already be usable SQL literals. A work
			// order whose class matches no arm gets 'WORKORDER' from the ELSE.
			StringBuffer caseStatement = new StringBuffer();
			Translate translate = maximoDD.getTranslator();
			Iterator<String> woClassObjectNameIterator = woClassMap.keySet().iterator();
			while(woClassObjectNameIterator.hasNext()) {
				String woClassObjectName = woClassObjectNameIterator.next();
				String woClassInternal = woClassMap.get(woClassObjectName);
				String woClassExternalList = translate.toExternalList("WOCLASS", woClassInternal);
				StringBuffer caseCondition = new StringBuffer();
				caseCondition.append("(");
				// Each token becomes one equality test and the tests are joined with or; a class
				// with two synonyms a and b yields (wo.woclass = a or wo.woclass = b) then
				// 'WOCHANGE' for the WOCHANGE entry.
				StringTokenizer tokenizer = new StringTokenizer(woClassExternalList,",");
				while(tokenizer.hasMoreTokens()) {
					String externalValue  = tokenizer.nextToken();
					caseCondition.append("wo.woclass = ");
					caseCondition.append(externalValue);
					if(tokenizer.hasMoreTokens())
						caseCondition.append(" or ");
				}
				caseCondition.append(") then '");
				caseCondition.append(woClassObjectName);
				caseCondition.append("'");
				caseStatement.append("when ");
				caseStatement.append(caseCondition.toString());
				caseStatement.append(" ");
			}
			// Default start and end fragment; the three platform branches below replace it with
			// coalesced expressions.
			String scheduleDates="wo.schedstart, wo.schedfinish,";
			Date projectStart = projectMbo.getDate("STARTDATEACM");
			// Project start as a SQL timestamp expression, the last fallback for a work order that
			// has neither schedstart nor targstartdate.
			String startTimeStr = SqlFormat.getTimestampFunction(projectStart);
			String endTimeExpression = "";
				// Start is schedstart, else targstartdate, else the project start. Finish is
				// schedfinish, else targcompdate, else that start plus estdur hours, written per
				// platform: DBDB2 adds estdur*60 minutes, DBSQLSERVER uses dateadd(minute,
				// estdur*60, ...), DBORACLE adds estdur/24 days. Example: start 08:00 with estdur
				// 2.5 gives 150 minutes on the first two and 2.5/24 of a day on the third, so a
				// finish of 10:30 in each case.
				if (dbType == DBManager.DBDB2) {
					endTimeExpression = "coalesce(wo.schedstart, wo.targstartdate, "+ startTimeStr+ ") + (wo.estdur * 60) minutes";
					scheduleDates= "coalesce(wo.schedstart, wo.targstartdate, "+ startTimeStr+ "), coalesce(wo.schedfinish, wo.targcompdate, "	+ endTimeExpression + "),";
				}else if (dbType == DBManager.DBSQLSERVER) {
					endTimeExpression = "dateadd(minute, wo.estdur * 60, coalesce(wo.schedstart, wo.targstartdate, "+ startTimeStr+ "))";
					scheduleDates= "coalesce(wo.schedstart, wo.targstartdate, "+ startTimeStr+ "), coalesce(wo.schedfinish, wo.targcompdate, "	+ endTimeExpression + "),";
				} else if (dbType == DBManager.DBORACLE) {
					endTimeExpression = "coalesce(wo.schedstart, wo.targstartdate, "+ startTimeStr+ ") + wo.estdur/24";
					scheduleDates= "coalesce(wo.schedstart, wo.targstartdate, "+ startTimeStr+ "), coalesce(wo.schedfinish, wo.targcompdate, "	+ endTimeExpression + "),";
				}
				
			// The column list and the select list must stay in step, 25 columns each in the same
			// order. New rows start with initialized 0 and critical 0, objectname 'WORKORDER',
			// refobjname from the CASE, and the source rowstamp copied into objrowstamp so later
			// refreshes can tell whether the work order has changed since.
			queryBufCreate.append("insert into skdactivity (name, initialized, starttime, endtime, duration, pcphys, pctaskcomp, pcacthrs, critical,sneconstraint,fnlconstraint,targstartdate,targcompdate,wopriority,interruptible,intshift,milestone,supervisor, skdprojectid, ");
			queryBufCreate.append("objectname, refobjname, objectid, objrowstamp, id, parentid ) "); 
			queryBufCreate.append("select wo.description, 0, " +scheduleDates+" wo.estdur, wo.pcphys, wo.pctaskcomp, wo.pcacthrs, 0, wo.sneconstraint,wo.fnlconstraint,wo.targstartdate,wo.targcompdate,wo.wopriority,wo.interruptible,wo.intshift , milestone,supervisor,");
			queryBufCreate.append(projectId);
			queryBufCreate.append(", ");
			queryBufCreate.append("'WORKORDER',");
			
			// On DBDB2 the CASE result goes through trim, elsewhere it is only parenthesized; both
			// end in the same ELSE fallback.
			if (dbType == DBManager.DBDB2) {
				queryBufCreate.append("trim(case ");
			} else {
				queryBufCreate.append("(case ");
			}
			queryBufCreate.append(caseStatement.toString());
			queryBufCreate.append("  else 'WORKORDER' end) as refobject, ");
			// objectid is the numeric workorderid, the key every later statement uses to join back
			// to the work order.
			queryBufCreate.append(" wo.workorderid, wo.rowstamp, ");
			// Text id of the activity: WORKORDER_wonum_siteid_orgid, e.g. wonum 1001 at site S1 in
			// org O1 gives WORKORDER_1001_S1_O1. The last statement of this method rebuilds it
			// with the same pattern.
			queryBufCreate.append("('WORKORDER'");
			queryBufCreate.append(" ");
			queryBufCreate.append(STRING_CONCATENATION_CHAR); 
			queryBufCreate.append(" '_' ");
			queryBufCreate.append(STRING_CONCATENATION_CHAR);
			queryBufCreate.append(" wo.wonum ");
			queryBufCreate.append(STRING_CONCATENATION_CHAR);
			queryBufCreate.append(" '_' ");
			queryBufCreate.append(STRING_CONCATENATION_CHAR);
			queryBufCreate.append(" wo.siteid ");
			queryBufCreate.append(STRING_CONCATENATION_CHAR);
			queryBufCreate.append(" '_' ");
			queryBufCreate.append(STRING_CONCATENATION_CHAR); 
			queryBufCreate.append(" wo.orgid) as id, ");
			  
			queryBufCreate.append("");
			queryBufCreate.append("");
			
			queryBufCreate.append("");
		 
			queryBufCreate.append("");
			// parentid is null for the woancestor entry at level 0 and otherwise names the direct
			// parent with the same id pattern; the id/parentid pass at the end sets it to null
			// again when that parent has no activity in the project.
			queryBufCreate.append("case when woan.hierarchylevels = 0  then null else  ");
			queryBufCreate.append("('WORKORDER'");
			queryBufCreate.append(" ");
			queryBufCreate.append(STRING_CONCATENATION_CHAR);
			queryBufCreate.append(" '_' ");
			queryBufCreate.append(STRING_CONCATENATION_CHAR);
			queryBufCreate.append(" wo.parent");
			queryBufCreate.append(STRING_CONCATENATION_CHAR);
			queryBufCreate.append(" '_' ");
			queryBufCreate.append(STRING_CONCATENATION_CHAR);
			queryBufCreate.append(" wo.siteid ");
			queryBufCreate.append(STRING_CONCATENATION_CHAR);
			queryBufCreate.append(" '_' ");
			queryBufCreate.append(STRING_CONCATENATION_CHAR);
			queryBufCreate.append(" wo.orgid) end parentid ");	
			
			// The join yields one row per woancestor entry of each work order; the ancestor tests
			// added below decide which of those entries produces the inserted row.
			queryBufCreate.append(" from workorder ");
			queryBufCreate.append(" wo, woancestor woan ");
			queryBufCreate.append("where wo.wonum = woan.wonum ");
			
			if( orgQuery != null) {
				queryBufCreate.append( orgQuery );
			}			
			
			queryBufCreate.append(" and wo.siteid = woan.siteid and ");
									
			// TOPLEVELONLY keeps only work orders without a parent.
			boolean noChildren = projectMbo.getBoolean("TOPLEVELONLY");			
			
			if(  noChildren  ) {
				queryBufCreate.append(" wo.parent is null and ");
			 
			}

			// Task filter: a non-task work order always qualifies, while a task (istask = 1)
			// qualifies only when it and its parent both have inctasksinsched = 1.
			queryBufCreate.append(" ( exists (select 1 from workorder where wonum = woan.wonum and siteid = woan.siteid and istask = 0 ) or ");
		    queryBufCreate.append(" exists (select 1 from workorder x where wonum = woan.wonum and siteid = woan.siteid and istask = 1 and inctasksinsched=1");		
		    queryBufCreate.append("\tand parent in (select wonum from  workorder  where wonum = x.parent and siteid = woan.siteid and inctasksinsched = 1)) ");			
			queryBufCreate.append(" )"); 
			
			/*
			 * Get the queries.
			 */
			StringBuffer queryBuf1 = new StringBuffer();
			StringBuffer queryBuf2 = new StringBuffer();
			StringBuffer queryBuf3 = new StringBuffer();
			// Only the WORKORDER key (case-insensitive) feeds the three subqueries; with no such
			// key they stay empty and the create statement gets the alternative condition further
			// down.
			Iterator<String> objNameIterator = queryMap.keySet().iterator();
			while (objNameIterator.hasNext()) {
				String objectName = objNameIterator.next();

				/*
				 * do not use child objects for an activity.
				 */
				if (!objectName.equalsIgnoreCase("WORKORDER")) {
					continue;
				}
				// Table name from the data dictionary, lower-cased before it is pasted into the
				// subqueries.
				MboSetInfo mboSetInfo = maximoDD.getMboSetInfo(objectName);
				String entityName = mboSetInfo.getEntityName();
				entityName = entityName.toLowerCase();
				
				// The where clause is used to create the sub query.
				String tmpAccessBuf = getCompleteQueryWhere(projectMbo, createdByUserInfo, objectName, queryMap);

				

				// queryBuf1 lists the work orders at woan's site that meet the selection, i.e. the
				// candidate ancestors.
				if (queryBuf1.length() > 0) {
					queryBuf1.append(" union ");
				}
				queryBuf1.append("(select wonum from ");
				queryBuf1.append(entityName);
				queryBuf1.append(" where siteid = woan.siteid and ");
				queryBuf1.append("(");				
				queryBuf1.append(tmpAccessBuf);
				queryBuf1.append(")");
				queryBuf1.append(")");

				
				// queryBuf2 lists the work orders that lie below a selected work order
				// (hierarchylevels > 0) at the same site.
				if (queryBuf2.length() > 0) {
					queryBuf2.append(" union ");
				}
				queryBuf2
						.append("(select wonum from woancestor where hierarchylevels > 0 and ");
				queryBuf2.append(" ancestor in (select wonum from  ");
				queryBuf2.append(entityName);
				queryBuf2.append(" where siteid = woan.siteid and ");
				queryBuf2.append("(");
				queryBuf2.append(tmpAccessBuf);
				queryBuf2.append(" )");
				queryBuf2.append(") and siteid=woan.siteid ) ");

				// queryBuf3 lists the selected work orders that lie below woan.wonum; the create
				// statement requires woan.wonum to be outside this list.
				if (queryBuf3.length() > 0) {
					queryBuf3.append(" union ");
				}
				queryBuf3
						.append("(select wonum from woancestor where siteid = woan.siteid and ancestor = woan.wonum and hierarchylevels > 0 and ");
				queryBuf3.append(" wonum in (select wonum from ");
				queryBuf3.append(entityName);
				queryBuf3.append(" where siteid = woan.siteid and ");
				queryBuf3.append("(");
				queryBuf3.append(tmpAccessBuf);
				queryBuf3.append(" )");
				queryBuf3.append(") and siteid=woan.siteid ) ");

			}

			// woan.ancestor must be selected but must not itself lie under another selected work
			// order, so each work order is inserted through its highest selected ancestor, and
			// descendants of a selected work order come in even when they don't match the query
			// themselves. Example: parent P and child C both match; C's entry with ancestor C
			// fails because C is under P, its entry with ancestor P passes, so C is inserted once
			// with parentid pointing at P.
			if (queryBuf1.length() > 0) {
				queryBufCreate.append(" and (");
				queryBufCreate.append(" (woan.ancestor) in (");
				queryBufCreate.append(queryBuf1);
				queryBufCreate.append(" )");
				queryBufCreate.append(" and (woan.ancestor) not in (");
				queryBufCreate.append(queryBuf2);
				queryBufCreate.append(" )");
				queryBufCreate.append(" and (woan.wonum) not in (");
				queryBufCreate.append(queryBuf3);
				queryBufCreate.append(" ) ");
				queryBufCreate.append(" )");
			} else {
				if (dbType == DBManager.DBDB2) {
					queryBufCreate.append(" and (woan.wonum='<0xyz')");
				} else {
					queryBufCreate.append(" and (1=2)");
				}
			}
			// A work order qualifies only if it is not history or has a direct child that is not;
			// getDefaultStatusRestriction returns an unqualified historyflag test, so each copy
			// binds to the workorder table of its own subquery.
			queryBufCreate.append(" and (woan.wonum) in (select wonum from ");
			queryBufCreate.append(" workorder ");
			queryBufCreate.append(" where wonum = woan.wonum and siteid = woan.siteid ");
			queryBufCreate.append(" and ( ");
			queryBufCreate.append(" ( ");
			queryBufCreate.append(getDefaultStatusRestriction());
			queryBufCreate.append(" ) ) ");
			queryBufCreate.append(" or exists (select * from ");
			queryBufCreate.append(" workorder ");
			queryBufCreate.append(" where parent = woan.wonum and siteid = woan.siteid and ");
			queryBufCreate.append(getDefaultStatusRestriction());
			queryBufCreate.append(" ) ");
			queryBufCreate.append(" ) ");
				  

			// Skip work orders that already have an activity in this project.
			queryBufCreate.append(" and (wo.workorderid not in (select objectid from skdactivity where skdprojectid = ");
			queryBufCreate.append(projectId);
			queryBufCreate.append(" and objectname = '");
			queryBufCreate.append("WORKORDER");
			queryBufCreate.append("'))");

		 

			// Statements are collected first and run later: one field refresh and one name refresh
			// per referenced object name.
			ArrayList<String> queryChangeList = new ArrayList<String>();
			ArrayList<String> queryChangeDescList = new ArrayList<String>(); 

			// This loop is to update the activities for an existing schedule.
			TreeSet<String> refObjNameSet = new TreeSet<String>();
			refObjNameSet.add("WORKORDER");
			refObjNameSet.add("WOCHANGE");
			refObjNameSet.add("WOACTIVITY");
			refObjNameSet.add("WORELEASE");
			objNameIterator = refObjNameSet.iterator();
			while (objNameIterator.hasNext()) {
				String objectName = objNameIterator.next();

				MboSetInfo mboSetInfo = maximoDD.getMboSetInfo(objectName);
				String entityName = mboSetInfo.getEntityName();
				entityName = entityName.toLowerCase();

				StringBuffer queryBufChange = new StringBuffer();
		 
				// Full refresh for DBSQLSERVER, written as UPDATE ... FROM with an inner join. It
				// copies the source fields, clears the early and late dates and the float, and
				// resets critical to 0, but only for rows never edited in the scheduler (modified
				// null or 0), whose objrowstamp no longer equals the source rowstamp, and whose
				// source has a schedstart, so starttime is never overwritten with null.
				if (dbType == DBManager.DBSQLSERVER) {
					queryBufChange.append("update skdactivity set objrowstamp = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".rowstamp ,name = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".description,starttime = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".schedstart, ");
					queryBufChange.append("duration = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".estdur, ");
					queryBufChange.append("pcphys = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".pcphys, ");
					queryBufChange.append("pctaskcomp = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".pctaskcomp, ");
					queryBufChange.append("pcacthrs = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".pcacthrs, ");
					queryBufChange.append("earlystart = null, earlyfinish = null, ");
					queryBufChange.append("latestart = null, latefinish = null, ");
					queryBufChange.append("floatval = null, critical = 0,");	
					queryBufChange.append("sneconstraint = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".sneconstraint, ");	
					queryBufChange.append("fnlconstraint = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".fnlconstraint, ");
					queryBufChange.append("targstartdate = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".targstartdate, ");
					queryBufChange.append("targcompdate = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".targcompdate, ");
					queryBufChange.append("wopriority = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".wopriority, ");
					queryBufChange.append("interruptible = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".interruptible, "); 
					queryBufChange.append("intshift = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".intshift, ");					
					queryBufChange.append("milestone = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".milestone, ");
					queryBufChange.append("supervisor = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".supervisor, ");
			 	    queryBufChange.append(" endtime = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".schedfinish from skdactivity inner join ");
					queryBufChange.append(entityName);
					queryBufChange.append(" on skdactivity.objectid = ");
					queryBufChange.append(entityName);
					queryBufChange.append(".workorderid   ");
					queryBufChange.append("where skdprojectid = ");
					queryBufChange.append(projectId);
					queryBufChange.append(" and refobjname = '");
					queryBufChange.append(objectName);
					// Rows the user edited in the scheduler keep their values here; only their
					// name and stamp follow the source, through the second pass.
					queryBufChange.append("'  and (modified is null or modified = 0)");
					queryBufChange.append("  and skdactivity.objrowstamp not in (select rowstamp from ");
					queryBufChange.append(entityName);
					queryBufChange.append(" where workorderid = skdactivity.objectid) ");
					queryBufChange.append(" and exists ( select 1 from ");
					queryBufChange.append(entityName);
					queryBufChange.append(" where schedstart is not null and workorderid = skdactivity.objectid) ");

				} else {
					// The same refresh on the other platforms, as a row-value assignment from a
					// correlated subquery. The SET list and the select list pair up by position
					// (pcacthrs comes before pctaskcomp in both), so a column added to one must be
					// added at the same place in the other.
					queryBufChange.append("update skdactivity y1 ");
					queryBufChange.append("set (objrowstamp, name, starttime, endtime, duration, pcphys, pcacthrs, pctaskcomp, earlystart, earlyfinish, latestart, latefinish, floatval, critical,sneconstraint,fnlconstraint,targstartdate,targcompdate,wopriority,interruptible,intshift,milestone,supervisor) = ");
					queryBufChange.append("(select rowstamp, description, schedstart, schedfinish, estdur, pcphys, pcacthrs, pctaskcomp, null, null, null, null, null, 0,sneconstraint,fnlconstraint,targstartdate,targcompdate,wopriority,interruptible,intshift,milestone,supervisor from ");
					queryBufChange.append(entityName);
					queryBufChange.append(" where workorderid = y1.objectid) ");
					queryBufChange.append("where skdprojectid = ");
					queryBufChange.append(projectId);
					queryBufChange.append(" and refobjname = '");
					queryBufChange.append(objectName);
					queryBufChange.append("'  and (modified is null or modified = 0)");
					queryBufChange.append("  and y1.objrowstamp not in (select rowstamp from ");
					queryBufChange.append(entityName);
					queryBufChange.append(" where workorderid = y1.objectid) ");
					queryBufChange.append(" and exists ( select 1 from ");
					queryBufChange.append(entityName);
					queryBufChange.append(" where schedstart is not null and workorderid = y1.objectid) ");

				}

				queryChangeList.add(queryBufChange.toString());

			} // end while

			/*
			 * This loop is to update the activity description for an existing
			 * schedule.
			 */
			objNameIterator = refObjNameSet.iterator();
			// Runs after the field refresh has restamped the rows it handled, so this pass only
			// reaches the rows it skipped: edited activities and those whose source has no
			// schedstart. For them only the name follows the source, and writing the current
			// rowstamp marks them as seen until the work order changes again.
			while (objNameIterator.hasNext()) {
				String objectName = objNameIterator.next();

				MboSetInfo mboSetInfo = maximoDD.getMboSetInfo(objectName);
				String entityName = mboSetInfo.getEntityName();
				entityName = entityName.toLowerCase();

				StringBuffer queryBufChangeDesc = new StringBuffer();
				// DBSQLSERVER again needs the UPDATE ... FROM form; the other platforms assign
				// (objrowstamp, name) from a correlated subquery.
				if (dbType == DBManager.DBSQLSERVER) {
					queryBufChangeDesc.append("update skdactivity set objrowstamp = ");
					queryBufChangeDesc.append(entityName);
					queryBufChangeDesc.append(".rowstamp ,name = ");
					queryBufChangeDesc.append(entityName);
					queryBufChangeDesc.append(".description ");
					queryBufChangeDesc.append("from skdactivity inner join ");
					queryBufChangeDesc.append(entityName);
					queryBufChangeDesc.append(" on ");
					queryBufChangeDesc.append(entityName);
					queryBufChangeDesc.append(".workorderid = skdactivity.objectid ");
					queryBufChangeDesc.append("where skdprojectid = ");
					queryBufChangeDesc.append(projectId);
					queryBufChangeDesc.append(" and refobjname = '");
					queryBufChangeDesc.append(objectName);
					queryBufChangeDesc.append("' ");
					queryBufChangeDesc.append("  and skdactivity.objrowstamp not in (select rowstamp from ");
					queryBufChangeDesc.append(entityName);
					queryBufChangeDesc.append(" where workorderid = skdactivity.objectid) ");
				} else {
					queryBufChangeDesc.append("update skdactivity y1 ");
					queryBufChangeDesc
							.append("set (objrowstamp, name) = (select rowstamp, description from ");
					queryBufChangeDesc.append(entityName);
					queryBufChangeDesc.append(" where workorderid = y1.objectid) ");
					queryBufChangeDesc.append("where skdprojectid = ");
					queryBufChangeDesc.append(projectId);
					queryBufChangeDesc.append(" and refobjname = '");
					queryBufChangeDesc.append(objectName);
					queryBufChangeDesc.append("' ");
					queryBufChangeDesc.append("  and y1.objrowstamp not in (select rowstamp from ");
					queryBufChangeDesc.append(entityName);
					queryBufChangeDesc.append(" where workorderid = y1.objectid) ");
				}
				queryChangeDescList.add(queryBufChangeDesc.toString());
			}

			/*
			 * query buffer to delete activities
			 */
			StringBuffer queryBufDelete = new StringBuffer();
			// Deletes the project's WORKORDER activities whose work order fails the current
			// selection: history rows, rows of another org when orgQuery is set, child rows under
			// TOPLEVELONLY, rows with no selected ancestor, or tasks excluded by the
			// inctasksinsched rule.
			if ( !preserveSkdData ) {
				queryBufDelete.append("delete from skdactivity ");
				queryBufDelete.append("where skdprojectid = ");
				queryBufDelete.append(projectId);
				queryBufDelete.append(" and objectname = 'WORKORDER'");
				queryBufDelete.append(" and not exists ( ");
				queryBufDelete.append(" select 1 ");
				queryBufDelete.append("from workorder wo, woancestor woan ");
				queryBufDelete.append("where wo.workorderid = skdactivity.objectid and wo.historyflag = 0 ");
				queryBufDelete.append("and wo.wonum = woan.wonum and wo.siteid = woan.siteid ");				
				
				if( orgQuery != null) {
					queryBufDelete.append( orgQuery );
				}
				
				
				// queryBuf1 is rebuilt for the delete with an added orgid match between the work
				// order and woan; no nested-ancestor exclusion is applied here, so any selected
				// ancestor keeps the row.
				queryBuf1 = new StringBuffer();
				objNameIterator = queryMap.keySet().iterator();
				
				if ( noChildren ) {
					queryBufDelete.append(" and wo.parent is null ");
				}	

				while (objNameIterator.hasNext()) {
					String objectName = objNameIterator.next();
					/*
					 * do not use child objects for an activity.
					 */
					if (!objectName.equalsIgnoreCase("WORKORDER")) {
						continue;
					}
					
					MboSetInfo mboSetInfo = maximoDD.getMboSetInfo(objectName);
					String entityName = mboSetInfo.getEntityName();
					entityName = entityName.toLowerCase();

					String tmpAccessBuf = getCompleteQueryWhere(projectMbo, createdByUserInfo, objectName, queryMap);
					 
					if (queryBuf1.length() > 0) {
						queryBuf1.append(" union ");
					}
					queryBuf1.append("(select wonum from ");
					queryBuf1.append(entityName);
					queryBuf1.append(" where siteid = woan.siteid and orgid = woan.orgid  and ");
					queryBuf1.append("(");
					queryBuf1.append(tmpAccessBuf);
					queryBuf1.append(")");
					queryBuf1.append(")");
				}

				// With no WORKORDER query the inner select gets (1=2), NOT EXISTS then holds for
				// every row, and all WORKORDER activities of the project are deleted.
				if (queryBuf1.length() > 0) {
					queryBufDelete.append(" and (");
					queryBufDelete.append(" (woan.ancestor) in (");
					queryBufDelete.append(queryBuf1);
					queryBufDelete.append(" )");				
					queryBufDelete.append(" )");
				} else {
					queryBufDelete.append(" and (1=2)");
				}   
				// Same task rule as in the create statement, written against wo directly: no
				// parent, or a non-task child, or a task whose own and parent's inctasksinsched
				// are 1.
				queryBufDelete.append(" and ((wo.parent is null) or (wo.parent is not null and wo.istask = 0) or ");
				queryBufDelete.append("  (wo.parent is not null and wo.istask = 1 and wo.inctasksinsched=1 and wo.parent in (select wonum from workorder ");
				queryBufDelete.append(" where wonum = wo.parent and siteid = wo.siteid and orgid = wo.orgid and inctasksinsched = 1)))");
				queryBufDelete.append(") ");
			}
			
			
			 
			long startTime=0,endTime=0;

			/*
			 * Execute the queries for updating the schedule.
			 */
			 
			Iterator<String> queryChangeIterator = queryChangeList.iterator();
			// Each statement is committed right after it runs, so a later failure rolls back only
			// the statement in progress and the refreshes already done remain.
			while (queryChangeIterator.hasNext()) {

				 String queryChange = queryChangeIterator.next();
				// A new Statement per query; closing it and setting the variable to null keeps the
				// finally block from closing it a second time.
				stmt = connection.createStatement();
				if(sqlLogger.isInfoEnabled()){
					 	 
					sqlLogger.info(queryChange); 
				}
				startTime = System.currentTimeMillis();
				if (Log.isDebug())
				Log.debug("queryChange :", queryChange );
				int noOfRecordsUpdated = stmt.executeUpdate(queryChange); 
				endTime = System.currentTimeMillis();
				long timeTaken = endTime-startTime;
				if(sqlLogger.isInfoEnabled()){
				 
					// Message parameters for the actupdate entry, in this order: login name,
					// database session id, project id, milliseconds, rows updated.
					Object[] params={userInfo.getLoginUserName(),ConnUtil.getSPID(connection),projectId,timeTaken,noOfRecordsUpdated};
					SKDAppService.logDebugStatementForInfo(sqlLogger, "actupdate", params);	 
				}

				SKDAppService.logDebugStatementForTime(sqlLogger,userInfo,connection,projectId,timeTaken,queryChange); 

				stmt.close();stmt = null;
				connection.commit();

			}// end while

			// Name refreshes run only after every field refresh has been committed; running them
			// first would restamp rows before the field refresh could see that their rowstamp
			// changed.
			Iterator<String> queryChangeDescIterator = queryChangeDescList.iterator();
			while (queryChangeDescIterator.hasNext()) {
				String queryChangeDesc = queryChangeDescIterator.next();
				startTime = System.currentTimeMillis();
				stmt1 = connection.createStatement();

				if(sqlLogger.isInfoEnabled()){ 	
					sqlLogger.info(queryChangeDesc.toString());
				}
				int noOfRecordsDescUpdated = stmt1.executeUpdate(queryChangeDesc.toString());
				endTime = System.currentTimeMillis();
				long timeTaken = endTime - startTime;
				if(sqlLogger.isInfoEnabled()){
				 
					Object[] params={userInfo.getLoginUserName(),ConnUtil.getSPID(connection),projectId,timeTaken,noOfRecordsDescUpdated};
					SKDAppService.logDebugStatementForInfo(sqlLogger,"actdescupdate", params);
				}

				SKDAppService.logDebugStatementForTime(sqlLogger,userInfo,connection,projectId,timeTaken,queryChangeDesc.toString()); 

				stmt1.close();stmt1 = null;
				connection.commit(); 

			}// end while

			/*
			 * Execute the queries for creating the activities.
			 */
			 
			stmt2 = connection.createStatement();
			if(sqlLogger.isInfoEnabled()){
				 
				sqlLogger.info(queryBufCreate.toString());
			}
			startTime = System.currentTimeMillis();
			int noOfRecordsCreated = stmt2.executeUpdate(queryBufCreate
					.toString());
			endTime = System.currentTimeMillis();
			long timeTaken = endTime-startTime; 

			if(sqlLogger.isInfoEnabled()){
				 
				Object[] params={userInfo.getLoginUserName(),ConnUtil.getSPID(connection),projectId,timeTaken,noOfRecordsCreated};
				SKDAppService.logDebugStatementForInfo(sqlLogger, "actcreate", params);	
			}
			SKDAppService.logDebugStatementForTime(sqlLogger,userInfo,connection,projectId,timeTaken,queryBufCreate.toString());
		 
			stmt2.close();stmt2 = null;
			connection.commit();

			/*
			 * Execute the query for removing existing activities if flag is set
			 */
			if ( !preserveSkdData ) {
				stmt3 = connection.createStatement();
				if(sqlLogger.isInfoEnabled()){ 
					sqlLogger.info(queryBufDelete.toString());
				}
				startTime = System.currentTimeMillis();
				int noOfRecordsDeleted = stmt3.executeUpdate(queryBufDelete.toString());
				endTime = System.currentTimeMillis();
				timeTaken = endTime-startTime; 
				if(sqlLogger.isInfoEnabled()){
				 
					Object[] params={userInfo.getLoginUserName(),ConnUtil.getSPID(connection),projectId,timeTaken,noOfRecordsDeleted};
					SKDAppService.logDebugStatementForInfo(sqlLogger, "actdelete", params);	 
				}
				SKDAppService.logDebugStatementForTime(sqlLogger,userInfo,connection,projectId,timeTaken,queryBufDelete.toString());   	
				 // Debug line with the delete's duration and row count, written in addition to the
				 // SQL logger entries.
				 Log.debug("** DELETE TIME: {}; ROWS: {}", timeTaken, noOfRecordsDeleted);
				stmt3.close();stmt3 = null;
				connection.commit();
			}


			/*
			 * statement to update the id and parentid
			 */
			StringBuffer queryBufUpdateId = new StringBuffer();
			// Recomputes id and parentid for every WORKORDER activity of the project from the
			// current work order, and clears the computed schedule fields and the critical flag.
			// parentid becomes null when the work order has no parent or its parent has no
			// activity in this project, so a child whose parent's activity was just deleted
			// becomes a root. Example: child C of P gets parentid WORKORDER_P_S1_O1 while P's
			// activity exists, and null once it is gone.
			queryBufUpdateId.append("update skdactivity ");
			queryBufUpdateId.append("set id = ");
			queryBufUpdateId.append(" (select 'WORKORDER_' ");
			queryBufUpdateId.append(STRING_CONCATENATION_CHAR);
			queryBufUpdateId.append(" wonum ");
			queryBufUpdateId.append(STRING_CONCATENATION_CHAR);
			queryBufUpdateId.append(" '_' ");
			queryBufUpdateId.append(STRING_CONCATENATION_CHAR);
			queryBufUpdateId.append(" siteid ");
			queryBufUpdateId.append(STRING_CONCATENATION_CHAR); 
			queryBufUpdateId.append(" '_' ");
			queryBufUpdateId.append(STRING_CONCATENATION_CHAR); 
			queryBufUpdateId.append(" orgid ");
			queryBufUpdateId.append(" from workorder where workorderid = objectid and skdprojectid = ");
			queryBufUpdateId.append(projectId);
			queryBufUpdateId.append("), parentid = ");
			queryBufUpdateId.append(" (select case when parent is null then null ");
			
			// DBSQLSERVER tests with NOT IN whether the row's objectid is among the children of
			// work orders that have activities; the other platforms test with EXISTS whether the
			// work order lacks a parent or its parent lacks an activity. In both forms the CASE
			// then yields null.
			if (dbType == DBManager.DBSQLSERVER) {
			  
				queryBufUpdateId.append(" when objectid not in (select workorderid from workorder where parent in ");
				queryBufUpdateId.append(" (select wonum from workorder where workorderid in (select objectid from skdactivity where skdprojectid = ");
				queryBufUpdateId.append(projectId);
				queryBufUpdateId.append(" and objectname = 'WORKORDER' ))) then null");
				
			} else {				
					 
				queryBufUpdateId.append(" when exists(select 1 from workorder x where objectid = workorderid and (parent is null or not exists ");	
				queryBufUpdateId.append("(select 1 from workorder where x.parent = wonum and workorderid in (select objectid from skdactivity where skdprojectid = ");
				queryBufUpdateId.append(projectId);
				queryBufUpdateId.append(" and objectname = 'WORKORDER' )))) then null");
			}
			

			// Otherwise the parent's id is built with the same pattern as id, taking site and org
			// from the child's work order.
			queryBufUpdateId.append(" else 'WORKORDER_'  ");
			queryBufUpdateId.append(STRING_CONCATENATION_CHAR);
			queryBufUpdateId.append(" parent ");
			queryBufUpdateId.append(STRING_CONCATENATION_CHAR);
			queryBufUpdateId.append(" '_' ");
			queryBufUpdateId.append(STRING_CONCATENATION_CHAR);
			queryBufUpdateId.append(" siteid ");
			queryBufUpdateId.append(STRING_CONCATENATION_CHAR);
			queryBufUpdateId.append(" '_' "); 
			queryBufUpdateId.append(STRING_CONCATENATION_CHAR); 
			queryBufUpdateId.append(" orgid end "); 
			queryBufUpdateId.append(" from workorder where workorderid = objectid and skdprojectid = ");
			queryBufUpdateId.append(projectId);
			queryBufUpdateId.append("), earlystart = null, earlyfinish = null, latestart = null, latefinish = null, floatval = null, ");
			queryBufUpdateId.append("critical = 0 where skdprojectid = ");
			queryBufUpdateId.append(projectId);
			queryBufUpdateId.append(" and objectname = 'WORKORDER'");
			
			 
			stmt4 = connection.createStatement();
			if(sqlLogger.isInfoEnabled()){ 
				sqlLogger.info(queryBufUpdateId.toString());
			}
			startTime = System.currentTimeMillis();
			int noOfRecordsUpdated = stmt4.executeUpdate(queryBufUpdateId.toString());
			 			
			endTime = System.currentTimeMillis();
			timeTaken = endTime-startTime; 
			if(sqlLogger.isInfoEnabled()){
			 
				Object[] params={userInfo.getLoginUserName(),ConnUtil.getSPID(connection),projectId,timeTaken,noOfRecordsUpdated};
				SKDAppService.logDebugStatementForInfo(sqlLogger, "actidupdate", params);
			}
			SKDAppService.logDebugStatementForTime(sqlLogger,userInfo,connection,projectId,timeTaken,queryBufUpdateId.toString());
				 
			stmt4.close();stmt4 = null;
			connection.commit();
			
		} catch (Exception ex) {
			
			// Rolls back the statement in progress; a failure of the rollback itself is ignored so
			// the first exception is the one reported.
			try {
				if(connection != null)
					connection.rollback();
			} catch(Exception e) {}
			throw new SchedulerException("failedtopopulateactivities", ex);
		} finally {

			// Each close sits in its own try, so one failing close doesn't skip the rest; the
			// connection is freed by key only after the statements.
			try {
				
				
				if(stmt!=null) stmt.close();
			} catch (Exception e) {
			}
			try {
				if(stmt1!=null) stmt1.close();
			} catch (Exception e) {
			}
			try {
				if(stmt2!=null) stmt2.close();
			} catch (Exception e) {
			}
			try {
				if(stmt3!=null) stmt3.close();
			} catch (Exception e) {
			}
			try {
				if (stmt4!=null) stmt4.close();
			} catch(Exception e) {}
			if (connection != null) {
				if (dbManager != null && connection != null) {
					dbManager.freeConnection(userInfo.getConnectionKey());
				}
			}
		}
		// Total elapsed time, including the release of the connection.
		long et = System.currentTimeMillis();
		Log.debug("** populateActivites() took {}ms", et-st);	

 
	}

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
    public Activity findById(Schedule schedule, String id, DataSpec dataSpec) throws RemoteException, MXException
    {
        // Returns the one non-deleted activity of this project whose SKDACTIVITY.ID equals id,
        // joined with its row in the table of dataSpec's object, or null if none matches. Project
        // id and activity id are bound as parameters 1 and 2; the rest of the text is fixed
        // aliases and column names checked by SQLValidator. dataSpec's filters, sort and paging
        // are not used here.
        MboRemote projectMbo = schedule.getProjectMbo();
        UserInfo userInfo = projectMbo.getUserInfo();
        DBManager dbManager = mxServer.getDBManager();
        Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
        SKDAppService scheduler = (SKDAppService) MXServer.getMXServer().lookup(
                "SCHEDULER");
        // Data dictionary entry of the joined object; its unique id column is the join key to
        // SKDACTIVITY.OBJECTID.
        MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo(dataSpec.getObjectName());
        MXLogger sqlLogger = scheduler.getSqlLogger();

        int dbType = mxServer.getDBPlatform();

        // Null for any object name outside woClassMap; the value is stored on the activity as
        // _WOCLASS unchanged.
        String woClass = woClassMap.get(dataSpec.getObjectName());
        String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
        // Leading dot so the name can follow the OBJ alias directly in the join condition.
        String objectIdColumnName = "." + mboSetInfo.getUniqueIDName();
        String skdActivityTableAlias = "A";
        String objectTableAlias = "OBJ";
        ActivityBuilder activityBuilder = new ActivityBuilder(mxServer, true);

        // These are HashSets, so the select-list order follows set iteration and is not fixed;
        // result columns have to be taken by name.
        Set<String> skdActivityColumns = new HashSet<String>();
        Set<String> objectColumns = new HashSet<String>();

        skdActivityColumns.add("ID");
        skdActivityColumns.add("NAME");
        skdActivityColumns.add("STARTTIME");
        skdActivityColumns.add("ENDTIME");
        skdActivityColumns.add("PARENTID");
        skdActivityColumns.add("OBJECTNAME");
        skdActivityColumns.add("REFOBJNAME");
        skdActivityColumns.add("OBJECTID");
        skdActivityColumns.add("DURATION");
        skdActivityColumns.add("INITIALIZED");
        skdActivityColumns.add("MODIFIED");
        skdActivityColumns.add("PCPHYS");
        skdActivityColumns.add("PCTASKCOMP");
        skdActivityColumns.add("PCACTHRS");
        skdActivityColumns.add("EARLYSTART");
        skdActivityColumns.add("EARLYFINISH");
        skdActivityColumns.add("LATESTART");
        skdActivityColumns.add("LATEFINISH");
        skdActivityColumns.add("FLOATVAL");
        skdActivityColumns.add("CRITICAL");
        skdActivityColumns.add("INTERRUPTIBLE");
        skdActivityColumns.add("INTSHIFT");
        skdActivityColumns.add("SNECONSTRAINT");
        skdActivityColumns.add("FNLCONSTRAINT");
        skdActivityColumns.add("TARGSTARTDATE");
        skdActivityColumns.add("TARGCOMPDATE");
        skdActivityColumns.add("WOPRIORITY");
        skdActivityColumns.add("milestone");
        skdActivityColumns.add("supervisor");

        // The work order columns are added only for object names in woClassMap; other objects
        // contribute just the requested columns.
        if(woClassMap.keySet().contains(dataSpec.getObjectName())) {
            objectColumns.add("SCHEDSTART");
            objectColumns.add("SCHEDFINISH");
            objectColumns.add("ACTSTART");
            objectColumns.add("ACTFINISH");
            objectColumns.add("ESTDUR");
            objectColumns.add("DESCRIPTION");
            objectColumns.add("HISTORYFLAG");
            objectColumns.add("STATUS");
            objectColumns.add("ISTASK");
            objectColumns.add("WOCLASS");
            objectColumns.add("WORKORDERID");
            objectColumns.add("PARENT");
            objectColumns.add("WONUM");
        }

        // column name mapping
        HashMap<String, SKDPropertyInfo> propertyInfoMap = scheduler
                .getSKDDD().getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());
        // Maps each requested field to a column of the object's table only, since no scheduler
        // alias is passed; fields that don't resolve are left out. The resulting column names join
        // the object set, where duplicates of the fixed ones collapse.
        Map<String, String> columnNamesMap = this.getDatabaseColumnNames(propertyInfoMap,
                dataSpec.getObjectName(), dataSpec.getColumns());
        // add the extra columns retrieved
        objectColumns.addAll(columnNamesMap.values());

        // build select statement
        StringBuilder querySelectActivities = new StringBuilder();
        querySelectActivities.append("SELECT ");

        // Every alias.column pair is validated before it is appended to the statement.
        for(String columnName : skdActivityColumns) {
            SQLValidator.validateColumns(skdActivityTableAlias + '.' + columnName);
            querySelectActivities.append(skdActivityTableAlias + '.' + columnName);
            querySelectActivities.append(", ");
        }

        for(String columnName : objectColumns) {
            SQLValidator.validateColumns(objectTableAlias + '.' + columnName);
            querySelectActivities.append(objectTableAlias + '.' + columnName);
            querySelectActivities.append(", ");
        }

        // The correlated subqueries refer to the alias in lower case, so both spellings are
        // validated.
        SQLValidator.validateColumns(objectTableAlias);
        SQLValidator.validateColumns(objectTableAlias.toLowerCase());
        //get child count (includes only subtasks children)
        querySelectActivities.append("(select count(*) from woancestor woan, workorder wo where woan.hierarchylevels = 1 and woan.ancestor = ");
        querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum and ");
        querySelectActivities.append("wo.wonum = woan.wonum and wo.siteid = woan.siteid and ((");
        querySelectActivities.append("wo.inctasksinsched = 1 and ");
        querySelectActivities.append("wo.istask = 1) or (");
        querySelectActivities.append("wo.istask = 0))) childcount, ");
        //get deepest level of subtask hierarchy
        querySelectActivities.append("(select max(hierarchylevels) from woancestor where wonum = ");
        // tasklevel is the largest hierarchylevels value of the work order, its depth below its
        // topmost ancestor, 0 for a root.
        querySelectActivities.append(objectTableAlias.toLowerCase()+ ".wonum) tasklevel ");


        // Inner join written in the WHERE clause: the object's unique id equals A.OBJECTID, rows
        // flagged DELETED = 1 are excluded, and the project comes in as parameter 1.
        querySelectActivities.append(" FROM SKDACTIVITY ");
        SQLValidator.validateColumns(skdActivityTableAlias);
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(", ");
        SQLValidator.validateColumns(dataSpec.getObjectName());
        querySelectActivities.append(dataSpec.getObjectName());
        querySelectActivities.append(" ");
        querySelectActivities.append(objectTableAlias);
        querySelectActivities.append(" WHERE ");
        querySelectActivities.append(objectTableAlias);
        SQLValidator.validateColumns(objectIdColumnName);
        querySelectActivities.append(objectIdColumnName);
        querySelectActivities.append(" = ");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(".OBJECTID AND (");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(".DELETED IS NULL OR ");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(".DELETED <> 1) AND ");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(".SKDPROJECTID = ?");

        querySelectActivities.append(" AND ");
        querySelectActivities.append(skdActivityTableAlias);
        // The ID compared here is the text id written by populateDataObjects, e.g.
        // WORKORDER_1001_S1_O1.
        querySelectActivities.append(".ID = ?");

        Activity activity = null;
        try {
            PreparedStatement stmt = null;
            // On DBSQLSERVER the whole text is lower-cased before preparing; the only values are
            // bound parameters, so they keep their case.
            String sql = dbType == DBManager.DBSQLSERVER ? querySelectActivities.toString().toLowerCase() : querySelectActivities.toString();
            stmt = connection.prepareStatement(sql);

            stmt.setLong(1, projectMbo.getUniqueIDValue());
            stmt.setString(2, id);

            if (sqlLogger.isInfoEnabled()) {
                sqlLogger.info(querySelectActivities.toString());
            }
            long startTime = System.currentTimeMillis();
            ResultSet resultSet = stmt.executeQuery();
            // Only the first matching row is built; any further rows are ignored.
            if (resultSet.next()) {
                // build and return
                activity = activityBuilder.build(projectMbo, schedule, resultSet, columnNamesMap, dbType);
                // _WOCLASS is the internal class from woClassMap for the object name, e.g. CHANGE
                // for WOCHANGE, not the row's WOCLASS column.
                activity.put("_WOCLASS", woClass);
            }
            long endTime = System.currentTimeMillis();
            long timeTaken = endTime - startTime;
            SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, querySelectActivities.toString());

            resultSet.close();
            stmt.close();
            stmt = null;
            connection.commit();
        }
        catch (SQLException e) {
            // SQL failures surface as failedtoinitactivity; the connection is freed in finally in
            // either case.
            throw new MXApplicationException("scheduler", "failedtoinitactivity", e);
        }
        finally {
            if (dbManager != null && connection != null) {
                dbManager.freeConnection(userInfo.getConnectionKey());
            }
        }
        return activity;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
    public JSONArray loadDataObjects(Schedule schedule, DataSpec dataSpec, Long offsetRecord, boolean parentOnly)
            throws RemoteException, MXException
    {
        // Returns one page of this project's non-deleted activities joined with the object table,
        // applying dataSpec's filters and sorts. The inner select numbers rows, and the outer
        // select keeps rows offsetRecord+1 to offsetRecord+pageSize. parentOnly limits the page to
        // activities with a null PARENTID unless a filter is present. The built page is passed to
        // ActivityBuilder.saveInitializedActivityChanges after the read is committed.
        MboRemote projectMbo = schedule.getProjectMbo();
        // any filter turns off parent only
        if (dataSpec.getFilters().size() > 0) {
            parentOnly = false;
        }
        UserInfo userInfo = projectMbo.getUserInfo();
        DBManager dbManager = mxServer.getDBManager();
        Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
        SKDAppService scheduler = (SKDAppService) MXServer.getMXServer().lookup(
                "SCHEDULER");
        // Per-call lookups of the object's dictionary entry, the SQL logger and the platform;
        // nothing of this is kept on the instance.
        MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo(dataSpec.getObjectName());
        MXLogger sqlLogger = scheduler.getSqlLogger();


        int dbType = mxServer.getDBPlatform();

        String woClass = woClassMap.get(dataSpec.getObjectName());
        String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
        String objectIdColumnName = "." + mboSetInfo.getUniqueIDName();
        String skdActivityTableAlias = "A";
        String objectTableAlias = "OBJ";
        ActivityBuilder activityBuilder = new ActivityBuilder(mxServer, true);
        JSONArray activities = new JSONArray();

        Set<String> skdActivityColumns = new HashSet<String>();
        Set<String> objectColumns = new HashSet<String>();

        skdActivityColumns.add("ID");
        skdActivityColumns.add("NAME");
        skdActivityColumns.add("STARTTIME");
        skdActivityColumns.add("ENDTIME");
        skdActivityColumns.add("PARENTID");
        skdActivityColumns.add("OBJECTNAME");
        skdActivityColumns.add("REFOBJNAME");
        skdActivityColumns.add("OBJECTID");
        skdActivityColumns.add("DURATION");
        skdActivityColumns.add("INITIALIZED");
        skdActivityColumns.add("MODIFIED");
        skdActivityColumns.add("PCPHYS");
        skdActivityColumns.add("PCTASKCOMP");
        skdActivityColumns.add("PCACTHRS");
        skdActivityColumns.add("EARLYSTART");
        skdActivityColumns.add("EARLYFINISH");
        skdActivityColumns.add("LATESTART");
        skdActivityColumns.add("LATEFINISH");
        skdActivityColumns.add("FLOATVAL");
        skdActivityColumns.add("CRITICAL");
        skdActivityColumns.add("INTERRUPTIBLE");
        skdActivityColumns.add("INTSHIFT");
        skdActivityColumns.add("SNECONSTRAINT");
        skdActivityColumns.add("FNLCONSTRAINT");
        skdActivityColumns.add("TARGSTARTDATE");
        skdActivityColumns.add("TARGCOMPDATE");
        skdActivityColumns.add("WOPRIORITY");
        skdActivityColumns.add("MILESTONE");
        skdActivityColumns.add("supervisor");

        if(woClassMap.keySet().contains(dataSpec.getObjectName())) {
            objectColumns.add("SCHEDSTART");
            objectColumns.add("SCHEDFINISH");
            objectColumns.add("ACTSTART");
            objectColumns.add("ACTFINISH");
            objectColumns.add("ESTDUR");
            objectColumns.add("DESCRIPTION");
            objectColumns.add("HISTORYFLAG");
            objectColumns.add("STATUS");
            objectColumns.add("ISTASK");
            objectColumns.add("WOCLASS");
            objectColumns.add("WORKORDERID");
            objectColumns.add("PARENT");
            objectColumns.add("WONUM");
        }

        // column name mapping
        HashMap<String, SKDPropertyInfo> propertyInfoMap = scheduler
                .getSKDDD().getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());
        Map<String, String> columnNamesMap = this.getDatabaseColumnNames(propertyInfoMap,
                dataSpec.getObjectName(), dataSpec.getColumns());

        // add the extra columns retrieved
        objectColumns.addAll(columnNamesMap.values());

        // build select statement
        StringBuilder querySelectActivities = new StringBuilder();
        // The select is wrapped as ACTIVITIES so the ROWNUMBER alias can be tested in the outer
        // WHERE, since a column alias can't be filtered in the select that defines it.
        querySelectActivities.append("SELECT * FROM (");
        querySelectActivities.append("SELECT ");

        for(String columnName : skdActivityColumns) {
            SQLValidator.validateColumns(skdActivityTableAlias + '.' + columnName);
            querySelectActivities.append(skdActivityTableAlias + '.' + columnName);
            querySelectActivities.append(", ");
        }

        for(String columnName : objectColumns) {
            SQLValidator.validateColumns(objectTableAlias + '.' + columnName);
            querySelectActivities.append(objectTableAlias + '.' + columnName);
            querySelectActivities.append(", ");
        }

        SQLValidator.validateColumns(objectTableAlias.toLowerCase());
        //get child count (includes only subtasks children)
        querySelectActivities.append("(select count(*) from woancestor woan, workorder wo where woan.hierarchylevels = 1 and woan.ancestor = ");
        querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum and ");
        querySelectActivities.append("wo.wonum = woan.wonum and wo.siteid = woan.siteid and ((");
        querySelectActivities.append("wo.inctasksinsched = 1 and ");
        querySelectActivities.append("wo.istask = 1) or (");
        querySelectActivities.append("wo.istask = 0))) childcount, ");
        //get deepest level of subtask hierarchy
        querySelectActivities.append("(select max(hierarchylevels) from woancestor where wonum = ");
        querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum) tasklevel, ");
        // the row number is used for paging through the results
        if (dbType == DBManager.DBDB2 || dbType == DBManager.DBSQLSERVER) {
            querySelectActivities.append("ROW_NUMBER() OVER(");
            if (dataSpec.hasSort()) {
                // order by statement
                addSortingConditions(querySelectActivities, dataSpec,
                        propertyInfoMap, skdActivityTableAlias, objectTableAlias);
            } else {
                // ROW_NUMBER() needs a sort order
                querySelectActivities
                        .append("ORDER BY OBJECTID");
            }
            querySelectActivities.append(") AS ROWNUMBER");
        } else if(dbType == DBManager.DBORACLE) {
            // DBORACLE uses ROWNUM, which numbers rows in the order the inner select returns them;
            // the sort appended after the outer WHERE orders the rows within the chosen page.
            querySelectActivities.append("ROWNUM ROWNUMBER");
        }

        // rest of the sub query
        SQLValidator.validateColumns(skdActivityTableAlias);
        SQLValidator.validateColumns(dataSpec.getObjectName());
        SQLValidator.validateColumns(objectTableAlias);
        SQLValidator.validateColumns(objectIdColumnName);
        SQLValidator.validateParam(projectId);
        querySelectActivities.append(" FROM skdactivity ");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(", ");
        querySelectActivities.append(dataSpec.getObjectName());
        querySelectActivities.append(" ");
        querySelectActivities.append(objectTableAlias);
        querySelectActivities.append(" WHERE ");
        querySelectActivities.append(objectTableAlias);
        querySelectActivities.append(objectIdColumnName);
        querySelectActivities.append(" = ");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(".OBJECTID AND (");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(".DELETED IS NULL OR ");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(".DELETED <> 1) AND ");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(".SKDPROJECTID = ");
        querySelectActivities.append(projectId);
        // Only activities without a parent; parentOnly was set false above whenever a filter
        // exists, so filtered results include child rows.
        if (parentOnly) {
            querySelectActivities.append(" AND ");
            querySelectActivities.append(skdActivityTableAlias);
            querySelectActivities.append(".PARENTID IS NULL");// parentid is empty
        }

        // add filters
        String whereFilter = addFilter(scheduler.getSKDDD(), dataSpec, skdActivityTableAlias,
                objectTableAlias);
        // The filter text holds column names and one ? per bindable filter and is validated before
        // it is appended; the values themselves are bound after preparing.
        SQLValidator.validateFilters(whereFilter);
        querySelectActivities.append(whereFilter);
        querySelectActivities.append(") ACTIVITIES");

        // paging
        querySelectActivities.append(" WHERE");
        // Example: offsetRecord 100 with pageSize 50 keeps ROWNUMBER 101 to 150. DBDB2 keeps only
        // the lower bound here and limits the count with FETCH FIRST below.
        if(dbType == DBManager.DBORACLE || dbType == DBManager.DBSQLSERVER) {
            // format: select * from (select rownum rn, row1) where rn > ? AND rn <= ?
            Long lastRecord = offsetRecord + dataSpec.getPageSize();
            SQLValidator.validateParam(offsetRecord);
            SQLValidator.validateParam(lastRecord);
            querySelectActivities.append(" ROWNUMBER > ");
            querySelectActivities.append(offsetRecord);
            querySelectActivities.append(" AND ROWNUMBER <= ");
            querySelectActivities.append(lastRecord);
        } else if(dbType == DBManager.DBDB2 ) {
            // format: select * from (select row_number() over() as rn, row1) where rn > ?
            SQLValidator.validateParam(offsetRecord);
            querySelectActivities.append(" ROWNUMBER > ");
            querySelectActivities.append(offsetRecord);
        }

        // when using a row number after query executes, the filters would have
        // already been applied
        // so we don't need to add the filters
        if (dataSpec.hasSort()) {
            // order by statement
            addSortingConditions(querySelectActivities, dataSpec, propertyInfoMap,
                    skdActivityTableAlias, objectTableAlias);
        }

        // DBDB2 takes the page size from FETCH FIRST, after the outer ORDER BY if one was added.
        if(dbType == DBManager.DBDB2) {
            querySelectActivities.append(" FETCH FIRST ");
            querySelectActivities.append(dataSpec.getPageSize());
            querySelectActivities.append(" ROWS ONLY");
        }

        try {
            // The text goes through SqlFormat.format before it is prepared; the text logged below
            // is the unformatted one.
            SqlFormat sqlfmt = new SqlFormat(querySelectActivities.toString());
            PreparedStatement stmt = connection.prepareStatement(sqlfmt.format());
            int parameterIndex = 1;

            // Binds filter values in the order addFilter wrote their placeholders, starting at 1.
            // IsNull filters wrote no ?, so they are skipped here as well.
            for(Filter filter : dataSpec.getFilters()) {
                if (filter.getOperation().equals(Filter.Operation.IsNull)) {
                    // IS NULL filters have no bind parameter
                    continue;
                }
                MboValueInfo mvi = null;
                // The value's type comes from the attribute behind the filter column: the object
                // attribute named in the property map, or else the SKDACTIVITY attribute with the
                // upper-cased column name, which is also the fallback when the object has no such
                // attribute.
                SKDPropertyInfo propInfo = propertyInfoMap.get(filter.getColumn().toUpperCase());
                if(propInfo == null){
                    MboSetInfo activityMboSetInfo = mxServer.getMaximoDD().getMboSetInfo("SKDACTIVITY");
                    mvi = activityMboSetInfo.getAttribute(filter.getColumn().toUpperCase());
                }
                else{
                    mvi = mboSetInfo.getAttribute(propInfo.getAttrName());
                }
                if (mvi == null) {
                    // if 1st lookup fails, try to look it up by column name
                    MboSetInfo activityMboSetInfo = mxServer.getMaximoDD().getMboSetInfo("SKDACTIVITY");
                    mvi = activityMboSetInfo.getAttribute(filter.getColumn().toUpperCase());
                }
                // The attribute's type code and the value from filter.toSQLValue() are handed to
                // DataManagerUtil to set the parameter.
                DataManagerUtil.setParameterValue(parameterIndex, mvi.getTypeAsInt(),
                        filter.toSQLValue(), stmt);
                parameterIndex++;
           }

            if (sqlLogger.isInfoEnabled()) {
                sqlLogger.info(querySelectActivities.toString());
            }
            long startTime = System.currentTimeMillis();

            String sql = dbType == DBManager.DBSQLSERVER ? querySelectActivities.toString().toLowerCase() : querySelectActivities.toString();
            if (Log.isDebug()) {
                Log.debug("loadDataObjects: SQL: {}", new Object[]{sql});
            }
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                // build and add.
                Activity activity = activityBuilder.build(projectMbo, schedule, resultSet,
                        columnNamesMap, dbType);
                activity.put("_WOCLASS", woClass);
                activities.add(activity);
            }

            long endTime = System.currentTimeMillis();
            long timeTaken = endTime - startTime;
            SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, sql);
            resultSet.close();
            stmt.close();
            stmt = null;
            connection.commit();
            // Runs after the read's commit and before the connection is freed, with the same user
            // and project as the query.
            activityBuilder.saveInitializedActivityChanges(userInfo, projectMbo, activities);
        }
        catch (SQLException e) {
            throw new MXApplicationException("scheduler", "failedtoinitactivity", e);
        }
        finally {
            if (dbManager != null && connection != null) {
                dbManager.freeConnection(userInfo.getConnectionKey());
            }
        }
        return activities;
    }

    /**
     * Process changes from the UI to the activities
     * @param projectMbo
     * @param activityChanges
     * @throws RemoteException
     * @throws MXException
     */
    public void processChanges(MboRemote projectMbo, List<Activity> activityChanges) throws RemoteException, MXException {
    	
    	// Writes the UI's activity edits to SKDACTIVITY in batches of batchSize, one UPDATE per
    	// batch committed on its own, then shifts the descendants of changed parents that carry a
    	// start-time difference. The project's UserInfo supplies both the property lookup and the
    	// connection key.
    	UserInfo userInfo = projectMbo.getUserInfo();
    	
    	// Obtain the commit batch size
    	String strbatchSize = MXServer.getMXServer().getProperty("skd.commit.batchsize", userInfo);
		// A non-blank skd.commit.batchsize replaces batchSize on this instance; a value that isn't
		// an integer makes new Integer throw NumberFormatException.
		if (strbatchSize != null && strbatchSize.trim().length() > 0) {
			batchSize = new Integer(strbatchSize);
		}
    	
    	// Every changed activity by its _idx, used later to find a parent's own record.
    	Map<String, Activity> activitiesByKey = new HashMap<String, Activity>();
    	// Divide activities changed from UI into parent and children
    	Map<String, List<Activity>> parentActivitiesByKey = new HashMap<String, List<Activity>>();
    	// Groups the changes: a child (non-null _PARENTID) is filed under its parent's key, and an
    	// activity with Count > 0 gets an entry under its own _idx, empty unless children arrive.
    	// Example: a parent with _idx P1 and Count 2 plus a child with _PARENTID P1 gives {P1:
    	// [child]}; the parent alone gives {P1: []}.
    	for (Activity activity : activityChanges) {
    		String key = null;
    		boolean childActivity = false;
    		if (activity.getString("_PARENTID") != null) {
    			childActivity = true;
    			// Use parent id as key
    			key = activity.getString("_PARENTID");
    		}
    		// A positive Count marks an activity that has children; when that activity is itself a
    		// child it still gets its own entry, but the key used below stays its _PARENTID.
    		if (activity.getLong("Count") > 0) {
    			if (!parentActivitiesByKey.containsKey(activity.getString("_idx"))) {
    				parentActivitiesByKey.put(activity.getString("_idx"), new ArrayList<Activity>());
    			}
    			if (key == null) {
    				key = activity.getString("_idx");
    			}
    		}
    		if (key != null) {
    			// Either this is a child activity or the parent of a group of children
	    		List<Activity> children = parentActivitiesByKey.get(key);
	    		if (children == null) {
	    			children = new ArrayList<Activity>();
	    		}
	    		if (childActivity) {
	    			children.add(activity);
	    		}
	    		parentActivitiesByKey.put(key, children);
    		}
    		activitiesByKey.put(activity.getString("_idx"), activity);
    	}
	    
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
        SKDAppService scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
        MXLogger sqlLogger = scheduler.getSqlLogger();
	    int dbType = mxServer.getDBPlatform();
	    
        String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
	    
        try {
        // objectIDs, query and subSelectQuery hold one batch each; resetQueryBuffersForUpdate
        // clears them before the first batch and after each flush.
        StringBuilder objectIDs = new StringBuilder();
	    // Contains the main update query
	    StringBuilder query = new StringBuilder();
	    // Contains the update subselects that form part of main update query
	    StringBuilder subSelectQuery = new StringBuilder();
	    resetQueryBuffersForUpdate(query, subSelectQuery, objectIDs, dbType);
	    
	    int activityCount = 0;
	    
	    // i is 1-based so that i % batchSize and i == size mark the last activity of a batch.
	    for (int i = 1; i <= activityChanges.size(); i++) {
	    	Activity activity = activityChanges.get(i - 1);
	    	activityCount++;
	    	// modified becomes 1 for activities still flagged _UNCOMMITTED, otherwise 0;
	    	// commitChanges later copies only modified rows when it gets no ids.
	    	String isModified = activity.getBoolean("_UNCOMMITTED") ? "1" : "0";
	    	objectIDs.append(activity.getObjectID());
	    	
	    	// Commas go between the ids of a batch but not after its last one. Example with
	    	// batchSize 50: ids 1 to 49 get a comma, id 50 doesn't, and the last activity of the
	    	// list never does.
	    	if (activityCount < batchSize && i < activityChanges.size()) {
	    		objectIDs.append(",");
	    	}
	    	
	    	// The first activity of a batch opens the derived table, wrapped in select * from ( on
	    	// DBORACLE and DBDB2; each later one is added with union.
	    	if (activityCount == 1) {
	    		// For Oracle and DB2
	    		subSelectQuery.append( (dbType == DBManager.DBORACLE || dbType == DBManager.DBDB2) ? "select * from (select " : "select ");
	    	}
	    	else {
	    		subSelectQuery.append(" union select ");
	    	}
	    	
	    	// Each activity becomes one constant row whose aliases match, in order, the 24 columns
	    	// of the SET list that resetQueryBuffersForUpdate writes for the non-DBSQLSERVER
	    	// platforms; a column added here must be added at the same place there.
	    	subSelectQuery.append(activity.getObjectID()).append(" objectid, ");
	    	if (dbType == DBManager.DBORACLE) {
	        	// DBORACLE gets TO_DATE with the 'yyyy-mm-dd hh24:mi:ss' mask, so
	        	// DateUtility.formatDate's text must fit that pattern; the other platforms receive
	        	// the quoted text and convert it on assignment.
	        	subSelectQuery.append("TO_DATE('").append(DateUtility.formatDate(activity.getStartTime())).append("', 'yyyy-mm-dd hh24:mi:ss') starttime, ");
	        	subSelectQuery.append("TO_DATE('").append(DateUtility.formatDate(activity.getEndTime())).append("', 'yyyy-mm-dd hh24:mi:ss') endtime, ");
	    	}
	    	else {
	        	subSelectQuery.append("'").append(DateUtility.formatDate(activity.getStartTime())).append("' starttime, '").append(DateUtility.formatDate(activity.getEndTime())).append("' endtime, ");
	    	}
	    	subSelectQuery.append(activity.getDuration()).append(" duration");
	    	subSelectQuery.append(", ").append(activity.getInt("PCPHYS")).append(" ").append("PCPHYS".toLowerCase());
	    	subSelectQuery.append(", ").append(activity.getInt("PCTASKCOMP")).append(" ").append("PCTASKCOMP".toLowerCase());
	    	subSelectQuery.append(", ").append(activity.getInt("PCACTHRS")).append(" ").append("PCACTHRS".toLowerCase());
	    	Date earlyStart = activity.getDate("EARLYSTART");
	    	Date earlyFinish = activity.getDate("EARLYFINISH");
	    	Date lateStart = activity.getDate("LATESTART");
	    	Date lateFinish = activity.getDate("LATEFINISH");
	    	boolean critical = activity.getBoolean("CRITICAL");
	    	if (dbType == DBManager.DBORACLE) {
		    	// formatAsSQLDate gives the unquoted word null for a missing date, so
		    	// TO_DATE(null, ...) yields null and the column is cleared.
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(earlyStart)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("EARLYSTART".toLowerCase());
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(earlyFinish)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("EARLYFINISH".toLowerCase());
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(lateStart)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("LATESTART".toLowerCase());
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(lateFinish)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("LATEFINISH".toLowerCase());
	    	}
	    	else {
		    	// Without TO_DATE the value is either a quoted date text or the word null.
		    	subSelectQuery.append(", ").append(formatAsSQLDate(earlyStart)).append(" ").append("EARLYSTART".toLowerCase());
		    	subSelectQuery.append(", ").append(formatAsSQLDate(earlyFinish)).append(" ").append("EARLYFINISH".toLowerCase());
		    	subSelectQuery.append(", ").append(formatAsSQLDate(lateStart)).append(" ").append("LATESTART".toLowerCase());
		    	subSelectQuery.append(", ").append(formatAsSQLDate(lateFinish)).append(" ").append("LATEFINISH".toLowerCase());
	    	}
	    	// The float is appended with Java's double formatting, e.g. 2.5 becomes 2.5; critical,
	    	// interruptible and milestone are written as 1 or 0.
	    	subSelectQuery.append(", ").append(activity.getDouble("FLOATVAL")).append(" ").append("FLOATVAL".toLowerCase());
	    	subSelectQuery.append(", ").append(critical ? 1 : 0).append(" ").append("CRITICAL".toLowerCase());
	    	Date targstartdate = activity.getDate("TARGSTARTDATE");
	    	Date targcompdate = activity.getDate("TARGCOMPDATE");
	    	Date sneconstraint = activity.getDate("SNECONSTRAINT");
	    	Date fnlconstraint = activity.getDate("FNLCONSTRAINT");
	    	boolean interruptible = activity.getBoolean("INTERRUPTIBLE");
	    	String intshift = activity.getString("INTSHIFT");
	    	// A null INTSHIFT, like a null SUPERVISOR below, is written as an empty string
	    	// literal, not as null.
	    	if (intshift == null) {
	    		intshift = "";
	    	}
	    	subSelectQuery.append(", ").append(activity.getInt("WOPRIORITY")).append(" ").append("wopriority");
	    	// Single quotes are doubled for text literals, e.g. a'b becomes 'a''b'.
	    	subSelectQuery.append(", '").append(intshift.replaceAll("'", "''")).append("' ").append("intshift");
	    	subSelectQuery.append(", ").append(interruptible ? 1 : 0).append(" ").append("interruptible");
	    	if (dbType == DBManager.DBORACLE) {
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(targstartdate)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("targstartdate");
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(targcompdate)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("targcompdate");
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(sneconstraint)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("sneconstraint");
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(fnlconstraint)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("fnlconstraint");
	    	}
	    	else {
	    		subSelectQuery.append(", ").append(formatAsSQLDate(targstartdate)).append(" ").append("targstartdate");
		    	subSelectQuery.append(", ").append(formatAsSQLDate(targcompdate)).append(" ").append("targcompdate");
		    	subSelectQuery.append(", ").append(formatAsSQLDate(sneconstraint)).append(" ").append("sneconstraint");
		    	subSelectQuery.append(", ").append(formatAsSQLDate(fnlconstraint)).append(" ").append("fnlconstraint");
	    	}
	    	boolean milestone = activity.getBoolean("MILESTONE");
	    	String supervisor = activity.getString("SUPERVISOR");
	    	if (supervisor == null) {
	    		supervisor = "";
	    	}
	    	// The name is escaped the same way; getName() must not return null here, because
	    	// replaceAll is called on it.
	    	subSelectQuery.append(", ").append("'" + activity.getName().replaceAll("'", "''") + "'").append(" ").append("name");
	    	subSelectQuery.append(", ").append(milestone ? 1 : 0).append(" ").append("milestone");
	    	subSelectQuery.append(", '").append(supervisor.replaceAll("'", "''")).append("' ").append("supervisor");

	    	// A constant select needs a FROM on DBORACLE (dual) and DBDB2 (sysibm.sysdummy1);
	    	// DBSQLSERVER accepts none.
	    	if (dbType == DBManager.DBORACLE) {
	    		subSelectQuery.append(", " + isModified + " modified from dual");
	    	} 
	    	else if (dbType == DBManager.DBDB2) {
	    		subSelectQuery.append(", " + isModified + " modified from sysibm.sysdummy1");
	    	}
	    	else if (dbType == DBManager.DBSQLSERVER) {
	    		subSelectQuery.append(", " + isModified + " modified");
	    	}
	    	
	    	// Save activities in batches
	    	if (i % batchSize == 0 || i == activityChanges.size()) {
		    	try {
		    		// updact is the derived table of this batch. DBSQLSERVER joins it on objectid
		    		// inside the project. Elsewhere the row-value subquery correlates on objectid,
		    		// and the outer WHERE limits the update to this batch's ids, because a row
		    		// without a matching updact row would have all listed columns set to null.
		    		subSelectQuery.append(") updact ");
		    		if (dbType == DBManager.DBSQLSERVER) {
		    			subSelectQuery.append("on skdactivity.objectid = updact.objectid where skdprojectid = ").append(projectId);
		    		}
		    		else {
			    		subSelectQuery.append("where updact.objectid = ").
				    		append("skdactivity.objectid and ").
				    		append("skdprojectid = ").
				    		append(projectId);
			    		subSelectQuery.append(") where skdprojectid = ").append(projectId).
							append(" and objectid in (").append(objectIDs).append(")");
		    		}
		    	
		    		query.append(subSelectQuery.toString());
		    	
		    		// The statement is sent as built, so the values it carries keep their case
					String sql = query.toString();
					long startTime = System.currentTimeMillis();
					if (Log.isDebug()) {
						Log.debug("bulk save activity : SQL: {}", new Object[] { sql });
					}
					// No parameters: every value was written into the text above.
					PreparedStatement stmt = connection.prepareStatement(sql);
					int rowsUpdated = stmt.executeUpdate();
					
			        long endTime = System.currentTimeMillis();
		            long timeTaken = endTime - startTime;
		            if (sqlLogger.isInfoEnabled()) {
		            	Object[] params = { userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, timeTaken, rowsUpdated };
		            	SKDAppService.logDebugStatementForInfo(sqlLogger, "actupdate", params);
		            }
			        Log.debug("UPDATE: {}", new Object[] { query });
					SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, query.toString());
					
					stmt.close();
					stmt = null;
					
			        // Each batch is committed on its own, so an SQLException in a later batch,
			        // rethrown as failedtosaveinitactivities, leaves earlier batches saved.
			        connection.commit();
			        
			        // Resetting activityCount makes the next activity open a new derived table.
			        activityCount = 0;
					resetQueryBuffersForUpdate(query, subSelectQuery, objectIDs, dbType);
	
		    	} catch (SQLException e) {
		    		throw new MXApplicationException("scheduler", "failedtosaveinitactivities", e);
		    	}
	    	}
	    }
	    
	    // Collect the work orders of parents without changed children and their start time difference
	    Double timeDiff = null;
	    StringBuilder workOrderNumbers = new StringBuilder();
	    // For each parent entry without changed children, the parent's wonum is collected and,
	    // when it carries _STARTTIME_DIFF, all its descendants in the project are shifted by that
	    // many minutes in one statement. remove() also takes the value off the activity.
	    for (String parentKey : parentActivitiesByKey.keySet()) {
    		List<Activity> children =  parentActivitiesByKey.get(parentKey);
    		// Entries with children in the change list are skipped; the new times of those
    		// children were written in the batches above.
    		if (children == null || children.isEmpty()) {
    			Activity parentActivity = activitiesByKey.get(parentKey);
    			// Only entries created for a parent with Count > 0 can have an empty list, so this
    			// lookup finds the parent's record.
    			if (parentActivity.getLong("Count") > 0 ) { 
	    			// The wonum is quoted with its single quotes doubled; a missing _WONUM becomes
	    			// the text null through String.valueOf.
	    			workOrderNumbers.append("'" + String.valueOf(parentActivity.get("_WONUM")).replaceAll("'", "''") + "'");
	    			workOrderNumbers.append(",");
    				timeDiff = (Double) parentActivity.remove("_STARTTIME_DIFF");
    				// intValue() truncates the difference to whole minutes, e.g. 90.7 becomes 90.
    				if (timeDiff != null) {
    					// Each parent's children are shifted by that parent's own difference
    					updateChildrenActivities(projectId, "'" + String.valueOf(parentActivity.get("_WONUM")).replaceAll("'", "''") + "'", timeDiff.intValue(), dbType, connection, sqlLogger, userInfo);
    					timeDiff = null;
    				}
    			}
    		}
    	}
    	
    	if (workOrderNumbers.length() > 0 && timeDiff != null) {
    		// This change is reflected into the children
    		workOrderNumbers = workOrderNumbers.deleteCharAt(workOrderNumbers.length() - 1);
    		updateChildrenActivities(projectId, workOrderNumbers.toString(), timeDiff.intValue(), dbType, connection, sqlLogger, userInfo);
    	}
	    } finally {
	    
		if (dbManager != null) {
			if (connection != null) {        	    			
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}    	
	    
    }
    
    }

    /**
     * Commit activities that have been changed
     * @param projectMbo
     * @param activitySet
     * @param selectedIDs
     * @throws RemoteException
     * @throws MXException
     */
    public void commitChanges(MboRemote projectMbo, MboSetRemote activitySet, String selectedIDs) throws RemoteException, MXException {
    	
    	// Nothing happens when the set counts no rows; beyond count() the set's rows are not read
    	// here.
    	int activityCount = activitySet.count();
    	if (activityCount == 0) {
    		return;
    	}
   	
    	UserInfo userInfo = projectMbo.getUserInfo();
    	
    	// Obtain the commit batch size
    	String strbatchSize = MXServer.getMXServer().getProperty("skd.commit.batchsize", userInfo);
		// Reads the same batch-size property as processChanges and updates batchSize on this
		// instance.
		if (strbatchSize != null && strbatchSize.trim().length() > 0) {
			batchSize = new Integer(strbatchSize);
		}
    	
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
        SKDAppService scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
        MXLogger sqlLogger = scheduler.getSqlLogger();
	    int dbType = mxServer.getDBPlatform();
	    
        String projectId = new Long(projectMbo.getUniqueIDValue()).toString();

        StringBuilder objectIDs = new StringBuilder();
	    
		try {
		// Without selectedIDs the work order update takes every activity with modified = 1;
		// otherwise selectedIDs is pasted into IN lists, so it must be a comma separated list of
		// numeric object ids.
		if (selectedIDs == null || selectedIDs.length() == 0) {
	    	executeCommitQuery(projectId, userInfo, objectIDs, connection, dbType, sqlLogger);
		}
		else {
			objectIDs.append(selectedIDs);
			executeCommitQuery(projectId, userInfo, objectIDs, connection, dbType, sqlLogger);
		}
		
			Statement stmt = connection.createStatement();
		    // After the copy, every modified flag of the project is cleared, including those of
		    // activities outside selectedIDs; :1 is filled by SqlFormat with the project's unique
		    // id.
		    String updateModifiedFlagSQL = "update skdactivity set modified = 0 where modified = 1 and skdprojectid=:1";
	    	SqlFormat sqlfmt = new SqlFormat(updateModifiedFlagSQL);
	    	sqlfmt.setLong(1, projectMbo.getUniqueIDValue());
			long startTime = System.currentTimeMillis();
		    int rowsUpdated = stmt.executeUpdate(sqlfmt.format());
			
			long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
            if (sqlLogger.isInfoEnabled()) {
            	Object[] params = { userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, timeTaken, rowsUpdated };
            	SKDAppService.logDebugStatementForInfo(sqlLogger, "actcommit", params);
            }
			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, updateModifiedFlagSQL);
			
			stmt.close();
			stmt = null;
			
	        // The flag reset is committed separately from the work order update, which
	        // executeCommitQuery has already committed.
	        connection.commit();
		} catch (SQLException e) {
        	e.printStackTrace();
        	throw new MXApplicationException("scheduler", "failedtosaveactivities", e);
		}
		
		finally {
			if (dbManager != null) {
				if (connection != null) {        	    			
					dbManager.freeConnection(userInfo.getConnectionKey());
				}
			}
		}
    }
    
    /**
     * Return the page count of activities for the specified data specification
     * @param schedule
     * @param dataSpec
     * @param parentOnly
     * @return
     * @throws RemoteException
     * @throws MXException
     */
	public int getPageCount(Schedule schedule, DataSpec dataSpec, boolean parentOnly) throws RemoteException, MXException {
		// Ceiling division: 101 rows with pageSize 50 give (101 + 49) / 50 = 3 pages, and 0 rows
		// give 0. A pageSize of 0 throws ArithmeticException.
		int rowCount = getRowCount(schedule, dataSpec, parentOnly);
		return (rowCount + dataSpec.getPageSize() - 1) / dataSpec.getPageSize();
	}

    /**
     * Return the total count of activities for the specified data specification
     * @param schedule
     * @param dataSpec
     * @param parentOnly
     * @return
     * @throws RemoteException
     * @throws MXException
     */
	public int getRowCount(Schedule schedule, DataSpec dataSpec, boolean parentOnly) throws RemoteException, MXException {
    	
		// Stays -1 if the count query returns no row.
		Integer count = -1;
		
    	MboRemote projectMbo = schedule.getProjectMbo();
    	UserInfo userInfo = projectMbo.getUserInfo();
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
		SKDAppService scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
		MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo( dataSpec.getObjectName() );
        MXLogger sqlLogger = scheduler.getSqlLogger();
	    int dbType = mxServer.getDBPlatform();
        String projectId = new Long(projectMbo.getUniqueIDValue()).toString();	
	    String objectIdColumnName = "." + mboSetInfo.getUniqueIDName();
	    String skdActivityTableAlias = "A";
	    String objectTableAlias = "OBJ";
        HashMap<String, SKDPropertyInfo> propertyInfoMap = scheduler.getSKDDD().getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());
        
        SQLValidator.validateColumns(skdActivityTableAlias);
        SQLValidator.validateColumns(dataSpec.getObjectName());
        SQLValidator.validateColumns(objectTableAlias);
        SQLValidator.validateColumns(objectIdColumnName);
		SQLValidator.validateParam(projectId);
		
        StringBuffer queryCountActivities = new StringBuffer();
		// Counts non-deleted activities of the project joined with the object table, the same join
		// the loaders use.
		queryCountActivities.append("SELECT COUNT(*) FROM ").
			append("SKDACTIVITY").append(" ").append(skdActivityTableAlias).append(", ").
			append(dataSpec.getObjectName()).append(" ").append(objectTableAlias).
			append(" WHERE ").
			append(objectTableAlias).append(objectIdColumnName).append(" = ").append(skdActivityTableAlias).append(".OBJECTID").append(" AND ").
			append("(").append(skdActivityTableAlias).append(".DELETED IS NULL OR ").append(skdActivityTableAlias).append(".DELETED").
			append(" <> 1) AND ").
			append(skdActivityTableAlias).append(".").append("SKDPROJECTID").append(" = ").
			append(projectId);
		
		// The parent condition applies only without filters: parentOnly counts activities with a
		// null PARENTID, otherwise only those with one. With any filter neither condition is
		// added.
		if (dataSpec.getFilters().isEmpty()) {
			if (parentOnly) {
				queryCountActivities.append(" AND ").
					append(skdActivityTableAlias).append(".").append("PARENTID").append(" IS NULL");
			}
			else {
				queryCountActivities.append(" AND ").
					append(skdActivityTableAlias).append(".").append("PARENTID").append(" IS NOT NULL");
			}
		}
		
		// Same filter text as the loaders build, so the binds below follow the same order.
		String filters = addFilter(scheduler.getSKDDD(), dataSpec, skdActivityTableAlias, objectTableAlias);
	    SQLValidator.validateFilters(filters);
        queryCountActivities.append(filters);
        
		try {
			// Lower-cased on DBSQLSERVER; filter values are bound afterwards and keep their case.
			String sql = (dbType == DBManager.DBSQLSERVER) ? queryCountActivities.toString().toLowerCase() : queryCountActivities.toString();
			PreparedStatement stmt = connection.prepareStatement(sql);
            int parameterIndex = 1;
            for (Filter filter: dataSpec.getFilters()) {
            	if (filter.getOperation().equals(Filter.Operation.IsNull)) {
            		continue;
            	}
            	MboValueInfo mvi = null;
            	SKDPropertyInfo propInfo = propertyInfoMap.get(filter.getColumn().toUpperCase());
            	if (propInfo == null) {
            		MboSetInfo activityMboSetInfo = mxServer.getMaximoDD().getMboSetInfo( "SKDACTIVITY" );
            		mvi = activityMboSetInfo.getAttribute(filter.getColumn().toUpperCase() );
            	}
            	else {
            	    mvi = mboSetInfo.getAttribute( propInfo.getAttrName() );
            	}
            	if (mvi == null) {
            		// Fall back to the SKDACTIVITY attribute
            		MboSetInfo activityMboSetInfo = mxServer.getMaximoDD().getMboSetInfo( "SKDACTIVITY" );
            		mvi = activityMboSetInfo.getAttribute(filter.getColumn().toUpperCase() );
            	}
                DataManagerUtil.setParameterValue(parameterIndex, mvi.getTypeAsInt(), filter.toSQLValue(), stmt);
                parameterIndex++;
            }
            
            if (sqlLogger.isInfoEnabled()) {
            	sqlLogger.info(queryCountActivities.toString());
            }
			long startTime = System.currentTimeMillis();
            ResultSet resultSet = stmt.executeQuery();
            if (resultSet.next()) {
            	count = resultSet.getInt(1);
            }
		    long endTime = System.currentTimeMillis();
		    long timeTaken = endTime - startTime;
		    SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, queryCountActivities.toString());

			resultSet.close();
            stmt.close();
            stmt = null;
            
            connection.commit();
		} catch (SQLException e) {
			throw new MXApplicationException("scheduler", "failedtopopulateactivities", e);
		}
		
		finally {
			if (dbManager != null) {
				if (connection != null) {        	    			
					dbManager.freeConnection(userInfo.getConnectionKey());
				}
			}
		}
		
		return count;
 	}

	/**
	 * Counts activities present in both projects under the same ID, neither marked deleted, whose
	 * STATUS, STARTTIME or ENDTIME differ. Only the left schedule's user and connection are used;
	 * the right project is identified by rightModelId alone.
	 */
	public int getCompareRowCount(Schedule leftModel, long rightModelId,
			DataSpec dataSpec) throws RemoteException, MXException {
		Integer count = -1;
		MboRemote leftProjectMbo = leftModel.getProjectMbo();
		UserInfo userInfo = leftProjectMbo.getUserInfo();
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
		SKDAppService scheduler = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
		MXLogger sqlLogger = scheduler.getSqlLogger();
		int dbType = mxServer.getDBPlatform();
		String leftProjectId = new Long(leftProjectMbo.getUniqueIDValue()).toString();
		String rightProjectId = new Long(rightModelId).toString();
		String leftTable = "A";
		String rightTable = "B";
		
		StringBuffer queryCountActivities = new StringBuffer(); 
		queryCountActivities.append("SELECT COUNT(*) FROM SKDACTIVITY ");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(", SKDACTIVITY ");
		queryCountActivities.append(" ");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(" WHERE ");
		queryCountActivities.append("(");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(".DELETED IS NULL OR ");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(".DELETED <> 1) AND ");
		queryCountActivities.append("(");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(".DELETED IS NULL OR ");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(".DELETED <> 1) AND ");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(".SKDPROJECTID = ");
		queryCountActivities.append(leftProjectId);
		queryCountActivities.append(" AND ");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(".SKDPROJECTID = ");
		queryCountActivities.append(rightProjectId);
		queryCountActivities.append(" AND ");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(".ID = ");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(".ID AND (");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(".STATUS <> ");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(".STATUS OR ");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(".STARTTIME <> ");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(".STARTTIME OR ");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(".ENDTIME <> ");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(".ENDTIME)");
		try {
			// Both project ids are literals in the text, so the statement has no parameters.
			String sql = dbType == DBManager.DBSQLSERVER ? queryCountActivities.toString().toLowerCase() : queryCountActivities.toString();
			PreparedStatement stmt = connection.prepareStatement(sql);
			if (sqlLogger.isInfoEnabled()) {
				sqlLogger.info(queryCountActivities.toString());
			}
			long startTime = System.currentTimeMillis();
		    ResultSet resultSet = stmt.executeQuery();
		    if (resultSet.next()) {
	    		count = resultSet.getInt(1);  
		    }
		    long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, leftProjectId, timeTaken, queryCountActivities.toString());
			resultSet.close();
			stmt.close();
			stmt = null;
			connection.commit();
		} 
		catch (SQLException e) {
			throw new MXApplicationException("scheduler", "failedtopopulateactivities", e);
		}
		finally {
			if ((dbManager != null) && (connection != null)) {
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}
		return count;
	}

	/**
	 * Loads the children of one node, up to 9999 rows per call, and adds each to the schedule's
	 * paging cache. With level null, workOrderNumber is compared with A.PARENTID, which holds ids
	 * of the WORKORDER_wonum_site_org form; with a level it is compared with WOANCESTOR.ANCESTOR,
	 * a plain wonum, and all descendants from depth 1 to level are returned, matched on org and
	 * site.
	 */
	public JSONArray fetchChildren(Schedule schedule, DataSpec dataSpec, String workOrderNumber, Long offsetRecord, Integer level) throws RemoteException, MXException {
		MboRemote projectMbo = schedule.getProjectMbo();
		UserInfo userInfo = projectMbo.getUserInfo();
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
		SKDAppService scheduler = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
		MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo(dataSpec.getObjectName());
		MXLogger sqlLogger = scheduler.getSqlLogger();
		int dbType = mxServer.getDBPlatform();
		String woClass = woClassMap.get(dataSpec.getObjectName());
		// Fixed page size for children, used in place of dataSpec's page size.
		final int pageSize = 9999;
		String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
		String objectIdColumnName = "." + mboSetInfo.getUniqueIDName();
		String skdActivityTableAlias = "A";
		String objectTableAlias = "OBJ";
		ActivityBuilder activityBuilder = new ActivityBuilder(mxServer, true);
		JSONArray activities = new JSONArray();
		Set<String> skdActivityColumns = new HashSet<String>();
		Set<String> objectColumns = new HashSet<String>();
		// Initialized activity columns which will always be comprised of the SKDACTIVITY table
		skdActivityColumns.add("ID");
		skdActivityColumns.add("NAME");
		skdActivityColumns.add("STARTTIME");
		skdActivityColumns.add("ENDTIME");
		skdActivityColumns.add("PARENTID");
		skdActivityColumns.add("OBJECTNAME");
		skdActivityColumns.add("REFOBJNAME");
		skdActivityColumns.add("OBJECTID");
		skdActivityColumns.add("DURATION");
		skdActivityColumns.add("INITIALIZED");
		skdActivityColumns.add("MODIFIED");
		skdActivityColumns.add("PCPHYS");
		skdActivityColumns.add("PCTASKCOMP");
		skdActivityColumns.add("PCACTHRS");
		skdActivityColumns.add("EARLYSTART");
		skdActivityColumns.add("EARLYFINISH");
		skdActivityColumns.add("LATESTART");
		skdActivityColumns.add("LATEFINISH");
		skdActivityColumns.add("FLOATVAL");
		skdActivityColumns.add("CRITICAL");
		skdActivityColumns.add("INTERRUPTIBLE");
		skdActivityColumns.add("INTSHIFT");
		skdActivityColumns.add("SNECONSTRAINT");
		skdActivityColumns.add("FNLCONSTRAINT");
		skdActivityColumns.add("TARGSTARTDATE");
		skdActivityColumns.add("TARGCOMPDATE");
		skdActivityColumns.add("WOPRIORITY");
		skdActivityColumns.add("MILESTONE");
		skdActivityColumns.add("SUPERVISOR");

		// Work order columns for objects that have a work order class
		if (woClassMap.keySet().contains(dataSpec.getObjectName())) {
			objectColumns.add("SCHEDSTART");
			objectColumns.add("SCHEDFINISH");
			objectColumns.add("ACTSTART");
			objectColumns.add("ACTFINISH");
			objectColumns.add("ESTDUR");
			objectColumns.add("DESCRIPTION");
			objectColumns.add("HISTORYFLAG");
			objectColumns.add("STATUS");
			objectColumns.add("ISTASK");
			objectColumns.add("WOCLASS");
			objectColumns.add("WORKORDERID");
			objectColumns.add("PARENT");
			objectColumns.add("WONUM");
		}
		HashMap<String, SKDPropertyInfo> propertyInfoMap = scheduler.getSKDDD().getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());
		Map<String, String> columnNamesMap = getDatabaseColumnNames(propertyInfoMap, dataSpec.getObjectName(), dataSpec.getColumns());
		objectColumns.addAll(columnNamesMap.values());
		StringBuilder querySelectActivities = new StringBuilder();
		querySelectActivities.append("SELECT * FROM (SELECT ");
		for (String columnName : skdActivityColumns) {
			SQLValidator.validateColumns(skdActivityTableAlias + '.' +  columnName);
			querySelectActivities.append(skdActivityTableAlias + '.' +  columnName);
			querySelectActivities.append(", ");
		}
		for (String columnName : objectColumns) {
			SQLValidator.validateColumns(objectTableAlias + '.' + columnName);
			querySelectActivities.append(objectTableAlias + '.' + columnName);
			querySelectActivities.append(", ");
		}
		SQLValidator.validateColumns(objectTableAlias.toLowerCase());
		// Number of direct children of each work order
		querySelectActivities.append("(select count(*) from woancestor woan, workorder wo where woan.hierarchylevels = 1 and woan.ancestor = ");
		querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum and ");
		querySelectActivities.append("wo.wonum = woan.wonum and wo.siteid = woan.siteid and ((");
		querySelectActivities.append("wo.inctasksinsched = 1 and ");
		querySelectActivities.append("wo.istask = 1) or (");
		querySelectActivities.append("wo.istask = 0))) childcount, ");
		// Deepest hierarchy level of each work order
		querySelectActivities.append("(select max(hierarchylevels) from woancestor where wonum = ");
		querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum) tasklevel, ");
		if ((dbType == DBManager.DBDB2) || (dbType == DBManager.DBSQLSERVER)) {
		    querySelectActivities.append("ROW_NUMBER() OVER(");
		    if (dataSpec.hasSort()) {
		    	addSortingConditions(querySelectActivities, dataSpec, propertyInfoMap, skdActivityTableAlias, objectTableAlias);
		    }
		    else {
		        querySelectActivities.append("ORDER BY OBJECTID");
		    }
		    querySelectActivities.append(") AS ROWNUMBER");
		} 
		else if (dbType == DBManager.DBORACLE) {
			querySelectActivities.append("ROWNUM ROWNUMBER");
		}
		SQLValidator.validateColumns(skdActivityTableAlias);
		SQLValidator.validateColumns(dataSpec.getObjectName());
		SQLValidator.validateColumns(objectTableAlias);
		SQLValidator.validateColumns(objectIdColumnName);
		SQLValidator.validateParam(projectId);
		SQLValidator.validateParam(workOrderNumber);
		querySelectActivities.append(" FROM SKDACTIVITY ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(", ");
		querySelectActivities.append(dataSpec.getObjectName());
		querySelectActivities.append(" ");
		querySelectActivities.append(objectTableAlias);
		// WOANCESTOR is joined only when a depth is given.
		if (level != null) {
			querySelectActivities.append(", WOANCESTOR WOAN");	
		}
		querySelectActivities.append(" WHERE ");
		querySelectActivities.append(objectTableAlias);
		querySelectActivities.append(objectIdColumnName);
		querySelectActivities.append(" = ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".OBJECTID AND (");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".DELETED IS NULL OR ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".DELETED <> 1) AND ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".SKDPROJECTID = ");
		querySelectActivities.append(projectId);
		querySelectActivities.append(" AND ");
		// The ? for the ancestor or parent id comes before any filter placeholder, which is why
		// the filters bind from index 2.
		if (level != null) {
			SQLValidator.validateParam(level);
			querySelectActivities.append("WOAN.ANCESTOR = ?");
			querySelectActivities.append(" AND WOAN.WONUM = OBJ.WONUM AND ");
			querySelectActivities.append("WOAN.HIERARCHYLEVELS BETWEEN 1 AND ");
			querySelectActivities.append(level);
			querySelectActivities.append(" AND WOAN.ORGID = OBJ.ORGID AND WOAN.SITEID = OBJ.SITEID");
		} 
		else {
			querySelectActivities.append(skdActivityTableAlias);
			querySelectActivities.append(".PARENTID = ?");
		}
		String whereFilters = addFilter(scheduler.getSKDDD(), dataSpec, skdActivityTableAlias, objectTableAlias);
		SQLValidator.validateFilters(whereFilters);
		querySelectActivities.append(whereFilters);
		querySelectActivities.append(") ACTIVITIES");
		querySelectActivities.append(" WHERE");
		if ((dbType == DBManager.DBORACLE) || (dbType == DBManager.DBSQLSERVER)) {
			// Example: offsetRecord 0 gives ROWNUMBER 1 to 9999.
			Long lastRecord = offsetRecord + pageSize;
			SQLValidator.validateParam(offsetRecord);
			SQLValidator.validateParam(lastRecord);
			querySelectActivities.append(" ROWNUMBER > ");
			querySelectActivities.append(offsetRecord);
			querySelectActivities.append(" AND ROWNUMBER <= ");
			querySelectActivities.append(lastRecord);
		} 
		else if (dbType == DBManager.DBDB2) {			
			SQLValidator.validateParam(offsetRecord);
			querySelectActivities.append(" ROWNUMBER > ");
			querySelectActivities.append(offsetRecord);
		}
		if (dataSpec.hasSort()) {
			addSortingConditions(querySelectActivities, dataSpec, propertyInfoMap, skdActivityTableAlias, objectTableAlias);
		}
		if (dbType == DBManager.DBDB2) {
			SQLValidator.validateParam(pageSize);
			querySelectActivities.append(" FETCH FIRST ");
			querySelectActivities.append(pageSize);
			querySelectActivities.append(" ROWS ONLY");
		}
		try {
			// Here the SqlFormat output is both prepared and logged.
			String sql = new SqlFormat(querySelectActivities.toString()).format();
			PreparedStatement stmt = connection.prepareStatement(sql);
			// Parameter 1 is workOrderNumber in both forms of the query.
			stmt.setString(1, workOrderNumber);
			int parameterIndex = 2;
			for (Filter filter : dataSpec.getFilters()) {
				if (filter.getOperation().equals(Filter.Operation.IsNull)) {
					continue;
				}
				MboValueInfo mvi = null;
				SKDPropertyInfo propInfo = propertyInfoMap.get(filter.getColumn().toUpperCase());
				if (propInfo == null) {
					MboSetInfo activityMboSetInfo = mxServer.getMaximoDD().getMboSetInfo("SKDACTIVITY");
					mvi = activityMboSetInfo.getAttribute(filter.getColumn().toUpperCase());
				}
				else {
					mvi = mboSetInfo.getAttribute(propInfo.getAttrName());
				}
				if (mvi == null) {
					MboSetInfo activityMboSetInfo = mxServer.getMaximoDD().getMboSetInfo("SKDACTIVITY");
					mvi = activityMboSetInfo.getAttribute(filter.getColumn().toUpperCase());
				}
				DataManagerUtil.setParameterValue(parameterIndex, mvi.getTypeAsInt(), filter.toSQLValue(), stmt);
				parameterIndex++;
			}
			if (sqlLogger.isInfoEnabled()) {
				sqlLogger.info(sql);
			}
			long startTime = System.currentTimeMillis();
			if (Log.isDebug()) {
				Log.debug("fetchChildren: SQL: {}", new Object[]{sql});
			}
		    ResultSet resultSet = stmt.executeQuery();
		    while (resultSet.next()) {
	    		Activity activity = activityBuilder.build(projectMbo, schedule, resultSet, columnNamesMap, dbType);
	    		activity.put("_WOCLASS", woClass);
	    		activities.add(activity);
	    		schedule.getPagingManager().addToCache(activity);
		    }
		    long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, sql);
			resultSet.close();
			stmt.close();
			stmt = null;
			connection.commit();
			// Saved the same way as in the page loader, after the read is committed.
			activityBuilder.saveInitializedActivityChanges(userInfo, projectMbo, activities);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new MXApplicationException("scheduler", "failedtoinitactivity", e);
		}
		finally {
			if ((dbManager != null) && (connection != null)) {
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}
		return activities;
	}

    /**
     * Returns one page of this project's activities that also exist under the same ID in
     * otherProjectID but differ in STATUS, STARTTIME or ENDTIME, both sides non-deleted.
     * CHILDCOUNT, TASKLEVEL and SCENARIO are constant 0 columns. dataSpec's filters apply but its
     * sort doesn't; rows are numbered and ordered by OBJECTID.
     */
    public JSONArray loadDiffDataObjects(Schedule schedule,
            long otherProjectID, DataSpec dataSpec, Long offsetRecord)
            throws RemoteException, MXException {
        MboRemote skdProjectMboRemote = schedule.getProjectMbo();
        UserInfo userInfo = skdProjectMboRemote.getUserInfo();
        DBManager dbManager = mxServer.getDBManager();
        Connection connection = dbManager.getConnection(userInfo
                .getConnectionKey());
        SKDAppService scheduler = (SKDAppService) MXServer.getMXServer()
                .lookup("SCHEDULER");
        MboSetInfo dataObjSetInfo = mxServer.getMaximoDD().getMboSetInfo(
                dataSpec.getObjectName());
        MXLogger sqlLogger = scheduler.getSqlLogger();
        int dbType = mxServer.getDBPlatform();
        String woClass = woClassMap.get(dataSpec.getObjectName());
        String projectId = new Long(skdProjectMboRemote.getUniqueIDValue())
                .toString();
        String dataObjUniqueIdName = "." + dataObjSetInfo.getUniqueIDName();
        String schedulerTableAlias = "A";
        String otherSchedulerTableAlias = "B";
        String objectTableAlias = "OBJ";

        // The builder gets false here and in loadMissingDataObjects, true in the other loaders; no
        // initialized changes are saved in this method.
        ActivityBuilder activityBuilder = new ActivityBuilder(mxServer, false);
        JSONArray activities = new JSONArray();

        // Set of SKDACTIVITY columns to select
        Set<String> columnSet = new HashSet<String>();
        Set<String> dataObjectColumnSet = new HashSet<String>();

        columnSet.add("ID");
        columnSet.add("NAME");
        columnSet.add("STARTTIME");
        columnSet.add("ENDTIME");
        columnSet.add("PARENTID");
        columnSet.add("OBJECTNAME");
        columnSet.add("REFOBJNAME");
        columnSet.add("OBJECTID");
        columnSet.add("DURATION");
        columnSet.add("INITIALIZED");
        columnSet.add("MODIFIED");
        columnSet.add("PCPHYS");
        columnSet.add("PCTASKCOMP");
        columnSet.add("PCACTHRS");
        columnSet.add("EARLYSTART");
        columnSet.add("EARLYFINISH");
        columnSet.add("LATESTART");
        columnSet.add("LATEFINISH");
        columnSet.add("FLOATVAL");
        columnSet.add("CRITICAL");
        columnSet.add("INTERRUPTIBLE");
        columnSet.add("INTSHIFT");
        columnSet.add("SNECONSTRAINT");
        columnSet.add("FNLCONSTRAINT");
        columnSet.add("TARGSTARTDATE");
        columnSet.add("TARGCOMPDATE");
        columnSet.add("WOPRIORITY");
        columnSet.add("SUPERVISOR");
        columnSet.add("MILESTONE");

        // Set of dataObject (woClass) columns to select

        if (woClassMap.keySet().contains(dataSpec.getObjectName())) {
            dataObjectColumnSet.add("SCHEDSTART");
            dataObjectColumnSet.add("SCHEDFINISH");
            dataObjectColumnSet.add("ACTSTART");
            dataObjectColumnSet.add("ACTFINISH");
            dataObjectColumnSet.add("ESTDUR");
            dataObjectColumnSet.add("DESCRIPTION");
            dataObjectColumnSet.add("HISTORYFLAG");
            dataObjectColumnSet.add("STATUS");
            dataObjectColumnSet.add("ISTASK");
            dataObjectColumnSet.add("WOCLASS");
            dataObjectColumnSet.add("WORKORDERID");
            dataObjectColumnSet.add("PARENT");
            dataObjectColumnSet.add("WONUM");
        }

        // Set of Columns to select for data object
        HashMap<String, SKDPropertyInfo> attrMap = scheduler.getSKDDD()
                .getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());

        Map<String, String> dataObjectColumnsMap = getDatabaseColumnNames(
                attrMap, dataSpec.getObjectName(), dataSpec.getColumns());

        dataObjectColumnSet.addAll(dataObjectColumnsMap.values());

        StringBuilder querySelectActivities = new StringBuilder();
        querySelectActivities.append("SELECT * FROM (SELECT ");

        for (String column : columnSet) {
            SQLValidator.validateColumns(schedulerTableAlias + '.' + column);
            querySelectActivities.append(schedulerTableAlias + '.' + column);
            querySelectActivities.append(", ");
        }

        for (String column : dataObjectColumnSet) {
            SQLValidator.validateColumns(objectTableAlias + '.' + column);
            querySelectActivities.append(objectTableAlias + '.' + column);
            querySelectActivities.append(", ");
        }

        // Constant 0 columns for CHILDCOUNT, TASKLEVEL and SCENARIO; no hierarchy subqueries run
        // for these rows, and SCENARIO is read back below.
        querySelectActivities.append("0 CHILDCOUNT, 0 TASKLEVEL, 0 SCENARIO, ");

        // Rows are numbered by A.OBJECTID whatever sort dataSpec asks for.
        if (dbType == DBManager.DBDB2 || dbType == DBManager.DBSQLSERVER) {
            querySelectActivities
                    .append("ROW_NUMBER() OVER(ORDER BY A.OBJECTID) AS ROWNUMBER");
        } else if (dbType == DBManager.DBORACLE) {
            querySelectActivities.append("ROWNUM ROWNUMBER");
        }

        SQLValidator.validateColumns(schedulerTableAlias);
        SQLValidator.validateColumns(objectTableAlias);
        SQLValidator.validateColumns(dataSpec.getObjectName());
        SQLValidator.validateColumns(dataObjUniqueIdName);
        SQLValidator.validateColumns(otherSchedulerTableAlias);
        SQLValidator.validateParam(projectId);
        SQLValidator.validateParam(otherProjectID);

        querySelectActivities.append(" FROM skdactivity ");
        querySelectActivities.append(schedulerTableAlias);
        // B is the other project's copy, joined only for the comparison; none of its columns are
        // selected.
        querySelectActivities.append(", skdactivity ");
        querySelectActivities.append(otherSchedulerTableAlias);
        querySelectActivities.append(", ");
        querySelectActivities.append(dataSpec.getObjectName());
        querySelectActivities.append(" ");
        querySelectActivities.append(objectTableAlias);
        querySelectActivities.append(" WHERE ");
        querySelectActivities.append(objectTableAlias);
        querySelectActivities.append(dataObjUniqueIdName);
        querySelectActivities.append(" = ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".OBJECTID AND (");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".DELETED IS NULL OR ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".DELETED <> 1) AND (");
        querySelectActivities.append(otherSchedulerTableAlias);
        querySelectActivities.append(".DELETED IS NULL OR ");
        querySelectActivities.append(otherSchedulerTableAlias);
        querySelectActivities.append(".DELETED <> 1) AND ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".SKDPROJECTID = ");
        querySelectActivities.append(projectId);
        querySelectActivities.append(" AND ");
        querySelectActivities.append(otherSchedulerTableAlias);
        querySelectActivities.append(".SKDPROJECTID = ");
        querySelectActivities.append(otherProjectID);
        querySelectActivities.append(" AND ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".ID = ");
        querySelectActivities.append(otherSchedulerTableAlias);
        // Pairs rows by the text ID, which for a work order does not include the project, e.g.
        // WORKORDER_1001_S1_O1 in both projects.
        querySelectActivities.append(".ID AND (");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".STATUS <> ");
        querySelectActivities.append(otherSchedulerTableAlias);
        querySelectActivities.append(".STATUS OR ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".STARTTIME <> ");
        querySelectActivities.append(otherSchedulerTableAlias);
        querySelectActivities.append(".STARTTIME OR ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".ENDTIME <> ");
        querySelectActivities.append(otherSchedulerTableAlias);
        querySelectActivities.append(".ENDTIME)");

        // Add Filters to the final query statement
        String whereFilters = addFilter(scheduler.getSKDDD(), dataSpec,
                schedulerTableAlias, objectTableAlias);
        SQLValidator.validateFilters(whereFilters);
        querySelectActivities.append(whereFilters);
        querySelectActivities.append(") ACTIVITIES");
        querySelectActivities.append(" WHERE");

        if (dbType == DBManager.DBORACLE || dbType == DBManager.DBSQLSERVER) {
            Long lastRecord = offsetRecord + dataSpec.getPageSize();
            SQLValidator.validateParam(offsetRecord);
            SQLValidator.validateParam(lastRecord);
            querySelectActivities.append(" ROWNUMBER > ");
            querySelectActivities.append(offsetRecord);
            querySelectActivities.append(" AND ROWNUMBER <= ");
            querySelectActivities.append(lastRecord);
        } else if (dbType == DBManager.DBDB2) {
            SQLValidator.validateParam(offsetRecord);
            querySelectActivities.append(" ROWNUMBER > ");
            querySelectActivities.append(offsetRecord);
        }

        querySelectActivities.append(" ORDER BY OBJECTID");

        if (dbType == DBManager.DBDB2) {
            SQLValidator.validateParam(dataSpec.getPageSize());
            querySelectActivities.append(" FETCH FIRST ");
            querySelectActivities.append(dataSpec.getPageSize());
            querySelectActivities.append(" ROWS ONLY");
        }

        try {

            SqlFormat sqlfmt = new SqlFormat(querySelectActivities.toString());

            PreparedStatement stmt = connection.prepareStatement(sqlfmt
                    .format());

            // Only filters bind parameters here; both project ids are literals.
            int parameterIndex = 1;
            for (Filter filter : dataSpec.getFilters()) {
                if (filter.getOperation().equals(Filter.Operation.IsNull)) {
                    continue;
                }
                MboValueInfo mvi = null;
                SKDPropertyInfo propInfo = attrMap.get(filter.getColumn()
                        .toUpperCase());
                if (propInfo == null) {
                    MboSetInfo scheduleMbo = mxServer.getMaximoDD()
                            .getMboSetInfo("SKDACTIVITY");
                    mvi = scheduleMbo
                            .getAttribute(filter.getColumn().toUpperCase());
                } else {
                    mvi = dataObjSetInfo.getAttribute(propInfo.getAttrName());
                }
                if (mvi == null) {
                    MboSetInfo scheduleMbo = mxServer.getMaximoDD()
                            .getMboSetInfo("SKDACTIVITY");
                    mvi = scheduleMbo
                            .getAttribute(filter.getColumn().toUpperCase());
                }
                DataManagerUtil.setParameterValue(parameterIndex,
                        mvi.getTypeAsInt(), filter.toSQLValue(), stmt);
                parameterIndex++;
            }

            long startTime = System.currentTimeMillis();

            String sql = dbType == DBManager.DBSQLSERVER ? querySelectActivities
                    .toString().toLowerCase()
                    : querySelectActivities.toString();

            if (Log.isDebug()) {
                Log.debug("loadDataObjects: SQL: {}", new Object[]{sql});
            }

            ResultSet resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                Activity activity = activityBuilder.build(skdProjectMboRemote,
                        schedule, resultSet, dataObjectColumnsMap, dbType);

                activity.put("_WOCLASS", woClass);
                // Scenario is read from the constant column, so it is 0 on every row of this
                // method; loadMissingDataObjects fills it with the left project id.
                activity.put("Scenario", resultSet.getInt("SCENARIO"));

                activities.add(activity);
            }

            long endTime = System.currentTimeMillis();
            long timeTaken = endTime - startTime;

            SKDAppService.logDebugStatementForTime(sqlLogger, userInfo,
                    connection, projectId, timeTaken, sql);

            resultSet.close();
            stmt.close();
            stmt = null;

            connection.commit();
        } catch (SQLException sqle) {
            throw new MXApplicationException("scheduler",
                    "failedtoinitactivity", sqle);
        } finally {
            if (dbManager != null && connection != null) {
                dbManager.freeConnection(userInfo.getConnectionKey());
            }
        }

        return activities;
    }

    /**
     * Returns one page of all non-deleted activities of the project, with no filters, no parent
     * condition and no dataSpec sort; rows are numbered and ordered by OBJECTID. Aliases and names
     * are checked with SQLValidator.validateParam here rather than validateColumns.
     */
    public JSONArray bulkLoadDataObjects(Schedule schedule, DataSpec dataSpec,
            Long offsetRecord) throws RemoteException, MXException {
        MboRemote skdProjectMboRemote = schedule.getProjectMbo();
        UserInfo userInfo = skdProjectMboRemote.getUserInfo();
        DBManager dbManager = mxServer.getDBManager();
        Connection connection = dbManager.getConnection(userInfo
                .getConnectionKey());
        SKDAppService scheduler = (SKDAppService) MXServer.getMXServer()
                .lookup("SCHEDULER");
        MboSetInfo dataObjSetInfo = mxServer.getMaximoDD().getMboSetInfo(
                dataSpec.getObjectName());
        MXLogger sqlLogger = scheduler.getSqlLogger();
        int dbType = mxServer.getDBPlatform();
        String woClass = woClassMap.get(dataSpec.getObjectName());
        String projectId = new Long(skdProjectMboRemote.getUniqueIDValue())
                .toString();
        String dataObjUniqueIdName = "." + dataObjSetInfo.getUniqueIDName();
        String schedulerTableAlias = "A";
        String objectTableAlias = "OBJ";

        ActivityBuilder activityBuilder = new ActivityBuilder(mxServer, true);
        JSONArray activities = new JSONArray();

        // Set of SKDACTIVITY columns to select
        Set<String> skdActivityColumnSet = new HashSet<String>();
        Set<String> dataObjectColumnSet = new HashSet<String>();

        skdActivityColumnSet.add("ID");
        skdActivityColumnSet.add("NAME");
        skdActivityColumnSet.add("STARTTIME");
        skdActivityColumnSet.add("ENDTIME");
        skdActivityColumnSet.add("PARENTID");
        skdActivityColumnSet.add("OBJECTNAME");
        skdActivityColumnSet.add("REFOBJNAME");
        skdActivityColumnSet.add("OBJECTID");
        skdActivityColumnSet.add("DURATION");
        skdActivityColumnSet.add("INITIALIZED");
        skdActivityColumnSet.add("MODIFIED");
        skdActivityColumnSet.add("PCPHYS");
        skdActivityColumnSet.add("PCTASKCOMP");
        skdActivityColumnSet.add("PCACTHRS");
        skdActivityColumnSet.add("EARLYSTART");
        skdActivityColumnSet.add("EARLYFINISH");
        skdActivityColumnSet.add("LATESTART");
        skdActivityColumnSet.add("LATEFINISH");
        skdActivityColumnSet.add("FLOATVAL");
        skdActivityColumnSet.add("CRITICAL");
        skdActivityColumnSet.add("INTERRUPTIBLE");
        skdActivityColumnSet.add("INTSHIFT");
        skdActivityColumnSet.add("SNECONSTRAINT");
        skdActivityColumnSet.add("FNLCONSTRAINT");
        skdActivityColumnSet.add("TARGSTARTDATE");
        skdActivityColumnSet.add("TARGCOMPDATE");
        skdActivityColumnSet.add("WOPRIORITY");
        skdActivityColumnSet.add("MILESTONE");
        skdActivityColumnSet.add("SUPERVISOR");

        // Set of dataObject (woClass) columns to select

        if (woClassMap.keySet().contains(dataSpec.getObjectName())) {
            dataObjectColumnSet.add("SCHEDSTART");
            dataObjectColumnSet.add("SCHEDFINISH");
            dataObjectColumnSet.add("ACTSTART");
            dataObjectColumnSet.add("ACTFINISH");
            dataObjectColumnSet.add("ESTDUR");
            dataObjectColumnSet.add("DESCRIPTION");
            dataObjectColumnSet.add("HISTORYFLAG");
            dataObjectColumnSet.add("STATUS");
            dataObjectColumnSet.add("ISTASK");
            dataObjectColumnSet.add("WOCLASS");
            dataObjectColumnSet.add("WORKORDERID");
            dataObjectColumnSet.add("PARENT");
            dataObjectColumnSet.add("WONUM");
        }

        // Set of Columns to select for data object
        HashMap<String, SKDPropertyInfo> attrMap = scheduler.getSKDDD()
                .getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());

        Map<String, String> dataObjectColumnsMap = getDatabaseColumnNames(
                attrMap, dataSpec.getObjectName(), dataSpec.getColumns());

        dataObjectColumnSet.addAll(dataObjectColumnsMap.values());

        StringBuilder querySelectActivities = new StringBuilder();
        querySelectActivities.append("SELECT * FROM (SELECT ");

        for (String column : skdActivityColumnSet) {
            SQLValidator.validateParam(schedulerTableAlias);
            SQLValidator.validateParam(column);
            querySelectActivities.append(schedulerTableAlias + '.' + column);
            querySelectActivities.append(", ");
        }

        for (String column : dataObjectColumnSet) {
            SQLValidator.validateParam(objectTableAlias);
            SQLValidator.validateParam(column);
            querySelectActivities.append(objectTableAlias + '.' + column);
            querySelectActivities.append(", ");
        }

        SQLValidator.validateParam(objectTableAlias.toLowerCase());

        querySelectActivities.append("(select count(*) from woancestor woan, workorder wo where woan.hierarchylevels = 1 and woan.ancestor = ");
        querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum and ");
        querySelectActivities.append("wo.wonum = woan.wonum and wo.siteid = woan.siteid and ((");
        querySelectActivities.append("wo.inctasksinsched = 1 and ");
        querySelectActivities.append("wo.istask = 1) or (");
        querySelectActivities.append("wo.istask = 0))) childcount, ");

        querySelectActivities.append("(select max(hierarchylevels) from woancestor where wonum = ");
        querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum) tasklevel, ");

        if (dbType == DBManager.DBDB2 || dbType == DBManager.DBSQLSERVER) {
            querySelectActivities
                    .append("ROW_NUMBER() OVER(ORDER BY OBJECTID) AS ROWNUMBER");
        } else if (dbType == DBManager.DBORACLE) {
            querySelectActivities.append("ROWNUM ROWNUMBER");
        }

        SQLValidator.validateParam(schedulerTableAlias);
        SQLValidator.validateParam(dataSpec.getObjectName());
        SQLValidator.validateParam(objectTableAlias);
        SQLValidator.validateParam(dataObjUniqueIdName);
        SQLValidator.validateParam(projectId);

        querySelectActivities.append(" FROM skdactivity ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(", ");
        querySelectActivities.append(dataSpec.getObjectName());
        querySelectActivities.append(" ");
        querySelectActivities.append(objectTableAlias);
        querySelectActivities.append(" WHERE ");
        querySelectActivities.append(objectTableAlias);
        querySelectActivities.append(dataObjUniqueIdName);
        querySelectActivities.append(" = ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".OBJECTID AND (");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".DELETED IS NULL OR ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".DELETED <> 1) AND ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".SKDPROJECTID = ");
        querySelectActivities.append(projectId);
        // The inner select ends right after the project condition, since no filters are appended.
        querySelectActivities.append(") ACTIVITIES");
        querySelectActivities.append(" WHERE");

        // Same paging as the other loaders: offsetRecord 0 with pageSize 100 keeps rows 1 to 100.
        if (dbType == DBManager.DBORACLE || dbType == DBManager.DBSQLSERVER) {
            Long lastRecord = offsetRecord + dataSpec.getPageSize();
            SQLValidator.validateParam(offsetRecord);
            SQLValidator.validateParam(lastRecord);
            querySelectActivities.append(" ROWNUMBER > ");
            querySelectActivities.append(offsetRecord);
            querySelectActivities.append(" AND ROWNUMBER <= ");
            querySelectActivities.append(lastRecord);
        } else if (dbType == DBManager.DBDB2) {
            SQLValidator.validateParam(offsetRecord);
            querySelectActivities.append(" ROWNUMBER > ");
            querySelectActivities.append(offsetRecord);
        }

        querySelectActivities.append(" ORDER BY OBJECTID");

        if (dbType == DBManager.DBDB2) {
            SQLValidator.validateParam(dataSpec.getPageSize());
            querySelectActivities.append(" FETCH FIRST ");
            querySelectActivities.append(dataSpec.getPageSize());
            querySelectActivities.append(" ROWS ONLY");
        }

        try {

            SqlFormat sqlfmt = new SqlFormat(querySelectActivities.toString());

            PreparedStatement stmt = connection.prepareStatement(sqlfmt
                    .format());

            long startTime = System.currentTimeMillis();

            String sql = dbType == DBManager.DBSQLSERVER ? querySelectActivities
                    .toString().toLowerCase()
                    : querySelectActivities.toString();

            if (Log.isDebug()) {
                Log.debug("loadDataObjects: SQL: {}", new Object[]{sql});
            }

            ResultSet resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                Activity activity = activityBuilder.build(skdProjectMboRemote,
                        schedule, resultSet, dataObjectColumnsMap, dbType);

                activity.put("_WOCLASS", woClass);

                activities.add(activity);
            }

            long endTime = System.currentTimeMillis();
            long timeTaken = endTime - startTime;

            SKDAppService.logDebugStatementForTime(sqlLogger, userInfo,
                    connection, projectId, timeTaken, sql);

            resultSet.close();
            stmt.close();
            stmt = null;

            connection.commit();
        } catch (SQLException sqle) {
            throw new MXApplicationException("scheduler",
                    "failedtoinitactivity", sqle);
        } finally {
            if (dbManager != null && connection != null) {
                dbManager.freeConnection(userInfo.getConnectionKey());
            }
        }

        return activities;
    }

	/**
	 * update workorder
	 * 
	 * @param projectId
	 * @param userInfo
	 * @param objectIDs
	 * @param connection
	 * @param dbType
	 * @param sqlLogger
	 * @throws MXApplicationException
	 */
	protected void executeCommitQuery(String projectId, UserInfo userInfo,
			StringBuilder objectIDs, Connection connection, int dbType,
			MXLogger sqlLogger) throws MXApplicationException {
		// Copies schedule values from SKDACTIVITY to the matching WORKORDER rows of the project:
		// times, duration, percentages, constraints, target dates, priority, interruption data,
		// milestone, supervisor, and the activity name into description. A non-empty objectIDs
		// limits it to those ids; an empty one to activities with modified = 1. Work orders with
		// status CLOSE, CAN or COMP are excluded, and the statement is committed here.
		StringBuilder queryBufUpdate = new StringBuilder();
		// DBSQLSERVER uses UPDATE ... FROM with an inner join, matching the ids on both objectid
		// and workorderid when ids are given.
		if (dbType == DBManager.DBSQLSERVER) {
			// update workorder
			queryBufUpdate.append("update workorder set schedstart = ");
			queryBufUpdate.append("skdactivity.starttime, schedfinish = ");
			queryBufUpdate.append("skdactivity.endtime, estdur = ");
			queryBufUpdate.append("skdactivity.duration, ");
			queryBufUpdate.append("pcphys = skdactivity.pcphys, ");
			queryBufUpdate.append("pctaskcomp = skdactivity.pctaskcomp, ");
			queryBufUpdate.append("pcacthrs = skdactivity.pcacthrs, ");

			queryBufUpdate.append("sneconstraint = skdactivity.sneconstraint, ");
			queryBufUpdate.append("fnlconstraint = skdactivity.fnlconstraint, ");

			queryBufUpdate
					.append("targstartdate = skdactivity.targstartdate, ");
			queryBufUpdate.append("targcompdate = skdactivity.targcompdate, ");
			queryBufUpdate.append("wopriority = skdactivity.wopriority, ");
			queryBufUpdate
					.append("interruptible = skdactivity.interruptible, ");
			queryBufUpdate.append("intshift = skdactivity.intshift, ");
			queryBufUpdate.append("supervisor = skdactivity.supervisor, ");
			queryBufUpdate.append("milestone = skdactivity.milestone, ");
			queryBufUpdate.append("description = skdactivity.name ");

			queryBufUpdate.append("from workorder inner join ");
			queryBufUpdate.append("skdactivity on skdactivity.objectid = ");
			queryBufUpdate.append("workorder.workorderid  ");
			queryBufUpdate.append("where skdprojectid = ");
			queryBufUpdate.append(projectId);
			if (objectIDs != null && objectIDs.length() > 0) {
				queryBufUpdate.append(" and objectid in (");
				queryBufUpdate.append(objectIDs);
				queryBufUpdate.append(")");
				queryBufUpdate.append(" and workorderid in (");
				queryBufUpdate.append(objectIDs);
				queryBufUpdate.append(")");
			} else {
				queryBufUpdate.append("  and skdactivity.modified=1 ");
			}
			queryBufUpdate
					.append(" and workorder.status not in ('CLOSE', 'CAN', 'COMP')");
		}

		else {
			// The other platforms assign a 16-column row from a correlated subquery; the SET and
			// select lists pair by position, with name going into description.
			queryBufUpdate.append("update workorder ");
			queryBufUpdate
					.append("set (schedstart, schedfinish, estdur, pcphys, pctaskcomp, pcacthrs, sneconstraint,fnlconstraint,targstartdate,targcompdate,wopriority,interruptible,intshift,description,milestone,supervisor) ");
			queryBufUpdate
					.append("= (select starttime, endtime, duration, pcphys, pctaskcomp, pcacthrs,sneconstraint,fnlconstraint,targstartdate,targcompdate,wopriority,interruptible,intshift,name,milestone,supervisor from ");
			queryBufUpdate
					.append("skdactivity where workorder.workorderid = skdactivity.objectid ");
			// Without ids, the subquery reads the modified = 1 activities and the outer WHERE
			// picks its workorderids from those same activities.
			if (objectIDs != null && objectIDs.length() > 0) {
				queryBufUpdate.append("and objectid in (");
				queryBufUpdate.append(objectIDs);
				queryBufUpdate.append(") ");
			}
			queryBufUpdate.append(" and skdprojectid = ");
			queryBufUpdate.append(projectId);
			if (objectIDs != null && objectIDs.length() > 0) {
				queryBufUpdate.append(") ");
			} else {
				queryBufUpdate.append("  and skdactivity.modified=1) ");
			}
			queryBufUpdate.append(" where ");
			queryBufUpdate.append("workorderid in (");
			if (objectIDs != null && objectIDs.length() > 0) {
				queryBufUpdate.append(objectIDs);
			} else {
				queryBufUpdate
						.append(" select objectid from  skdactivity where skdprojectid = ");
				queryBufUpdate.append(projectId);
				queryBufUpdate.append("  and modified=1 ");
			}
			queryBufUpdate
					.append(") and status not in ('CLOSE', 'CAN', 'COMP')");
		}

		try {
			Statement stmt = connection.createStatement();
			long startTime = System.currentTimeMillis();
			String sql = ((dbType == DBManager.DBSQLSERVER) ? queryBufUpdate.toString()
					.toLowerCase() : queryBufUpdate.toString());
			if (Log.isDebug()) {
				Log.debug("update  : SQL: {}", new Object[] { sql });
			}
			int rowsUpdated = stmt.executeUpdate(sql);
			long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
			if (sqlLogger.isInfoEnabled()) {
				Object[] params = { userInfo.getLoginUserName(),
						ConnUtil.getSPID(connection), projectId, timeTaken,
						rowsUpdated };
				SKDAppService.logDebugStatementForInfo(sqlLogger, "actupdate",
						params);
			}

			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo,
					connection, projectId, timeTaken,
					queryBufUpdate.toString());

			stmt.close();
			stmt = null;
			// Committed here, before commitChanges resets the modified flags.
			connection.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			// The SQLException is printed and rethrown as failedtosaveactivities; this method does
			// not roll back.
			throw new MXApplicationException("scheduler",
					"failedtosaveactivities", e);
		}
	}

	/**
	 * Builds the where clause that decides which rows of objectName are selected: the set's
	 * complete where for userInfo, and the default restriction, and the or of the saved queries
	 * for objectName. Example: complete where W, restriction R and queries q1, q2 give ((W) and
	 * (R)) and ( (q1) or (q2) ). With no saved queries the result ends in and (1=2) and selects
	 * nothing. The text goes through SqlFormat with the set's info before it is returned.
	 */
	protected String getCompleteQueryWhere(MboRemote projectMbo,
			UserInfo userInfo, String objectName,
			Map<String, ArrayList<String>> queryMap) throws MXException,
			RemoteException {
		// inital variables
		MXServer mxServer = MXServer.getMXServer();
		// A set opened with the given user supplies the complete where clause; populateDataObjects
		// passes the project creator's user here.
		MboSetRemote msr = mxServer.getMboSet(objectName, userInfo);
		String defaultCompleteWhere = msr.getCompleteWhere();
		// getDefaultRestriction always returns a parenthesized, non-empty string, so the access
		// part built below is never empty.
		String defaultRestrictionWhere = getDefaultRestriction(projectMbo,
				objectName);
		String allWosAccessWhere = "";
		defaultCompleteWhere = defaultCompleteWhere.trim();
		defaultRestrictionWhere = defaultRestrictionWhere.trim();
		// consider complete where;
		if (defaultCompleteWhere.length() > 0) {
			allWosAccessWhere = defaultCompleteWhere;
			if (defaultRestrictionWhere.length() > 0) {
				allWosAccessWhere = "(" + allWosAccessWhere + ") and ("
						+ defaultRestrictionWhere + ")";
			}
		} else {
			allWosAccessWhere = defaultRestrictionWhere;
		}

		StringBuffer tmpAccessBuf = new StringBuffer();
		StringBuffer tmpQueryBuf = new StringBuffer();
		// get the queries for the wanted object
		ArrayList<String> queries = queryMap.get(objectName);
		// A missing queryMap entry counts as zero queries.
		int queriesListSize = 0;
		if (queries != null) {
			queriesListSize = queries.size();
		}
		if (allWosAccessWhere.trim().length() > 0) {
			tmpAccessBuf.append("(");
			tmpAccessBuf.append(allWosAccessWhere);
			tmpAccessBuf.append(") ");
		}

		if ((tmpAccessBuf.length() == 0) && (queriesListSize == 0)) {
			// no restriction from access
			// no restriction from query
			// set where clause to 1=2
			tmpAccessBuf.append(" (1=2) ");
		} else {
			// create restriction from the search queries
			for (int i = 0; i < queriesListSize; i++) {
				// Saved queries are alternatives: each is parenthesized and joined with or.
				if (i > 0) {
					tmpQueryBuf.append(" or ");
				}
				tmpQueryBuf.append("(");
				tmpQueryBuf.append(queries.get(i));
				tmpQueryBuf.append(")");
			}
			// With no queries the clause is closed with (1=2), so the caller's subquery selects
			// nothing.
			if (tmpQueryBuf.length() == 0) {
				// no search queries: select nothing
				if (tmpAccessBuf.length() > 0) {
					tmpAccessBuf.append(" and (1=2) ");
				} else {
					tmpAccessBuf.append(" (1=2) ");
				}
			} else {
				tmpAccessBuf.append(" and ( ");
				tmpAccessBuf.append(tmpQueryBuf.toString());
				tmpAccessBuf.append(" ) ");
			}
		}

		// at this point the tmpAccessBuf contains something like:
		// ((task1=2) or (field like '50%')) and ((3050 = 3050))
		tmpAccessBuf = new StringBuffer(new SqlFormat(tmpAccessBuf.toString())
				.format(msr.getMboSetInfo(), msr));

		return tmpAccessBuf.toString();
	}

	// builds the default where clause from the work order class, status and
	// the project's date range restrictions
	protected String getDefaultRestriction(MboRemote projectMbo,
			String objectName) throws SchedulerException {

		// build the restriction expression

		StringBuffer buf = new StringBuffer();
		// The result has the shape (class test and historyflag test [and date range]); the date
		// range is added only when DATERESTRICT is set and both project dates exist. Any failure,
		// including in the lookups, becomes SchedulerException failedtogetdefaultrestriction.
		String statusRestriction = getDefaultStatusRestriction();

		// woclass restriction:

		String woClassRestriction = getWOClassRestriction(objectName);

		buf.append("(");
		buf.append(woClassRestriction);
		buf.append(" and ");
		buf.append(statusRestriction);
		try {
			boolean daterestrict = projectMbo.getBoolean("DATERESTRICT");
			// restriction on schedstart, schedfinish, targstartdate and
			// targcompdate from the project's date range
			String startEndDateRestriction = getStartEndDateRestriction(projectMbo);
			// getStartEndDateRestriction returns null when a project date is missing, which leaves
			// the range out even with DATERESTRICT on.
			if (startEndDateRestriction != null && daterestrict) {
				buf.append(" and ");
				buf.append(startEndDateRestriction);
			}
		} catch (Exception ex) {
			throw new SchedulerException("failedtogetdefaultrestriction", ex);
		}
		buf.append(")");
		return buf.toString();
	}

	/**
	 * Selects only non-history rows; the column is unqualified, so it binds to whichever work
	 * order table is in scope where the text is inserted.
	 */
	protected String getDefaultStatusRestriction() throws SchedulerException {

		StringBuffer restrictionBuf = new StringBuffer();
		
		try {
			restrictionBuf.append(" ( historyflag = 0) ");
			return restrictionBuf.toString();
		} catch (Exception ex) {
			throw new SchedulerException("failedtogetdefaultrestriction", ex);
		}

	}

	/**
	 * Builds the restriction on WOCLASS from the internal class values kept in
	 * woClassMap for the given object; WORKORDER also includes the WOACTIVITY
	 * classes.
	 */
	protected String getWOClassRestriction(String objectName)
			throws SchedulerException {

		// Returns ((woclass in (list))) with the external synonyms of the object's class. Example:
		// for WORKORDER the list is the WORKORDER synonyms, a comma, then the ACTIVITY synonyms;
		// every other object gets only its own.
		StringBuffer restrictionBuf = new StringBuffer();
		try {

			Translate translate = MXServer.getMXServer().getMaximoDD()
					.getTranslator();

			String woClassInternal = woClassMap.get(objectName);
			String woClassList = translate.toExternalList("WOCLASS",
					woClassInternal);
			if (objectName != null && objectName.equals("WORKORDER")) {
				String actClassInternal = woClassMap.get("WOACTIVITY");
				String actClassList = translate.toExternalList("WOCLASS",
						actClassInternal);
				woClassList = woClassList + ',' + actClassList;
			}
			restrictionBuf.append("(");
			restrictionBuf.append("woclass in (");
			restrictionBuf.append(woClassList);
			restrictionBuf.append(")");
			restrictionBuf.append(")");
			return restrictionBuf.toString();
		} catch (Exception ex) {
			throw new SchedulerException("failedtogetdefaultrestriction", ex);
		}
	}

	/**
	 * Builds the restriction on the scheduled and target dates from the
	 * project's STARTDATEACM and ENDDATEACM; returns null when either date is
	 * missing.
	 * 
	 * @throws SchedulerException
	 */
	protected String getStartEndDateRestriction(MboRemote projectMbo)
			throws SchedulerException {

		// Overlap test against the project window: a work order passes when its schedstart lies in
		// [start, end) or its schedfinish in (start, end], or the same holds for targstartdate and
		// targcompdate.
		String startEndQuery = null;
		try {

			Date startdate = projectMbo.getDate("STARTDATEACM");
			Date enddate = projectMbo.getDate("ENDDATEACM");

			if ((startdate != null) && (enddate != null)) {

				// schedstart>=4/1/2006 AND schedstart <4/2/2006) OR
				// (schedfinsh>4/1/2006 AND schedfinsh<=4/2/2006)

				String schedStartFinishNotnullSql = "( (schedstart>= :1 and schedstart<:2 )  or (schedfinish> :1 and schedfinish<=:2 ))";

				String targStartCompNotnullSql = "( (targstartdate>= :1 and targstartdate<:2 )  or (targcompdate> :1 and targcompdate<=:2 ))";

				String startEndSql = "( " + schedStartFinishNotnullSql + "or"
						+ targStartCompNotnullSql + ")";

				// :1 stands for the project start and :2 for its end, four times each in the text.
				SqlFormat sqf = new SqlFormat(startEndSql);
				sqf.setDate(1, startdate);
				sqf.setDate(2, enddate);

				startEndQuery = sqf.format();

			}

			// Null when either project date is missing.
			return startEndQuery;
		} catch (Exception ex) {
			throw new SchedulerException("failedtogetdefaultrestriction", ex);
		}
	}

	/**
	 * Shifts starttime and endtime of every activity in the project whose work order lies below
	 * one of workOrderNumbers (hierarchylevels > 0) by timeDiff minutes and sets modified to 1 on
	 * them. workOrderNumbers must be quoted, comma separated wonums. Example: timeDiff 90 adds 90
	 * minutes, via dateadd on DBSQLSERVER, + 90 minutes on DBDB2, and + 90/1440 of a day (0.0625)
	 * on DBORACLE.
	 */
	protected void updateChildrenActivities(String projectId,
			String workOrderNumbers, Integer timeDiff, int dbType,
			Connection connection, MXLogger sqlLogger, UserInfo userInfo)
			throws MXException {
		StringBuilder query = new StringBuilder();
		query.append("update skdactivity set ");
		// DBSQLSERVER form: UPDATE ... FROM skdactivity inner join the shifted rows as updact.
		if (dbType == DBManager.DBSQLSERVER) {
			query.append("starttime = updact.starttime, endtime = updact.endtime, modified = 1 ");
			query.append("from skdactivity inner join ");
		} else {
			// The other platforms assign (objectid, starttime, endtime, modified) from the shifted
			// row in updact; objectid receives its own value.
			query.append("(objectid, starttime, endtime, modified) = ");
		}
		if (dbType == DBManager.DBDB2 || dbType == DBManager.DBORACLE) {
			query.append("(select * from (select ");
		} else {
			query.append("(select ");
		}
		if (dbType == DBManager.DBSQLSERVER) {
			query.append("objectid, ");
			query.append("dateadd(MINUTE, " + timeDiff + ", starttime) starttime, ");
			query.append("dateadd(MINUTE, " + timeDiff + ", endtime) endtime");
		}
		if (dbType == DBManager.DBDB2) {
			query.append("objectid, starttime + " + timeDiff
					+ " minutes, endtime + " + timeDiff + " minutes");
		} else if (dbType == DBManager.DBORACLE) {
			query.append("objectid, starttime + " + timeDiff
					+ "/1440, endtime + " + timeDiff + "/1440");
		}
		if (dbType == DBManager.DBDB2 || dbType == DBManager.DBORACLE) {
			query.append(", 1 modified");
		}
		// The shifted rows come from the project's activities whose work order has a
		// positive-level woancestor entry under a listed wonum.
		query.append(" from skdactivity, workorder ");
		query.append("where skdactivity.objectid = workorder.workorderid and skdactivity.skdprojectid = ");
		query.append(projectId);
		query.append(" and wonum in (select wonum from woancestor where hierarchylevels > 0 and ancestor in (");
		query.append(workOrderNumbers);
		query.append("))) updact ");
		if (dbType == DBManager.DBSQLSERVER) {
			query.append("on skdactivity.objectid = updact.objectid where ");
		} else {
			query.append("where updact.objectid = skdactivity.objectid and ");
		}
		query.append("skdactivity.skdprojectid = ");
		query.append(projectId);
		// The outer WHERE repeats the descendant test, joined on orgid and wonum, and limits the
		// update to descendants of the listed work orders.
		if (dbType == DBManager.DBDB2 || dbType == DBManager.DBORACLE) {
			query.append(") where skdprojectid = ");
			query.append(projectId);
			query.append(" and objectid in (select workorderid from workorder, woancestor where workorder.orgid = woancestor.orgid ");
			query.append("and workorder.wonum = woancestor.wonum and hierarchylevels > 0 and ancestor in (");
			query.append(workOrderNumbers);
			query.append("))");
		}

		try {
			String sql = ((dbType == DBManager.DBSQLSERVER) ? query.toString().toLowerCase()
					: query.toString());
			long startTime = System.currentTimeMillis();
			if (Log.isDebug()) {
				Log.debug("update children activities : SQL: {}",
						new Object[] { sql });
			}

			// The complete statement is passed through SQLValidator.validateFilters before it is
			// prepared.
			SQLValidator.validateFilters(sql);
			PreparedStatement stmt = connection.prepareStatement(sql);
			int rowsUpdated = stmt.executeUpdate();
			long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
			if (sqlLogger.isInfoEnabled()) {
				Object[] params = { userInfo.getLoginUserName(),
						ConnUtil.getSPID(connection), projectId, timeTaken,
						rowsUpdated };
				SKDAppService.logDebugStatementForInfo(sqlLogger, "actupdate",
						params);
			}

			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo,
					connection, projectId, timeTaken, query.toString());

			stmt.close();
			stmt = null;
			// Committed at once, separately from the batch updates before it.
			connection.commit();
		} catch (SQLException e) {
			throw new MXApplicationException("scheduler",
					"failedtosaveactivities", e);
		}
	}

	/**
	 * Resolves a field name to {alias, column}: first through the property map to a direct
	 * attribute of the object table (attribute names containing a dot are not resolved this way),
	 * then, only when a scheduler alias is given, to a persistent SKDACTIVITY attribute named like
	 * the upper-cased field. Returns null if neither matches. With null aliases, as
	 * getDatabaseColumnNames passes them, only object columns are found and the alias slot is
	 * null.
	 */
	private String[] getDatabaseColumnName(
			HashMap<String, SKDPropertyInfo> propertyInfoMap,
			String objectName, String fieldName, String schedulerTableAlias,
			String objectTableAlias) {

		MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo(
				objectName);
		MboValueInfo mboValueInfo = null;
		SKDPropertyInfo propInfo = propertyInfoMap.get(fieldName);

		if (propInfo != null
				&& !StringUtility.isEmpty(propInfo.getAttrName())
				&& !propInfo.getAttrName().contains(".")) {
			mboValueInfo = mboSetInfo.getAttribute(propInfo.getAttrName());
		}

		String[] columnName = null;
		if (mboValueInfo != null) {
			columnName = new String[2];
			columnName[0] = objectTableAlias;
			columnName[1] = mboValueInfo.getEntityColumnName();
		}
		if (schedulerTableAlias != null && columnName == null) {
			mboSetInfo = mxServer.getMaximoDD().getMboSetInfo("SKDACTIVITY");
			mboValueInfo = mboSetInfo.getAttribute(fieldName.toUpperCase());
			if (mboValueInfo != null) {
				// Non-persistent SKDACTIVITY attributes have no column and leave the result null.
				if (mboValueInfo.isPersistent()) {
					columnName = new String[2];
					columnName[0] = schedulerTableAlias;
					columnName[1] = mboValueInfo.getEntityColumnName();
				}
			}
		}

		return columnName;
	}

	/**
	 * Maps each field name that resolves to an object column onto that column; unresolved names
	 * are dropped, so the map can be smaller than fieldNames.
	 */
	private Map<String, String> getDatabaseColumnNames(
			HashMap<String, SKDPropertyInfo> propertyInfoMap,
			String objectName, List<String> fieldNames) {

		Map<String, String> columnNames = new HashMap<String, String>(
				fieldNames.size());
		String[] columnName = null;
		for (String fieldName : fieldNames) {
			columnName = this.getDatabaseColumnName(propertyInfoMap, objectName,
					fieldName, null, null);

			if (columnName != null && columnName[1] != null) {
				columnNames.put(fieldName, columnName[1]);
			}
		}

		return columnNames;
	}

	/**
	 * Builds the filter tail: for each resolvable filter, " AND alias.column", then the operand
	 * from filter.toSQLOperand(), then a ? unless the operation is IsNull. Text-match operations
	 * wrap the column in lower(), e.g. a Contains filter on column C of OBJ gives " AND
	 * lower(OBJ.C)" followed by its operand and ?. Filters whose column doesn't resolve add
	 * nothing.
	 */
	private String addFilter(SKDDD skdDD, DataSpec dataSpec,
			String schedulerTableAlias, String objectTableAlias) {

		HashMap<String, SKDPropertyInfo> propertyInfoMap = skdDD
				.getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());
		StringBuilder filterSql = new StringBuilder();
		String[] columnName = null;
		for (Filter filter : dataSpec.getFilters()) {
			columnName = this.getDatabaseColumnName(propertyInfoMap,
					dataSpec.getObjectName(), filter.getColumn(),
					schedulerTableAlias, objectTableAlias);
			if (columnName != null && columnName[1] != null) {

				filterSql.append(" AND ");
				if (filter.getOperation() == Filter.Operation.BeginsWith
						|| filter.getOperation() == Filter.Operation.DoesNotBeginWith 
						|| filter.getOperation() == Filter.Operation.EndsWith
						|| filter.getOperation() == Filter.Operation.DoesNotEndWith 
						|| filter.getOperation() == Filter.Operation.Contains
						|| filter.getOperation() == Filter.Operation.DoesNotContain){
					filterSql.append("lower(" + columnName[0] + '.'
						+ columnName[1] + ")");
				}
				else {
					filterSql.append( columnName[0] + '.'
							+ columnName[1]);
				}
				filterSql.append(filter.toSQLOperand());
				if (!filter.getOperation().equals(Filter.Operation.IsNull)) {
					filterSql.append("?");
				}
			}
		}
		return filterSql.toString();
	}

	/**
	 * Empties the three buffers and seeds query with the UPDATE head for the platform;
	 * processChanges appends the derived table and its closing text. On DBSQLSERVER the head sets
	 * each column from updact and ends with inner join (; on the others it ends with (columns) = (
	 * which the select * from ( ... ) updact subquery completes.
	 */
	private void resetQueryBuffersForUpdate(StringBuilder query,
			StringBuilder subSelectQuery, StringBuilder objectIDs,
			int dbType) {
		
		query.delete(0, query.length());
		subSelectQuery.delete(0, subSelectQuery.length());
		objectIDs.delete(0, objectIDs.length());

		// Set query
		query.append("update skdactivity set ");
		if (dbType == DBManager.DBSQLSERVER) {
			query.append("starttime = updact.starttime, endtime = updact.endtime, duration = updact.duration, pcphys = updact.pcphys, ");
			query.append("pctaskcomp = updact.pctaskcomp, pcacthrs = updact.pcacthrs, earlystart = updact.earlystart, ");
			query.append("earlyfinish = updact.earlyfinish, latestart = updact.latestart, latefinish = updact.latefinish, ");
			query.append("floatval = updact.floatval, critical = updact.critical, wopriority= updact.wopriority,intshift= updact.intshift,interruptible= updact.interruptible,");
			query.append("targstartdate= updact.targstartdate,targcompdate= updact.targcompdate,");
			query.append("sneconstraint= updact.sneconstraint,fnlconstraint= updact.fnlconstraint,");
			query.append("name = updact.name,milestone= updact.milestone,supervisor= updact.supervisor,");
			query.append("modified = updact.modified ");
			query.append("from skdactivity inner join (");
		} else {
			query.append("(objectid, starttime, endtime, duration, pcphys, pctaskcomp, pcacthrs, earlystart, ");
			query.append("earlyfinish, latestart, latefinish, floatval, critical, wopriority,intshift,interruptible,targstartdate,targcompdate,sneconstraint,fnlconstraint, ");
			query.append("name, milestone,supervisor, ");
			query.append("modified) = (");
		}
	}

	/**
	 * Appends ORDER BY and each resolved column with its validated direction, e.g. two sorts give
	 * ORDER BY c1 d1, c2 d2. Columns are written without an alias, so the same text can follow the
	 * outer ACTIVITIES select, whose columns carry no alias prefix. sortIndex counts the sorts
	 * still to come, so the last one gets no comma.
	 */
	private void addSortingConditions(StringBuilder query, DataSpec dataSpec,
			HashMap<String, SKDPropertyInfo> propertyInfoMap,
			String skdActivityTableAlias, String objectTableAlias)
			throws MXException {

		int sortIndex;
		query.append(" ORDER BY ");

		sortIndex = dataSpec.getSorts().size();
		String[] columnName = null;
		for (Sort sort : dataSpec.getSorts()) {
			--sortIndex;
			columnName = this.getDatabaseColumnName(propertyInfoMap,
					dataSpec.getObjectName(), sort.getColumn(),
					skdActivityTableAlias, objectTableAlias);
			if (columnName != null && columnName[1] != null) {
				SQLValidator.validateColumns(columnName[1]);
				SQLValidator.validateColumns(sort.getOrder().getValue());
				query.append(columnName[1]);
				query.append(" ");
				query.append(sort.getOrder().getValue());
				if (sortIndex > 0) {
					query.append(", ");
				}
			}
		}

	}

	/**
	 * Returns the unquoted word null for a missing date, else the DateUtility text in single
	 * quotes; on DBORACLE callers wrap either form in TO_DATE.
	 */
	private String formatAsSQLDate(Date date) {
		if (date == null) {
			return "null";
		} else {
			return "'" + DateUtility.formatDate(date) + "'";
		}
	}

	/**
	 * Loads the activities of this project whose IDs are in activityIDs, with dataSpec's filters
	 * and sort, limited to the first page (offset 0, dataSpec's page size). activityIDs must not
	 * be empty: with no ids, deleteCharAt(-1) throws StringIndexOutOfBoundsException. The built
	 * activities are passed to saveInitializedActivityChanges after the read.
	 */
	@Override
	public JSONArray loadDataObjects(Schedule schedule,
			DataSpec dataSpec, List<String> activityIDs) throws RemoteException, MXException {

		MboRemote projectMbo = schedule.getProjectMbo();
		Long offsetRecord = 0L;
		UserInfo userInfo = projectMbo.getUserInfo();
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo
				.getConnectionKey());
		SKDAppService scheduler = (SKDAppService) MXServer.getMXServer()
				.lookup("SCHEDULER");
		MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo(
				dataSpec.getObjectName());
		MXLogger sqlLogger = scheduler.getSqlLogger();
		int dbType = mxServer.getDBPlatform();
		String woClass;

		woClass = woClassMap.get(dataSpec.getObjectName());

		String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
		String objectIdColumnName = "." + mboSetInfo.getUniqueIDName();
		String skdActivityTableAlias = "A";
		String objectTableAlias = "OBJ";
		ActivityBuilder activityBuilder = new ActivityBuilder(mxServer, true);
		JSONArray activities = new JSONArray();
		Set<String> skdActivityColumns = new HashSet<String>();
		Set<String> objectColumns = new HashSet<String>();

		skdActivityColumns.add("ID");
		skdActivityColumns.add("NAME");
		skdActivityColumns.add("STARTTIME");
		skdActivityColumns.add("ENDTIME");
		skdActivityColumns.add("PARENTID");
		skdActivityColumns.add("OBJECTNAME");
		skdActivityColumns.add("REFOBJNAME");
		skdActivityColumns.add("OBJECTID");
		skdActivityColumns.add("DURATION");
		skdActivityColumns.add("INITIALIZED");
		skdActivityColumns.add("MODIFIED");
		skdActivityColumns.add("PCPHYS");
		skdActivityColumns.add("PCTASKCOMP");
		skdActivityColumns.add("PCACTHRS");
		skdActivityColumns.add("EARLYSTART");
		skdActivityColumns.add("EARLYFINISH");
		skdActivityColumns.add("LATESTART");
		skdActivityColumns.add("LATEFINISH");
		skdActivityColumns.add("FLOATVAL");
		skdActivityColumns.add("CRITICAL");
		skdActivityColumns.add("INTERRUPTIBLE");
		skdActivityColumns.add("INTSHIFT");
		skdActivityColumns.add("SNECONSTRAINT");
		skdActivityColumns.add("FNLCONSTRAINT");
		skdActivityColumns.add("TARGSTARTDATE");
		skdActivityColumns.add("TARGCOMPDATE");
		skdActivityColumns.add("WOPRIORITY");
		skdActivityColumns.add("MILESTONE");
		skdActivityColumns.add("SUPERVISOR");

		if (woClassMap.keySet().contains(dataSpec.getObjectName())) {
			objectColumns.add("SCHEDSTART");
			objectColumns.add("SCHEDFINISH");
			objectColumns.add("ACTSTART");
			objectColumns.add("ACTFINISH");
			objectColumns.add("ESTDUR");
			objectColumns.add("DESCRIPTION");
			objectColumns.add("HISTORYFLAG");
			objectColumns.add("STATUS");
			objectColumns.add("ISTASK");
			objectColumns.add("WOCLASS");
			objectColumns.add("WORKORDERID");
			objectColumns.add("PARENT");
			objectColumns.add("WONUM");
		}

		// Adding in reported columns. Since this is a set - duplicates will be removed
		HashMap<String, SKDPropertyInfo> propertyInfoMap = scheduler.getSKDDD().getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());
		Map<String, String> columnNamesMap = getDatabaseColumnNames(
				propertyInfoMap, dataSpec.getObjectName(),
				dataSpec.getColumns());
		objectColumns.addAll(columnNamesMap.values());

		StringBuilder querySelectActivities = new StringBuilder();

		querySelectActivities.append("SELECT * FROM (SELECT ");

		for (String columnName : skdActivityColumns) {
			SQLValidator.validateColumns(skdActivityTableAlias + '.'
					+ columnName);
			querySelectActivities.append(skdActivityTableAlias + '.'
					+ columnName);
			querySelectActivities.append(", ");
		}

		for (String columnName : objectColumns) {
			SQLValidator.validateColumns(objectTableAlias + '.' + columnName);
			querySelectActivities.append(objectTableAlias + '.' + columnName);
			querySelectActivities.append(", ");
		}

		SQLValidator.validateColumns(objectTableAlias.toLowerCase());
		querySelectActivities.append("(select count(*) from woancestor woan, workorder wo where woan.hierarchylevels = 1 and woan.ancestor = ");
		querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum and ");
		querySelectActivities.append("wo.wonum = woan.wonum and wo.siteid = woan.siteid and ((");
		querySelectActivities.append("wo.inctasksinsched = 1 and ");
		querySelectActivities.append("wo.istask = 1) or (");
		querySelectActivities.append("wo.istask = 0))) childcount, ");
		querySelectActivities.append("(select max(hierarchylevels) from woancestor where wonum = ");
		querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum) tasklevel, ");

		if (dbType == DBManager.DBSQLSERVER || dbType == DBManager.DBDB2) {
			querySelectActivities.append("ROW_NUMBER() OVER(");
			if (dataSpec.hasSort()) {
				addSortingConditions(querySelectActivities, dataSpec,
						propertyInfoMap, skdActivityTableAlias,
						objectTableAlias);
			} else {
				querySelectActivities.append("ORDER BY OBJECTID");
			}
			querySelectActivities.append(") AS ROWNUMBER");
		} else if (dbType == DBManager.DBORACLE) {
			querySelectActivities.append("ROWNUM ROWNUMBER");
		}

		SQLValidator.validateColumns(skdActivityTableAlias);
		SQLValidator.validateColumns(objectTableAlias);
		SQLValidator.validateColumns(objectIdColumnName);
		SQLValidator.validateColumns(dataSpec.getObjectName());
		SQLValidator.validateParam(projectId);
		querySelectActivities.append(" FROM skdactivity ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(", ");
		querySelectActivities.append(dataSpec.getObjectName());
		querySelectActivities.append(" ");
		querySelectActivities.append(objectTableAlias);
		querySelectActivities.append(" WHERE ");
		querySelectActivities.append(objectTableAlias);
		querySelectActivities.append(objectIdColumnName);
		querySelectActivities.append(" = ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".OBJECTID");
		querySelectActivities.append(" AND (");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".DELETED IS NULL OR ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".DELETED <> 1) AND ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".SKDPROJECTID = ");
		querySelectActivities.append(projectId);
		querySelectActivities.append(" AND ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".ID IN (");

		StringBuilder strIDs = new StringBuilder();
		// One ? per id; the trailing comma is removed right after the loop.
		for (int i = 0; i < activityIDs.size(); i++) {
			strIDs.append("?");
			strIDs.append(",");
		}
		// delete the last comma from IDs
		strIDs = strIDs.deleteCharAt(strIDs.length() - 1);
		querySelectActivities.append(strIDs);
		querySelectActivities.append(")");

		String whereFilters = addFilter(scheduler.getSKDDD(), dataSpec, skdActivityTableAlias, objectTableAlias);
		
		SQLValidator.validateFilters(whereFilters);
		querySelectActivities.append(whereFilters);

		// Adding row number constraints (pagination in sql)
		querySelectActivities.append(") ACTIVITIES");
		querySelectActivities.append(" WHERE");

		if (dbType == DBManager.DBORACLE
				|| dbType == DBManager.DBSQLSERVER) {
			Long lastRecord = offsetRecord + dataSpec.getPageSize();
			SQLValidator.validateParam(offsetRecord);
			SQLValidator.validateParam(lastRecord);
			querySelectActivities.append(" ROWNUMBER > ");
			querySelectActivities.append(offsetRecord);
			querySelectActivities.append(" AND ROWNUMBER <= ");
			querySelectActivities.append(lastRecord);
		} else if (dbType == DBManager.DBDB2) {
			SQLValidator.validateParam(offsetRecord);
			querySelectActivities.append(" ROWNUMBER > ");
			querySelectActivities.append(offsetRecord);
		}

		if (dataSpec.hasSort()) {
			addSortingConditions(querySelectActivities, dataSpec,
					propertyInfoMap, skdActivityTableAlias, objectTableAlias);
		}

		if (dbType == DBManager.DBDB2) {
			SQLValidator.validateParam(dataSpec.getPageSize());
			querySelectActivities.append(" FETCH FIRST ");
			querySelectActivities.append(dataSpec.getPageSize());
			querySelectActivities.append(" ROWS ONLY");
		}
		
		try {
			SqlFormat sqlfmt = new SqlFormat(querySelectActivities.toString());
			PreparedStatement stmt = connection.prepareStatement(sqlfmt.format());
			int parameterIndex = 1;

			// The id placeholders come before the filter placeholders in the text, so the ids take
			// indexes 1 to n and the filters continue at n+1.
			for (String id : activityIDs) {
				stmt.setString(parameterIndex, id);
				parameterIndex++;
			}

			for (Filter filter : dataSpec.getFilters()) {
				if (filter.getOperation().equals(Filter.Operation.IsNull))
					continue;
				
				MboValueInfo mvi = null;
				
				SKDPropertyInfo propInfo = propertyInfoMap.get(filter.getColumn().toUpperCase());
				
				if (propInfo == null) {
					MboSetInfo activityMboSetInfo = mxServer.getMaximoDD().getMboSetInfo("SKDACTIVITY");
					mvi = activityMboSetInfo.getAttribute(filter.getColumn().toUpperCase());
				} else {
					mvi = mboSetInfo.getAttribute(propInfo.getAttrName());
				}
				if (mvi == null) {
					MboSetInfo activityMboSetInfo = mxServer.getMaximoDD().getMboSetInfo("SKDACTIVITY");
					mvi = activityMboSetInfo.getAttribute(filter.getColumn().toUpperCase());
				}
				DataManagerUtil.setParameterValue(parameterIndex, mvi.getTypeAsInt(), filter.toSQLValue(), stmt);
				parameterIndex++;
			}
			
			if (sqlLogger.isInfoEnabled()) {
				sqlLogger.info(querySelectActivities.toString());
			}
			
			ResultSet resultSet;
			long startTime = System.currentTimeMillis();
			String sql = dbType == DBManager.DBSQLSERVER ? querySelectActivities.toString().toLowerCase() : querySelectActivities
					.toString();
			
			if (Log.isDebug()) {
				Log.debug("loadDataObjects: SQL: {}", sql);
			}
			
			resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				Activity activity = activityBuilder.build(projectMbo, schedule,
						resultSet, columnNamesMap, dbType);
				activity.put("_WOCLASS", woClass);
				activities.add(activity);
			}
			
			long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
			
			// Log full SQL for debug purpose
			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, sql);
			
			resultSet.close();
			stmt.close();
			stmt = null;
			connection.commit();
			// Save changes to activities from initialize call
			activityBuilder.saveInitializedActivityChanges(userInfo, projectMbo, activities);
		} catch (SQLException e) {
			throw new MXApplicationException("scheduler", "failedtoinitactivity", e);
		} finally {
			if (dbManager != null && connection != null) {
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}

		return activities;
	}


	/**
	 * Returns every non-deleted activity of the left project whose ID has no row in
	 * otherProjectID, ordered by OBJECTID, without paging or filters. SCENARIO is the left
	 * project's id on each row and is copied into Scenario.
	 */
	@Override
	public JSONArray loadMissingDataObjects(Schedule leftSchedule,
			long otherProjectID, DataSpec dataSpec) throws RemoteException, MXException {
				
		MboRemote projectMbo = leftSchedule.getProjectMbo();
		UserInfo userInfo = projectMbo.getUserInfo();
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
		SKDAppService scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
		MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo(dataSpec.getObjectName());
		MXLogger sqlLogger = scheduler.getSqlLogger();
		int dbType = mxServer.getDBPlatform();
		String woClass;

		woClass = woClassMap.get(dataSpec.getObjectName());

		String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
		long leftProjectId = projectMbo.getUniqueIDValue();
		String objectIdColumnName = "." + mboSetInfo.getUniqueIDName();
		String skdActivityTableAlias = "A";
		String objectTableAlias = "OBJ";
		ActivityBuilder activityBuilder = new ActivityBuilder(mxServer, false);
		JSONArray activities = new JSONArray();
		Set<String> skdActivityColumns = new HashSet<String>();
		Set<String> objectColumns = new HashSet<String>();

		skdActivityColumns.add("ID");
		skdActivityColumns.add("NAME");
		skdActivityColumns.add("STARTTIME");
		skdActivityColumns.add("ENDTIME");
		skdActivityColumns.add("PARENTID");
		skdActivityColumns.add("OBJECTNAME");
		skdActivityColumns.add("REFOBJNAME");
		skdActivityColumns.add("OBJECTID");
		skdActivityColumns.add("DURATION");
		skdActivityColumns.add("INITIALIZED");
		skdActivityColumns.add("MODIFIED");
		skdActivityColumns.add("PCPHYS");
		skdActivityColumns.add("PCTASKCOMP");
		skdActivityColumns.add("PCACTHRS");
		skdActivityColumns.add("EARLYSTART");
		skdActivityColumns.add("EARLYFINISH");
		skdActivityColumns.add("LATESTART");
		skdActivityColumns.add("LATEFINISH");
		skdActivityColumns.add("FLOATVAL");
		skdActivityColumns.add("CRITICAL");
		skdActivityColumns.add("INTERRUPTIBLE");
		skdActivityColumns.add("INTSHIFT");
		skdActivityColumns.add("SNECONSTRAINT");
		skdActivityColumns.add("FNLCONSTRAINT");
		skdActivityColumns.add("TARGSTARTDATE");
		skdActivityColumns.add("TARGCOMPDATE");
		skdActivityColumns.add("WOPRIORITY");
		skdActivityColumns.add("MILESTONE");
		skdActivityColumns.add("SUPERVISOR");

		if (woClassMap.keySet().contains(dataSpec.getObjectName())) {
			objectColumns.add("SCHEDSTART");
			objectColumns.add("SCHEDFINISH");
			objectColumns.add("ACTSTART");
			objectColumns.add("ACTFINISH");
			objectColumns.add("ESTDUR");
			objectColumns.add("DESCRIPTION");
			objectColumns.add("HISTORYFLAG");
			objectColumns.add("STATUS");
			objectColumns.add("ISTASK");
			objectColumns.add("WOCLASS");
			objectColumns.add("WORKORDERID");
			objectColumns.add("PARENT");
			objectColumns.add("WONUM");
		}

		// Adding in reported columns. Since this is a set - duplicates will be removed
		HashMap<String, SKDPropertyInfo> propertyInfoMap = scheduler.getSKDDD().getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());
		Map<String, String> columnNamesMap = getDatabaseColumnNames(
				propertyInfoMap, dataSpec.getObjectName(),
				dataSpec.getColumns());
		objectColumns.addAll(columnNamesMap.values());

		StringBuilder querySelectActivities = new StringBuilder();

		querySelectActivities.append("SELECT ");

		for (String columnName : skdActivityColumns) {
			SQLValidator.validateColumns(skdActivityTableAlias + '.'
					+ columnName);
			querySelectActivities.append(skdActivityTableAlias + '.'
					+ columnName);
			querySelectActivities.append(", ");
		}

		for (String columnName : objectColumns) {
			SQLValidator.validateColumns(objectTableAlias + '.' + columnName);
			querySelectActivities.append(objectTableAlias + '.' + columnName);
			querySelectActivities.append(", ");
		}

		SQLValidator.validateParam(projectId);
		SQLValidator.validateColumns(skdActivityTableAlias);
		SQLValidator.validateColumns(dataSpec.getObjectName());
		SQLValidator.validateColumns(objectTableAlias);
		SQLValidator.validateColumns(objectIdColumnName);
		SQLValidator.validateParam(leftProjectId);
		SQLValidator.validateParam(otherProjectID);

		// No hierarchy subqueries here: CHILDCOUNT and TASKLEVEL are 0.
		querySelectActivities.append("0 CHILDCOUNT, 0 TASKLEVEL, ");
		querySelectActivities.append(projectId);
		querySelectActivities.append(" SCENARIO");
		
		querySelectActivities.append(" FROM skdactivity ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(", ");
		querySelectActivities.append(dataSpec.getObjectName());
		querySelectActivities.append(" ");
		querySelectActivities.append(objectTableAlias);
		querySelectActivities.append(" WHERE ");
		querySelectActivities.append(objectTableAlias);
		querySelectActivities.append(objectIdColumnName);
		querySelectActivities.append(" = ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".OBJECTID");
		querySelectActivities.append(" AND (");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".DELETED IS NULL OR ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".DELETED <> 1) AND ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".SKDPROJECTID = ");
		querySelectActivities.append(leftProjectId);
		querySelectActivities.append(" AND ");
		querySelectActivities.append(skdActivityTableAlias);
		// Rows of the other project count as present for this test even when they are flagged
		// deleted.
		querySelectActivities.append(".ID NOT IN (SELECT ID FROM skdactivity WHERE SKDPROJECTID = ");
		querySelectActivities.append(otherProjectID);
		// ORDER BY sits directly on this select, since there is no paging wrapper.
		querySelectActivities.append(") ORDER BY OBJECTID");

		try {
			SqlFormat sqlfmt = new SqlFormat(querySelectActivities.toString());
			PreparedStatement stmt = connection.prepareStatement(sqlfmt.format());
			ResultSet resultSet;
			long startTime = System.currentTimeMillis();
			String sql = dbType == DBManager.DBSQLSERVER ? querySelectActivities.toString().toLowerCase() : querySelectActivities.toString();
			
			if (Log.isDebug()) {
				Log.debug("loadDataObjects: SQL: {}", sql);
			}
			
			resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				Activity activity = activityBuilder.build(projectMbo, leftSchedule,	resultSet, columnNamesMap, dbType);
				activity.put("_WOCLASS", woClass);
				activity.put("Scenario", resultSet.getInt("SCENARIO"));
				activities.add(activity);
			}
			
			long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
			
			// Log full SQL for debug purpose
			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, sql);
			
			resultSet.close();
			stmt.close();
			stmt = null;
			connection.commit();
		} catch (SQLException e) {
			throw new MXApplicationException("scheduler", "failedtoinitactivity", e);
		} finally {
			if (dbManager != null && connection != null) {
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}
		
		return activities;
	}
}
