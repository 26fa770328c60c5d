/*
 * Builds a work-assignment Gantt schedule from a scheduler project record. loadProject finds the
 * project by id, and createScheduleFromProject fills a new schedule in a fixed order: user info,
 * project details and dates, viewer properties, table columns, calendar info, actions, Gantt
 * config, then the data and resource managers. It then loads activities through the data manager,
 * marks parent assignments, and gathers distinct craft, labor, crew and crew-type codes.
 * setAssignmentResources turns those codes into IN-list queries that add minimal resources. The
 * scheduler service is looked up lazily and cached in a field that later steps read, and static
 * sets decide which columns are skipped, forced sortable or filterable, or moved next to the name
 * column.
 */
package com.ibm.tivoli.maximo.skd.gworkassign.service;

import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.skd.app.SKDProject;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Activity;
import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.gworkassign.model.MinimalResource;
import com.ibm.tivoli.maximo.skd.gworkassign.model.ResourceUtility;
import com.ibm.tivoli.maximo.skd.model.Column;
import com.ibm.tivoli.maximo.skd.model.GanttConfigInfo;
import com.ibm.tivoli.maximo.skd.model.MXActivityPropertyInfo;
import com.ibm.tivoli.maximo.skd.model.MXResourcePropertyInfo;
import com.ibm.tivoli.maximo.skd.model.SKDActionInfo;
import com.ibm.tivoli.maximo.skd.service.DataManagerContext;
import com.ibm.tivoli.maximo.skd.service.DefaultDataManagerContext;
import com.ibm.tivoli.maximo.skd.service.IProjectManager;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.SKDAppServiceCache;
import com.ibm.tivoli.maximo.skd.util.GanttModelUtil;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;
import com.ibm.tivoli.maximo.util.DateRange;
import com.ibm.tivoli.maximo.util.Range;
import com.ibm.tivoli.maximo.util.mbo.IterableMboSet;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.StringUtility;

/**
 * The only instance state is the cached scheduler service; each load builds a fresh schedule, so
 * nothing else carries over between loads.
 */
public class GWAProjectManager implements IProjectManager{
	
    /**
     * Property names listed here are never turned into table columns, though setGanttConfig still
     * passes their property info to the Gantt config.
     */
    static Set<String> skippedColumns = new HashSet<>();
    /**
     * These override sets can only turn sorting or filtering on for a column; a column whose
     * property info already allows it keeps it.
     */
    static Set<String> overrideFilterableColumns = new HashSet<>();
    static Set<String> overrideSortableColumns = new HashSet<>();
    /**
     * Offsets are counted from the position of the "name" column; MXDURATION goes one slot after
     * it, while Resources and STATUS both ask for the second slot.
     */
    static Map<String, Integer> overrideOrderColumns = new HashMap<>();

	/**
	 * Filled lazily by getScheduler; setCalendarAndShiftInfo reads this field directly, so it
	 * depends on an earlier getScheduler call in the same load.
	 */
	SKDAppService scheduler = null;
        
	static {
		skippedColumns.add("WTALERT");
		skippedColumns.add("MILESTONE");
		skippedColumns.add("PCTASKCOMP");
        skippedColumns.add("PCACTHRS");
        skippedColumns.add("PCPHYS");
        skippedColumns.add("EARLYSTART");
        skippedColumns.add("EARLYFINISH");
        skippedColumns.add("LATESTART");
        skippedColumns.add("LATEFINISH");
        skippedColumns.add("FLOATVAL");
        skippedColumns.add("CRITICAL");
        
        overrideFilterableColumns.add("SNECONSTRAINT");
        overrideFilterableColumns.add("FNLCONSTRAINT");
        overrideFilterableColumns.add("INTSHIFT");
        overrideFilterableColumns.add("MXDURATION");
        overrideFilterableColumns.add("CREWWORKGROUP");
        
        overrideSortableColumns.add("SNECONSTRAINT");
        overrideSortableColumns.add("FNLCONSTRAINT");
        overrideSortableColumns.add("MXDURATION");
        overrideSortableColumns.add("STATUS");
        overrideSortableColumns.add("PMNUM");
        overrideSortableColumns.add("JPNUM");
        overrideSortableColumns.add("TARGSTARTDATE");
        overrideSortableColumns.add("TARGCOMPDATE");
        overrideSortableColumns.add("OWNER");
        overrideSortableColumns.add("OWNERGROUP");
        overrideSortableColumns.add("LEAD");
        overrideSortableColumns.add("SUPERVISOR");
        overrideSortableColumns.add("WORKTYPE");
        overrideSortableColumns.add("CREWWORKGROUP");
        overrideSortableColumns.add("PERSONGROUP");
        overrideSortableColumns.add("INTERRUPTIBLE");
        overrideSortableColumns.add("Resources");
        overrideSortableColumns.add("INTSHIFT");
        
        // Set New Order for Non-Default Columns
        overrideOrderColumns.put("MXDURATION",  1);
        overrideOrderColumns.put("Resources",  2);
        overrideOrderColumns.put("STATUS",  2);
	}
	
	/**
	 * The lookup runs only while the field is null; a failed lookup prints the trace and returns
	 * null, and the next call tries again.
	 */
	SKDAppService getScheduler() {
		if ( scheduler == null ) {
			try {
				scheduler = (SKDAppService)MXServer.getMXServer().lookup( "SCHEDULER" );
			} catch (RemoteException | MXException e) {
				e.printStackTrace();
			}
		}
		return scheduler;
	}

	@Override
	public GWASchedule loadProject(String projectId, IProjectManagerCallback callback) throws RemoteException, MXException{
		
		MboRemote project = getProjectForId(projectId,callback);
		
		// An unknown id yields null rather than an exception, so callers must check the result.
		if ( project == null ) {
			Log.warn("No Project Could be Loaded for {}", projectId);
			return null;
		}
		
		return createScheduleFromProject(project,callback);
	}
	
	
	/** The schedule the project is loaded into (a view over weeks or months makes its own kind). */
	protected GWASchedule newSchedule(MboRemote project) {
		return new GWASchedule(project);
	}

	/**
	 * Order matters: current user info is needed by the resource queries, project details set the
	 * org id and project dates that later steps read, and the data manager must exist before
	 * activities are loaded.
	 */
	GWASchedule createScheduleFromProject(MboRemote project, IProjectManagerCallback callback) throws RemoteException,
			MXException {

		GWASchedule schedule = newSchedule(project);

        setUserInfo(project, schedule, callback);
		setProjectDetails(project, schedule, callback);
		setSchedulerProperties(project, schedule, callback);
		setScheduleColumnInfo(project, schedule, callback);
		setCalendarAndShiftInfo(project, schedule, callback);
		setScheduleActions(project, schedule, callback);
		setGanttConfig(project,schedule,callback);
		
		setDataManager(project,schedule,callback);
		setResourceManager(project, schedule, callback);
		StringBuilder crafts = new StringBuilder();
		StringBuilder crews = new StringBuilder();
		StringBuilder crewTypes = new StringBuilder();
		StringBuilder labors = new StringBuilder();
		// One list is shared by all four code kinds, so a value already seen as one kind, such as
		// a craft, is not added again as a labor, crew or crew type.
		List<String> resources = new ArrayList<String>();
		
		// Activities are added to the schedule one by one in load order, so schedule lookups
		// inside this loop see only the activities added so far.
		JSONArray activities = schedule.getDataManager().loadActivities(schedule);
		for ( int i = 0; i < activities.size(); i++ ) {
			Activity activity = (Activity)activities.get(i);
			schedule.addActivity(activity.getID(), activity);
			// Only positive parent assignment ids count as a parent link; null or zero ids are
			// passed over.
			if ( activity.getParentAssignmentId() != null && activity.getParentAssignmentId() > 0) {
					String workOrderNumber = activity.getString("_WONUM");
					Long assignId = activity.getParentAssignmentId();
					// The key joins work order, site, org and assignment id with underscores, for
					// example "WO1_S1_O1_7", and is then passed through GanttModelUtil.getID so it
					// matches the ids the schedule holds.
					String parentAsssignID = workOrderNumber+"_"+activity.getString("SITEID")+"_"+activity.getString("ORGID")+"_"+assignId;
					parentAsssignID = GanttModelUtil.getID( parentAsssignID );
					
					// The parent is found only if it came earlier in the loaded array; a parent
					// that comes later is not marked.
					Activity parentAssign = schedule.getActivityForId(parentAsssignID);
					if ( parentAssign != null ) {
						parentAssign.setParentAssign(parentAssign != null);
					}
			} 
			// Any of the four codes may be null, and each null code is skipped.
			String craft = activity.getString("_ASSIGNMENTCRAFT");
			String labor = activity.getString("_ASSIGNMENTLABOR");
			String crew = activity.getString("_ASSIGNMENTCREW");
			String crewType = activity.getString("_ASSIGNMENTCREWTYPE");
			
			// Values are placed in SQL literals, so single quotes are doubled
			if (craft != null && !resources.contains(craft) ) {
				resources.add(craft);
				crafts.append("'");
				crafts.append(craft.replace("'", "''"));
				crafts.append("'");
				crafts.append(",");
			}
			if (labor != null && !resources.contains(labor) ) {
				resources.add(labor);
				labors.append("'");
				labors.append(labor.replace("'", "''"));
				labors.append("'");
				labors.append(",");
			}
			
			if (crew != null && !resources.contains(crew) ) {
				resources.add(crew);
				crews.append("'");
				crews.append(crew.replace("'", "''"));
				crews.append("'");
				crews.append(",");
			}
			if (crewType != null && !resources.contains(crewType) ) {
				resources.add(crewType);
				crewTypes.append("'");
				crewTypes.append(crewType.replace("'", "''"));
				crewTypes.append("'");
				crewTypes.append(",");
			}
		}
		
		// Each builder still ends with a trailing comma here; setAssignmentResources strips it
		// before building its queries.
		setAssignmentResources(schedule,crafts,crews,crewTypes,labors);
		
		return schedule;
	}

	/**
	 * For each kind of code that is not empty, queries the matching object with an IN list limited
	 * to the schedule's org and adds one minimal resource per returned row, tagged with the object
	 * name.
	 */
	private void setAssignmentResources(GWASchedule schedule,StringBuilder crafts, StringBuilder crews, StringBuilder crewTypes, StringBuilder labors) throws MXException, RemoteException {
		
		if (crafts.length()>0){
			// Drops the trailing comma, turning "'A','B'," into "'A','B'" so the IN list is valid
			// SQL.
			crafts = crafts.deleteCharAt(crafts.length() - 1);
			MboSetRemote craftMboSet = MXServer.getMXServer().getMboSet("CRAFT", schedule.getCurrentUserInfo());
			// The org id comes from setProjectDetails, which runs before this method.
			craftMboSet.setWhere( "craft in (" + crafts.toString() + ") and orgid = '" + schedule.getOrgId() + "'" );
			craftMboSet.reset();
			IterableMboSet itMboSet = new IterableMboSet( craftMboSet );		
			for (MboRemote craft : itMboSet) {
				schedule.addMinimalResource(craft.getString("CRAFT"), craft.getString("DESCRIPTION"), "CRAFT");
			}
			// Each set is closed and cleaned up once its rows are read, before the next query is
			// opened.
			craftMboSet.close();
			craftMboSet.cleanup();
			
			// Reuses the same craft IN list to load skill-level ranks, so ranks are fetched only
			// for crafts used by the loaded assignments.
			MboSetRemote craftSkillMboSet = MXServer.getMXServer().getMboSet("CRAFTSKILL", schedule.getCurrentUserInfo());
			craftSkillMboSet.setWhere( "craft in (" + crafts.toString() + ") and orgid = '" + schedule.getOrgId() + "'" );
			craftSkillMboSet.reset();
			itMboSet = new IterableMboSet( craftSkillMboSet );		
			for (MboRemote craftSkill : itMboSet) {
				schedule.addCraftSkillRank(craftSkill.getString("CRAFT"), craftSkill.getString("SKILLLEVEL"), craftSkill.getInt("RANK"));
			}
			craftSkillMboSet.close();
			craftSkillMboSet.cleanup();
		}
		
		if (crewTypes.length()>0){
			crewTypes = crewTypes.deleteCharAt(crewTypes.length() - 1);
			MboSetRemote crewTypeMboSet = MXServer.getMXServer().getMboSet("AMCREWT", schedule.getCurrentUserInfo());
			crewTypeMboSet.setWhere("amcrewtype in (" + crewTypes.toString() + ") and orgid = '" + schedule.getOrgId() + "'");
			crewTypeMboSet.reset();
			IterableMboSet itMboSet = new IterableMboSet(crewTypeMboSet);
			for (MboRemote crewType : itMboSet) {
				schedule.addMinimalResource(crewType.getString("AMCREWTYPE"), crewType.getString("DESCRIPTION"), "AMCREWT");
			}
			crewTypeMboSet.close();
			crewTypeMboSet.cleanup();
		}
		
		if (crews.length()>0){
			crews = crews.deleteCharAt(crews.length() - 1);
			MboSetRemote crewMboSet = MXServer.getMXServer().getMboSet("AMCREW", schedule.getCurrentUserInfo());
			crewMboSet.setWhere("amcrew in (" + crews.toString() + ") and orgid = '" + schedule.getOrgId() + "'");
			crewMboSet.reset();
			IterableMboSet itMboSet = new IterableMboSet(crewMboSet);
			for (MboRemote crew : itMboSet) {								
				// The crew's first related crew type record supplies the primary and secondary
				// crafts loaded onto the crew resource.
				MboRemote crewType = crew.getMboSet("AMCREWT").getMbo(0);
				MinimalResource minimalResouerce = schedule.addMinimalResource(crew.getString("AMCREW"), crew.getString("DESCRIPTION"), "AMCREW");
				// Keeps the crew type code on the crew resource alongside the crafts.
				minimalResouerce.put("AMCREWTYPE", crew.getString("AMCREWTYPE"));
				ResourceUtility.loadCrewPrimaryAndSecondaryCrafts(minimalResouerce, crewType);
			}
			crewMboSet.close();
			crewMboSet.cleanup();
		}
		
		if (labors.length()>0){
			labors = labors.deleteCharAt(labors.length() - 1);
			
			// Getting person IDs for related labor codes.
			MboSetRemote laborMboSet = MXServer.getMXServer().getMboSet("LABOR", schedule.getCurrentUserInfo());
			laborMboSet.setWhere("laborcode in (" + labors.toString() + ") and orgid = '" + schedule.getOrgId() + "'" );
			laborMboSet.reset();
			IterableMboSet itMboSet = new IterableMboSet(laborMboSet);
			// Maps person id to labor row so the person query below can find the labor code; if
			// two labor rows share a person, the later row wins.
			Map<String, MboRemote> laborPerson = new HashMap<>();
			StringBuilder persons = new StringBuilder();
			for (MboRemote labor : itMboSet) {
				laborPerson.put(labor.getString("PERSONID"), labor);
				persons.append("'");
				persons.append(labor.getString("PERSONID").replace("'", "''"));
				persons.append("'");
				persons.append(",");
			}
			laborMboSet.close();
			laborMboSet.cleanup();
			
			// Getting person data.
			if (persons.length() > 0) {
			persons = persons.deleteCharAt(persons.length() - 1);
			MboSetRemote personMboSet = MXServer.getMXServer().getMboSet("PERSON",	schedule.getCurrentUserInfo());
			personMboSet.setWhere( "personid in (" + persons.toString() + ")" );
			personMboSet.reset();
			itMboSet = new IterableMboSet(personMboSet);
			for (MboRemote person : itMboSet) {
				// The display name comes from the person while the resource id is the labor code,
				// so each labor resource shows the person's name.
				MboRemote labor = laborPerson.get(person.getString("PERSONID"));
				MinimalResource minimalResouerce = schedule.addMinimalResource(
						labor.getString("LABORCODE"), 
						person.getString("DISPLAYNAME"),
						"LABOR");
				ResourceUtility.loadLaborPrimaryAndSecondaryCrafts(minimalResouerce, labor);
			}
			
			personMboSet.close();
			personMboSet.cleanup();
			}
		}
    }		
	    	
	/**
	 * Builds the activity data manager for assignment records, with the project's populate-where
	 * clause; a failure is logged and not rethrown, leaving the schedule without this manager.
	 */
	void setDataManager(MboRemote project, GWASchedule schedule, IProjectManagerCallback callback){
		
		try {
			WMActivityDataManager dataManager = new WMActivityDataManager(getMXServer());
			DataManagerContext context = createDataManagerContext(callback.getUserInfo(), project, "WMASSIGNMENT");
			dataManager.setDataManagerContext(context);
			
			//Setting Populating Data with WHERE
			String where = ((SKDProject)project).getPopulateDataObjectsWhere();
			dataManager.setPopulateObjectsWhere(where);

			schedule.setDataManager(dataManager);
		} catch (RemoteException | MXException e) {
			Log.error("Failed to create data manager", e);
		}
	}
	
	/**
	 * Same pattern as setDataManager but for labor, and the resulting manager is stored as the
	 * schedule's resource manager; a failure is logged and printed, not rethrown.
	 */
	void setResourceManager(MboRemote project, GWASchedule schedule, IProjectManagerCallback callback){
		try {
			WMAResourceManager dataManager = new WMAResourceManager(MXServer.getMXServer());
			DataManagerContext context = createDataManagerContext(callback.getUserInfo(), project, "LABOR");
			dataManager.setDataManagerContext(context);
			schedule.setResourceManager(dataManager);
		} catch (RemoteException | MXException e) {
			Log.error("Failed to create data manager", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the scheduler service on every call instead of using the cached field, then bundles
	 * user, service and SQL loggers, project and object name into a fresh context.
	 */
	DataManagerContext createDataManagerContext(UserInfo userInfo, MboRemote project, String objectName) throws RemoteException, MXException{
		DefaultDataManagerContext context = new DefaultDataManagerContext();
		SKDAppService scheduler = (SKDAppService)MXServer.getMXServer().lookup( "SCHEDULER" );
		context.setUserInfo(userInfo);
		context.setLogger(scheduler.getServiceLogger());
		context.setSqlLogger(scheduler.getSqlLogger());
		context.setProjectMbo(project);
		context.setObjectName(objectName);
		return context;
	}
	

	/**
	 * Catching Throwable means the schedule always receives a Properties object, empty if loading
	 * failed.
	 */
	void setSchedulerProperties(MboRemote project, GWASchedule schedule, IProjectManagerCallback callback) throws MXException{
		Properties props = new Properties();
		try {
			props.putAll(getScheduler().getALLSKDViewerProperties());
			if ( Log.isDebug() ) {
				// Keys are sorted only for the debug listing, so the log output has a stable
				// order.
				List keys = new ArrayList(props.keySet());
				Collections.sort(keys);
				for ( Object k : keys ) {
					Log.debug("SCHEDULER PROPERTY: {}={}", k, props.getProperty(String.valueOf(k)));
				}
			}
		} catch (Throwable t) {
			Log.error("Failed to load Scheduler Properties", t );
		}
		schedule.setProperties(props);
	}
	
	/**
	 * Builds the table columns from the Gantt config's activity properties, applying skip lists,
	 * type overrides, sort and filter overrides and the reordering around "name", then appends
	 * fixed internal columns.
	 */
	void setScheduleColumnInfo(MboRemote project, GWASchedule schedule, IProjectManagerCallback callback) throws RemoteException, MXException{
		GanttConfigInfo gi = getScheduler().getGanttConfigInfo(callback.getUserInfo(), project);
		int columnIndex = 0;
		int reOrderIndex = -1;
		for (Iterator<String> i = gi.getActivityPropertyNames(); i.hasNext();) {
			MXActivityPropertyInfo pi = (MXActivityPropertyInfo) gi.getActivityPropertyInfo(i.next());
			
			// HIGHLIGHTED is dropped before any other handling, so it never gets a column.
			if ( "HIGHLIGHTED".equalsIgnoreCase(pi.getPropertyName()) ) continue;
			
			if( "ISASSIGNMENT".equalsIgnoreCase(pi.getPropertyName() ) 
					|| "UNPLANNEDWORK".equalsIgnoreCase(pi.getPropertyName())){
				
				// Forces a fixed data type code on these two properties before the column copies
				// it.
				pi.setDataType(12);
			}

			// Resources is made a data column even if its property info marks it internal.
			if ( "Resources".equalsIgnoreCase(pi.getPropertyName()) ) {
				pi.setInternal(false);
				pi.setDataType(0);
			}
			
			// The type changes above run before this skip check, but they only matter for
			// properties that are not skipped.
			if ( skippedColumns.contains(pi.getPropertyName()) ) continue;

			Log.debug("Adding Columns: {}", pi.getPropertyName());
			Column c = new Column();
			c.setId(pi.getPropertyName());
			c.setLabel(pi.getTitle());
			c.setType(pi.isInternal() ? Column.Type.Internal : Column.Type.Data);
			c.setDataType(pi.getDataType());
			// Always-visible columns are shown and cannot be hidden; other columns are shown only
			// when their property info asks for it.
			c.setVisible(pi.isAlwaysVisible() || pi.showTable());
			c.setCanHide(!pi.isAlwaysVisible());
			c.setCanGroup(pi.canBeGrouped());
			
			boolean isSortable = pi.canBeSorted();
			if ( !isSortable ) {
				if ( overrideSortableColumns.contains(pi.getPropertyName()) ) {
					isSortable = true;
				}
			}
			c.setCanSort(isSortable);
			
			// A width of zero or less leaves the column's own default width.
			if ( pi.getWidth() > 0 ) {
				c.setWidth(pi.getWidth());
			}
			
			boolean isFilterable = pi.isFilterable();
			if ( !isFilterable ) {
				if ( overrideFilterableColumns.contains(pi.getPropertyName()) ) {
					isFilterable = true;
				}
			}
			
			c.setCanFilter(isFilterable);
			c.setCanPrint( true );
			
			// Only the start and end time columns are made editable here.
			if ( "startTime".equalsIgnoreCase(pi.getPropertyName()) || "endTime".equalsIgnoreCase(pi.getPropertyName()) ) {
				c.setCanEdit(true);
			}
			
			// The id column is kept for internal use but pushed to the last order slot and blocked
			// from every display, export, sort and filter action.
			if ( "id".equalsIgnoreCase(pi.getPropertyName()) ) {
				c.setCanExport(false);
				c.setCanHide(false);
				c.setVisible(false);
				c.setCanPrint(false);
				c.setCanSort(false);
				c.setCanFilter(false);
				c.setOrder(Short.MAX_VALUE);
				c.setHidden(true);
			}
			// Remembers where "name" landed; override columns that come before it get no special
			// placement because the index is still -1.
			if(pi.getPropertyName().equalsIgnoreCase("name")){
				reOrderIndex = columnIndex;
			}
			// Example: if "name" is at index 3, a later MXDURATION is placed at 4 and Resources or
			// STATUS at 5; columnIndex still advances so later columns count the placed one.
			if(reOrderIndex > -1 && overrideOrderColumns.keySet().contains(pi.getPropertyName())){
				int idx = reOrderIndex + overrideOrderColumns.get(pi.getPropertyName());
				schedule.getTableConfig().addColumn( idx, c );
				++columnIndex;
			} else {
				schedule.getTableConfig().addColumn( columnIndex++, c );
			}
			
			
		}
		
		//add internal project field
		Column duration = schedule.getTableConfig().addColumn(Column.internal("DUR", 9)).setVisible(false);
		// These internal columns are appended after all property columns and kept hidden and not
		// visible, so they carry data without showing in the table.
		duration.setHidden(true);
		Column ganttCalendar = schedule.getTableConfig().addColumn(Column.internal("_GCAL")).setVisible(false);
		ganttCalendar.setHidden(true);
		Column nwParts = schedule.getTableConfig().addColumn(Column.internal("_NWPARTS")).setVisible(false);
		nwParts.setHidden(true);
		Column errVal = schedule.getTableConfig().addColumn(Column.internal("ERRVAL")).setVisible(false);
		errVal.setHidden(true);
	}
	
	/**
	 * Fetch ganttconfiguration for activity object, resource object
	 * @param project
	 * @param schedule
	 * @param callback
	 * @throws RemoteException
	 * @throws MXException
	 */
	void setGanttConfig(MboRemote project, GWASchedule schedule, IProjectManagerCallback callback) throws RemoteException, MXException{
		GanttConfigInfo gi = getScheduler().getGanttConfigInfo(callback.getUserInfo(), project);
		// Unlike setScheduleColumnInfo, every activity property is added here, including the
		// skipped ones and HIGHLIGHTED.
		for (Iterator<String> i = gi.getActivityPropertyNames(); i.hasNext();) {
			MXActivityPropertyInfo pi = (MXActivityPropertyInfo) gi.getActivityPropertyInfo(i.next());
			Log.debug("Adding Activity property info: {}", pi.getPropertyName());
			schedule.getGanttConfig().addActivityPropertyInfo( pi );
		}
		
		for(Iterator<String> resourceNames = gi.getResourcePropertyNames(); resourceNames.hasNext();) {
			MXResourcePropertyInfo pi = (MXResourcePropertyInfo)gi.getResourcePropertyInfo(resourceNames.next() );
			Log.debug("Adding Resource property info: {}",  pi.getPropertyName());
			schedule.getGanttConfig().addResourcePropertyInfo( pi );
		}
	}
	
	/**
	 * Stores translated action titles when the user's language differs from the base language;
	 * otherwise, or when either language is null, it stores the untranslated action info for the
	 * project's usewith value.
	 */
	void setScheduleActions(MboRemote project, GWASchedule schedule, IProjectManagerCallback callback) throws RemoteException, MXException{
		SKDAppService scheduler = (SKDAppService)MXServer.getMXServer().lookup( "SCHEDULER" );
		UserInfo userInfo = callback.getUserInfo();
		HashMap<String,HashMap<String, SKDActionInfo>> returnInfo = null;
		
		String baseLang = scheduler.getMaxVar().getString("BASELANGUAGE", "");
		String userLang = userInfo.getLangCode();
		if(baseLang!=null && userLang!=null && !userLang.equalsIgnoreCase(baseLang)){
			returnInfo = scheduler.getActionTitle(userInfo, scheduler.getSKDDD().getActionInfo(project.getString("usewith")), 
					project.getString("usewith"));
		}

		// A null result, from either the skipped translation or the service, falls back to the
		// untranslated action info.
		if(returnInfo != null){
    	    schedule.setSkdActionInfo(returnInfo);
	    } else {
    	    schedule.setSkdActionInfo( scheduler.getSKDDD().getActionInfo( project.getString("usewith") ) );
	    }
    	
		// The uid-keyed action info is set in every case, whichever branch supplied the titles.
		schedule.setSkdActionUidInfo( scheduler.getSKDDD().getUidActionInfo() );
	}
	
	void setCalendarAndShiftInfo(MboRemote project, GWASchedule schedule, IProjectManagerCallback callback) throws SchedulerException, RemoteException{
		// Project dates were set by setProjectDetails, which must run first for this range to hold
		// values.
		Range<Date> calDates = (Range) schedule.getProjectStartEnd();

		if ( calDates != null ) {
			try {
				// Uses the created-by user info and the per-project service cache set earlier; an
				// MXException is printed and the schedule keeps going without calendar info.
				scheduler.updateCalendarInfoInProject(project, schedule.getCreatedUserInfo(), schedule, calDates.getStart(), calDates.getEnd(), schedule.getAppServiceCache(), false);
			} catch (MXException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	void setProjectDetails(MboRemote project, GWASchedule schedule, IProjectManagerCallback callback) throws RemoteException, MXException{
		schedule.setProjectId(project.getString("skdprojectid"));
		// The service cache is keyed by project id, so the id must be set before it is created.
		schedule.setAppServiceCache(new SKDAppServiceCache(schedule.getProjectId()));
		schedule.setProjectName(project.getString("name"));
		schedule.setProjectDescription(project.getString("description"));
		schedule.setScenarioName(project.getString("scenarioname"));
		schedule.setDefaultScenario(project.getBoolean("dfltscenario"));
		schedule.setLocalizedScenarioTitle( project.getThisMboSet().getMboSetInfo().getMboValueInfo("scenarioname").getTitle());
		schedule.setUseWith(project.getString("usewith"));
		// The project type is stored as its internal value, not the display value, through the
		// record's translator.
		schedule.setProjectType(((Mbo)project).getTranslator().toInternalString("projecttype", project.getString("projecttype")));
		schedule.setCalendarNum( project.getString("calnum") );
		schedule.setOrgId( project.getString("ORGID") );
		schedule.setAssignStartDate( project.getDate("startassigndate") );
		schedule.setViewType( project.getBoolean("viewtype") );
    	schedule.setShowMaintOperFlag(project.getBoolean("showmaintoper"));
    	schedule.setRollingProject( project.getBoolean("rolling") );
    	schedule.setRestrictWorkToDates( project.getBoolean("daterestrict") );
    	schedule.setProjectStartOffsetDays( project.getInt("sdayoffset") );
    	schedule.setProjectEndOffsetDays( project.getInt("edayoffset") );
    	
		// The calendar range and the project range are fetched separately; the project range is
		// copied into both the project and the actual project ranges before normalizeDates runs.
		DateRange calDates = getScheduler().getCalendarDates(project); 
    	schedule.getCalendarStartEnd().set((Range)calDates);
    	Range<Date> projectDates = (Range<Date>)getScheduler().getProjectDates(project );
    	schedule.getProjectStartEnd().set(projectDates);
    	schedule.getActualProjectStartEnd().set(projectDates);

    	schedule.normalizeDates();

	}
	
	/**
	 * Set the UserInfo information with the current/created user info
	 * @param project
	 * @param callback
	 * @throws RemoteException
	 * @throws MXException
	 */
	void setUserInfo(MboRemote project, GWASchedule schedule, IProjectManagerCallback callback) throws RemoteException, MXException {
		// The current user is always set, even when no creator is recorded.
		schedule.setCurrentUserInfo(callback.getUserInfo());

        String createdByUserId =  project.getString("CREATEBY");
        // With no CREATEBY value the method returns early and the created-by user info stays as
        // the schedule left it.
        if ( StringUtility.isEmpty(createdByUserId) ) {
            return;
        }
        
        SecurityService securityService = (SecurityService)getMXServer().lookup("SECURITY");
        UserInfo createdByUserInfo; 
        try {
        	createdByUserInfo = securityService.getUserInfo(createdByUserId);
        } catch ( MXAccessException e ) {
        	createdByUserInfo = callback.getUserInfo();
        } 
	
        schedule.setCreatedUserInfo(createdByUserInfo);
	}
	
	/**
	 * Load the project associated to the project ID
	 * @param projectId
	 * @param callback
	 * @return
	 * @throws RemoteException
	 * @throws MXException
	 */
	MboRemote getProjectForId(String projectId, IProjectManagerCallback callback) throws RemoteException, MXException{
		MboSetRemote projectSet = getMXServer().getMboSet("SKDPROJECT", callback.getUserInfo());
		// Exact matching keeps the query from treating the id as a pattern, so only the project
		// with this id is returned.
		projectSet.setQbeExactMatch(true);
		projectSet.setQbe("SKDPROJECTID", projectId );
		// Takes the first matching record, or null when none matches.
		MboRemote project = projectSet.getMbo(0);
		if ( project==null ) return null;
		return project;
	}
	
	/**
	 * The server is reached through this method in several places, while others call
	 * MXServer.getMXServer directly.
	 */
	MXServer getMXServer() throws RemoteException {
		return MXServer.getMXServer();
	}
	
    
}
