package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.ConnUtil;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import java.rmi.RemoteException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;
import psdi.mbo.MaximoDD;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * Builds SKDACTIVITY rows for a scheduling project from work orders using set-based SQL rather
 * than per-row MBOs.
 */
public class ActivityMaxDataManager implements IMaxDataManager<Activity> {

	private MXServer mxServer;
	private int batchSize = 50;
	public ActivityMaxDataManager(MXServer mxServer) {
		this.mxServer = mxServer;
	}

	/**
	 * Maps the object name stored in refobjname to its internal WOCLASS value. It is shared static
	 * state, filled once when the class loads.
	 */
	public static HashMap<String, String> woClassMap = new HashMap<String, String>();

	
	static {
		woClassMap.put("WORKORDER","WORKORDER");
		woClassMap.put("WOCHANGE","CHANGE");
		woClassMap.put("WORELEASE","RELEASE");
		woClassMap.put("WOACTIVITY", "ACTIVITY");
	}
	
	
	
	
	@Override
	public void populateDataObjects(MboRemote projectMbo, Map<String, ArrayList<String>> queryMap)
			throws RemoteException, MXException {
		long st = System.currentTimeMillis();
		SKDAppService scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
		DBManager dbManager = null;
		java.sql.Connection connection = null;
		
		MXLogger sqlLogger = scheduler.getSqlLogger();
		UserInfo userInfo = projectMbo.getUserInfo();
		String createdByUserId = projectMbo.getString("CREATEBY");
		SecurityService securityService = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
		UserInfo createdByUserInfo;
		// If the creator cannot be resolved, the access query falls back to the current user's
		// rights.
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

			String projectId = new Long(projectMbo.getUniqueIDValue())
					.toString();
			boolean preserveSkdData = projectMbo
					.getBoolean("preserveskddata");
			int dbType = mxServer.getDBPlatform();
			MaximoDD maximoDD = mxServer.getMaximoDD();
			dbManager = mxServer.getDBManager();
			connection = dbManager.getConnection(userInfo.getConnectionKey());

			/*
			 * query buffer to create activities
			 */
			String skdOrgid = projectMbo.getString("orgid");
			String orgQuery = null;
			if( skdOrgid != null && skdOrgid.trim().length() > 0) {  
				skdOrgid = "'" + SqlFormat.getSQLString(skdOrgid) + "'";
				orgQuery = " and wo.orgid = "  + skdOrgid + " and wo.orgid = woan.orgid ";
			}
			StringBuffer queryBufCreate = new StringBuffer();

			String STRING_CONCATENATION_CHAR = "||";
			// dbType 2 uses "+" for string concatenation; every other platform uses "||". The same
			// operator builds id and parentid below.
			if(dbType == 2)
				STRING_CONCATENATION_CHAR = "+";
			
			StringBuffer caseStatement = new StringBuffer();
			Translate translate = maximoDD.getTranslator();
			// Builds "when (wo.woclass = A or wo.woclass = B) then 'WOCHANGE' ..." for each object
			// name. The external values are appended as returned by toExternalList, with no
			// quoting added here. The order of the when branches follows HashMap iteration and is
			// not fixed.
			Iterator<String> woClassObjectNameIterator = woClassMap.keySet().iterator();
			while(woClassObjectNameIterator.hasNext()) {
				String woClassObjectName = woClassObjectNameIterator.next();
				String woClassInternal = woClassMap.get(woClassObjectName);
				String woClassExternalList = translate.toExternalList("WOCLASS", woClassInternal);
				StringBuffer caseCondition = new StringBuffer();
				caseCondition.append("(");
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
			String scheduleDates="wo.schedstart, wo.schedfinish,";
			Date projectStart = projectMbo.getDate("STARTDATEACM");
			String startTimeStr = SqlFormat.getTimestampFunction(projectStart);
			String endTimeExpression = "";
				// When schedstart is null the start falls back to targstartdate, then to the
				// project start; when schedfinish is null the finish is start plus estdur hours.
				// For example, estdur 2.5 gives 150 minutes on dbType 3 and 2, and 2.5/24 of a day
				// on dbType 1.
				if (dbType == 3) {
					endTimeExpression = "coalesce(wo.schedstart, wo.targstartdate, "+ startTimeStr+ ") + (wo.estdur * 60) minutes";
					scheduleDates= "coalesce(wo.schedstart, wo.targstartdate, "+ startTimeStr+ "), coalesce(wo.schedfinish, wo.targcompdate, "	+ endTimeExpression + "),";
				}else if (dbType == 2) {
					endTimeExpression = "dateadd(minute, wo.estdur * 60, coalesce(wo.schedstart, wo.targstartdate, "+ startTimeStr+ "))";
					scheduleDates= "coalesce(wo.schedstart, wo.targstartdate, "+ startTimeStr+ "), coalesce(wo.schedfinish, wo.targcompdate, "	+ endTimeExpression + "),";
				} else if (dbType == 1) {
					endTimeExpression = "coalesce(wo.schedstart, wo.targstartdate, "+ startTimeStr+ ") + wo.estdur/24";
					scheduleDates= "coalesce(wo.schedstart, wo.targstartdate, "+ startTimeStr+ "), coalesce(wo.schedfinish, wo.targcompdate, "	+ endTimeExpression + "),";
				}
				
			queryBufCreate.append("insert into skdactivity (name, initialized, starttime, endtime, duration, pcphys, pctaskcomp, pcacthrs, critical,sneconstraint,fnlconstraint,targstartdate,targcompdate,wopriority,interruptible,intshift,milestone,supervisor, skdprojectid, ");
			queryBufCreate.append("objectname, refobjname, objectid, objrowstamp, id, parentid ) "); 
			queryBufCreate.append("select wo.description, 0, " +scheduleDates+" wo.estdur, wo.pcphys, wo.pctaskcomp, wo.pcacthrs, 0, wo.sneconstraint,wo.fnlconstraint,wo.targstartdate,wo.targcompdate,wo.wopriority,wo.interruptible,wo.intshift , milestone,supervisor,");
			queryBufCreate.append(projectId);
			queryBufCreate.append(", ");
			queryBufCreate.append("'WORKORDER',");
			
			// On dbType 3 the CASE result is trimmed before it goes into refobjname. The update
			// loops below compare refobjname with an exact literal, so a padded value would not
			// match.
			if (dbType == 3) {
				queryBufCreate.append("trim(case ");
			} else {
				queryBufCreate.append("(case ");
			}
			queryBufCreate.append(caseStatement.toString());
			queryBufCreate.append("  else 'WORKORDER' end) as refobject, ");
			// id has the form WORKORDER_<wonum>_<siteid>_<orgid>, for example
			// WORKORDER_1001_BEDFORD_EAGLENA. parentid uses the same format with wo.parent, so a
			// child's parentid equals its parent's id.
			queryBufCreate.append(" wo.workorderid, wo.rowstamp, ");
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
			// A work order at hierarchy level 0 gets a null parentid. The final id update
			// recomputes parentid against the activities that actually exist in the project.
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
			
			queryBufCreate.append(" from workorder ");
			queryBufCreate.append(" wo, woancestor woan ");
			queryBufCreate.append("where wo.wonum = woan.wonum ");
			
			if( orgQuery != null) {
				queryBufCreate.append( orgQuery );
			}			
			
			// The trailing "and" must be followed by the task condition below. The optional
			// parent-is-null filter is inserted between them, so it also ends with "and".
			queryBufCreate.append(" and wo.siteid = woan.siteid and ");
									
			boolean noChildren = projectMbo.getBoolean("TOPLEVELONLY");			
			
			if(  noChildren  ) {
				queryBufCreate.append(" wo.parent is null and ");
			 
			}

			// A row qualifies when the work order is not a task, or when it is a task included in
			// scheduling whose parent is also included in scheduling.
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
			Iterator<String> objNameIterator = queryMap.keySet().iterator();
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
				
				// The where clause is used to create the sub query.
				String tmpAccessBuf = getCompleteQueryWhere(projectMbo, createdByUserInfo, objectName, queryMap);

				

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

			// woan.ancestor must be a work order matched by the query. It must not itself descend
			// from another matched work order, so only the topmost matches act as roots. The work
			// order itself must not be a descendant of a matched work order, which keeps matched
			// descendants from being added twice.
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
				// With no WORKORDER entry in queryMap the filter must match nothing, so no new
				// activities are created; this branch uses a comparison that no real wonum is
				// expected to satisfy instead of 1=2.
				if (dbType == 3) {
					queryBufCreate.append(" and (woan.wonum='<0xyz')");
				} else {
					queryBufCreate.append(" and (1=2)");
				}
			}
			// The work order is kept if it passes the default status restriction, or if it has a
			// child that does.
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
		 
				// dbType 2 needs the UPDATE ... FROM join form; other platforms use a row-value
				// subquery assignment.
				if (dbType == 2) {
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
					// Activities flagged as modified in the scheduler are left alone. Only rows
					// whose stored rowstamp differs from the source are changed, and only when the
					// source has a schedstart, so a cleared schedule does not wipe the stored
					// dates. Computed CPM fields are reset because the dates changed.
					queryBufChange.append("'  and (modified is null or modified = 0)");
					queryBufChange.append("  and skdactivity.objrowstamp not in (select rowstamp from ");
					queryBufChange.append(entityName);
					queryBufChange.append(" where workorderid = skdactivity.objectid) ");
					queryBufChange.append(" and exists ( select 1 from ");
					queryBufChange.append(entityName);
					queryBufChange.append(" where schedstart is not null and workorderid = skdactivity.objectid) ");

				} else {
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
			while (objNameIterator.hasNext()) {
				String objectName = objNameIterator.next();

				MboSetInfo mboSetInfo = maximoDD.getMboSetInfo(objectName);
				String entityName = mboSetInfo.getEntityName();
				entityName = entityName.toLowerCase();

				StringBuffer queryBufChangeDesc = new StringBuffer();
				if (dbType == 2) {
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
			// The delete removes WORKORDER activities whose work order is historical, out of the
			// org, out of the query, or an excluded task. It mirrors the create filters only in
			// part: there is no ancestor not-in exclusion and no status restriction.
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

				if (queryBuf1.length() > 0) {
					queryBufDelete.append(" and (");
					queryBufDelete.append(" (woan.ancestor) in (");
					queryBufDelete.append(queryBuf1);
					queryBufDelete.append(" )");				
					queryBufDelete.append(" )");
				} else {
					// With no WORKORDER entry in queryMap nothing counts as still in scope, so the
					// not-exists holds and every WORKORDER activity of the project is deleted.
					queryBufDelete.append(" and (1=2)");
				}   
				queryBufDelete.append(" and ((wo.parent is null) or (wo.parent is not null and wo.istask = 0) or ");
				queryBufDelete.append("  (wo.parent is not null and wo.istask = 1 and wo.inctasksinsched=1 and wo.parent in (select wonum from workorder ");
				queryBufDelete.append(" where wonum = wo.parent and siteid = wo.siteid and orgid = wo.orgid and inctasksinsched = 1)))");
				queryBufDelete.append(") ");
			}
			
			
			 
			// The statements run in this order: full updates, name updates, inserts, delete, then
			// id rebuild. Each commits on its own, so a failure midway leaves the earlier steps
			// committed. The rollback in the catch block only undoes the step that failed.
			long startTime=0,endTime=0;

			/*
			 * Execute the queries for updating the schedule.
			 */
			 
			Iterator<String> queryChangeIterator = queryChangeList.iterator();
			while (queryChangeIterator.hasNext()) {

				 String queryChange = queryChangeIterator.next();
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
				 
					Object[] params={userInfo.getLoginUserName(),ConnUtil.getSPID(connection),projectId,timeTaken,noOfRecordsUpdated};
					SKDAppService.logDebugStatementForInfo(sqlLogger, "actupdate", params);	 
				}

				SKDAppService.logDebugStatementForTime(sqlLogger,userInfo,connection,projectId,timeTaken,queryChange); 

				stmt.close();stmt = null;
				connection.commit();

			}// end while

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
				 Log.debug("** DELETE TIME: {}; ROWS: {}", timeTaken, noOfRecordsDeleted);
				stmt3.close();stmt3 = null;
				connection.commit();
			}


			/*
			 * statement to update the id and parentid
			 */
			StringBuffer queryBufUpdateId = new StringBuffer();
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
			
			// dbType 2 checks parent membership with nested not-in subqueries; other platforms use
			// a correlated not-exists on the work order's parent.
			if (dbType == 2) {
			  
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
			
			try {
				if(connection != null)
					connection.rollback();
			} catch(Exception e) {}
			throw new SchedulerException("failedtopopulateactivities", ex);
		} finally {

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
			// The connection is released through the connection key of the project's user, which
			// is the same key it was obtained with.
			if (connection != null) {
				if (dbManager != null && connection != null) {
					dbManager.freeConnection(userInfo.getConnectionKey());
				}
			}
		}
		long et = System.currentTimeMillis();
		Log.debug("** populateActivites() took {}ms", et-st);	

 
	}
	
}
