/*
 * Serves a resource-hours grid for a scheduling screen. Each @MXEvent handler answers one client
 * request by reading or changing the GWASchedule from getSchedule and returning TreeGrid JSON.
 * Loading starts in getLayoutUI; getProjectData then loads or reuses per-week data, and
 * processResoures turns the schedule's resources into parent rows, child rows and seven day cells.
 * Week navigation copies WEEK<n>_ prefixed resource properties into the plain per-day properties
 * that row building reads. Modified-availability saves and deletes, and "unassign all" for one
 * resource on one day, write to the database and then recompute that resource's week figures.
 * Reason codes and craft skill ranks loaded in createUIOptions stay in fields that getOptions and
 * the reason-code toolbar read later.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.amcrew.app.AMCrewRemote;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEvent;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEventParam;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.Selection;
import com.ibm.tivoli.maximo.miniapps.scheduler.TMenu;
import com.ibm.tivoli.maximo.miniapps.scheduler.TMenuItem;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.BaseResourceView;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.DynamicTooltip;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataRow;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGIBMJsonWriter;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGJsonWriter;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.miniapps.treegrid.UIBuilder;
import com.ibm.tivoli.maximo.skd.app.SKDProject;
import com.ibm.tivoli.maximo.skd.beans.GWAProjectAppBean;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Activity;
import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Resource;
import com.ibm.tivoli.maximo.skd.gworkassign.model.ResourceBuilder;
import com.ibm.tivoli.maximo.skd.model.Column;
import com.ibm.tivoli.maximo.skd.model.GanttConfig;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.model.IMXResourcePropertyInfo;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.skd.model.SKDActionInfo;
import com.ibm.tivoli.maximo.skd.model.SKDUIInfo;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.skd.util.PerfTimer;
import com.ibm.tivoli.maximo.util.mbo.IterableMboSet;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import psdi.app.common.DateUtility;
import psdi.app.labor.LaborRemote;
import psdi.mbo.DBShortcut;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.webclient.system.session.WebClientSession;

public class GWAResourceHoursView extends BaseResourceView implements IProjectManagerCallback {

	/**
	 * Set once in the constructor and left null if the lookup fails; getScheduleFuture and
	 * unassignAll call it directly.
	 */
	SKDAppService scheduler;
	/**
	 * Maps each RSNCODE synonym value to its maxvalue. createUIOptions fills it, and
	 * addModAvailReasonCode iterates it to build the reason-code dropdown, so the dropdown only
	 * lists codes loaded before it is built.
	 */
	Map<String,String> reasonCodes = new HashMap<String,String>();
	/**
	 * Carries the same value-to-maxvalue pairs to the client through getOptions, so it stays empty
	 * until createUIOptions has run.
	 */
	JSONObject reasonCodesJson = new JSONObject();
	/**
	 * Gets an entry only for reason codes that have a non-empty skd.modavail.color.<code> server
	 * property; other codes fall back to the client's default colors.
	 */
	JSONObject reasonCodesColorJson = new JSONObject();
	/**
	 * Keys are "<craft>-<skilllevel>", for example craft ELEC at level A gives "ELEC-A"; a null
	 * skill level gives "ELEC-". Values are the ranks from CRAFTSKILL.
	 */
	JSONObject craftSkillRank = new JSONObject();
	/**
	 * Stays true until the first getProjectData call finishes. While true, week data is always
	 * loaded; after that it is loaded only when resources are empty or the selected week is not
	 * computed yet.
	 */
	boolean initialRender = true;
	/**
	 * Raw comma-separated selection from the work view, stored by workviewSelected and passed
	 * unchanged as the selection for ASSIGNLAB and CRWASSIGNA menu items.
	 */
	String selectedActivities;
	
	/**
	 * Parent day cells keyed by "<parentID>_DAY<i>". It is cleared and refilled on each
	 * processResoures call, and getTooltip uses membership in it to tell parent cells from
	 * resource cells.
	 */
	Map<String,DataRow>parentCells = new HashMap<String,DataRow>();
	/**
	 * For each parent resource id, the distinct SHIFTINFO objects of its children across the seven
	 * days. processLaborCrewRows adds to it and getTooltip reads it.
	 */
	Map<String,Set<JSONObject>> parentShifts = new HashMap<String,Set<JSONObject>>();
	
	public GWAResourceHoursView() {
	    try {
	    	// The service is looked up by the name "SCHEDULER" and cast to SKDAppService; a
	    	// service of another type lands in the catch below.
	    	scheduler = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
	    } catch (Throwable t) {
	        // The failure is only logged, so the view is still built, and later calls through
	        // scheduler fail.
	        Log.error("Unable to load SCHEDULER service", t);
	    }
	}
	
	/**
	 * Adds reason codes, their colors, craft skill ranks, allocation settings and default work and
	 * non-work colors to the base options sent to the client. If the project mbo cannot be read,
	 * the options gathered so far are still returned.
	 */
	@Override
	public Map<String,?> getOptions()	{
		getSerializationHelper();
		Map<String,Object> options=(Map<String,Object>)super.getOptions();
		MboRemote skdProject;
		try {
			skdProject = this.app.getAppBean().getMbo();
			// The same ENABLEMODAVAIL sig option decides in createUIOptions whether the
			// reason-code and duration toolbar items are added, so the client flag and the toolbar
			// stay in step.
			options.put("enableModAvail",skdProject.sigopGranted("ENABLEMODAVAIL"));
			options.put("reasonCodes", reasonCodesJson);
			options.put("reasonCodeColors", reasonCodesColorJson);
			// Defaults to true. Only "0" or "false" in any case turns it off, so "FALSE" gives
			// false, while "no", an empty value or a missing property all keep true.
			boolean clearReasonCode = true;
			String clearReasonCodeProp = MXServer.getMXServer().getProperty("skd.gww.clearReasonCode");
			if( clearReasonCodeProp != null && clearReasonCodeProp.length() > 0 ) {
			    if( clearReasonCodeProp.equals("0") || clearReasonCodeProp.equalsIgnoreCase("false") ) clearReasonCode = false;
			}
			options.put("clearReasonCode", clearReasonCode);
			options.put("selectedDay", 0);
			// Both properties pass through as raw strings, null when not set; the client parses
			// them.
			String allocationThresholds = MXServer.getMXServer().getProperty("skd.gww.allocation.thresholds");
			String allocationColors = MXServer.getMXServer().getProperty("skd.gww.allocation.colors");
			options.put("allocationThresholds", allocationThresholds);
			options.put("allocationColors", allocationColors);
			options.put("defaultWorkColor", "#FFA500");
			options.put("defaultNonWorkColor", "#B4CDD6");
			options.put("craftSkillRank", craftSkillRank);
		} catch (RemoteException | MXException e) {
			// The exception is printed and not rethrown, so the caller gets the map with only the
			// entries put before the failure.
			e.printStackTrace();
		}
		
		return options;
	}
		
	/**
	 * Loads the UI info and hands the schedule future, not the loaded schedule, to the UI helper,
	 * so the layout can be built while the schedule may still be loading.
	 */
	@MXEvent(value="async_load_project_ui", produces="text/json")
	public JSONObject getLayoutUI(WebClientSession sess,@MXEventParam("appname")String appName,@MXEventParam("projectid")String projectId) throws Exception {
        SKDUIInfo skdUIInfo = loadSKDUIInfo();
        Future<? extends IMXGanttModel> modelFuture = getScheduleFuture();
		UIBuilder ui = (UIBuilder)GWAResourceHoursViewUIHelper.getLayoutUI(sess,this,getUIOptions(),skdUIInfo,modelFuture);
		return ui;
	}

	/**
	 * Builds the grid rows: makes sure week data exists for the week to show, applies a pending
	 * refresh for the app bean's current week, then lets processResoures add resource rows under
	 * ROOT.
	 */
	@MXEvent(value="async_load_project_data", produces="text/json")
	public JSONObject getProjectData(WebClientSession sess) throws Exception {
		//
		// ============== Get the rows =====================
		//
		DataBuilder data=new DataBuilder();
		// Every parent and top-level resource row is added under this ROOT row, and it is the only
		// row returned when no resource manager exists.
		DataRow row=data.addRow(); row.setValue("id","ROOT");
		GWASchedule schedule = getSchedule();
		
		// The week utility is created lazily here, because the load and week-index calls below
		// read it.
		if( schedule.getWeekUtility() == null ) {
			schedule.initWeekUtility();
		}
		
		if( schedule.getResourceManager() == null ) {
			Log.warn("Missing Resource Manager on Schedule.  Can't get resource data.");
			// Returns only the ROOT row; no week data is loaded and initialRender stays true, so
			// the next call tries a full load again.
			return data;
		} else {
			long startTime = System.currentTimeMillis();
			// The first render always loads week data. Later renders act only when a week has been
			// selected, and they reload only if resources are empty or that week is not marked
			// loaded.
			if( initialRender ) {
				schedule.loadWeekData();				
			} else if( schedule.getSelectedFirstDayWeek() != null ) {
				// Resources can be empty after a reload, and a week turned to or changed may not be
				// computed yet, in which case the week data must be loaded again before _gotoWeek
				// copies properties.
				if( schedule.getResources().isEmpty() || !schedule.getWeekUtility().isLoaded(schedule.getWeekUtility().getWeekIndex(schedule.getSelectedFirstDayWeek())) ) {
					schedule.loadWeekData();
				}
				// Copies the selected week's WEEK<n>_ properties into the unprefixed per-day
				// properties that processLaborCrewRows reads; without it the rows would show the
				// previously copied week.
				_gotoWeek(schedule.getSelectedFirstDayWeek(),schedule);
			}
			
			Log.info("getProjectData() - loadWeekData(): {}",
					(System.currentTimeMillis() - startTime));
		}
		
		GWAProjectAppBean appBean = ((GWAProjectAppBean)this.app.getAppBean());
		// The refresh path computes data for the app bean's current week date only when that week
		// is not yet marked loaded, and it always clears the date afterwards.
		if( appBean.isRefresh() ) {
			
			ResourceBuilder resourceBuilder = new ResourceBuilder(MXServer.getMXServer(),schedule.getWeekUtility(),schedule.getResourceUtility(),true);
			
			Date weekDate = appBean.getCurrentWeekDate();
			int week = schedule.getWeekUtility().getWeekIndex(weekDate);
			if( !schedule.getWeekUtility().isLoaded(week) && weekDate != null ) {
				
				long start = System.currentTimeMillis();
				
				// Each resource is dispatched on _OBJECTNAME: LABOR and AMCREW resources get their
				// own next-week calculations, and any other object name goes to
				// calculateUnassignWeekData.
				for( int i = 0; i < schedule.getResources().size(); i++ ) {
					Resource resource = (Resource) schedule.getResources().get(i);
					if( resource.getString("_OBJECTNAME").equals("LABOR") ) {
						resourceBuilder.calculateNextLaborWeeks(resource,schedule, weekDate, week);
					} else if( resource.getString("_OBJECTNAME").equals("AMCREW") ) {
						resourceBuilder.calculateNextCrewWeeks(resource,schedule, weekDate, week);	
					} else {
						schedule.getResourceUtility().calculateUnassignWeekData(schedule,resource,weekDate,schedule.getWeekUtility(),week);
					}
				}
				
				Log.info("Calculating Refresh Week Data: "+week+" - Time: "+(System.currentTimeMillis() - start));
				
				// Marking the week loaded makes later refreshes or week changes for the same index
				// skip this loop.
				schedule.getWeekUtility().markAsLoaded(week);
			}
			
			appBean.clearCurrentWeekDate();
		}
		
		// Cleared before the rows are built, so later calls take the selected-week path even if
		// row building fails.
		initialRender = false;
		
		try {
			// Errors while building rows are printed and not rethrown, so the client gets whatever
			// rows were added before the failure.
			processResoures(row,schedule);
		} catch (IOException | MXException e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Builds the right-click menu for the grid. The id list is split on commas with any
	 * surrounding whitespace, so "A, B" gives ["A","B"].
	 */
	@MXEvent(value="async_get_table_context_menu",produces="text/json")
	public TMenu async_get_table_context_menu(WebClientSession sess,@MXEventParam("projectid") String projectId,
			@MXEventParam("id") String id,@MXEventParam("col") String column,@MXEventParam("value") String value,
			@MXEventParam("selection") JSONObject selection,@MXEventParam("selecteddate") long selecteddate) throws Exception {
		TMenu menu=new TMenu();
		PerfTimer timer=PerfTimer.create("Resource View: async_get_table_context_menu("+projectId+","+id+","+column+","+value+")");
		Selection selected = new Selection(selection); 
		// The user info comes from the web session, not from getUserInfo, and the clicked column
		// name chooses both the property info and the menu frame in getContextMenuFor.
		getContextMenuFor(menu,sess.getUserInfo(),projectId,column,value,id.split("\\s*,\\s*"),selected,selecteddate);
		timer.logDelta("Done");
		return menu;
	}
	
	/**
	 * Parent day cells use the aggregated tooltip with the shifts collected for that parent. Any
	 * other id is treated as a resource id and gets a per-date tooltip, with the TreeGrid date
	 * first converted to a Maximo date.
	 */
	@MXEvent("async_get_tooltip")
	public DynamicTooltip getTooltip(
			WebClientSession sess,
			@MXEventParam("projectid")String projectid,
			@MXEventParam("col")String col,
			@MXEventParam("id")String id,
			@MXEventParam("date")long date
	) throws MXException, RemoteException, InterruptedException, ExecutionException {
		try {
						
			DataRow parentCell = parentCells.get(id);
			if( parentCell != null ){
				// The _PARENTID stored on the cell is the parent resource id, the same key
				// processLaborCrewRows uses for parentShifts.
				String parentResourceID = (String)parentCell.get("_PARENTID");
				Set<JSONObject> shifts = parentShifts.get(parentResourceID);
				return GWAResourceHoursViewUIHelper.getParentTooltip(this, getSchedule(), parentCell, shifts);
			}
			
			 Date selectedDate = TreeGridUtil.toMaximoDate(date);
			
			return GWAResourceHoursViewUIHelper.getTooltip(this,getSchedule(), id,selectedDate);
		} catch (IOException e) { 
			// Only IOException is caught here; the declared MX and concurrency exceptions still
			// reach the caller.
			Log.error("Failed to create Tooltip",e);
			return null;
		}
	}
	
	/**
	 * Stores the work-view selection for later context menus and returns a clone of the read-only
	 * OK reply, leaving the static instance unchanged.
	 */
	@MXEvent(value="async_workview_selected", produces="text/json")
	public JSONObject workviewSelected(WebClientSession sess,@MXEventParam("selection") String selection) throws Exception {
		
		ReplyBuilder reply=(ReplyBuilder)ReplyBuilder.OK_INSTANCE_READONLY.clone();
		
		selectedActivities = selection;
				
		return reply;
	}
	
	/**
	 * Saves a modified-availability reason code for each selected labor or crew. FULLWEEK writes
	 * all seven days of the week containing the given date; any other duration type writes only
	 * that date.
	 */
	@MXEvent(value="async_save_modavail_rsncode", produces="text/json")
	public JSONObject saveModAvailReasonCode(WebClientSession sess,
				@MXEventParam("projectid") String projectId,
				@MXEventParam("selection") String selection,
				@MXEventParam("objectName") String objectName,
				@MXEventParam("date") long date,
				@MXEventParam("reasonCode") String reasonCode,
				@MXEventParam("durationType") String durationType) throws Exception {

		// The reply asks the client to reload the model, which shows the recomputed week figures.
		ReplyBuilder reply=ReplyBuilder.OK_RELOAD_MODEL_INSTANCE_READONLY;
		
		MboSetRemote mboSet = MXServer.getMXServer().getMboSet(objectName, getUserInfo());
		
		// The TreeGrid date is converted in the view's time zone, so the day saved matches the day
		// the user clicked.
		Date workDate = GanttUtil.fromTreeGridDate(date, getTimeZone());
		
		if( durationType.equals("FULLWEEK") ) {
			Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
	        // The internal value is used only for the NON-WORK test below; the external reasonCode
	        // is what gets stored.
	        String internalReasonCode = translate.toInternalString("RSNCODE",reasonCode);
			
			workDate = DateUtility.getFirstDayWeek(workDate);
			Date endWeek = DateUtility.getLastDayWeek(workDate);

			Set<Date> holidays = new HashSet<Date>();
			
			// For NON-WORK codes, days that have a NONWORKTIME row lying entirely within the week
			// are skipped. The match uses Date equality with STARTDATE, so a day is skipped only
			// when the loop date equals that start exactly, time of day included.
			if( internalReasonCode.equals("NON-WORK") ) {
				MboSetRemote nonWorkTimeSet = MXServer.getMXServer().getMboSet("NONWORKTIME",getUserInfo());
				SqlFormat sqf = new SqlFormat("STARTDATE >= :1 AND ENDDATE <= :2");
				sqf.setDate(1, workDate);
				sqf.setDate(2, endWeek);
				nonWorkTimeSet.setWhere(sqf.format());
				IterableMboSet itNonWorkSet = new IterableMboSet(nonWorkTimeSet);
				for( MboRemote nonWorktTime : itNonWorkSet ) {
					holidays.add(nonWorktTime.getDate("STARTDATE"));
				}
			}
						
			// Seven passes starting from the first day of the week, so a date on a Wednesday still
			// writes from the week's first day through its last.
			for( int i = 0; i < 7; i++ ) {
				if( !holidays.contains(workDate) ) {
					saveResourceModAvail(selection,objectName,reasonCode,mboSet,workDate,true);
				}
				workDate = DateUtility.addDays(workDate, 1);
			}
			
		} else {
			saveResourceModAvail(selection,objectName,reasonCode,mboSet,workDate,false);
		}
		
		reply.IO().put("Reload", 1);
		
		return ReplyBuilder.OK_RELOAD_MODEL_INSTANCE_READONLY;
	}
	
	/**
	 * For each id in the comma list, finds the labor or crew, reuses the MODAVAIL row for that
	 * date or adds one, fills its times and hours from the WORKPERIOD of the resource's calendar,
	 * shift and org for that date, saves, and then recomputes the resource's week figures.
	 */
	private void saveResourceModAvail(String selection,String objectName,String reasonCode,MboSetRemote mboSet, Date workDate, boolean isWeek) throws MXException, RemoteException {
		// The week index comes from workDate, so a FULLWEEK save recomputes the week that holds
		// each saved day.
		int week = getSchedule().getWeekUtility().getWeekIndex(workDate);
		
		// The ids are split on bare commas with no trimming, so they must arrive without spaces.
		String[] objectIDs = selection.split(",");
			for( String objectID : objectIDs ) {
				// The test ignores case, and any other object name is handled as a crew through
				// AMCREWID.
				if( objectName.equalsIgnoreCase("LABOR") ) {
					mboSet.setQbe("LABORID", objectID);
					mboSet.reset();
					LaborRemote labor = (LaborRemote) mboSet.getMbo(0);
					// PERSONCAL supplies the calendar, shift and org used below to find the work
					// period for the day.
					MboRemote personCal = labor.getMboSet("PERSONCAL").getMbo(0);
					MboRemote person = labor.getMboSet("PERSON").getMbo(0);
					MboSetRemote modAvailSet = person.getMboSet("MODAVAIL");
					SqlFormat sqf = new SqlFormat("PERSONID = :1 AND WORKDATE = :2");
					sqf.setObject(1, "UPPER", labor.getString("PERSONID"));
					sqf.setDate(2, workDate);
					modAvailSet.setWhere(sqf.format());
					modAvailSet.reset();
					// An existing MODAVAIL row for this person and date is updated in place, so
					// saving twice on the same day changes one row rather than adding two.
					MboRemote modAvail = modAvailSet.getMbo(0);
					if( modAvail == null ) {
						modAvail = modAvailSet.add();
					}
					
					MboSetRemote workPeriodSet = MXServer.getMXServer().getMboSet("WORKPERIOD",getUserInfo());
					sqf = new SqlFormat("CALNUM = :1 AND SHIFTNUM = :2 AND ORGID = :3 AND WORKDATE = :4");
					sqf.setObject(1, "UPPER", personCal.getString("CALNUM"));
					sqf.setObject(2, "UPPER", personCal.getString("SHIFTNUM"));
					sqf.setObject(3, "UPPER", personCal.getString("ORGID"));
					sqf.setDate(4, workDate);
					workPeriodSet.setWhere(sqf.format());
					
					MboRemote workPeriod = workPeriodSet.getMbo(0);
					
					// With no work period on this day, no values are set and nothing is saved, so
					// non-working days get no modified availability.
					if( workPeriod != null ) {
						
						modAvail.setValue("PERSONID", labor.getString("PERSONID"));
						modAvail.setValue("REASONCODE", reasonCode);
						modAvail.setValue("WORKDATE", workDate);
						modAvail.setValue("STARTTIME", workPeriod.getDate("STARTTIME"));
						modAvail.setValue("ENDTIME", workPeriod.getDate("ENDTIME"));
						modAvail.setValue("WORKHOURS", workPeriod.getDouble("WORKHOURS"));
						
						modAvailSet.save();
			
						// The resource id is built the same way the schedule keys its resources,
						// so the lookup finds the cached row whose figures are then recalculated.
						String resourceID = GanttUtil.buildResourceID(labor.getString("LABORCODE"), labor.getString("ORGID"));
						Resource resource = (Resource)getSchedule().getResourceForId(resourceID);
						getSchedule().getResourceUtility().calculateLaborWeekData(getSchedule(), resource, getSchedule().getSelectedFirstDayWeek(), labor,getSchedule().getWeekUtility(),week);
					}
				} else {
					// Crews are found by AMCREWID, and their MODAVAIL rows are matched on crew
					// code and org rather than on a person.
					mboSet.setQbe("AMCREWID", objectID);
					mboSet.reset();
					AMCrewRemote amcrew = (AMCrewRemote) mboSet.getMbo(0);
					MboSetRemote modAvailSet = amcrew.getMboSet("MODAVAIL");
					SqlFormat sqf = new SqlFormat("AMCREW = :1 AND ORGID =:2 AND WORKDATE = :3");
					sqf.setObject(1, "UPPER", amcrew.getString("AMCREW"));
					sqf.setObject(2, "UPPER", amcrew.getString("ORGID"));
					sqf.setDate(3, workDate);
					modAvailSet.setWhere(sqf.format());
					modAvailSet.reset();
					MboRemote modAvail = modAvailSet.getMbo(0);
					if( modAvail == null ) {
						modAvail = modAvailSet.add();
					}
					
					MboSetRemote workPeriodSet = MXServer.getMXServer().getMboSet("WORKPERIOD",getUserInfo());
					sqf = new SqlFormat("CALNUM = :1 AND SHIFTNUM = :2 AND ORGID = :3 AND WORKDATE = :4");
					sqf.setObject(1, "UPPER", amcrew.getString("CALNUM"));
					sqf.setObject(2, "UPPER", amcrew.getString("SHIFTNUM"));
					sqf.setObject(3, "UPPER", amcrew.getString("ORGID"));
					sqf.setDate(4, workDate);
					workPeriodSet.setWhere(sqf.format());
					
					MboRemote workPeriod = workPeriodSet.getMbo(0);
					
					// The crew branch follows the labor rules: no work period means nothing is
					// written and no recalculation happens.
					if( workPeriod != null ) {
						modAvail.setValue("AMCREW", amcrew.getString("AMCREW"));
						modAvail.setValue("ORGID", amcrew.getString("ORGID"));
						modAvail.setValue("REASONCODE", reasonCode);
						modAvail.setValue("WORKDATE", workDate);
						modAvail.setValue("STARTTIME", workPeriod.getDate("STARTTIME"));
						modAvail.setValue("ENDTIME", workPeriod.getDate("ENDTIME"));
						modAvail.setValue("WORKHOURS", workPeriod.getDouble("WORKHOURS"));
				
						modAvailSet.save();
						
						String resourceID = GanttUtil.buildResourceID(amcrew.getString("AMCREW"), amcrew.getString("ORGID"));
						Resource resource = (Resource)getSchedule().getResourceForId(resourceID);
						getSchedule().getResourceUtility().calculateCrewWeekData(getSchedule(), resource, getSchedule().getSelectedFirstDayWeek(), amcrew,getSchedule().getWeekUtility(),week);					
					}
				}
		}
	}
	
	/**
	 * Removes modified availability for the selected resources. FULLWEEK walks seven days from the
	 * schedule's selected first day of the week, not from the week of the given date as a save
	 * does.
	 */
	@MXEvent(value="async_delete_modavail_rsncode", produces="text/json")
	public JSONObject deleteModAvailReasonCode(WebClientSession sess,
				@MXEventParam("projectid") String projectId,
				@MXEventParam("selection") String selection,
				@MXEventParam("objectName") String objectName,
				@MXEventParam("date") long date,
				@MXEventParam("durationType") String durationType) throws Exception {
		// The reply is a clone, so the Result and Reload entries added during deletion stay on
		// this reply only.
		ReplyBuilder reply=(ReplyBuilder)ReplyBuilder.OK_INSTANCE_READONLY.clone();
		
		Date workDate = GanttUtil.fromTreeGridDate(date, getTimeZone());
		MboSetRemote mboSet = MXServer.getMXServer().getMboSet(objectName, getUserInfo());
		
		if( durationType.equals("FULLWEEK") ) {
			workDate = getSchedule().getSelectedFirstDayWeek();
			for( int i = 0; i < 7; i++ ) {
				deleteResourceModAvail(selection,objectName,reply,workDate,mboSet);
				workDate = DateUtility.addDays(workDate, 1);
			}
		} else {
			deleteResourceModAvail(selection,objectName,reply,workDate,mboSet);
		}
		
		
		return reply;
	}
	
	/**
	 * Deletes every MODAVAIL row for each resource on the date. Only when at least one row existed
	 * does it save, recompute the week figures and mark the reply with Result and Reload; with no
	 * rows, the reply stays a plain OK.
	 */
	private void deleteResourceModAvail(String selection,String objectName, ReplyBuilder reply, Date workDate, MboSetRemote mboSet) throws MXException,
	RemoteException {
		// The week index comes from workDate and is passed to the recalculation, while the base
		// date passed is the selected first day of the week.
		int week = getSchedule().getWeekUtility().getWeekIndex(workDate);
		
		String[] objectIDs = selection.split(",");
			for( String objectID : objectIDs ) {
				if( objectName.equalsIgnoreCase("LABOR") ) {
					mboSet.setQbe("LABORID", objectID);
					mboSet.reset();
					LaborRemote labor = (LaborRemote) mboSet.getMbo(0);
					MboRemote person = labor.getMboSet("PERSON").getMbo(0);
					MboSetRemote modAvailSet = person.getMboSet("MODAVAIL");
					SqlFormat sqf = new SqlFormat("PERSONID = :1 AND WORKDATE = :2");
					sqf.setObject(1, "UPPER", labor.getString("PERSONID"));
					sqf.setDate(2, workDate);
					modAvailSet.setWhere(sqf.format());
					modAvailSet.reset();
					
					// Checking count first avoids a save and a recalculation for days that had no
					// modified availability.
					if( modAvailSet.count() > 0 ) {
						modAvailSet.deleteAll();
						modAvailSet.save();
						
						String resourceID = GanttUtil.buildResourceID(labor.getString("LABORCODE"), labor.getString("ORGID"));
						Resource resource = (Resource)getSchedule().getResourceForId(resourceID);
						getSchedule().getResourceUtility().calculateLaborWeekData(getSchedule(), resource, getSchedule().getSelectedFirstDayWeek(), labor,getSchedule().getWeekUtility(),week);					
						reply.IO().put("Result", 1000);
						reply.IO().put("Reload",1);
					}
				} else {
					mboSet.setQbe("AMCREWID", objectID);
					mboSet.reset();
					AMCrewRemote amcrew = (AMCrewRemote) mboSet.getMbo(0);
					MboSetRemote modAvailSet = amcrew.getMboSet("MODAVAIL");
					SqlFormat sqf = new SqlFormat("AMCREW = :1 AND ORGID =:2 AND WORKDATE = :3");
					sqf.setObject(1, "UPPER", amcrew.getString("AMCREW"));
					sqf.setObject(2, "UPPER", amcrew.getString("ORGID"));
					sqf.setDate(3, workDate);
					modAvailSet.setWhere(sqf.format());
					modAvailSet.reset();
					if( modAvailSet.count() > 0 ) {
						modAvailSet.deleteAll();
						modAvailSet.save();
						
						String resourceID = GanttUtil.buildResourceID(amcrew.getString("AMCREW"), amcrew.getString("ORGID"));
						Resource resource = (Resource)getSchedule().getResourceForId(resourceID);
						getSchedule().getResourceUtility().calculateCrewWeekData(getSchedule(), resource, getSchedule().getSelectedFirstDayWeek(), amcrew,getSchedule().getWeekUtility(),week);					
						
						reply.IO().put("Result", 1000);
						reply.IO().put("Reload",1);
					}
				}
		}
	}
	
	/**
	 * Clears the labor or crew from every project assignment on one day for the resource given by
	 * id. It then refreshes those activities and sends them back as WAITASGN changes, and either
	 * recomputes availability or merges split parent assignments.
	 */
	@MXEvent(value="async_unassign_all", produces="text/json")
	@SuppressWarnings("unchecked")
	public JSONObject unassignAll(
			WebClientSession sess,
			@MXEventParam("projectid") String projectId,
			@MXEventParam("id") String id,
			@MXEventParam("date") long date) throws Exception {
		
		ReplyBuilder reply=new ReplyBuilder();
		
		GWASchedule schedule = getSchedule();
		
		MboSetRemote assignMboSet = MXServer.getMXServer().getMboSet("ASSIGNMENT", getUserInfo());

		Date workDate = GanttUtil.fromTreeGridDate(date, getTimeZone());
		// The time is cut off, so the date binds as a bare day for comparison with workdate.
		workDate = DateUtility.getDate(workDate);
		
		
		String columnName = null;
		Resource resource  = (Resource)schedule.getResourceForId(id);
		boolean isLabor = false; 
		// The resource's _OBJECTNAME picks both the column in the query and the field cleared on
		// each assignment; anything other than LABOR is treated as a crew.
		if( resource.getString("_OBJECTNAME").equals("LABOR") ) {
			columnName = "laborcode = :2";
			isLabor = true;
		} else {
			columnName = "amcrew = :2";
		}
		
		StringBuilder query = new StringBuilder();
		// The query becomes, for example on Oracle, "(workdate = :1 or (workdate is null and
		// trunc(scheduledate) = :1)) and laborcode = :2". Assignments without a workdate are
		// matched on the day part of scheduledate; SQL Server uses a date cast for that.
		query.append("(workdate = :1 or (workdate is null and ");
		int dbType = MXServer.getMXServer().getDBPlatform();
	   	 if (dbType == DBManager.DBSQLSERVER) {
	   		query.append("cast(scheduledate as date) = :1");
	   	 } else {
	   		query.append("trunc(scheduledate) = :1");
	   	 }
	   	query.append(")) and ");
		query.append(columnName);
		
		SqlFormat sqf = new SqlFormat(query.toString());
		sqf.setDate(1, workDate);
		// The resource's CRAFT property is bound as the labor code or crew code, in upper case.
		sqf.setObject(2, "UPPER", resource.getString("CRAFT"));
		
		SKDProject project = (SKDProject)this.app.getAppBean().getMbo();
		String where = scheduler.getPopulateDataObjectsWhere(project);
		// The subquery limits the change to assignments in the project's own work list, using the
		// where clause the scheduler builds for populating the project.
		String wlwhere = "assignmentid in (select assignmentid from wmassignment where "+where+")";
		assignMboSet.setWhere(sqf.format()+" and "+wlwhere);
		assignMboSet.reset();
		
		Set<IMXActivity> toBeMerged = new HashSet<IMXActivity>();
		List<IMXActivity> selectedActivities = new ArrayList<IMXActivity>();
		
		IterableMboSet itMboSet = new IterableMboSet(assignMboSet);
		for( MboRemote assign : itMboSet ) {
			// NOACCESSCHECK lets the field be cleared even when the field's access rules would
			// block a normal edit.
			if( isLabor ) assign.setValueNull("LABORCODE", MboConstants.NOACCESSCHECK);
			else assign.setValueNull("AMCREW", MboConstants.NOACCESSCHECK);
			
			// The assignment's id is mapped to the schedule's activity id; assignments the
			// schedule does not hold are still cleared but are not sent back.
			String selectedActivityID = GWAGanttUtil.buildGWAAssignmentID(null,assign);
			selectedActivityID = GanttUtil.getID(selectedActivityID);
			Activity selectedActivity = schedule.getActivityForId(selectedActivityID);
			
			if( selectedActivity != null ) {
				selectedActivities.add(selectedActivity);
				
				// Merge candidates are parent assignments with no parent id of their own (null or
				// 0), and the parents of child assignments whose parent id is above 0, when the
				// schedule holds that parent.
				if( selectedActivity.isParentAssign()  && (selectedActivity.getParentAssignmentId() == null || selectedActivity.getParentAssignmentId() == 0)) {
					toBeMerged.add(selectedActivity);
				}
				
				if( (selectedActivity.getParentAssignmentId() != null && selectedActivity.getParentAssignmentId() > 0)  ) {
					String woNum = selectedActivity.getString("_WONUM");
					String siteID = selectedActivity.getString("SITEID");
					String orgID = selectedActivity.getString("ORGID");
					String parentID = GWAGanttUtil.buildGWAAssignmentID(woNum,siteID,orgID,selectedActivity.getParentAssignmentId());
					parentID = GanttUtil.getID(parentID);
					Activity parent = schedule.getActivityForId(parentID);
					if( parent != null ) toBeMerged.add(parent);
				}
			}
			
		}
		
		// Saved before the refresh, so refreshSelectedActivities reads the cleared labor or crew
		// values from the database.
		assignMboSet.save();
		
		List<IMXActivity> updatedActivities = scheduler.refreshSelectedActivities(schedule,getUserInfo(),this.app.getAppBean().getMbo(), selectedActivities,true);
	
		
		// Only the columns of max types 3 and 4 are picked; setDateColumns then formats those
		// values in the user's time zone.
		List<Column> dateCols = schedule.getTableConfig().getColumnsForMaxType(new int[]{3,4});
		
		for( IMXActivity updatedActivity : updatedActivities ) {
			
			String assignedResource = null;
			// If both properties are set, the craft overrides the crew type, because it is
			// assigned second.
			if( updatedActivity.getProperty("_ASSIGNMENTCREWTYPE") != null ) assignedResource = (String)updatedActivity.getProperty("_ASSIGNMENTCREWTYPE");
			if( updatedActivity.getProperty("_ASSIGNMENTCRAFT") != null  ) assignedResource = (String)updatedActivity.getProperty("_ASSIGNMENTCRAFT");
			
			if( resource != null ) {
				updatedActivity.setProperty("_Resources", assignedResource);
				GWAGanttUtil.setResources(schedule, (Activity)updatedActivity);
			}
			
			JSONObject row = reply.addChange(updatedActivity.getID(),(JSONObject)updatedActivity);
			
			row.put(	"Changed",1);
			// Both the shown and the internal status are set to WAITASGN, so the row reads as
			// unassigned in the grid straight away.
			row.put("STATUS", "WAITASGN");
			row.put("_INTERNALSTATUS", "WAITASGN");
			Object duration = updatedActivity.getProperty("MXDURATION");
			String formattedDuration = null;
			// A Double duration is turned into a duration string; any other value is cast to
			// String, which throws ClassCastException for other types.
			if( duration instanceof Double ) {
				formattedDuration = MXFormat.doubleToDuration((Double)duration);
			} else {
				formattedDuration = (String)duration;
			}
			row.put("MXDURATION", formattedDuration);
			
			GWAGanttUtil.setDateColumns(dateCols, row, this.helper.getUserTimeZone());
		
			// The refreshed activity replaces the cached one under the same id, so later tooltips
			// and menus see the cleared assignment.
			schedule.addActivity(updatedActivity.getID(), (Activity)updatedActivity);
		}
		
		MboSetRemote resourceMboSet = null ; 
		
		/** Update AVAIL **/
		if( toBeMerged.isEmpty() ) {
			if( isLabor ) {
				resourceMboSet = MXServer.getMXServer().getMboSet("LABOR",getUserInfo());
				// The labor row is looked up by the resource's CRAFT value and the schedule's org,
				// the same code that was cleared from the assignments.
				sqf = new SqlFormat("laborcode = :1 and orgid = :2");
				sqf.setObject(1, "UPPER", resource.getString("CRAFT"));
				sqf.setObject(2, "UPPER", schedule.getOrgId());
				resourceMboSet.setWhere(sqf.format());
				resourceMboSet.reset();
				LaborRemote labor = (LaborRemote) resourceMboSet.getMbo(0);
				int week = schedule.getWeekUtility().getWeekIndex(workDate);
				getSchedule().getResourceUtility().calculateLaborWeekData(schedule, resource, schedule.getSelectedFirstDayWeek(), labor, schedule.getWeekUtility(), week);
							
				// Parent day cells add UNASSIGNHOURSDAY to their load, so the parent's unassigned
				// figures are recomputed along with the child's.
				String parentID = resource.getString("_PARENTID");
				Resource parentResource = (Resource)getSchedule().getResourceForId(parentID);
				getSchedule().getResourceUtility().calculateUnassignWeekData(schedule,parentResource,schedule.getSelectedFirstDayWeek(),schedule.getWeekUtility(),week);
			
			} else {
				resourceMboSet = MXServer.getMXServer().getMboSet("AMCREW",getUserInfo());
				sqf = new SqlFormat("amcrew = :1 and orgid = :2");
				sqf.setObject(1, "UPPER", resource.getString("CRAFT"));
				sqf.setObject(2, "UPPER", schedule.getOrgId());
				resourceMboSet.setWhere(sqf.format());
				resourceMboSet.reset();
				AMCrewRemote labor = (AMCrewRemote) resourceMboSet.getMbo(0);
				int week = schedule.getWeekUtility().getWeekIndex(workDate);
				getSchedule().getResourceUtility().calculateCrewWeekData(schedule, resource, schedule.getSelectedFirstDayWeek(), labor, schedule.getWeekUtility(), week);
			
				String parentID = resource.getString("_PARENTID");
				Resource parentResource = (Resource)getSchedule().getResourceForId(parentID);
				getSchedule().getResourceUtility().calculateUnassignWeekData(schedule,parentResource,schedule.getSelectedFirstDayWeek(),schedule.getWeekUtility(),week);
			
			}
		}
		
		if( toBeMerged.size() > 0 )  {
			
			MboRemote skdProject = this.app.getAppBean().getMbo();
			for( IMXActivity mergeActivity : toBeMerged ) {
				// Each merge produces its own reply, and its changes are copied one by one into
				// the reply sent to the client.
				ReplyBuilder response = GWAGanttUtil.mergeWork(schedule,(Activity)mergeActivity, skdProject, this.getUserInfo(),true);
				for( int i = 0; i < response.Changes().size(); i++ ) {
					JSONObject change =(JSONObject)response.Changes().get(i); 
					reply.addChange((String)change.get("id"), change);
				};
			}
		}
		
		return reply;
	}

	/**
	 * Adds SKDRESOURCE actions that fit the clicked resource, the selected day and the selection
	 * size, plus GOTO links when one resource is selected. Every error is swallowed, so the menu
	 * keeps whatever items were added before a failure.
	 */
	protected void addActionMenuItems(TMenu popupmenu, String[] selectedresources,GWASchedule schedule, String projectId, String colName, String colValue, Selection selected,long selecteddate,String frame) throws Exception {
		try {
			
			HashMap<String, HashMap<String, SKDActionInfo>> skdactioninfo	= schedule.getSkdActionInfo();
			// Without any SKD actions for the project, the menu stays empty and only a warning is
			// logged.
			if( skdactioninfo.isEmpty() ) {
				Log.warn("Missing SKDACTIONs for Project: {}", projectId);
				return;
			}
			
			HashMap<String, SKDActionInfo> skdresourceactions	= sortSKDAction(skdactioninfo.get("SKDRESOURCE"),frame);
		
			Resource res = null;
			// In the RG frame the clicked row is a day cell, so the resource is the current row's
			// parent; otherwise the first selected id names it.
			if (frame.equals("RG")) {
				res = (Resource)schedule.getResourceForId(selected.getCurrentRowParentId());
			}else {
				res = (Resource)schedule.getResourceForId(selectedresources[0]);
			}
			if(null==res) {
				return;
			}
			
			Date pickedDate = TreeGridUtil.fromTreeGridDate(selecteddate,getUserInfo().getTimeZone());
			// The day index of the picked date selects the loadLaborHrs<n>, EXTERNALASSIGNMENTS<n>
			// and CREWASSIGNMENT<n> values, which are the unprefixed copies for the shown week.
			int dayIndex = schedule.getWeekUtility().getDayIndex(pickedDate);
			double assignedHours = res.getDouble("loadLaborHrs"+dayIndex);
			
			boolean externalAssignments = res.getProperty("EXTERNALASSIGNMENTS"+dayIndex) != null;
			boolean crewAssignment = res.getBoolean("CREWASSIGNMENT"+dayIndex);
			
			Iterator<SKDActionInfo> actions = skdresourceactions.values().iterator();
			while (actions.hasNext()) {
				SKDActionInfo pmactionsValue = actions.next();
				if (pmactionsValue == null)  continue;
				
				// Hides "unassign all" when the day has zero assigned hours, "view assignments"
				// when the day has no external assignments, and the labor "adjust crew
				// assignments" action when the day has no crew assignment.
				if( (assignedHours == 0 && pmactionsValue.getActionName().equals("_unassignAllAction")) || 
						(!externalAssignments && pmactionsValue.getActionName().equals("_viewAssignmentsAction")) ||
						(!crewAssignment && pmactionsValue.getObjectName().equals("LABOR") && pmactionsValue.getActionName().equals("_adjustCrewAssignmentsAction")) ) continue;
				
				// A multirec of "true" is always allowed and "false" only for a single selection;
				// any other value, null included, hides the action. For example, "false" with two
				// resources selected is skipped.
				if( !"true".equals(pmactionsValue.getMultiRec()) && !("false".equals(pmactionsValue.getMultiRec()) && selectedresources.length == 1) ) continue;
					
				// A null or empty license needs no check; any other license must be present or the
				// action is left out.
				if(pmactionsValue.getLicense()!= null) {
					if(!pmactionsValue.getLicense().equalsIgnoreCase("")) {
						if (!isLicensePresent(pmactionsValue.getLicense())) {
							continue;
						}
					}
				}
				
				// Only actions whose object name matches the resource's _REFOBJECTNAME are added,
				// ignoring case.
				if (pmactionsValue.getObjectName().equalsIgnoreCase(String.valueOf(res.getProperty("_REFOBJECTNAME")))) {
					TMenuItem item = popupmenu.newItem(pmactionsValue.getTitle(), pmactionsValue.getActionName());
					
					item.Values.put("projectid",				projectId);
					item.Values.put("skdobjectname",			pmactionsValue.getSKDObjectName());
					item.Values.put("objectname",				pmactionsValue.getObjectName());
					item.Values.put("actionname",				pmactionsValue.getActionName());
					item.Values.put("multirec",					pmactionsValue.getMultiRec());
					item.Values.put("title",					pmactionsValue.getTitle());
					item.Values.put("selectedrows",				selectedresources.length+"");
					
					// One selected resource uses the action's own dialog name. Several get "LIST_"
					// in front, so "ABC" becomes "LIST_ABC", and get no dialog name at all when
					// the action has an empty one.
					if (selectedresources.length == 1) {
						item.Values.put("dialogname",			pmactionsValue.getDialogName());
					}else if(pmactionsValue.getDialogName() != null && !pmactionsValue.getDialogName().equals(""))  {
						item.Values.put("dialogname","LIST_"+	pmactionsValue.getDialogName());		
					}
					item.Values.put("uniqueid",			String.valueOf(res.getProperty("_OBJECTID")));
					String selection = "";
					String comma = "";
					// For ASSIGNLAB and CRWASSIGNA the selection is the activities chosen in the
					// work view. Otherwise it is the _OBJECTID values of the selected resources of
					// the matching object, comma-joined, such as "12,15"; ids the schedule lacks
					// are skipped.
					if( !pmactionsValue.getActionName().equalsIgnoreCase("ASSIGNLAB") && !pmactionsValue.getActionName().equalsIgnoreCase("CRWASSIGNA") ) {
						for (int i = 0; i < selectedresources.length; i++) {
							Resource res1 = (Resource)schedule.getResourceForId(selectedresources[i]);
							if (res1 != null) {
								if (pmactionsValue.getObjectName().equalsIgnoreCase(String.valueOf(res1.getProperty("_REFOBJECTNAME")))) {
									selection = selection+ comma + String.valueOf(res1.getLong("_OBJECTID"));
									comma = ",";
								}
							}
			
						}
					} else {
						selection = selectedActivities;
					}
					item.Values.put("selection",			selection);
					item.Values.put("selecteddate", selecteddate);
					
					item.Values.put("linkedapp",pmactionsValue.getActionName());
				}
				
			}
			
			// GOTO links are built from the clicked column's app link list for the resource's
			// object. Any failure here is ignored, leaving the action items already added.
			if (selectedresources.length == 1) {
				SKDUIInfo skdUIInfo = loadSKDUIInfo();
				try {
					String title = skdUIInfo.getSKDUserLocaleData().getSKDMessage("PopupmenuCaptionHYPERLINK").getMessageValue();
					
					GanttConfig ganttConfig = schedule.getGanttConfig();
					IMXResourcePropertyInfo resproptinfo = ganttConfig.getResourcePropertyInfo(colName);
					HashMap<String, String> applinklist = resproptinfo.getApplinkAppList(String.valueOf(res.getProperty("_REFOBJECTNAME")));
					String applinkobject = resproptinfo.getApplinkObject(String.valueOf(res.getProperty("_REFOBJECTNAME")));
					String attrname = resproptinfo.getAttrName(String.valueOf(res.getProperty("_REFOBJECTNAME")));
					
					for(Map.Entry<String, String> map : applinklist.entrySet()){
						
						TMenuItem item = popupmenu.newItem(title +" "+ map.getValue(), "GOTO");
						item.Values.put("title",  			title +" "+ map.getValue());
						item.Values.put("dialogname",			"GOTO");
						item.Values.put("uniqueid",		res.getProperty("_OBJECTID"));
						item.Values.put("objectname",		applinkobject);
						item.Values.put("linkedvalue",		"");
						item.Values.put("linkedattribute",		attrname);
						item.Values.put("linkedapp",	map.getKey());
						
					}
					
				} catch (Throwable t) {
					
				}
			}
			
		} catch (Throwable t) {
			
		}
	}
	
	/**
	 * Sets up grid and toolbar options under the config id "RHV_"+projectId, and loads the
	 * reason-code and craft-skill data that getOptions and the reason-code toolbar use later.
	 */
	@Override
	protected UIOptions createUIOptions(String projectId) throws IOException, MXException {
		UIOptions opts=new UIOptions(getSchedulerProperties());
		opts.mode=UIOptions.UIMode.Resources;
		opts.cfgId=CfgId("RHV_"+projectId);
		opts.syncEnabled = false;
		opts.syncId = "";
		opts.toolbarVisible=true;
		opts.resizeOptions=1;
		opts.ganttCanHide=false;
		opts.searchVisible=true;
		opts.saveState=true;
		opts.saveExpanded=true;
		opts.saveScrollLeft=false;
		opts.saveScrollTop=true;
		opts.saveSelected=true;
		opts.saveFilters=true;
		opts.tableWidth=355;

		// The grid part names come from label lookups, so their text follows the label resources.
		opts.ganttOptions.infoRowName=label("infoRow");
		opts.ganttOptions.filterName=label("Filter");
		opts.ganttOptions.toolbarName=label("toolbar");
		opts.ganttOptions.pagerName=label("pager");
		addQuickSearch(opts);
		
		opts.toolbar.addItem("Print");
		opts.toolbar.addItem("Columns");
		opts.toolbar.addItem("ExpandAll");
		opts.toolbar.addItem("CollapseAll");
		addFilterWorkorderForResource(opts);
		addShowLegendIcon(opts);
		
		// load reason codes and craft skill ranks
		DBShortcut dbShortcut = new DBShortcut();
		// Reason codes are read with raw SQL on the user's connection key rather than through an
		// mbo set.
		String sql = "select value,maxvalue from synonymdomain where domainid ='RSNCODE'";
		try {
			dbShortcut.connect(getUserInfo().getConnectionKey());
			ResultSet rs= dbShortcut.executeQuery(sql);
			while(rs.next()){
				String resValue = rs.getString(1);
				String resMaxValue = rs.getString(2);
				reasonCodes.put(resValue,resMaxValue);
				reasonCodesJson.put(resValue,resMaxValue);
				// Whitespace is removed to form the property key, so "ON LEAVE" reads
				// skd.modavail.color.ONLEAVE; addModAvailReasonCode uses the same key rule.
				String modAvailReasonCode = resValue.replaceAll("\\s+","");
				String modAvailColor = MXServer.getMXServer().getProperty("skd.modavail.color."+modAvailReasonCode);
				if( modAvailColor != null && modAvailColor.length() > 0 ) reasonCodesColorJson.put(resValue,modAvailColor);
			}
			rs.close();
			
			// Craft skill ranks are limited to the project's insert organization, bound in upper
			// case.
			SqlFormat orgSqf = new SqlFormat("orgid = :1");
			orgSqf.setObject(1, "UPPER", this.app.getAppBean().getMbo().getInsertOrganization());
			sql="select skilllevel, rank, craft from craftskill where "+orgSqf.format();
			rs= dbShortcut.executeQuery(sql);
			while(rs.next()){
				String skillLevel = rs.getString(1);
				// getInt returns 0 for a null rank, so unranked skill levels get rank 0.
				Integer rank = rs.getInt(2);
				String craft = rs.getString(3);
				if( skillLevel == null ) skillLevel = "";
				craftSkillRank.put(craft+"-"+skillLevel,rank);
			}
			rs.close();
			
			dbShortcut.close();
		} catch (SQLException | RemoteException | MXApplicationException e) {
			// SQL, remote and application errors are printed, and whatever reason codes and ranks
			// were read before the failure are kept.
			e.printStackTrace();
		}
		
		MboRemote skdProject = this.app.getAppBean().getMbo();
		// The reason-code and duration toolbar items are added only when the user holds
		// ENABLEMODAVAIL on the project.
		if( skdProject.sigopGranted("ENABLEMODAVAIL")) {
			addModAvailReasonCode(opts);
			addModAvailDurationType(opts);
		}
		
		return opts;
	}
	
	/**
	 * Builds the reason-code toolbar dropdown. Each entry is added with a leading comma, so the
	 * label string and the key string list entries in the same order and pair labels with keys by
	 * position, starting with REMOVE.
	 */
	protected void addModAvailReasonCode(UIOptions opts) throws RemoteException, MXException{
		StringBuffer enumValueBuffer = new StringBuffer();
		StringBuffer enumKeysValueBuffer = new StringBuffer();
		String removeLabel = null;
		try{
			// If the session message cannot be read, the English word "Remove" is used as the
			// label.
			removeLabel = this.getMXSession().getMessage("jsoneditor","removeText");
		} catch( MXException | RemoteException e) {
			// ignore...will use default English label
			removeLabel = "Remove";
		}
		
		Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
		
		enumValueBuffer.append(",").append(removeLabel+"</div>");
        enumKeysValueBuffer.append(",").append("REMOVE");
        
		for( String resValue : reasonCodes.keySet() ) {
			String modAvailReasonCode = resValue.replaceAll("\\s+","");
			String modAvailColor = MXServer.getMXServer().getProperty("skd.modavail.color."+modAvailReasonCode);
			String modAvailFontColor = MXServer.getMXServer().getProperty("skd.modavail.fontcolor."+modAvailReasonCode);
			// Without a configured color, a code whose internal value is WORK gets the default
			// work color and every other code gets the default non-work color, the same defaults
			// that getOptions sends.
			if( modAvailColor == null || modAvailColor.length() == 0 ) {
				String maxValue = translate.toInternalString("RSNCODE",resValue);
				if( maxValue != null && maxValue.equalsIgnoreCase("WORK") ) {
					modAvailColor = "#FFA500";
				} else {
					modAvailColor = "#B4CDD6";
				}
			}
			
			// Only non-WORK codes get a default font color; a WORK code without a configured font
			// color gets no color style at all.
			if( modAvailFontColor == null || modAvailFontColor.length() == 0 ) {
				String maxValue = translate.toInternalString("RSNCODE",resValue);
				if( maxValue != null && !maxValue.equalsIgnoreCase("WORK") ) {
					modAvailFontColor = "#00008B";
				} 
			}
			
			 // A label comes out as "<div style='background-color: C;color: F;'>VALUE</div>", with
			 // the color part present only when a font color exists.
			 String reasonCodeLabel = "<div style='background-color: "+modAvailColor+";";
			 if( modAvailFontColor != null && modAvailFontColor.length() > 0 ) {
				 reasonCodeLabel += "color: "+modAvailFontColor+";";
			 }
			 reasonCodeLabel += "'>";
			 reasonCodeLabel += resValue;
			 reasonCodeLabel += "</div>";
 
           
			 enumValueBuffer.append(",").append(reasonCodeLabel);
            enumKeysValueBuffer.append(",").append(resValue);
		}
		
		// The toolbar item starts with an empty value, so the grayed reasonCode placeholder shows
		// until a code is chosen.
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("MODAVAILRSNCODE");
		ti.type="Enum";
	    ti.onChange = "this._onChangeModAvailRsnCode(Get(Row,Col));";
        ti.icon = "FIREFOX_dropdown.gif";
        ti.iconChecked="FIREFOX_dropdown_over.gif";
		ti.Switch=1;
    	ti.iconAlign="Right";
        ti.Height=18;
        ti.VAlign="Middle";
        ti.value="";

        ti.Enum = enumValueBuffer.toString();

        ti.EnumKeys = enumKeysValueBuffer.toString();
        ti.tooltip=label("reasonCode");
        ti.emptyValue = "<span style=\"color: #9D9D9D;\">"+label("reasonCode")+"</span>";
        ti.width = 120;
	}
	
	/**
	 * Builds the duration-type dropdown from the MODAVAILDURTYPE domain, using descriptions as
	 * labels and values as keys. The default is the description of the FULLDAY entry, or "Full
	 * Day" if none; if reading the domain fails, no item is added.
	 */
	protected void addModAvailDurationType(UIOptions opts) {
		StringBuffer enumValueBuffer = new StringBuffer();
		StringBuffer enumKeysValueBuffer = new StringBuffer();
		String fulldaydesc = "Full Day";
		try {
		MboSetRemote modavaildurtypeSet = MXServer.getMXServer().getMboSet("SYNONYMDOMAIN",getUserInfo());
		modavaildurtypeSet.setWhere("domainid ='MODAVAILDURTYPE'");
		modavaildurtypeSet.reset();
		
		
		
		// Walks the set until getMbo returns null, so an empty domain gives empty Enum strings but
		// still adds the item.
		for (int i=0; modavaildurtypeSet.getMbo(i)!=null;  i++ ){
            String resMaxValue = modavaildurtypeSet.getMbo(i).getString("MAXVALUE");
            String resValue = modavaildurtypeSet.getMbo(i).getString("VALUE");
            String resDesc = modavaildurtypeSet.getMbo(i).getString("DESCRIPTION");
            enumValueBuffer.append(",").append(resDesc);
            enumKeysValueBuffer.append(",").append(resValue);
            
            if( resMaxValue.equals("FULLDAY")) {
            	fulldaydesc = resDesc;
            }
		}
		} catch( MXException | RemoteException e) {
			e.printStackTrace();
			return;
		}
		
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("MODAVAILDURTYPE");
		ti.type="Enum";
	    ti.onChange = "this._onChangeModAvailDurationType(Get(Row,Col));";
        ti.icon = "FIREFOX_dropdown.gif";
        ti.iconChecked="FIREFOX_dropdown_over.gif";
		ti.Switch=1;
    	ti.iconAlign="Right";
        ti.Height=18;
        ti.VAlign="Middle";
        ti.value=fulldaydesc;
        ti.Enum=enumValueBuffer.toString();
        ti.EnumKeys = enumKeysValueBuffer.toString();
        ti.tooltip=label("modavail_type");
	}
	
	/**
	 * Falls back to the CRAFT property info when the clicked column has none. Column "G" uses the
	 * RG frame, in which the menu is built for the parent of the current row.
	 */
	protected TMenu getContextMenuFor(TMenu menu,UserInfo userInfo,String projectId,String propName,String propValue,String[] ids,Selection selected,long selecteddate) throws Exception {
		PerfTimer timer=PerfTimer.create("getContextMenuFor()");
		
		GWASchedule schedule=getSchedule();
		timer.tick();

		GanttConfig ganttConfig	= schedule.getGanttConfig();
		IMXResourcePropertyInfo resproptinfo = ganttConfig.getResourcePropertyInfo(propName);
		if( resproptinfo == null ) resproptinfo = ganttConfig.getResourcePropertyInfo("CRAFT");
		
		if (resproptinfo != null) {
			// A null value becomes "", so later string handling never sees null.
			if(null==propValue)	propValue="";
				if ("G".equalsIgnoreCase(propName)) { 
					addActionMenuItems(menu, ids,schedule,projectId,propName,propValue,selected,selecteddate,"RG");
				}else {
					addActionMenuItems(menu, ids,schedule,projectId,propName,propValue,selected,selecteddate,"R");
				}
			}
		timer.tick();
		timer.tick();
		
		return menu;
	}
	
	
	/**
	 * Blocks until the scheduler's future finishes; any failure is printed and null is returned,
	 * so callers must cope with a missing schedule.
	 */
	protected GWASchedule getSchedule() {
	    try {
	    	return (GWASchedule)getScheduleFuture().get();
	    } catch (InterruptedException | ExecutionException | RemoteException e) {
	    	e.printStackTrace();
	    	return null;
	    }
	} 
	
	/**
	 * Each call asks the scheduler for the project's GWA schedule, passing this view as the
	 * project manager callback.
	 */
	protected Future<? extends IMXGanttModel> getScheduleFuture() throws RemoteException {
		return scheduler.loadScheduleGWA(getCurrentProjectId(),this);
	}
	
	/**
	 * Copies three app-bean settings onto the model, then builds one row per parent with its
	 * children under it, totals child hours per parent and day, and finally adds each parent's
	 * seven day cells.
	 */
	@SuppressWarnings("unchecked")
	protected void processResoures(DataRow parentNode,GWASchedule model)  throws IOException, MXException {
		// These settings are copied on every render, so changes on the app bean take effect the
		// next time rows are built.
		model.setAlternateAvail(this.app.getAppBean().getBoolean("ALTERNATEAVAIL"));
		model.setWeekday(this.app.getAppBean().getString("STARTWEEKDAY"));
		model.setAllowPastLoad(this.app.getAppBean().getBoolean("allowpastload"));
		
		// group resources under their parent rows
		Map<String, DataRow> parentRows = new HashMap<String, DataRow>();
		// Per-day totals for each parent, keyed "<parentID>-<day>", filled by
		// calculateParentLoadAvail and read by processParentRows.
		Map<String,Double> parentLoadHours = new HashMap<String,Double>();
		Map<String,Double> parentAvailHours = new HashMap<String,Double>();
		
		for( Iterator<IMXResource> resources = model.getResources().iterator(); resources.hasNext(); ) {
			IMXResource resource =  resources.next();
			DataRow row;
			
			// A resource with a non-empty _PARENTID becomes a child row. Its parent row is created
			// when first needed, and a later top-level resource with that id reuses the same row,
			// so resources in any order give one row per parent.
			if( resource.getProperty("_PARENTID") != null && resource.getString("_PARENTID").length() > 0 ) {
				String parentID = resource.getString("_PARENTID");
				
				DataRow parentRow = parentRows.get(parentID);
				if( parentRow == null ) {
					parentRow = parentNode.addRow();
					parentRows.put(parentID,parentRow);
					parentRow.put("Def","Run");
					parentRow.put("GGanttHeight", GanttUtil.getDefaultRowHeight());
				}
				
				row = parentRow.addRow();
				row.put("Def","Run");
				// Adds the child's seven day cells and adds its hours to the parent totals before
				// its own properties are written.
				processLaborCrewRows(parentLoadHours, parentAvailHours,resource,row,parentID,model);
			} else {
				row = parentRows.get(resource.getID());
				if( row == null ) {
					row = parentNode.addRow();
					parentRows.put(resource.getID(), row);
					row.put("Def","Run");
				}
				row.put("_OBJECTNAME", resource.getProperty("_OBJECTNAME"));
			}
			
			row.put("GGanttHeight", GanttUtil.getDefaultRowHeight());

			TGJsonWriter writer=new TGIBMJsonWriter(row);
			// Writes the resource's properties onto its row; this runs after processLaborCrewRows,
			// so the error bits that method sets are included.
			GWAResourceHoursViewModelHelper.applyResourceProperties(writer, resource, this.getSerializationHelper(),true);
		}
		
		// Cleared just before rebuilding, so getTooltip only finds parent cells of the latest
		// render.
		parentCells.clear();
		processParentRows(parentRows, parentLoadHours, parentAvailHours,model);
	}
	
	/**
	 * Adds this view's labels, the close button text and the external WORK and NON-WORK
	 * reason-code labels. If reading the session message or the translations fails, those keys are
	 * left out silently.
	 */
	@Override
	protected void addMessages(JSONObject msgs) {
		super.addMessages(msgs);
		msgs.put("loading_resources", label("loading_resources"));
		msgs.put("allocation", label("allocation"));
		msgs.put("reasonCode", label("reasonCode"));
		
		try {
			msgs.put("closeButton", this.getMXSession().getMessage("messagebox","MSG_BTNCLOSE"));
			Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
	        String workLabel = translate.toExternalDefaultValue("RSNCODE","WORK",null);
	        String nonWorkLabel = translate.toExternalDefaultValue("RSNCODE","NON-WORK",null);
	        msgs.put("work", workLabel);
	        msgs.put("nonWork", nonWorkLabel);
		} catch( MXException | RemoteException e) {
        }
	}
	
	
	/**
	 * A switch button that starts off and calls the client's enable or disable filter actions when
	 * checked or unchecked.
	 */
	private void addFilterWorkorderForResource(UIOptions opts) {
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("FILTERWORK");
		ti.type="Button";
		ti.onCheck="this._enableFilterWorkAction()";
		ti.onUnCheck="this._disableFilterWorkAction()";
		ti.tooltip=label("tg_filter_wo_for_resoources");
		ti.icon="miniapps/scheduler/ac28_labourFilter_off.png";
		ti.iconChecked="miniapps/scheduler/ac28_labourFilter_on.png";
		ti.Height = 28;
		ti.width = 30;
		ti.Switch=1;
		ti.value=0;
	}
	
	/**
	 * A plain button that opens the client's legend dialog.
	 */
	protected void addShowLegendIcon(UIOptions opts) {
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("LEGEND");		
		ti.type="Button";
		ti.onclick="this._showLegendDialogAction()";
		ti.tooltip=label("ShowLegend");
		ti.icon="miniapps/scheduler/menu_icon_help.gif";
		ti.Height = 28;

		ti.width = 30;
	}
	
	/**
	 * Adds one child's load and total hours into the parent's sums for a day. For example,
	 * children with loads 3 and 5 on day 2 of parent P leave 8.0 under "P-2".
	 */
	private void calculateParentLoadAvail(Map<String,Double> parentLoadHours,Map<String,Double> parentAvailHours,String parentID,double load, double total,int day) {
		Double parentLoad = parentLoadHours.get(parentID+"-"+day);
		if( parentLoad == null ) parentLoad = (double) 0;
		parentLoad += load;
		parentLoadHours.put(parentID+"-"+day,parentLoad);
		
		Double parentAvail = parentAvailHours.get(parentID+"-"+day);
		if( parentAvail == null ) parentAvail = (double) 0;
		parentAvail += total;
		parentAvailHours.put(parentID+"-"+day,parentAvail);
	}
	
	/**
	 * Adds seven day cells for one labor or crew resource, taking the shown week's figures from
	 * its unprefixed DAY<i> properties. It also adds the resource's hours to its parent's totals,
	 * collects shift info and sets error bits from activities.
	 */
	private void processLaborCrewRows(Map<String,Double> parentLoadHours,Map<String,Double> parentAvailHours,IMXResource resource, DataRow row,String parentID,GWASchedule schedule) {
		// With no week selected, the week holding the project's STARTDATEACM becomes the selected
		// week, and the week utility is reset to match.
		if( schedule.getSelectedFirstDayWeek() == null ) {
			try {
				Date startDate = this.app.getAppBean().getMbo().getDate("STARTDATEACM");
				startDate = DateUtility.getDate(startDate);
				startDate = DateUtility.getFirstDayWeek(startDate);
				schedule.setSelectedFirstDayWeek(startDate);
				schedule.resetWeekUtility();
			} catch (RemoteException | MXException e) {
				Log.error("Unable to set the selected first day",e);
			}
		}
		Date currentDay = ((Date)schedule.getSelectedFirstDayWeek().clone());
		
		int currentWeek = schedule.getWeekUtility().getWeekIndex(currentDay);
		// Day indexes run from 1 to 7, matching the numbered properties _gotoWeek copies.
		for( int i = 1; i <= 7; i++ ) {
			Date start = DateUtility.getDate(currentDay);
			Date end = DateUtility.getEndOfDayDate(currentDay);
			
			// DAY<i> is the remaining hours, WORKHOURSDAY<i> the total hours and loadLaborHrs<i>
			// the load; only the total and the load feed the parent sums.
			double avail = resource.getDouble("DAY"+i);
			double total = resource.getDouble("WORKHOURSDAY"+i);
			double load = resource.getDouble("loadLaborHrs"+i);
			boolean hasWorkPeriod = resource.getBoolean("HASWORKPERIOD"+i);
			String color = resource.getString("MODAVAILCOLOR"+i);
			String fontColor = resource.getString("MODAVAILFONTCOLOR"+i);
			boolean fullDay = resource.getBoolean("FULLDAY"+i);
			String externalAssignments = resource.getString("EXTERNALASSIGNMENTS"+i);
			Boolean crewAssignment = resource.getBoolean("CREWASSIGNMENT"+i);
			JSONObject shiftInfo = (JSONObject)resource.getProperty("SHIFTINFO"+i);
			
			String status = "";
			// Above 0 is AVAIL; exactly 0 is FULLYBOOKED on a working day and NONWORKTIME
			// otherwise; below 0 is OVERBOOKED, so -2.0 gives OVERBOOKED.
			if( avail > 0 ) {
				status = "AVAIL";
			} else if ( avail == 0 ) {
				if( hasWorkPeriod ) {
					status = "FULLYBOOKED";
				} else {
					status = "NONWORKTIME";
				}
			} else {
				status = "OVERBOOKED";
			}
			
			calculateParentLoadAvail(parentLoadHours,parentAvailHours,parentID,load,total,i);
			
			String objectName = resource.getString("_OBJECTNAME");
			
			DataRow child=row.addRow();
			// Cell ids are "<resourceID>_DAY<i>", the same form getTooltip receives for resource
			// cells.
			child.put("id",resource.getID()+"_DAY"+i);
			child.put("DAYINDEX",i);
			child.put("WEEK",currentWeek);
			child.put("Def", "RunData");
			child.put("TEXT",MXFormat.doubleToDuration(avail));
			// START and END use the JVM's default time zone, not the user's.
			child.put("START", TreeGridUtil.toTreeGridDate(start,TimeZone.getDefault()));
			child.put("END",TreeGridUtil.toTreeGridDate(end,TimeZone.getDefault()));
			child.put("_OBJECTNAME", objectName);
			child.put("_INTERNALSTATUS",status);
			child.put("MODAVAILCOLOR", color);
			child.put("MODAVAILFONTCOLOR", fontColor);
			child.put("FULLDAY",fullDay);
			child.put("_PARENTID",resource.getID());
			
			if( externalAssignments != null && externalAssignments.length() > 0 ) {
				child.put("EXTERNALASSIGNMENTS",externalAssignments);
			}
			
			// CREWASSIGNMENT is read through a Boolean, so it is only added to the cell when it is
			// true.
			if( crewAssignment != null && crewAssignment ) {
				child.put("CREWASSIGNMENT",crewAssignment);
			}
			
			currentDay = DateUtility.addDays(currentDay, 1);
			
			if( objectName.equalsIgnoreCase("LABOR") ) {
				JSONObject secondaryCraftList = (JSONObject)resource.getProperty("SECONDARYCRAFTS");
				// Labor with at least one secondary craft gets the multi-skill icon on its row.
				if( secondaryCraftList != null && secondaryCraftList.size() > 0 ) {
					addMultiSkillIcon(row, resource);
				}
			}
			
			// Each parent has one set of shifts shared by all its children; the HashSet drops
			// SHIFTINFO objects that are equal.
			Set<JSONObject> shifts = parentShifts.get(parentID);
			if( shifts == null ) {
				shifts = new HashSet<JSONObject>();
				parentShifts.put(parentID, shifts);
			}
			
			if( shiftInfo != null ) {
				shifts.add(shiftInfo);
			}
		}
		
		// For each activity on this resource's craft, a nonzero ERRVAL is set as bits on
		// "WEEK<w>_ERRVAL<d>" of the resource; an activity in week 3, day 2 sets WEEK3_ERRVAL2.
		List<Activity> activities = schedule.getActivitiesByResource(resource.getString("CRAFT"));
		if( activities != null ) {
			for( Activity activity : activities ) {
				int weekIndex = schedule.getWeekUtility().getWeekIndex(activity.getStartTime());
				int dayIndex = schedule.getWeekUtility().getDayIndex(activity.getStartTime());
				String preffix = "WEEK"+weekIndex+"_";
				long errVal = activity.getLong("ERRVAL");
				if( errVal != 0 ) {
					MXPropertyUtil.setBit(resource, preffix+"ERRVAL"+dayIndex, errVal);
				}
			}
		}
	}
	
	/**
	 * The icon carries a viewcrsk action with the resource's _OBJECTID, so clicking it opens the
	 * viewcrsk dialog for that resource.
	 */
	private void addMultiSkillIcon(DataRow row,IMXResource resource) {
		TMenuItem action = new TMenuItem();
		action.Value = "viewcrsk";
		action.Values.put("dialogname","viewcrsk");
		action.Values.put("uniqueid",resource.getString("_OBJECTID"));
		
		GWAGanttUtil.addCellIcon(row, "name", "miniapps/scheduler/tr12_multiple.png", 27,"right",action);
	}
	
	/**
	 * Adds seven cells to each parent row. Load is the summed child load plus the parent's
	 * UNASSIGNHOURSDAY, avail is the summed child total hours, and TEXT shows load/avail. Every
	 * cell is also stored in parentCells for tooltips.
	 */
	private void processParentRows(Map<String,DataRow> parentRows,Map<String,Double> parentLoadHours,Map<String,Double> parentAvailHours,GWASchedule schedule) {
		for( Map.Entry<String, DataRow> entry : parentRows.entrySet() ) {
			Date currentDay = ((Date)schedule.getSelectedFirstDayWeek().clone());
			String parentID = entry.getKey();
			DataRow parent = entry.getValue();
			
			// The parent id must name a resource held by the schedule, since its unassigned hours
			// are read for every day.
			Resource parentResource = (Resource)schedule.getResourceForId(parentID);
			
			for( int i = 1; i <= 7; i++ ) {
				Date start = DateUtility.getDate(currentDay);
				Date end = DateUtility.getEndOfDayDate(currentDay);
				
				DataRow child = parent.addRow();
				String cellID = parentID+"_DAY"+i;
				child.put("id",cellID);
				child.put("RESOURCENAME",  parent.get("name"));
				child.put("Def", "RunData");
				child.put("_PARENTID",parentID);
				
				Double unassignHours = parentResource.getDouble("UNASSIGNHOURSDAY"+i);
				
				Double load = parentLoadHours.get(parentID+"-"+i);
				Double avail = parentAvailHours.get(parentID+"-"+i);
				if( load == null )load = (double) 0;
				load += unassignHours;
				if( avail == null ) avail = (double)0;
				child.put("TEXT",MXFormat.doubleToDuration(load)+"/"+MXFormat.doubleToDuration(avail));
				// Avail 0 marks FULLYBOOKED, and load above avail then overrides with OVERBOOKED.
				// For example, load 10 against avail 8 is OVERBOOKED, load 0 against avail 0 stays
				// FULLYBOOKED, and load 2 against avail 0 ends OVERBOOKED.
				if( avail == 0 ) {
					child.put("_INTERNALSTATUS", "FULLYBOOKED");
				}
				if( load > avail ) {
					child.put("_INTERNALSTATUS", "OVERBOOKED");
				}
				child.put("DAY",avail);
				child.put("loadLaborHrs",load);
				child.put("START", TreeGridUtil.toTreeGridDate(start,TimeZone.getDefault()));
				child.put("END", TreeGridUtil.toTreeGridDate(end,TimeZone.getDefault()));
				child.put("_OBJECTNAME",  parent.get("_OBJECTNAME"));

				currentDay = DateUtility.addDays(currentDay, 1);
				
				parentCells.put(cellID, child);
			}
		}
	}
	
	/**
	 * Switches the grid to the week starting at the given day. With resetWeek, the week utility is
	 * first reset around that day, then the week becomes selected and its stored figures are
	 * copied into the shown properties, and the client is told to reload.
	 */
	@MXEvent(value="_gotoWeek", produces="text/json")
	public JSONObject gotoWeek(WebClientSession sess, @MXEventParam("startWeekDay") long startWeekDay,@MXEventParam("resetWeek") boolean resetWeek)  throws Exception {
		// The client date is converted in the view's time zone before it is used as the first day
		// of the week.
		Date firstDayWeek = GanttUtil.fromTreeGridDate(startWeekDay,getTimeZone());
		 
		 GWASchedule schedule = getSchedule();
		 
		if( resetWeek ) {
			 schedule.getWeekUtility().reset(schedule,firstDayWeek);
		}
		
		 schedule.setSelectedFirstDayWeek(firstDayWeek);
		 
		_gotoWeek(firstDayWeek,schedule);
		
		return ReplyBuilder.OK_RELOAD_MODEL_INSTANCE_READONLY;
	}
	
	/**
	 * Copies each resource's "WEEK<n>_" properties onto the unprefixed names that rows, menus and
	 * tooltips read; for week 2, WEEK2_DAY3 becomes DAY3. If a week was never computed, the copies
	 * are whatever is stored under its prefix, including nulls.
	 */
	private void _gotoWeek(Date firstDayWeek, GWASchedule schedule) {
		int currentWeek = schedule.getWeekUtility().getWeekIndex(firstDayWeek);
		String preffix = "WEEK"+currentWeek+"_";
		for( int i = 0; i < schedule.getResources().size(); i++ ) {
			 Resource resource = (Resource)schedule.getResources().get(i);
			 // ALLOCATION is copied once per resource, since it is a week value rather than a day
			 // value.
			 resource.setProperty("ALLOCATION", resource.getProperty(preffix+"ALLOCATION"));
			 for( int index = 1; index <= 7; index++ ) {
				 resource.setProperty("DAY"+index, resource.getProperty(preffix+"DAY"+index));
				 resource.setProperty("WORKHOURSDAY"+index, resource.getProperty(preffix+"WORKHOURSDAY"+index));
				 resource.setProperty("loadLaborHrs"+index, resource.getProperty(preffix+"loadLaborHrs"+index));
				 resource.setProperty("HASWORKPERIOD"+index, resource.getProperty(preffix+"HASWORKPERIOD"+index));
				 resource.setProperty("MODAVAILCOLOR"+index, resource.getProperty(preffix+"MODAVAILCOLOR"+index));
				 resource.setProperty("MODAVAILFONTCOLOR"+index, resource.getProperty(preffix+"MODAVAILFONTCOLOR"+index));
				 resource.setProperty("FULLDAY"+index, resource.getProperty(preffix+"FULLDAY"+index));
				 resource.setProperty("EXTERNALASSIGNMENTS"+index, resource.getProperty(preffix+"EXTERNALASSIGNMENTS"+index));
				 resource.setProperty("CREWASSIGNMENT"+index, resource.getProperty(preffix+"CREWASSIGNMENT"+index));
				 resource.setProperty("SHIFTINFO"+index, resource.getProperty(preffix+"SHIFTINFO"+index));
				 resource.setProperty("MODAVAILINFO"+index, resource.getProperty(preffix+"MODAVAILINFO"+index));
				 
				 // UNASSIGNHOURSDAY is copied too, because processParentRows adds it to each
				 // parent cell's load.
				 resource.setProperty("UNASSIGNHOURSDAY"+index, resource.getProperty(preffix+"UNASSIGNHOURSDAY"+index));
			 }
		 }
	 }
}
