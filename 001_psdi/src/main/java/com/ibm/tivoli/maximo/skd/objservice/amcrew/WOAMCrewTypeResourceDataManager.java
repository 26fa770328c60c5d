/*
 * Keeps the scheduler's SKDRESOURCE rows for crew types (AMCREWT) in step with the work orders of
 * a scheduling project. For assignment projects it does the same for the individual crews
 * (AMCREW). When a crew type resource is loaded, it also supplies per-shift crew counts and work
 * and non-work hours. The three interface methods first call populate(), which gates all work on
 * the project's USEWITH value. populateResources builds platform-specific SQL: SQL Server uses '+'
 * and 'alias = expression', and other platforms use '||' and 'expression as alias'. It then runs
 * refresh, insert, optional delete and crew insert/delete statements on one borrowed connection,
 * committing after each. loadResource counts crews directly and calls the two hour loaders, which
 * leave their maps in the thread-local map from DataManagerThreadLocalMapProvider for loadResource
 * to read back. resourceRecordCount runs a select shaped like the labor-based insert and counts
 * rows without writing.
 */
package com.ibm.tivoli.maximo.skd.objservice.amcrew;

import com.ibm.tivoli.maximo.skd.common.SKDCommon;
import com.ibm.tivoli.maximo.skd.model.MXResource;
import com.ibm.tivoli.maximo.skd.objservice.WOResourceDataManager;
import com.ibm.tivoli.maximo.skd.service.DataManagerThreadLocalMapProvider;
import com.ibm.tivoli.maximo.skd.service.ResourceDataManager;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.ConnUtil;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.logging.MXLogger;

/**
 * Crew type counterpart of WOResourceDataManager: getProjectMbo, getUserInfo, getObjectName and
 * getSqlLogger are inherited, and populateResources, loadResource and resourceRecordCount each
 * check populate() first so projects with other USEWITH values are left alone.
 */
public class WOAMCrewTypeResourceDataManager extends WOResourceDataManager implements ResourceDataManager{

	/**
	 * The thread-local cache keys for crew non-work and work hours. Each *_LOADED key holds a
	 * Boolean that stops the matching data from being queried again on the same thread for the
	 * same crew type.
	 */
	public static final String CACHEKEY_RESOURCENONWORKDATA_CREW_LOADED ="WOResourceDataManager-Crew-NonWorkDataLoaded";
	/**
	 * Value is a HashMap keyed by 'yyyy-MM-dd/shiftnum' whose inner map goes from crew type id to
	 * summed non-work hours; getCrewResourceNonWorkData writes it and loadResource copies it into
	 * the _NONWORKHRS property.
	 */
	public static final String CACHEKEY_RESOURCENONWORKDATA_CREW ="WOResourceDataManager-Crew-NonWorkData";	
	/**
	 * Alongside each loaded flag the loaders store the crew type id under the flag key plus
	 * '-CrewTypeId', so a cached map is only reused for the same crew type.
	 */
	public static final String CACHEKEY_RESOURCEWORKDATA_CREW_LOADED ="WOResourceDataManager-Crew-WorkDataLoaded";
	/**
	 * Same shape as the non-work map, but holding hours whose reason code maps to WORK;
	 * loadResource copies it into _WORKHRS.
	 */
	public static final String CACHEKEY_RESOURCEWORKDATA_CREW ="WOResourceDataManager-Crew-WorkData";
	
	
	/**
	 * Returns true, if the USEWITH of the project is one this class handles
	 * (SCHEDULER, GRPASSIGN, RLASSIGN or SCHEDACM).
	 * @return true if crew type resources apply to the project
	 */
	public boolean populate() {
		// Reading USEWITH is wrapped so that any failure, including a null project mbo, yields
		// false and callers quietly skip crew type handling instead of failing.
		try {
			String useWith = getProjectMbo().getString("USEWITH");
			
			// A null USEWITH counts as not handled; each comparison is exact and case-sensitive,
			// so a lower-case value is rejected too.
			if ((useWith == null) ||
				( 
					(!useWith.equals("SCHEDULER")) && 
					(!useWith.equals("GRPASSIGN")) &&
					(!useWith.equals("RLASSIGN")) &&
					(!useWith.equals("SCHEDACM")) 
				)					
				){
				
				return false;
			}
		}
		catch(Exception e){
			return false;
		}
		return true;
	}
	/**
	 * INTERFACE METHOD:
	 * Called by the loaders of SKDRESOURCE table to populate records.
	 *
	 * Crew types are taken from the WPLABOR (or ASSIGNMENT) records of the WOs that are being 
	 * scheduled and from the given crew type queries.
	 * @param queries list of crew type queries (the queries are ored together).
	 * @throws SchedulerException
	 */
	@Override
	public void populateResources(ArrayList<String> queries) throws SchedulerException {
		
		// Returns before any connection is taken, so nothing is written for projects this class
		// does not handle.
		if (!populate()){
			return;
		}
		
		UserInfo userInfo = getUserInfo();
		DBManager dbManager = null;
		Connection connection = null;
        String objectName = getObjectName();
		String useWith = null;

		MXLogger sqlLogger = getSqlLogger();
    	
     	// One handle per statement run below; each is closed and set to null right after use, and
     	// the finally block closes only those still non-null after an exception.
     	Statement stmt = null;
     	Statement stmt1 = null;
     	Statement stmt2 = null;
     	Statement stmt3 = null;
     	Statement stmt4 = null;
    	
    	try{
            // The project's unique id is turned into text once and pasted literally into every
            // statement below, so it stays a plain number in the SQL.
            String projectId = (new Long(getProjectMbo().getUniqueIDValue())).toString();
            // When preserveskddata is true the delete step and the AMCREWT populateResourceUse
            // call are skipped, and crew type rows stay even if no work order uses them any more.
            boolean preserveSkdData = getProjectMbo().getBoolean("preserveskddata");
            useWith = getProjectMbo().getString("USEWITH");
    		
            MXServer mxServer = MXServer.getMXServer();
    		int dbType = mxServer.getDBPlatform();
    		dbManager = mxServer.getDBManager();
    		// Borrowed under the user's connection key; the finally block hands it back with
    		// freeConnection using the same key on every exit path.
    		connection = dbManager.getConnection(userInfo.getConnectionKey());
    		
    		// Only the crew insert near the end uses this variable; the crew type statements write
    		// their concatenation operator directly into each platform branch.
    		String STRING_CONCATENATION_CHAR = "||"; 
    		// The dbType == DBManager.DBSQLSERVER branches also use the "alias = expression" select-list form instead
    		// of "expression as alias". Both forms must stay matched to the platform they are
    		// built for.
    		if (dbType == DBManager.DBSQLSERVER){
    			STRING_CONCATENATION_CHAR = "+"; 
    		}
    		
			// get the where clause to be applied for AMCREWT.
			MboSetRemote msrCrewType = mxServer.getMboSet("AMCREWT", userInfo);
			// Access restriction the AMCREWT set applies for this user. The code calls trim on it
			// and treats a blank result as no restriction, so it is expected to be non-null.
			String allCrewTypesAccessWhere = msrCrewType.getCompleteWhere();
			
			// apply the project orgid 
			String skdOrgid = getProjectMbo().getString("orgid");
			String woOrgQuery = null;
			String crewTypeOrgQuery = null;
			
			if (skdOrgid != null && skdOrgid.trim().length() > 0){
				// The org id is escaped with SqlFormat.getSQLString and quoted before being
				// spliced into SQL. A blank orgid leaves both org fragments null, and then no org
				// condition is added anywhere.
				skdOrgid = "'" + SqlFormat.getSQLString(skdOrgid) + "'";
				// The two fragments fit different statements: woOrgQuery needs the labor table
				// aliased as wl, while crewTypeOrgQuery needs amcrewt referenced by its plain
				// table name.
				woOrgQuery = " and wl.orgid = " +  skdOrgid;
				crewTypeOrgQuery = " and amcrewt.orgid = " +  skdOrgid;
			}
					
			// tmpAccessBuf gets the bracketed access clause, followed by ' and ' only if queries
			// follow, so it can sit right before the bracketed query text inside one where clause.
			StringBuffer tmpAccessBuf = new StringBuffer();
			StringBuffer tmpQueryBuf = new StringBuffer();
			if (allCrewTypesAccessWhere.trim().length() > 0){
				tmpAccessBuf.append("(");
				tmpAccessBuf.append(allCrewTypesAccessWhere);
				tmpAccessBuf.append(") ");
				if (queries.size() > 0){
					tmpAccessBuf.append(" and ");
				}
			}
					
			// OR the given crew type queries together
			int crewTypeQueriesListSize = queries.size();
			// Example: with no access clause and no queries the query part is ' 1=2 ', which
			// matches no row. With access x and queries a and b, tmpAccessBuf is '(x)  and ' and
			// tmpQueryBuf is '(a) or (b)'. With access x but no queries tmpQueryBuf stays empty,
			// which matters only to the delete step, because the unions below are added only when
			// queries exist.
			if (allCrewTypesAccessWhere.trim().length() == 0 
					&& crewTypeQueriesListSize == 0){
				tmpQueryBuf.append(" 1=2 ");
			}
			else {
				for (int i=0; i<crewTypeQueriesListSize; i++){
					if (i > 0){
						tmpQueryBuf.append(" or ");
					}
					tmpQueryBuf.append("(");
					tmpQueryBuf.append(queries.get(i));
					tmpQueryBuf.append(")");
				}
			}
			
			// use Maximo's parser to generate the query
			tmpQueryBuf = new StringBuffer((new SqlFormat(tmpQueryBuf.toString()).format()));
			
		
    		// The insert takes one of four shapes: from ASSIGNMENT rows for GRPASSIGN and RLASSIGN
    		// or from WPLABOR rows otherwise, each in a SQL Server form and a form for other
    		// platforms. Every shape writes one row per crew type with id
    		// objectName_amcrewtype_orgid; for object name X, crew type T1 in org O1 gives id
    		// X_T1_O1.
    		StringBuffer queryBufCreate = new StringBuffer();
    		
    		if (useWith != null && 
    			( useWith.equals("GRPASSIGN") || useWith.equals("RLASSIGN"))
    		)
    		{
    			// SQL Server form of the assignment-based insert: columns are named with 'alias =
    			// expression' and strings are joined with '+'.
    			if (dbType == DBManager.DBSQLSERVER){
    				queryBufCreate.append("insert into skdresource (id, ");
    				queryBufCreate.append("initialized, ");
    				queryBufCreate.append("name, ");
    				queryBufCreate.append("skdprojectid, ");
    				queryBufCreate.append("objectid, ");
    				queryBufCreate.append("objectname, ");
    				queryBufCreate.append("refobjname, ");
    				queryBufCreate.append("objrowstamp) ");
    				queryBufCreate.append("(select ");
    				queryBufCreate.append("id  = ('");
    				queryBufCreate.append(objectName);
    				queryBufCreate.append("'+ '_'  + c.amcrewtype + '_' + c.orgid), ");
    				queryBufCreate.append(" 0, ");
    				queryBufCreate.append("name =  c.description, ");
    				// The project id goes in as a literal for the skdprojectid column, and
    				// objectname and refobjname are both the constant AMCREWT.
    				queryBufCreate.append(projectId);
    				queryBufCreate.append(" , "); 
    				queryBufCreate.append("objectid = c.amcrewtid , ");
    				queryBufCreate.append("'AMCREWT', "); 
    				queryBufCreate.append("'AMCREWT', "); 
    				queryBufCreate.append("objrowstamp  = c.rowstamp   ");
    				queryBufCreate.append("from ");
    				// Assignments reach the project through workorder, matched on siteid and
    				// wonum, and through this project's skdactivity rows of object WORKORDER, so
    				// only crew types on the project's work orders are taken.
    				queryBufCreate.append("assignment wl, "); 
    				queryBufCreate.append("amcrewt c , ");
    				queryBufCreate.append("workorder wo, ");    				
    				queryBufCreate.append("skdactivity act ");    				
                    queryBufCreate.append("where wl.amcrewtype is not null ");
                    if (woOrgQuery != null){
                    	queryBufCreate.append(woOrgQuery);
                    }
                    
                    queryBufCreate.append(" and  wl.siteid = wo.siteid and wl.wonum = wo.wonum ");    				
    				queryBufCreate.append(" and  wo.workorderid = act.objectid and act.objectname = '");
    				queryBufCreate.append("WORKORDER");
    				queryBufCreate.append("' and act.skdprojectid = ");
    				queryBufCreate.append(projectId);
    				queryBufCreate.append(" and wl.amcrewtype = c.amcrewtype and wl.orgid = c.orgid "); 
    				// Crew types already stored for the project are skipped, so calling this again
    				// only adds new ones instead of duplicating rows.
    				queryBufCreate.append(" and c.amcrewtid not in (select objectid from skdresource where skdprojectid = ");
    				queryBufCreate.append(projectId);
    				queryBufCreate.append(" and objectname = 'AMCREWT' and refobjname = 'AMCREWT' ) ");
    				// Many assignments can name the same crew type; grouping on every selected
    				// crew type column gives one row per crew type.
    				queryBufCreate.append(" group by c.amcrewtype, c.description, c.amcrewtid, c.orgid, c.rowstamp) ");
    			
		    		// add the union with crew types from queries
		    		if (queries != null && queries.size() > 0){
		    			// The second half adds crew types chosen by the queries, in the form where
		    			// ( access and ( queries ) ). UNION drops rows that both halves produce,
		    			// so a crew type found both ways is inserted once.
		    			queryBufCreate.append(" union ");
			    		queryBufCreate.append("(select ");
			    		queryBufCreate.append("id = ('");
			    		queryBufCreate.append(objectName);
			    		queryBufCreate.append("_' + amcrewtype + '_' + orgid), ");
			    		queryBufCreate.append("0, name=description, ");
			    		queryBufCreate.append(projectId);
			    		queryBufCreate.append(", objectid=amcrewtid, 'AMCREWT', 'AMCREWT', objrowstamp=rowstamp");
			    		queryBufCreate.append(" from amcrewt");
			    		queryBufCreate.append(" where ( ");
			    		queryBufCreate.append(tmpAccessBuf);
			    		queryBufCreate.append("(");
			    		queryBufCreate.append(tmpQueryBuf);
			    		queryBufCreate.append(" )");
			    		queryBufCreate.append(") ");
						// This exclusion also filters on refobjname, the same as the refresh and
						// delete statements used for assignment projects.
						queryBufCreate.append("and amcrewtid not in ((select objectid from skdresource where skdprojectid = ");
	                    queryBufCreate.append(projectId);
	                    queryBufCreate.append(" and objectname = 'AMCREWT' and refobjname = 'AMCREWT'  ");
	                    queryBufCreate.append(")) ");
	                    queryBufCreate.append(")");	
		    		}
		    		
    			}
    			else{
    				// Form for other platforms: '||' joins strings and 'expression as alias' names
    				// columns. The parenthesis opened after the column list wraps the whole union
    				// and is closed after it.
    				queryBufCreate.append("insert into skdresource (id, ");
    				queryBufCreate.append("initialized, ");
    				queryBufCreate.append("name, ");
    				queryBufCreate.append("skdprojectid, ");
    				queryBufCreate.append("objectid, ");
    				queryBufCreate.append("objectname, ");
    				queryBufCreate.append("refobjname, ");
    				queryBufCreate.append("objrowstamp) ");
    				queryBufCreate.append("( ");
    				
        			queryBufCreate.append("(select ");
    				queryBufCreate.append("('");
    				queryBufCreate.append(objectName);
    				queryBufCreate.append("_' || c.amcrewtype || '_' || c.orgid) as id,");
    				queryBufCreate.append("0, ");
    				queryBufCreate.append("c.description as name, ");
                    queryBufCreate.append(projectId+ ",");
    				queryBufCreate.append("c.amcrewtid as objectid,");
    				queryBufCreate.append("'AMCREWT', "); 
    				queryBufCreate.append("'AMCREWT', "); 
    				queryBufCreate.append("c.rowstamp as objrowstamp ");
    				queryBufCreate.append(" from assignment wl, amcrewt c ,workorder wo, skdactivity act");
                    queryBufCreate.append(" where wl.amcrewtype is not null ");
                    if (woOrgQuery != null){
                    	queryBufCreate.append(woOrgQuery);
                    }
                    queryBufCreate.append(" and  wl.siteid = wo.siteid and wl.wonum = wo.wonum ");    				
    				queryBufCreate.append(" and  wo.workorderid = act.objectid and act.objectname = '");
    				queryBufCreate.append("WORKORDER");
    				queryBufCreate.append("' and act.skdprojectid = ");
    				queryBufCreate.append(projectId);
    				queryBufCreate.append(" and wl.amcrewtype = c.amcrewtype and wl.orgid = c.orgid "); 				
                    if (woOrgQuery != null){
                    	queryBufCreate.append(woOrgQuery);
                    }
                    
                    queryBufCreate.append(" and c.amcrewtid not in (select objectid from skdresource where skdprojectid = ");
                    queryBufCreate.append(projectId);
                    queryBufCreate.append(" and objectname = 'AMCREWT' and refobjname = 'AMCREWT' ) ");
                    queryBufCreate.append(" group by c.amcrewtype, c.description, c.amcrewtid, c.orgid, c.rowstamp) ");
                    
        			
		    		// add the union with crew types from queries
		    		if (queries != null && queries.size() > 0){
		    			queryBufCreate.append(" union ");
		    		
		    			// The query-based half reads from a nested select whose aliases repeat the
		    			// insert column names, and that result is unioned with the labor-based
		    			// half.
		    			queryBufCreate.append("(select id, ");
		    			queryBufCreate.append("initialized, ");
		    			queryBufCreate.append("name, ");
		    			queryBufCreate.append("skdprojectid, ");
		    			queryBufCreate.append("objectid, ");
		    			queryBufCreate.append("objectname, ");
		    			queryBufCreate.append("refobjname, ");
		    			queryBufCreate.append("objrowstamp from ");
		    			queryBufCreate.append("( ");
		    			queryBufCreate.append("(select ");
		    			queryBufCreate.append("('");
		    			queryBufCreate.append(objectName);
		    			queryBufCreate.append("_' || amcrewtype || '_' || orgid) as id, ");
		    			queryBufCreate.append("0 as initialized, ");
		    			queryBufCreate.append("description as name, ");
		    			queryBufCreate.append(projectId);
		    			queryBufCreate.append(" as skdprojectid, ");
		    			queryBufCreate.append("amcrewtid as objectid, ");
		    			queryBufCreate.append("'AMCREWT' as objectname, 'AMCREWT' as refobjname, ");				
		    			queryBufCreate.append("rowstamp as objrowstamp from amcrewt ");
			    		queryBufCreate.append("where ( ");
			    		queryBufCreate.append(tmpAccessBuf);
			    		queryBufCreate.append("(");
			    		queryBufCreate.append(tmpQueryBuf);
			    		queryBufCreate.append(" )");
			    		queryBufCreate.append(") ");
		                // In this branch the query-based crew types are also narrowed to the
		                // project's org, through the unaliased amcrewt table name.
		                if (crewTypeOrgQuery != null){
		                	queryBufCreate.append(crewTypeOrgQuery);
		                }				
			    		queryBufCreate.append("and amcrewtid not in ((select objectid from skdresource where skdprojectid = ");
			    		queryBufCreate.append(projectId);
			    		queryBufCreate.append(" and objectname = 'AMCREWT' and refobjname = 'AMCREWT'  ");
		                queryBufCreate.append(")) ");
		                queryBufCreate.append("))");
		                queryBufCreate.append(")");	
		    		}
    			
    				// Closes the parenthesis opened after the insert column list.
    				queryBufCreate.append(")");
    			}
    		}
    		else{
    		
	    		// Projects with other USEWITH values take crew types from the work plan labor
	    		// (WPLABOR) of the project's work orders instead of from assignments.
	    		if (dbType == DBManager.DBSQLSERVER){
		    		queryBufCreate.append("insert into skdresource (id, ");
		    		queryBufCreate.append("initialized, ");
		    		queryBufCreate.append("name, ");
		    		queryBufCreate.append("skdprojectid, ");
		    		queryBufCreate.append("objectid, ");
		    		queryBufCreate.append("objectname, ");
		    		queryBufCreate.append("refobjname, ");
		    		queryBufCreate.append("objrowstamp) ");
		    		queryBufCreate.append("(select ");
		    		queryBufCreate.append("id  = ('");
		    		queryBufCreate.append(objectName);
		    		queryBufCreate.append("'+ '_'  + c.amcrewtype + '_' + c.orgid), ");
		    		queryBufCreate.append(" 0, ");
		    		queryBufCreate.append("name =  c.description, ");
		    		queryBufCreate.append(projectId);
		    		queryBufCreate.append(" , "); 
		    		queryBufCreate.append("objectid = c.amcrewtid , ");
		    		queryBufCreate.append("'AMCREWT', "); 
		    		queryBufCreate.append("'AMCREWT', "); 
		    		queryBufCreate.append("objrowstamp  = c.rowstamp   ");
					queryBufCreate.append("from wplabor wl, amcrewt c ");
					queryBufCreate.append("where wl.amcrewtype is not null ");
					// Labor rows are linked by wonum alone to the work orders of this project's
					// WORKORDER activities.
					queryBufCreate.append("and wl.wonum in (select wo.wonum from ");
					queryBufCreate.append(" workorder ");
					queryBufCreate.append(" wo, skdactivity act ");
					queryBufCreate.append("where wo.workorderid = act.objectid and act.objectname = '");
					queryBufCreate.append("WORKORDER");
					queryBufCreate.append("' and act.skdprojectid = ");
					queryBufCreate.append(projectId);
					queryBufCreate.append(" ) ");
					queryBufCreate.append("and wl.amcrewtype = c.amcrewtype and wl.orgid = c.orgid ");
	                if (woOrgQuery != null){
	                	queryBufCreate.append(woOrgQuery);
	                }
					queryBufCreate.append("and c.amcrewtid not in (select objectid from skdresource where skdprojectid = ");
					queryBufCreate.append(projectId);
					// This exclusion checks only objectname, so any AMCREWT row of the project,
					// whatever its refobjname, stops the crew type being inserted again.
					queryBufCreate.append(" and objectname = 'AMCREWT') ");
					queryBufCreate.append("group by c.amcrewtype, c.description, c.amcrewtid, c.orgid, c.rowstamp) ");
					
		    		// add the union with crew types from queries
		    		if (queries != null && queries.size() > 0){
		    			queryBufCreate.append(" union ");
			    		queryBufCreate.append("(select ");
			    		queryBufCreate.append("id = ('");
			    		queryBufCreate.append(objectName);
			    		queryBufCreate.append("_' + amcrewtype + '_' + orgid), ");
			    		queryBufCreate.append("0, name=description, ");
			    		queryBufCreate.append(projectId);
			    		queryBufCreate.append(", objectid = amcrewtid, 'AMCREWT', 'AMCREWT', objrowstamp = rowstamp from amcrewt");
			    		queryBufCreate.append(" where ( ");
			    		queryBufCreate.append(tmpAccessBuf);
			    		queryBufCreate.append("(");
			    		queryBufCreate.append(tmpQueryBuf);
			    		queryBufCreate.append(" )");
			    		queryBufCreate.append(") ");
						queryBufCreate.append("and amcrewtid not in ((select objectid from skdresource where skdprojectid = ");
	                    queryBufCreate.append(projectId);
	                    queryBufCreate.append(" and objectname = 'AMCREWT' ");
	                    queryBufCreate.append(")) ");
	                    queryBufCreate.append(")");
		    		}
		                
					
	    		}
	    		else{
    				// Form for other platforms of the work plan labor insert; its parentheses pair
    				// up the same way as in the assignment branch.
    				queryBufCreate.append("insert into skdresource (id, ");
    				queryBufCreate.append("initialized, ");
    				queryBufCreate.append("name, ");
    				queryBufCreate.append("skdprojectid, ");
    				queryBufCreate.append("objectid, ");
    				queryBufCreate.append("objectname, ");
    				queryBufCreate.append("refobjname, ");
    				queryBufCreate.append("objrowstamp) ");
    				queryBufCreate.append("( ");
    				
	        			queryBufCreate.append("(select ");
	    				queryBufCreate.append("('");
	    				queryBufCreate.append(objectName);
	    				queryBufCreate.append("_' || c.amcrewtype || '_' || c.orgid) as id,");
	    				queryBufCreate.append("0, ");
	    				queryBufCreate.append("c.description as name, ");
	                    queryBufCreate.append(projectId+ ",");
	    				queryBufCreate.append("c.amcrewtid as objectid,");
	    				queryBufCreate.append("'AMCREWT', "); 
	    				queryBufCreate.append("'AMCREWT', "); 
	    				queryBufCreate.append("c.rowstamp as objrowstamp ");
	    				queryBufCreate.append("from wplabor wl, amcrewt c ");
	    				queryBufCreate.append("where wl.amcrewtype is not null ");
	    				queryBufCreate.append("and wl.wonum in (select wo.wonum from ");
	    				queryBufCreate.append(" workorder ");
	    				queryBufCreate.append(" wo, skdactivity act ");
	    				queryBufCreate.append("where wo.workorderid = act.objectid and act.objectname = '");
	    				queryBufCreate.append("WORKORDER");
	    				queryBufCreate.append("' and act.skdprojectid = ");
	    				queryBufCreate.append(projectId);
	    				queryBufCreate.append(" ) ");
	    				queryBufCreate.append("and wl.amcrewtype = c.amcrewtype and wl.orgid = c.orgid ");
	                    if (woOrgQuery != null){
	                    	queryBufCreate.append(woOrgQuery);
	                    }
	    				queryBufCreate.append("and c.amcrewtid not in (select objectid from skdresource where skdprojectid = ");
	                    queryBufCreate.append(projectId);
	                    queryBufCreate.append(" and objectname = 'AMCREWT') ");
	    				queryBufCreate.append("group by c.amcrewtype, c.description, c.amcrewtid, c.orgid, c.rowstamp) ");
	    				
			    		// add the union with crew types from queries
			    		if (queries != null && queries.size() > 0){
			    			queryBufCreate.append(" union ");
			    		
			    			queryBufCreate.append("(select id, ");
			    			queryBufCreate.append("initialized, ");
			    			queryBufCreate.append("name, ");
		    			    queryBufCreate.append("skdprojectid, ");
		    			    queryBufCreate.append("objectid, ");
		    			    queryBufCreate.append("objectname, ");
		    			    queryBufCreate.append("refobjname, ");
		    			    queryBufCreate.append("objrowstamp from ");
		    			    queryBufCreate.append("( ");
		    			    queryBufCreate.append("(select ");
		    			    queryBufCreate.append("('");
		    			    queryBufCreate.append(objectName);
		    			    queryBufCreate.append("_' || amcrewtype || '_' || orgid) as id, ");
		    			    queryBufCreate.append("0 as initialized, ");
		    			    queryBufCreate.append("description as name, ");
		    			    queryBufCreate.append(projectId);
		    			    queryBufCreate.append(" as skdprojectid, ");
		    			    queryBufCreate.append("amcrewtid as objectid, ");
		    			    queryBufCreate.append("'AMCREWT' as objectname, 'AMCREWT' as refobjname, ");				
		    			    queryBufCreate.append("rowstamp as objrowstamp from amcrewt ");
			    		
				    		queryBufCreate.append("where ( ");
				    		queryBufCreate.append(tmpAccessBuf);
				    		queryBufCreate.append("(");
				    		queryBufCreate.append(tmpQueryBuf);
				    		queryBufCreate.append(" )");
				    		queryBufCreate.append(") ");
				            
			    		    queryBufCreate.append("and amcrewtid not in ((select objectid from skdresource where skdprojectid = ");
			                queryBufCreate.append(projectId);
			                queryBufCreate.append(" and objectname = 'AMCREWT' ");
			                queryBufCreate.append(")) ");
			                queryBufCreate.append("))");
			                queryBufCreate.append(")");
			    		}
		    		
		                // Closes the parenthesis opened after the insert column list.
		                queryBufCreate.append(")");
	    		}
    		}
	    		
    		
    			// refresh rowstamp and name of the unmodified crew type resources
	    		StringBuffer queryBufChange = new StringBuffer();
		        // Only rows whose stored rowstamp differs from the crew type's current one are
		        // touched, and rows with a non-zero modified flag keep their values. SQL Server
		        // joins in an update ... from; other platforms set both columns from a correlated
		        // subquery on alias y1.
		        if (dbType == DBManager.DBSQLSERVER){
		        	queryBufChange.append("update skdresource ");
		        	queryBufChange.append(" set objrowstamp = amcrewt.rowstamp, name = amcrewt.description ");
		        	queryBufChange.append(" from skdresource inner join amcrewt on skdresource.objectid = amcrewt.amcrewtid ");
		        	queryBufChange.append("where skdprojectid = ");
		        	queryBufChange.append(projectId);		        	
		        	// For assignment projects crew rows are also stored with objectname AMCREWT
		        	// (refobjname AMCREW), so the refobjname filter keeps them from being
		        	// overwritten with crew type data through the objectid join.
		        	if ((useWith != null) && (useWith.equals("GRPASSIGN") || useWith.equals("RLASSIGN"))){		        		
		        		queryBufChange.append(" and objectname = 'AMCREWT' and refobjname = 'AMCREWT' and (modified is null or modified = 0)");
		        	}
		        	else {
		        		queryBufChange.append(" and objectname = 'AMCREWT'  and (modified is null or modified = 0)");
		        	}
		        	queryBufChange.append(" and skdresource.objrowstamp not in (select rowstamp from amcrewt where amcrewtid = skdresource.objectid)");		        	
		        }
		        else {
		        	queryBufChange.append("update skdresource y1 ");
		        	queryBufChange.append("set (objrowstamp, name) = (select rowstamp, description from amcrewt where amcrewtid = y1.objectid) "); 
		        	queryBufChange.append("where skdprojectid = ");
		        	queryBufChange.append(projectId);
		        	if ((useWith != null) && (useWith.equals("GRPASSIGN") || useWith.equals("RLASSIGN"))){
		        		queryBufChange.append(" and objectname = 'AMCREWT' and refobjname = 'AMCREWT' and (modified is null or modified = 0)");
		        	}
		        	else{
		        		queryBufChange.append(" and objectname = 'AMCREWT'  and (modified is null or modified = 0)");
		        	}
		        	queryBufChange.append(" and y1.objrowstamp not in (select rowstamp from amcrewt where amcrewtid = y1.objectid)");
		        	        	
		        }
		        
	        	long startTime = System.currentTimeMillis();
		        stmt = connection.createStatement(); 
		    	
		        if (sqlLogger.isInfoEnabled()){
		            sqlLogger.info(queryBufChange.toString());
		        }
		        
		        // The refresh runs before the insert, so it only sees rows that existed before
		        // this call; rows inserted next already carry the current rowstamp and
		        // description.
		        int noOfRecordsUpdated = stmt.executeUpdate(queryBufChange.toString());

	            long endTime = System.currentTimeMillis();
	            long timeTaken = (endTime - startTime);
	            if (sqlLogger.isInfoEnabled()){
	                // Log parameters are, in order: login user, connection SPID, project id,
	                // elapsed milliseconds and affected row count, reported under the message key
	                // resupdate.
	                Object[] params = new Object[] {userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, new Long(timeTaken), new Integer(noOfRecordsUpdated)};
	                SKDAppService.logDebugStatementForInfo(sqlLogger, "resupdate", params);
	            }
    			
	        	// Called whether or not info logging is enabled, with the elapsed time and the
	        	// full SQL text.
	        	SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, queryBufChange.toString());
		        
    			// close handle immediately
		        stmt.close();
    			// Nulling the field marks it closed so the finally block does not close it again.
    			stmt = null;
    			
	        	// Each step commits on its own, so if a later step fails the rollback in the catch
	        	// block only undoes that step and earlier committed steps remain.
	        	connection.commit();		        
		
    	    	startTime = System.currentTimeMillis();
		        stmt1 = connection.createStatement(); 
		        
		        if (sqlLogger.isInfoEnabled()){
		            sqlLogger.info(queryBufCreate.toString());
		        }
		        
		        // Returns the number of crew type rows added; on a re-run with no new crew types
		        // the not-in exclusions make this zero.
		        int noOfRecordsCreated = stmt1.executeUpdate(queryBufCreate.toString());

	            endTime = System.currentTimeMillis();
	            timeTaken = (endTime - startTime);
	            if (sqlLogger.isInfoEnabled()){
	                Object[] params = new Object[] {userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, new Long(timeTaken), new Integer(noOfRecordsCreated)};
	                SKDAppService.logDebugStatementForInfo(sqlLogger, "rescreate", params);
	            }
    			
	        	SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, queryBufCreate.toString());
		        
				// close handle immediately
		        stmt1.close();
		        stmt1 = null;
		        
	        	connection.commit();		        
		        
		        // Stale rows are removed only when the project does not preserve scheduler data.
		        if (!preserveSkdData){
				
					StringBuffer queryBufDelete = new StringBuffer();
					    				
					// Assignment projects: a crew type row is deleted when no assignment of the
					// project's work orders uses that crew type in the same org and the crew type
					// is not chosen by the queries.
					if ((useWith != null) && (useWith.equals("GRPASSIGN") || useWith.equals("RLASSIGN"))){
						
						queryBufDelete.append("delete from skdresource ");
						queryBufDelete.append("where skdprojectid = ");
						queryBufDelete.append(projectId);
						queryBufDelete.append(" and objectname = 'AMCREWT' and refobjname = 'AMCREWT' ");
	                    queryBufDelete.append("and not exists ( ");
		                queryBufDelete.append("select wl.assignmentid from assignment wl , workorder wo, skdactivity skda ");		                
		                queryBufDelete.append("where wl.wonum = wo.wonum and wl.siteid = wo.siteid and wl.orgid = wo.orgid and wo.workorderid = skda.objectid ");
		                queryBufDelete.append("and skda.skdprojectid = ");
		                queryBufDelete.append(projectId);
			            queryBufDelete.append(" and skda.objectname = '");
			            queryBufDelete.append("WORKORDER");
			            queryBufDelete.append("' ");
			            if (woOrgQuery != null){
		            		queryBufDelete.append(woOrgQuery);
		            	}
		                // The inner select is tied to the row being checked through
		                // skdresource.objectid, so each row is judged by its own crew type and
		                // org.
		                queryBufDelete.append(" and wl.amcrewtype in (select amcrewtype from amcrewt c,skdresource skdr ");
		                queryBufDelete.append(" where  c.amcrewtid = skdr.objectid ");
		                queryBufDelete.append(" and skdr.skdprojectid = ");
		                queryBufDelete.append(projectId);
		                queryBufDelete.append(" and skdr.objectname = 'AMCREWT' and c.orgid = wl.orgid and c.amcrewtid = skdresource.objectid ) ) ");
		                // Rows whose crew type still matches the queries, and the project's org
		                // when one is set, are kept even if no assignment uses them.
		                queryBufDelete.append("and not exists (select amcrewtid from amcrewt where ");
		                queryBufDelete.append("amcrewtid = skdresource.objectid ");
		                if (crewTypeOrgQuery != null){
		                	queryBufDelete.append(crewTypeOrgQuery);
		                }
		                queryBufDelete.append("");
		                // When tmpQueryBuf is empty this check only asks whether the amcrewt
		                // record still exists, so such a row is deleted only if its crew type
		                // record is gone as well as unused.
		                if (tmpQueryBuf.length() > 0){
		                	queryBufDelete.append(" and (");
		                	queryBufDelete.append(tmpQueryBuf);
		                	queryBufDelete.append(")");
		                }
		                queryBufDelete.append(")");
					}
					else{
	                    // crew types used by the labor of the project's forecast job plans are not deleted.
	                    
	                    queryBufDelete.append("delete from skdresource ");
	                    queryBufDelete.append("where skdprojectid = ");
	                    queryBufDelete.append(projectId);
						// Rows are matched on refobjname AMCREWT as well as objectname in this
						// delete.
						queryBufDelete.append(" and objectname = 'AMCREWT' and refobjname = 'AMCREWT' ");
	                    queryBufDelete.append("and not exists ( ");
	                    // Labor here is WPLABOR, linked by wonum to the work orders behind this
	                    // project's WORKORDER activities and matched to the row's own crew type
	                    // and org.
	                    queryBufDelete.append(" select wl.wplaboruid from wplabor wl where wl.wonum in (select wonum from ");
	                    queryBufDelete.append(" workorder ");
	                    queryBufDelete.append(" where workorderid in (select objectid from skdactivity ");
	                    queryBufDelete.append(" where skdprojectid = ");
	                    queryBufDelete.append(projectId);
	                    queryBufDelete.append(" and objectname = '");
	                    queryBufDelete.append("WORKORDER");
	                    queryBufDelete.append("')) and wl.amcrewtype in (select amcrewtype from amcrewt where amcrewtid in (select objectid from skdresource ");
	                    queryBufDelete.append(" where skdprojectid = ");
	                    queryBufDelete.append(projectId);
	                    queryBufDelete.append(" and objectname = 'AMCREWT') and orgid = wl.orgid and amcrewtid = skdresource.objectid) ) ");
	            		queryBufDelete.append(" and not exists (select amcrewtid from amcrewt where ");
	            	    queryBufDelete.append(" amcrewtid = skdresource.objectid ");
	                    queryBufDelete.append("");
	                    // Same rule as in the assignment branch: an empty tmpQueryBuf leaves only
	                    // the existence check on amcrewt.
	                    if (tmpQueryBuf.length() > 0){
	                    	queryBufDelete.append(" and (");
	                    	queryBufDelete.append(tmpQueryBuf);
	                    	queryBufDelete.append(")");
	                    }
	                    queryBufDelete.append(")");
	                    // Crew types are matched by amcrewtype through JOBLABOR rows whose jpnum
	                    // appears in SKDPMFORECASTJP for this project.
	                    queryBufDelete.append(" and objectid not in (select amcrewtid from amcrewt where amcrewtype in ");
	                    queryBufDelete.append("(select distinct amcrewtype from joblabor where jpnum in (select distinct jpnum from skdpmforecastjp ");
	                    queryBufDelete.append("where skdprojectid = ");
	                    queryBufDelete.append(projectId);
	                    queryBufDelete.append(")))");
	                    
					}
					
		        	startTime = System.currentTimeMillis();
			        stmt2 = connection.createStatement(); 		       	
		        	
			        if (sqlLogger.isInfoEnabled()){
			            sqlLogger.info(queryBufDelete.toString());
			        }	        
			        
			        int noOfRecordsDeleted = stmt2.executeUpdate(queryBufDelete.toString());
	                
		            endTime = System.currentTimeMillis();
		            timeTaken = (endTime - startTime);
		            if (sqlLogger.isInfoEnabled()){
		                Object[] params = new Object[] {userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, new Long(timeTaken), new Integer(noOfRecordsDeleted)};
		                SKDAppService.logDebugStatementForInfo(sqlLogger, "resdelete", params);
		            }
	    			
		        	SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, queryBufDelete.toString());			        
		        	
			        // close handle immediately
			        stmt2.close();
			        stmt2 = null;
		        	connection.commit();			        
	
	    	        // populate those resources that we will be using...
	    	        SKDAppService.populateResourceUse(connection, userInfo, projectId, sqlLogger, "AMCREWT");	    	        

	    	        connection.commit();
		        }
				
	        	
		        // Assignment projects also get one row per active crew of each crew type already
		        // present in the project.
		        if (useWith != null && (useWith.equals("GRPASSIGN") || useWith.equals("RLASSIGN"))) {	        	
	        	
		        	// The project's crew filter is trimmed and checked for length below, so it is
		        	// expected to be non-null.
		        	String crewQuery = SKDCommon.getCrewQuery(getProjectMbo());
		        	
		        	StringBuilder insertCrewQueryBuf = new StringBuilder();

		        	insertCrewQueryBuf.append("insert into skdresource (name, skdprojectid, id, parentid, objectname, refobjname, objectid, objrowstamp, initialized) ");
		    		// distinct is needed because the joins with skdprojectshifts and skdresource
		    		// can return the same crew more than once.
		    		insertCrewQueryBuf.append("select distinct l.description as name, r.skdprojectid as skdprojectid, ");
		    		// Example: crew C1 of type T1 in org O1 gets id C1_T1_O1 and parentid
		    		// AMCREWT_T1_O1, which equals a crew type row's id when that row was built
		    		// from the object name AMCREWT.
		    		insertCrewQueryBuf.append("l.amcrew" + STRING_CONCATENATION_CHAR + "'_'" + STRING_CONCATENATION_CHAR + "l.amcrewtype" + STRING_CONCATENATION_CHAR + "'_'" + STRING_CONCATENATION_CHAR + "d.orgid as id, ");
		    		insertCrewQueryBuf.append("'AMCREWT_'" + STRING_CONCATENATION_CHAR + "l.amcrewtype" + STRING_CONCATENATION_CHAR + "'_'" + STRING_CONCATENATION_CHAR + "d.orgid as parentid, ");
		    		insertCrewQueryBuf.append("'AMCREWT' as objectname, 'AMCREW' as refobjname, l.amcrewid as objectid, l.rowstamp as objrowstamp, 0 as initialized ");
		    		// Joining skdresource r on the crew type id limits crews to crew types already
		    		// present for the project, so this insert depends on the crew type insert
		    		// above having run first.
		    		insertCrewQueryBuf.append("from amcrewt c, skdproject d, skdprojectshifts e, skdresource r, amcrew l ");
		    		insertCrewQueryBuf.append("where d.skdprojectid = ");
		    		insertCrewQueryBuf.append(projectId);     
		    		insertCrewQueryBuf.append(" and d.orgid = l.orgid and d.orgid = c.orgid ");
		    		insertCrewQueryBuf.append("and l.orgid = e.orgid and c.amcrewtid = r.objectid and r.skdprojectid = ");
		    		insertCrewQueryBuf.append(projectId);
		    		// A crew counts only if it uses the project's calendar and a shift listed for
		    		// the project in skdprojectshifts.
		    		insertCrewQueryBuf.append(" and l.calnum = d.calnum and  d.name = e.name and l.shiftnum = e.shiftnum ");     
		    		insertCrewQueryBuf.append("and c.amcrewtype = l.amcrewtype ");                
		            // The subquery opened here keeps only active crews, whose status maps to
		            // ACTIVE in the CREWSTATUS synonym domain, and is closed after the optional
		            // filters below.
		            insertCrewQueryBuf.append("and l.amcrew in (select amcrew from amcrew where  orgid = d.orgid and amcrew = l.amcrew  ");
		            insertCrewQueryBuf.append("and l.status in (select value from synonymdomain where domainid='CREWSTATUS' and maxvalue = 'ACTIVE') ");

		            //only active crews which match Maintenance Repair Facility and Shift filters are returned.		        	
		            if (useWith.equals("RLASSIGN")){
		            	// The repair facility text has no leading 'and', so one is prefixed here;
		            	// it sits inside the amcrew subquery, where its unqualified columns are
		            	// read.
		            	String rlRestriction = getRepairFacilityRestriction();
		            	if (rlRestriction != null && rlRestriction.length() > 0){
		            		insertCrewQueryBuf.append("and " + rlRestriction);     
	                    }
		            }		        	

		            if (crewQuery.trim().length() > 0){
		            	insertCrewQueryBuf.append(" and (");
		            	insertCrewQueryBuf.append(crewQuery);
		            	insertCrewQueryBuf.append(")");
		            }
		            insertCrewQueryBuf.append(") ");
		            insertCrewQueryBuf.append(" and r.objectname = 'AMCREWT' and r.refobjname = 'AMCREWT' "); 
		            // Crews already stored as AMCREWT/AMCREW rows are skipped, so repeated runs do
		            // not add duplicates.
		            insertCrewQueryBuf.append("and l.amcrewid not in (select objectid from skdresource ");
		        	insertCrewQueryBuf.append("where skdprojectid = ");
		        	insertCrewQueryBuf.append(projectId);
		        	insertCrewQueryBuf.append(" and objectname = 'AMCREWT' and refobjname = 'AMCREW' and objectid = l.amcrewid)");
		        	
			        stmt3 = connection.createStatement(); 		       	
		        	
			        if (sqlLogger.isInfoEnabled()){
			            sqlLogger.info(insertCrewQueryBuf.toString());
			        }
	        	
		        	startTime = System.currentTimeMillis();
		        	
			        int noOfRecordsInserted = stmt3.executeUpdate(insertCrewQueryBuf.toString());
	                
		            endTime = System.currentTimeMillis();
		            timeTaken = (endTime - startTime);
		            if (sqlLogger.isInfoEnabled()){
		                Object[] params = new Object[] {userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, new Long(timeTaken), new Integer(noOfRecordsInserted)};
		                SKDAppService.logDebugStatementForInfo(sqlLogger, "resinsert", params);
		            }
	    			
		        	SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, insertCrewQueryBuf.toString());			        
			        
			        // close handle immediately
		        	stmt3.close();
		        	stmt3 = null;
		        	connection.commit();			        
		        	
		        	// Deletes crew rows that no longer meet the insert's conditions: project
		        	// calendar and shifts, active status, repair facility and crew filter. The
		        	// conditions in this not exists must stay in step with the insert, or rows
		        	// just inserted could be deleted at once or never removed.
		        	StringBuilder deleteCrewQueryBuf = new StringBuilder();
		        	deleteCrewQueryBuf.append("delete from skdresource where skdprojectid = ");
		        	deleteCrewQueryBuf.append(projectId);
		        	deleteCrewQueryBuf.append(" and refobjname = 'AMCREW' ");
		        	deleteCrewQueryBuf.append("and not exists ( ");
		        	deleteCrewQueryBuf.append("select 1 ");
		        	deleteCrewQueryBuf.append("from amcrewt c, skdproject d, skdprojectshifts e, skdresource r, amcrew l ");
		        	deleteCrewQueryBuf.append("where d.skdprojectid = ");
		        	deleteCrewQueryBuf.append(projectId);   
		        	deleteCrewQueryBuf.append(" and d.orgid = l.orgid and d.orgid = c.orgid ");
		        	deleteCrewQueryBuf.append("and l.orgid = e.orgid and c.amcrewtid = r.objectid and r.skdprojectid = ");
		        	deleteCrewQueryBuf.append(projectId);
		        	deleteCrewQueryBuf.append(" and l.calnum = d.calnum and d.name = e.name and l.shiftnum = e.shiftnum ");
		        	deleteCrewQueryBuf.append("and c.amcrewtype = l.amcrewtype ");
		        	deleteCrewQueryBuf.append("and l.amcrew in (select amcrew from amcrew where  orgid = d.orgid and amcrew = l.amcrew  ");
		        	deleteCrewQueryBuf.append("and l.status in (select value from synonymdomain where domainid='CREWSTATUS' and maxvalue = 'ACTIVE') ");

		            //only active crews which match Maintenance Repair Facility and Shift filters are returned.		        	
		            if (useWith.equals("RLASSIGN")){
		            	String rlRestriction = getRepairFacilityRestriction();
		            	if (rlRestriction != null && rlRestriction.length() > 0){
		            		deleteCrewQueryBuf.append("and " + rlRestriction);     
	                    }
		            }		        	

		            if (crewQuery.trim().length() > 0){
		            	deleteCrewQueryBuf.append(" and (");
		            	deleteCrewQueryBuf.append(crewQuery);
		            	deleteCrewQueryBuf.append(")");
		            }
		            
		        	// Closes the active-crew subquery; the next fragment ties the check to the row
		        	// being judged through its objectid and closes the not exists.
		        	deleteCrewQueryBuf.append(")");
		        	deleteCrewQueryBuf.append(" and l.amcrewid = skdresource.objectid )");
		        	
			        stmt4 = connection.createStatement(); 		       	
		        	
			        if (sqlLogger.isInfoEnabled()){
			            sqlLogger.info(deleteCrewQueryBuf.toString());
			        }
	        	
		        	startTime = System.currentTimeMillis();
		        	
			        int noOfRecordsDeleted = stmt4.executeUpdate(deleteCrewQueryBuf.toString());
	                
		            endTime = System.currentTimeMillis();
		            timeTaken = (endTime - startTime);
		            if (sqlLogger.isInfoEnabled()){
		                Object[] params = new Object[] {userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, new Long(timeTaken), new Integer(noOfRecordsDeleted)};
		                SKDAppService.logDebugStatementForInfo(sqlLogger, "resdelete", params);
		            }
	    			
		        	SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, deleteCrewQueryBuf.toString());			        
			        
			        // close handle immediately
		        	stmt4.close();
		        	stmt4 = null;
		        	connection.commit();			        
		    	
	        	
		        	// populate those resources that we will be using...
		            SKDAppService.populateResourceUse(connection, userInfo, projectId, sqlLogger, "AMCREW");
		            connection.commit();
		        }
			}
    	catch(Exception ex){
    		// Undoes only the current uncommitted step; a failing rollback is ignored, so the
    		// original cause is the one thrown, wrapped as failedtopopulateresources.
    		try{
    			if (connection != null){
    				connection.rollback();
    			}
    		}
    		catch(Exception ex1){
    			
    		}
	    	throw new SchedulerException ("failedtopopulateresources", ex);
	    }
		finally{
			// Each close has its own try, so a failing close does not stop the others or the
			// connection release.
			try{
				if (stmt != null){
					stmt.close();
				}
			}
			catch(Exception ex){
				
			}

			try{
				if (stmt1 != null){
					stmt1.close();
				}
			}
			catch(Exception ex){
			
			}
			
			try{
				if (stmt2 != null){
					stmt2.close();
				}
			}
			catch(Exception ex){
				
			}

			try{
				if (stmt3 != null){
					stmt3.close();
				}
			}
			catch(Exception ex){
				
			}

			try{
				if (stmt4 != null){
					stmt4.close();
				}
			}
			catch(Exception ex){
				
			}
			// The connection goes back by connection key rather than through Connection.close.
			if (connection != null){				
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}
	}
	
	/**
	 * INTERFACE method:
	 * called when a specific resource is to be loaded.
	 * @param resource
	 * @param objectName
	 * @param mboObject
	 * @throws SchedulerException
	 */
	@Override
	public void loadResource(MXResource resource, String objectName, MboRemote mboObject) throws SchedulerException{
	
		// Projects this class does not handle return with no properties set on the resource.
		if (!populate()){
			return;
		}
		
		Statement stmt = null;
		ResultSet rs = null;
		UserInfo userInfo = getUserInfo();
		DBManager dbManager = null;
		Connection connection = null;
		try{
			// The project is fetched again by unique id through a new SKDPROJECT set; the id is
			// parsed as an int, so an id beyond int range fails here and surfaces as
			// failedtoloadresource.
			String projectId = new Long(getProjectMbo().getUniqueIDValue()).toString();	        
			MXServer mxServer = MXServer.getMXServer();
	        MboSetRemote projectSetRemote = mxServer.getMboSet("SKDPROJECT", getUserInfo());
	        MboRemote projectMbo = projectSetRemote.getMboForUniqueId(new Integer(projectId).intValue());
			
			// get the referenced object name of the resource.
			String refObjName = ((String)resource.getProperty("_REFOBJECTNAME")).toUpperCase();
			// Without a project, calendar or shift no availability can be worked out, so the
			// resource is returned unchanged.
			if (projectMbo == null){
				return;
			}
			
			if (projectMbo.isNull("calnum") || projectMbo.isNull("shiftnum")){
				return;
			}
			
			String crewQry = SKDCommon.getCrewQuery(projectMbo);
			
			// get the crew type id.
			long craftId = 0;
			if ("AMCREWT".equals(refObjName)){			
				craftId = mboObject.getUniqueIDValue();
			}else if ("AMCREW".equals(refObjName)){
				craftId = mboObject.getMboSet("AMCREWT").getMbo(0).getUniqueIDValue();
			}
    		MXLogger sqlLogger = getSqlLogger();
    	 		 		
    		dbManager = mxServer.getDBManager();
    		connection = dbManager.getConnection(userInfo.getConnectionKey());
    		
    		String useWith = getProjectMbo().getString("USEWITH");
    		
    		// Crew counts and hours are only computed for SCHEDULER and SCHEDACM projects.
    		if (useWith != null &&
    				(useWith.equals("SCHEDULER") || useWith.equals("SCHEDACM"))
    			){
				
				// count the active crews of the crew type per shift
				StringBuffer queryBufCreate = new StringBuffer();
	    		// Counts distinct active crews of this crew type per shift, for crews on the
	    		// project's calendar and on a shift listed in skdprojectshifts; the subquery
	    		// opened below is closed after the optional crew filter.
	    		queryBufCreate.append("select b.shiftnum, count(distinct(b.amcrew))  ");
	    		queryBufCreate.append(" from amcrew b, amcrewt c, skdproject d, skdprojectshifts e  ");
	    		queryBufCreate.append(" where d.skdprojectid = " +	projectId + "  and d.orgid = b.orgid and d.orgid = c.orgid  ");
	    		queryBufCreate.append(" and c.amcrewtid = " + craftId);
	    		queryBufCreate.append(" and b.calnum = d.calnum and  d.name = e.name and b.shiftnum = e.shiftnum ");
	    		queryBufCreate.append(" and  c.amcrewtype = b.amcrewtype ");
	    		queryBufCreate.append(" and b.amcrew in (select amcrew from amcrew where orgid = d.orgid and ");
	    		queryBufCreate.append(" amcrewtype = b.amcrewtype ");
	    		queryBufCreate.append(" and status in  (select value from synonymdomain where domainid = 'CREWSTATUS'  ");
	    		queryBufCreate.append(" and maxvalue = 'ACTIVE') ");
	    						
				
	    		if (crewQry.trim().length() > 0){
	    			queryBufCreate.append(" and (");
	    			queryBufCreate.append(crewQry);
	    			queryBufCreate.append(" )");
	    		}
	    		queryBufCreate.append(" )");
	    		queryBufCreate.append(" group by b.shiftnum ");
	    		
		        stmt = connection.createStatement(); 		       		
    			if (sqlLogger.isInfoEnabled()){
    				sqlLogger.info(queryBufCreate.toString());
    			}
		       	rs = stmt.executeQuery(queryBufCreate.toString());
		       	
		       	HashMap<String, Integer> shiftAvailMap = new HashMap<String, Integer>();
		       	
		       	// Example: two active crews on shift DAY and one on NIGHT give {DAY=2, NIGHT=1};
		       	// shifts with no crews are absent from the map.
		       	while(rs.next()){
		       		String shiftNum = rs.getString(1);
		       		int totalLabors = rs.getInt(2);
		       		shiftAvailMap.put(shiftNum, totalLabors);
		       	}
		       	
		       	// Set even when the map is empty.
		       	resource.setProperty("_RESOURCEAVAILABILITY", shiftAvailMap);
		    	boolean trueCalc = true;
	    		// The hours lookup is on unless mxe.skd.resourceavail is '0' or 'false' in any
	    		// case; an unset property keeps it on.
	    		String setresourceavail = MXServer.getMXServer().getProperty("mxe.skd.resourceavail", getUserInfo());
	    		if (setresourceavail != null && 
	    			( setresourceavail.equals("0") || setresourceavail.equalsIgnoreCase("false") )
	    		){
	    			trueCalc = false;
	    		}
	    		
		    	if (trueCalc){
		    		// These calls leave their results in the thread-local map instead of returning
		    		// them, so they must run before the map is read below; for the same crew type
		    		// on the same thread they reuse the cached maps.
		    		getCrewResourceNonWorkData(objectName, projectId, craftId);
		    		getCrewResourceWorkData(objectName, projectId, craftId);
		    		
		    		Map<Object, Object> dataManagerMap = DataManagerThreadLocalMapProvider.get();
		    		
		    		// Properties are only set for non-empty maps, so a crew type with no recorded
		    		// hours gets no _NONWORKHRS or _WORKHRS property.
		    		HashMap<String, HashMap<Long, Double>> craftNonWorkHoursMap = (HashMap)dataManagerMap.get(CACHEKEY_RESOURCENONWORKDATA_CREW);	    		
		    		if(craftNonWorkHoursMap != null && !craftNonWorkHoursMap.isEmpty()){
		    			resource.setProperty("_NONWORKHRS", craftNonWorkHoursMap);
		    		}
		    		HashMap<String, HashMap<Long, Double>> craftWorkHoursMap = (HashMap)dataManagerMap.get(CACHEKEY_RESOURCEWORKDATA_CREW);
		    		if(craftWorkHoursMap != null && !craftWorkHoursMap.isEmpty()){
		    			resource.setProperty("_WORKHRS", craftWorkHoursMap);
		    		}
		    	}
		    	
		    	// _SUMMEDVIEW is '1' unless mxe.skd.resourcesummedview is '0' or 'false' in any
		    	// case.
		    	String setSummedView = MXServer.getMXServer().getProperty("mxe.skd.resourcesummedview", getUserInfo());
		    	if (setSummedView != null && 
		    		( setSummedView.equals("0") || setSummedView.equalsIgnoreCase("false") )
		    	){
		    		resource.setProperty("_SUMMEDVIEW", "0");
		    	}else{
		    		resource.setProperty("_SUMMEDVIEW", "1");
		    	}
		    		   
    		}
       		
	        
			// For assignment projects a crew resource copies the crew's work group, shift,
			// calendar and vendor; shift and vendor are set under both underscored and plain keys.
			if (useWith != null && (useWith.equals("GRPASSIGN") || useWith.equals("RLASSIGN"))
				&& "AMCREW".equals(refObjName))
			{
				// populate the crewworkgroup property.
				resource.setProperty("_CREWWORKGROUP", mboObject.getString("CREWWORKGROUP"));
				resource.setProperty("_LABORSHIFTNUM", mboObject.getString("SHIFTNUM"));
				resource.setProperty("_LABORCALNUM", mboObject.getString("CALNUM"));
				resource.setProperty("_DEFAULTVENDOR", mboObject.getString("VENDOR"));
				resource.setProperty("SHIFTNUM", mboObject.getString("SHIFTNUM"));
				resource.setProperty("DEFAULTVENDOR", mboObject.getString("VENDOR"));
			}
		}
		catch(Exception ex){
			// The failing object name becomes the message parameter.
			Object[] params = new Object[] {objectName};
			throw new SchedulerException("failedtoloadresource", params, ex);
		}
		finally{
			try{
				if (rs != null){
					rs.close();
				}
				if (stmt != null){
					stmt.close();
				}
			}
			catch(Exception lex){
				
			}
			if (connection != null){
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}
	}
	

	/**
	 * Returns the number of crew type records found for the project and the given queries.
	 * @param queries crew type queries, ored together and anded with the access restriction
	 * @return count
	 * @throws SchedulerException
	 */		
	@Override
	public int resourceRecordCount(ArrayList<String> queries) throws SchedulerException{
		
		// Returns 0 for projects this class does not handle, without a database call.
		if (!populate()){
			return 0;
		}
		
		int count = 0;
		UserInfo userInfo = getUserInfo();
		DBManager dbManager = null;
		Connection connection = null;
		MXLogger sqlLogger = getSqlLogger();
		Statement stmt = null;
		
    	try{
            String projectId = (new Long(getProjectMbo().getUniqueIDValue())).toString();
    	
            MXServer mxServer = MXServer.getMXServer();
    		int dbType = mxServer.getDBPlatform();
    		
    		String objectName = getObjectName();

    		dbManager = mxServer.getDBManager();
    		connection = dbManager.getConnection(userInfo.getConnectionKey());
    				
			// The access clause, org fragments and ' 1=2 ' fallback are built exactly as in
			// populateResources, so the count follows the same crew type selection rules.
			MboSetRemote msrCraft = mxServer.getMboSet("AMCREWT", userInfo);
			String allCraftsAccessWhere = msrCraft.getCompleteWhere();
			
			// apply the project orgid 
			String skdOrgid = getProjectMbo().getString("orgid");
			String woOrgQuery = null;
			String craftOrgQuery = null;
			
			if (skdOrgid != null && skdOrgid.trim().length() > 0){
				skdOrgid = "'" + SqlFormat.getSQLString(skdOrgid) + "'";
				woOrgQuery = " and wl.orgid = " +  skdOrgid;
				craftOrgQuery = " and amcrewt.orgid = " +  skdOrgid;
			}
					
			StringBuffer tmpAccessBuf = new StringBuffer();
			StringBuffer tmpQueryBuf = new StringBuffer();
			if (allCraftsAccessWhere.trim().length() > 0){
				tmpAccessBuf.append("(");
				tmpAccessBuf.append(allCraftsAccessWhere);
				tmpAccessBuf.append(") ");
				if (queries.size() > 0){
					tmpAccessBuf.append(" and ");
				}
			}
					
			// OR the given crew type queries together
			int craftQueriesListSize = queries.size();
			if (allCraftsAccessWhere.trim().length() == 0 
					&& craftQueriesListSize == 0){
				tmpQueryBuf.append(" 1=2 ");
			}
			else {
				for (int i=0; i<craftQueriesListSize; i++){
					if (i > 0){
						tmpQueryBuf.append(" or ");
					}
					tmpQueryBuf.append("(");
					tmpQueryBuf.append(queries.get(i));
					tmpQueryBuf.append(")");
				}
			}
			
			// use Maximo's parser to generate the query
			tmpQueryBuf = new StringBuffer((new SqlFormat(tmpQueryBuf.toString()).format()));				
    			
    		StringBuffer queryBufCreate = new StringBuffer();
    		
    		// The count query uses WPLABOR for every USEWITH value and is shaped like the
    		// labor-based insert's select without the insert line, so crew types already in
    		// skdresource are left out just as they would be on insert.
    		if (dbType == DBManager.DBSQLSERVER){

				queryBufCreate.append("(select id  = ('");
				queryBufCreate.append(objectName);
				queryBufCreate.append("'+ '_'  + c.amcrewtype + '_' + c.orgid), ");
				queryBufCreate.append(" 0, ");
				queryBufCreate.append("name =  c.description, ");
				queryBufCreate.append(projectId);
				queryBufCreate.append(" , "); 
				queryBufCreate.append("objectid = c.amcrewtid , ");
				queryBufCreate.append("'AMCREWT', "); 
				queryBufCreate.append("'AMCREWT', "); 
				queryBufCreate.append("objrowstamp  = c.rowstamp   ");
				queryBufCreate.append("from wplabor wl, amcrewt c ");
				queryBufCreate.append("where wl.amcrewtype is not null ");
				if (woOrgQuery != null){
					queryBufCreate.append(woOrgQuery);
				}
				queryBufCreate.append("and wl.wonum in (select wo.wonum from ");
				queryBufCreate.append(" workorder ");
				queryBufCreate.append(" wo, skdactivity act ");
				queryBufCreate.append("where wo.workorderid = act.objectid and act.objectname = '");
				queryBufCreate.append("WORKORDER");
				queryBufCreate.append("' and act.skdprojectid = ");
				queryBufCreate.append(projectId);
				queryBufCreate.append(" ) ");
				queryBufCreate.append("and wl.amcrewtype = c.amcrewtype and wl.orgid = c.orgid ");
				queryBufCreate.append("and c.amcrewtid not in (select objectid from skdresource where skdprojectid = ");
				queryBufCreate.append(projectId);
				queryBufCreate.append(" and objectname = 'AMCREWT') ");
				queryBufCreate.append("group by c.amcrewtype, c.description, c.amcrewtid, c.orgid, c.rowstamp) ");
				
	    		// add the union with crew types from queries
	    		if (queries != null && queries.size() > 0){
		    		// The query-based half is added only when queries exist, as in the insert.
		    		queryBufCreate.append(" union ");
			    	queryBufCreate.append("(select ");
		    		queryBufCreate.append("id = ('");
		    		queryBufCreate.append(objectName);
		    		queryBufCreate.append("_' + amcrewtype + '_' + orgid), ");
		    		queryBufCreate.append("0, name = description, ");
		    		queryBufCreate.append(projectId);
		    		queryBufCreate.append(", objectid = amcrewtid, 'AMCREWT', 'AMCREWT', objrowstamp = rowstamp from amcrewt");
		    		queryBufCreate.append(" where ( ");
		    		queryBufCreate.append(tmpAccessBuf);
		    		queryBufCreate.append("(");
		    		queryBufCreate.append(tmpQueryBuf);
		    		queryBufCreate.append(" )");
		    		queryBufCreate.append(") ");
			    	queryBufCreate.append("and amcrewtid not in ((select objectid from skdresource where skdprojectid = ");
			    	queryBufCreate.append(projectId);
			    	queryBufCreate.append(" and objectname = 'AMCREWT' ");
                    queryBufCreate.append(")) ");
                    queryBufCreate.append(")");
	    		}					
    		}
    		else{
	        		queryBufCreate.append("(select ('");
	    			queryBufCreate.append(objectName);
	    			queryBufCreate.append("_' || c.amcrewtype || '_' || c.orgid) as id,");
	    			queryBufCreate.append("0, ");
	    			queryBufCreate.append("c.description as name, ");
	            	queryBufCreate.append(projectId+ ",");
	    			queryBufCreate.append("c.amcrewtid as objectid, ");
	    			queryBufCreate.append("'AMCREWT', "); 
	    			queryBufCreate.append("'AMCREWT', "); 
	    			queryBufCreate.append("c.rowstamp as objrowstamp ");
			        queryBufCreate.append("from wplabor wl, amcrewt c ");
	                queryBufCreate.append("where wl.amcrewtype is not null ");
	                if (woOrgQuery != null){
	                	queryBufCreate.append(woOrgQuery);
	                }
	                queryBufCreate.append("and wl.wonum in (select wo.wonum from ");
	                queryBufCreate.append(" workorder ");
	                queryBufCreate.append(" wo, skdactivity act ");
	                queryBufCreate.append("where wo.workorderid = act.objectid and act.objectname = '");
	                queryBufCreate.append("WORKORDER");
	                queryBufCreate.append("' and act.skdprojectid = ");
	                queryBufCreate.append(projectId);
	                queryBufCreate.append(" ) ");
	                queryBufCreate.append("and wl.amcrewtype = c.amcrewtype and wl.orgid = c.orgid ");
	                queryBufCreate.append("and c.amcrewtid not in (select objectid from skdresource where skdprojectid = ");
	                queryBufCreate.append(projectId);
	                queryBufCreate.append(" and objectname = 'AMCREWT') ");
	                queryBufCreate.append("group by c.amcrewtype, c.description, c.amcrewtid, c.orgid, c.rowstamp) ");
	    			
		    		// add the union with craft types from queries
		    		if (queries != null && queries.size() > 0){
		    			queryBufCreate.append(" union ");
		    		
		    			queryBufCreate.append("(select id, ");
		    			queryBufCreate.append("initialized, ");
		    			queryBufCreate.append("name, ");
	    			    queryBufCreate.append("skdprojectid, ");
	    			    queryBufCreate.append("objectid, ");
	    			    queryBufCreate.append("objectname, ");
	    			    queryBufCreate.append("refobjname, ");
	    			    queryBufCreate.append("objrowstamp from ");
	    			    queryBufCreate.append("( ");
	    			    queryBufCreate.append("(select ");
	    			    queryBufCreate.append("('");
	    			    queryBufCreate.append(objectName);
	    			    queryBufCreate.append("_' || amcrewtype || '_' || orgid) as id, ");
	    			    queryBufCreate.append("0 as initialized, ");
	    			    queryBufCreate.append("description as name, ");
	    			    queryBufCreate.append(projectId);
	    			    queryBufCreate.append(" as skdprojectid, ");
	    			    queryBufCreate.append("amcrewtid as objectid, ");
	    			    queryBufCreate.append("'AMCREWT' as objectname, 'AMCREWT' as refobjname, ");				
	    			    queryBufCreate.append("rowstamp as objrowstamp from amcrewt ");
		    		
			    		queryBufCreate.append("where ( ");
			    		queryBufCreate.append(tmpAccessBuf);
			    		queryBufCreate.append("(");
			    		queryBufCreate.append(tmpQueryBuf);
			    		queryBufCreate.append(" )");
			    		queryBufCreate.append(") ");
			            // The org narrowing of the query-based half is added only in this form.
			            if (craftOrgQuery != null){
			            	queryBufCreate.append(craftOrgQuery);
			            }
			    		
			    		queryBufCreate.append("and amcrewtid not in ((select objectid from skdresource where skdprojectid = ");
			            queryBufCreate.append(projectId);
			            queryBufCreate.append(" and objectname = 'AMCREWT' ");
                		queryBufCreate.append(")) ");
			                queryBufCreate.append("))");
                            queryBufCreate.append(")");
    		        }	                
    		}
    		
	        stmt = connection.createStatement(); 
	       
	        if (sqlLogger.isInfoEnabled()){
	            sqlLogger.info(queryBufCreate.toString());
	        }
	        
    	    long startTime = System.currentTimeMillis();        	
    	    
    	    // Rows are counted one by one after UNION has removed duplicates, so a crew type found
    	    // both on labor and by a query counts once; labor types T1 and T2 plus a query
    	    // matching T2 and T3, none stored yet, give 3.
    	    ResultSet rs = stmt.executeQuery(queryBufCreate.toString());
    	    while(rs.next()){
    	    	count++;
    	    }
    	    
            long endTime = System.currentTimeMillis();
            long timeTaken = (endTime - startTime);
            if (sqlLogger.isInfoEnabled()){
                Object[] params = new Object[] {userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, new Long(timeTaken), new Integer(count)};
                // Logged under rescreate with the row count in the last place.
                SKDAppService.logDebugStatementForInfo(sqlLogger, "rescreate", params);
            }
			
        	SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, queryBufCreate.toString());
	    }		
		catch(Exception ex){
			throw new SchedulerException("failedtopopulateresources", ex);
		}
		finally{				
			try{
				if (stmt != null){
					stmt.close();
				}
			}
			catch(Exception ex){
				
			}
				
			if (connection != null){				
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}
			
        // Zero when no crew type matches.
        return count;
    }
	
    /**
     * Builds a filter on crew worklocation and worksite from the project's MNTLOCATION and
     * MNTLOCATIONSITEID, or returns null when the site is blank; the text has no leading 'and'.
     * Example: site S1 and location L1 give ' worklocation  in   (select location from locancestor
     * where ancestor = 'L1' and siteid = 'S1') and worksite = 'S1''; site S1 alone gives '
     * worksite = 'S1''.
     */
    @Override
    protected String getRepairFacilityRestriction() throws SchedulerException {

    	String repairFacilityQuery=null;
    	try{
    		String repairfacility = getProjectMbo().getString("MNTLOCATION"); 
    		String repfacsiteid = getProjectMbo().getString("MNTLOCATIONSITEID");
	        // A location without a site is ignored, because the site is checked first.
	        if (repfacsiteid != null && repfacsiteid.trim().length() > 0){
	        		repfacsiteid = "'" + SqlFormat.getSQLString(repfacsiteid) + "'";
	        		
	        		if (repairfacility != null && repairfacility.trim().length() > 0){
	        			repairfacility = "'" + SqlFormat.getSQLString(repairfacility) + "'";
	        			//only active crews that are staffed at a location within the Location Hierarchy chosen 
						//under the Maintenance Shop filter are returned.
						String lochiercrchysql = " (select location from locancestor where ancestor = " + repairfacility + " and siteid = " + repfacsiteid+")";
						repairFacilityQuery = " worklocation  in  " + lochiercrchysql + " and worksite = " +  repfacsiteid;
	        		}
	        		else{
	        			repairFacilityQuery = " worksite = " +  repfacsiteid;
	        		}
	        }
        }
        catch(Exception ex){
        	throw new SchedulerException("failedtogetdefaultrestriction", ex);
        }
        return (repairFacilityQuery);
    }	
	    
    /**
     * Fills the thread-local non-work hours cache for one crew type; it returns nothing, and
     * loadResource reads the map back afterwards.
     */
    public void getCrewResourceNonWorkData(String objectName, String projectId, long craftId) throws SchedulerException{
		Statement stmt = null;
    	ResultSet rs = null;
    
    	UserInfo ui = null;
    	Connection connection = null;
    	DBManager dbManager = null;
        UserInfo userInfo = getUserInfo();
        try{
        	Map<Object, Object> dataManagerMap = DataManagerThreadLocalMapProvider.get();
        	// The result is cached per thread under CACHEKEY_RESOURCENONWORKDATA_CREW. Once the
        	// loaded flag is set, later calls on the same thread for the same craftId return here
        	// without querying. A different craftId queries again and replaces the map.
        	Boolean craftDataLoaded = (Boolean)dataManagerMap.get(CACHEKEY_RESOURCENONWORKDATA_CREW_LOADED);
        	if(craftDataLoaded != null && craftDataLoaded
        			&& Long.valueOf(craftId).equals(dataManagerMap.get(CACHEKEY_RESOURCENONWORKDATA_CREW_LOADED + "-CrewTypeId"))){
        		return;
        	}
        	MXServer mxServer = MXServer.getMXServer();
    		dbManager = mxServer.getDBManager();
    		// The connection is taken before the project checks, so the early returns below still
    		// pass through finally, which frees it.
    		connection = dbManager.getConnection(userInfo.getConnectionKey());
    		MboRemote projectMbo = getProjectMbo();
    		// These early returns leave the loaded flag unset, so the next call runs the checks
    		// and query again.
    		if (projectMbo == null){
    			return;
    		}
    		
    		if (projectMbo.isNull("calnum") ){
    			return;
    		}
    		
    		SKDCommon.getLaborQuery(projectMbo);
    		
    		
    		MXLogger sqlLogger = getSqlLogger();
    		 		
    		String useWith = getProjectMbo().getString("USEWITH");
    		
    		// For other USEWITH values nothing is cached, and any map from an earlier call stays
    		// in place.
    		if (useWith != null &&
    				(useWith.equals("SCHEDULER") || useWith.equals("SCHEDACM"))
    			){
    		
    			// non-work hours of the active crews of the crew type, per date and shift
    			StringBuffer queryBufCreate = new StringBuffer();
    			// Selects each modified-availability row of the active crews of this crew type,
    			// with its date, hours and shift, keeping only reason codes that map to NON-WORK
    			// in the RSNCODE synonym domain.
    			queryBufCreate.append("select  m.workdate, m.workhours, c.amcrewtid, b.shiftnum  ");
    			queryBufCreate.append(" from amcrewmodavail m, amcrew b, amcrewt c, skdproject d, skdprojectshifts e ");
    			queryBufCreate.append(" where m.amcrew = b.amcrew and d.skdprojectid = " + projectId + "  and d.orgid = b.orgid and d.orgid = c.orgid  ");
    			queryBufCreate.append(" and c.amcrewtid = " + craftId);
    			queryBufCreate.append(" and b.calnum = d.calnum and  d.name = e.name and b.shiftnum = e.shiftnum ");
    			queryBufCreate.append(" and  c.amcrewtype = b.amcrewtype ");
    			queryBufCreate.append(" and b.amcrew in (select amcrew from amcrew where orgid = d.orgid and ");
    			queryBufCreate.append(" amcrewtype = b.amcrewtype ");
    			queryBufCreate.append(" and status in  (select value from synonymdomain where domainid = 'CREWSTATUS'  ");
    			queryBufCreate.append(" and maxvalue = 'ACTIVE') ");
    			queryBufCreate.append(" and m.reasoncode in (select value from synonymdomain where domainid='RSNCODE' and maxvalue='NON-WORK') ");
    			
    			String crewQry = SKDCommon.getCrewQuery(projectMbo);
	    		
	    		if (crewQry.trim().length() > 0){
	    			queryBufCreate.append(" and (");
	    			queryBufCreate.append(crewQry);
	    			queryBufCreate.append(" )");
	    		}    			
    			
    			// Closes the active-crew subquery opened above.
    			queryBufCreate.append(" )");
    			
		        stmt = connection.createStatement(); 
		       
		        if (sqlLogger.isInfoEnabled()){
		            sqlLogger.info(queryBufCreate.toString());
		        }
		        
		        // Appended after logging, so the logged SQL lacks the order by.
		        queryBufCreate.append(" order by  c.amcrewtid ");
		       	
    			rs = stmt.executeQuery(queryBufCreate.toString());
		       	
		    	// Outer key is 'yyyy-MM-dd/shiftnum'; the inner map goes from crew type id to
		    	// hours summed over every crew and row for that date and shift.
		    	HashMap<String, HashMap<Long, Double>> crewWorkHoursMap = new HashMap<String, HashMap<Long, Double>>();		    	
		    	HashMap<Long, Double> workHoursMap;
		    	Date workDate;
		    	double workHours;
		    	long craftid=0;
		    	String shiftNum;
		    	// Each row builds a new inner map holding only its own crew type, adds any hours
		    	// already stored under the same key, and replaces the old inner map. Because the
		    	// query is limited to one crew type each inner map ends with one entry; rows of
		    	// 4.0 and 2.5 hours on the same date and shift give 6.5.
		    	while(rs.next()){
		    		workHoursMap = new HashMap<Long, Double>();
		    		workDate = rs.getDate(1);
		    		workHours = rs.getDouble(2);
		    		craftid = rs.getLong(3);
		    		shiftNum = rs.getString(4);
		    		
		    		// The formatter is local to this row, so no SimpleDateFormat instance is
		    		// shared between threads.
		    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		    		String strDateShift = formatter.format(workDate) + "/" + shiftNum;
		    		
		    		if(crewWorkHoursMap.get(strDateShift) != null &&
		    				crewWorkHoursMap.get(strDateShift).get(craftid) != null){	
		    			workHours = workHours + crewWorkHoursMap.get(strDateShift).get(craftid);
		    		}
		    		workHoursMap.put(craftid, workHours);
		    		crewWorkHoursMap.put(strDateShift, workHoursMap);
		    	}
		    	// The whole map is replaced before the flag and crew type id are stored, so a
		    	// later call for another crew type overwrites this data.
		    	dataManagerMap.put(CACHEKEY_RESOURCENONWORKDATA_CREW, crewWorkHoursMap);
		    	dataManagerMap.put(CACHEKEY_RESOURCENONWORKDATA_CREW_LOADED, Boolean.TRUE);
		    	dataManagerMap.put(CACHEKEY_RESOURCENONWORKDATA_CREW_LOADED + "-CrewTypeId", Long.valueOf(craftId));
		      	   
    		}
       		
	    }
	    catch(Exception ex){
    		Object[] params = new Object[] {objectName};
	        if (BidiUtils.isBidiEnabled() && ui != null) {
	             params[0] = BidiUtils.buildAndPush("", "", (String) params[0], ui.getLangCode());
	        }
	    	// The object name is passed as the message parameter.
	    	throw new SchedulerException("failedtoloadresource", params, ex);
	    }
	    finally{
	       	try{
		        if (rs != null){
		            rs.close();
		        }
	        	if (stmt != null){
	        		stmt.close();
	        	}
	       	}
	       	catch(Exception lex){
	       		
	       	}
	       	if (connection != null){
				dbManager.freeConnection(userInfo.getConnectionKey());
	       	}
	    }	    	    	
	}
    
    /**
     * Counterpart of getCrewResourceNonWorkData for hours whose reason code maps to WORK; it uses
     * its own cache keys, so the two maps are loaded and reused independently.
     */
    public void getCrewResourceWorkData(String objectName, String projectId, long craftId) throws SchedulerException{
		Statement stmt = null;
    	ResultSet rs = null;
    
    	UserInfo ui = null;
    	Connection connection = null;
    	DBManager dbManager = null;
        UserInfo userInfo = getUserInfo();
        try{
        	
        	Map<Object, Object> dataManagerMap = DataManagerThreadLocalMapProvider.get();
        	// The result is cached per thread under CACHEKEY_RESOURCEWORKDATA_CREW. Once the
        	// loaded flag is set, later calls on the same thread for the same craftId return here
        	// and reuse the map. A different craftId queries again and replaces the map.
        	Boolean craftDataLoaded = (Boolean)dataManagerMap.get(CACHEKEY_RESOURCEWORKDATA_CREW_LOADED);
        	if(craftDataLoaded != null && craftDataLoaded
        			&& Long.valueOf(craftId).equals(dataManagerMap.get(CACHEKEY_RESOURCEWORKDATA_CREW_LOADED + "-CrewTypeId"))){
        		return;
        	}
        	
        	// As in the non-work loader, the connection is borrowed before the project checks, and
        	// finally frees it on every return.
        	MXServer mxServer = MXServer.getMXServer();
    		dbManager = mxServer.getDBManager();
    		connection = dbManager.getConnection(userInfo.getConnectionKey());
    		MboRemote projectMbo = getProjectMbo();
    		// Returns early without setting the loaded flag when the project or its calendar is
    		// missing.
    		if (projectMbo == null){
    			return;
    		}
    		
    		if (projectMbo.isNull("calnum") ){
    			return;
    		}
    		
    		MXLogger sqlLogger = getSqlLogger();
    		 		
    		String useWith = getProjectMbo().getString("USEWITH");
    		
    		if (useWith != null &&
    				(useWith.equals("SCHEDULER") || useWith.equals("SCHEDACM"))
    			){
    		
    			// work hours of the active crews of the crew type, per date and shift
    			StringBuffer queryBufCreate = new StringBuffer();
    			// Same joins and active-crew filter as the non-work query; only the reason code
    			// filter differs, keeping RSNCODE values that map to WORK.
    			queryBufCreate.append("select  m.workdate, m.workhours, c.amcrewtid, b.shiftnum ");
    			queryBufCreate.append(" from amcrewmodavail m, amcrew b, amcrewt c, skdproject d, skdprojectshifts e ");
    			queryBufCreate.append(" where m.amcrew = b.amcrew and d.skdprojectid = " + projectId + "  and d.orgid = b.orgid and d.orgid = c.orgid  ");
    			queryBufCreate.append(" and c.amcrewtid = " + craftId);
    			queryBufCreate.append(" and b.calnum = d.calnum and  d.name = e.name and b.shiftnum = e.shiftnum ");
    			queryBufCreate.append(" and  c.amcrewtype = b.amcrewtype ");
    			queryBufCreate.append(" and b.amcrew in (select amcrew from amcrew where orgid = d.orgid and ");
    			queryBufCreate.append(" amcrewtype = b.amcrewtype ");
    			queryBufCreate.append(" and status in  (select value from synonymdomain where domainid = 'CREWSTATUS'  ");
    			queryBufCreate.append(" and maxvalue = 'ACTIVE') ");
    			queryBufCreate.append(" and m.reasoncode in (select value from synonymdomain where domainid='RSNCODE' and maxvalue='WORK') ");
    			
    			String crewQry = SKDCommon.getCrewQuery(projectMbo);
	    		
	    		if (crewQry.trim().length() > 0){
	    			queryBufCreate.append(" and (");
	    			queryBufCreate.append(crewQry);
	    			queryBufCreate.append(" )");
	    		}    			
    			
    			queryBufCreate.append(" )");
    			
		        stmt = connection.createStatement(); 
		       
		        if (sqlLogger.isInfoEnabled()){
		            sqlLogger.info(queryBufCreate.toString());
		        }
		        
		        // Added after the text is logged, as in the non-work loader.
		        queryBufCreate.append(" order by  c.amcrewtid ");
		       	
    			rs = stmt.executeQuery(queryBufCreate.toString());
		       	
		    	// Keyed the same way as the non-work map: 'yyyy-MM-dd/shiftnum', then crew type
		    	// id.
		    	HashMap<String, HashMap<Long, Double>> crewWorkHoursMap = new HashMap<String, HashMap<Long, Double>>();		    	
		    	HashMap<Long, Double> workHoursMap;
		    	Date workDate;
		    	String shiftNum;
		    	double workHours;
		    	long craftid=0;
		    	// Hours for the same date, shift and crew type are summed; two crews each with 8.0
		    	// work hours on one date and shift give 16.0.
		    	while(rs.next()){
		    		workHoursMap = new HashMap<Long, Double>();
		    		workDate = rs.getDate(1);
		    		workHours = rs.getDouble(2);
		    		craftid = rs.getLong(3);
		    		shiftNum = rs.getString(4);
		    		
		    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		    		String strDateShift = formatter.format(workDate) + "/" + shiftNum;
		    		
		    		if(crewWorkHoursMap.get(strDateShift) != null &&
		    				crewWorkHoursMap.get(strDateShift).get(craftid) != null){	
		    			workHours = workHours + crewWorkHoursMap.get(strDateShift).get(craftid);
		    		}
		    		workHoursMap.put(craftid, workHours);
		    		crewWorkHoursMap.put(strDateShift, workHoursMap);
		    	}
		    	// Stored only after the whole result is read, so a failure mid-read leaves the
		    	// previous cache and flags untouched.
		    	dataManagerMap.put(CACHEKEY_RESOURCEWORKDATA_CREW, crewWorkHoursMap);
		    	dataManagerMap.put(CACHEKEY_RESOURCEWORKDATA_CREW_LOADED, Boolean.TRUE);
		    	dataManagerMap.put(CACHEKEY_RESOURCEWORKDATA_CREW_LOADED + "-CrewTypeId", Long.valueOf(craftId));
		      	   
    		}
       		
	    }
	    catch(Exception ex){
    		Object[] params = new Object[] {objectName};
	        if (BidiUtils.isBidiEnabled() && ui != null) {
	             params[0] = BidiUtils.buildAndPush("", "", (String) params[0], ui.getLangCode());
	        }
	    	throw new SchedulerException("failedtoloadresource", params, ex);
	    }
	    finally{
	       	try{
		        if (rs != null){
		            rs.close();
		        }
	        	if (stmt != null){
	        		stmt.close();
	        	}
	       	}
	       	catch(Exception lex){
	       		
	       	}
	       	if (connection != null){
				dbManager.freeConnection(userInfo.getConnectionKey());
	       	}
	    }	    	    	
	}

}
