/*
 * Serves a resource-hours Gantt view. It answers browser events for the layout, for per-day
 * resource data, for tooltips and context menus, for moving between periods, and for creating or
 * deleting modified-availability (MODAVAIL) records. Schedule data comes from a GRSchedule, taken
 * from a future that the SCHEDULER service returns. getProjectData loads week data, and
 * processResoures turns each resource into tree rows with one child row per day. processParentRows
 * then adds per-day cells to parent rows that hold summed load and work hours. createUIOptions
 * fills the reason-code maps that getOptions and the toolbar builders read later. Row building
 * fills parentCells, parentShifts and maxDayIndex, which getTooltip and gotoPeriod read on later
 * calls.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.gresource;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.amcrew.app.AMCrewRemote;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEvent;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEventParam;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.Selection;
import com.ibm.tivoli.maximo.miniapps.scheduler.TMenu;
import com.ibm.tivoli.maximo.miniapps.scheduler.TMenuItem;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign.GWAResourceHoursViewModelHelper;
import com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.BaseResourceView;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.DynamicTooltip;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataRow;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGIBMJsonWriter;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGJsonWriter;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.miniapps.treegrid.UIBuilder;
import com.ibm.tivoli.maximo.skd.gresource.model.GRSchedule;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Resource;
import com.ibm.tivoli.maximo.skd.model.GanttConfig;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.model.IMXResourcePropertyInfo;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import psdi.app.common.DateUtility;
import psdi.app.labor.LaborRemote;
import psdi.mbo.DBShortcut;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.session.WebClientSession;

/**
 * Passes itself to the scheduler service as the callback when it requests the schedule. All event
 * handlers share one schedule future per project and the view state held in the fields below.
 */
public class GResourceView extends BaseResourceView implements IProjectManagerCallback {

	/**
	 * Set only in the constructor. It stays null when the service lookup fails.
	 */
	SKDAppService scheduler;
	/**
	 * Maps each RSNCODE synonym VALUE to its MAXVALUE, as read by createUIOptions. Its keys become
	 * the entries of the reason-code toolbar dropdown.
	 */
	Map<String, String> reasonCodes = new HashMap<String, String>();
	/**
	 * Holds the same VALUE to MAXVALUE pairs as reasonCodes, as JSON, and getOptions sends it to
	 * the client.
	 */
	JSONObject reasonCodesJson = new JSONObject();
	/**
	 * Holds only the reason codes whose skd.modavail.color.<code> property is set and not empty.
	 */
	JSONObject reasonCodesColorJson = new JSONObject();
	/**
	 * Makes the first getProjectData call always do a full loadWeekData. Every later call either
	 * reloads the data or leaves it as it is.
	 */
	boolean initialRender = true;
	/**
	 * Maps the parent day cells built by processParentRows by their cell id, "<parentID>_DAY<i>".
	 * getTooltip uses this map to tell parent cells apart from resource day cells.
	 */
	Map<String, DataRow> parentCells = new HashMap<String, DataRow>();
	/**
	 * Maps each parent id to the shift JSON objects collected from its child resources, for the
	 * parent tooltip.
	 */
	Map<String, Set<JSONObject>> parentShifts = new HashMap<String, Set<JSONObject>>();
	/**
	 * Holds the highest day index written by processLaborCrewRows; it only grows. Before a reload,
	 * gotoPeriod captures it as the old range size, so it can tell which day rows are new.
	 */
	int maxDayIndex = 0;

	/**
	 * Catches Throwable so that a failed service lookup is logged and the view is still built.
	 */
	public GResourceView() {
		try {
			this.scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
		} catch (Throwable t) {
			Log.error("Unable to load SCHEDULER service", t);
		}
	}

	/**
	 * Adds the modified-availability settings and the reason-code data to the base options. Any
	 * RemoteException or MXException is printed, and the options put so far are still returned.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, ?> getOptions() {
		// Called only for its side effect; the return value is discarded.
		getSerializationHelper();
		Map options = super.getOptions();
		try {
			MboRemote skdProject = app.getAppBean().getMbo();
			options.put("enableModAvail", skdProject.sigopGranted("ENABLEMODAVAIL"));
			options.put("reasonCodes", reasonCodesJson);
			options.put("reasonCodeColors", reasonCodesColorJson);
			// The default is true. Only the values "0" or "false" (in any case) turn it off. For
			// example, "FALSE" gives false, while "no" or an empty value keeps true.
			boolean clearReasonCode = true;
			String clearReasonCodeProp = MXServer.getMXServer().getProperty("skd.gww.clearReasonCode");
			if (clearReasonCodeProp != null && clearReasonCodeProp.length() > 0) {
				if (clearReasonCodeProp.equals("0") || clearReasonCodeProp.equalsIgnoreCase("false")) {
					clearReasonCode = false;
				}
			}
			options.put("clearReasonCode", clearReasonCode);
			// The client always starts with day 0 selected.
			options.put("selectedDay", 0);
			// Both properties are passed through as raw strings and may be null when they are not
			// configured.
			String allocationThresholds = MXServer.getMXServer().getProperty("skd.gww.allocation.thresholds");
			String allocationColors= MXServer.getMXServer().getProperty("skd.gww.allocation.colors");
			options.put("allocationThresholds", allocationThresholds);
			options.put("allocationColors", allocationColors);
			options.put("defaultWorkColor", "#FFA500");
			options.put("defaultNonWorkColor", "#B4CDD6");
		} catch (RemoteException | MXException e) {
			e.printStackTrace();
		}

		return options;
	}
	/**
	 * Returns the layout UI for the view. The schedule future is started before the helper builds
	 * the layout, so loading the model runs alongside it.
	 */
	@MXEvent(value="async_load_project_ui", produces="text/json")
	public JSONObject getLayoutUI(WebClientSession sess, 
			@MXEventParam("appname") String appName,
			@MXEventParam("projectid") String projectId) throws Exception {

		SKDUIInfo skdUIInfo = loadSKDUIInfo();
		//load the model in parallel with the options
		Future<? extends IMXGanttModel> modelFuture = getScheduleFuture();

		UIBuilder ui = (UIBuilder) GResourceHoursViewUIHelper.getLayoutUI(sess, this,
				this.getUIOptions(), skdUIInfo, modelFuture);

		return ui;
	}

	/**
	 * Builds the data reply: one ROOT row whose children are the resource rows. A ganttStart of -1
	 * keeps the dates the schedule already has, which is how gotoPeriod calls it after it has run
	 * initDates itself.
	 */
	@MXEvent(value = "async_load_project_data", produces = "text/json")
	public JSONObject getProjectData(WebClientSession sess,
			@MXEventParam("ganttStart")	long ganttStart) throws Exception {
		GRSchedule schedule = getSchedule();
		Date ganttStartDate = null;
		// Any negative value other than -1 also skips resetting the dates.
		if (ganttStart > -1) {
			ganttStartDate = GanttUtil.fromTreeGridDate(ganttStart, getTimeZone());
			// Initializing the start and end dates of period we wish to see
			schedule.initDates(ganttStartDate);
		}
		UIBuilder data = new DataBuilder();

		DataRow row = data.addRow();
		row.setValue("id", "ROOT");

		// Without a resource manager the reply holds only the empty ROOT row.
		if(schedule.getResourceManager() == null) {
			Log.warn("Missing Resource Manager on Schedule.  Can't get resource data.");
			return data;
		}
		
		long startTime = System.currentTimeMillis();
		// After the first call, data is loaded only when a first day of the week has been
		// selected. It is a full load when there are no resources yet and a reload otherwise. When
		// no first day is selected, the model is used as it is.
		if (initialRender) {
			schedule.loadWeekData();
		} else if (schedule.getSelectedFirstDayWeek() != null) {
			if (schedule.getResources().isEmpty()) {
				schedule.loadWeekData();
			} else {
				schedule.reloadWeekData();
			}
				
		}
		
		Log.info("getProjectData() - loadWeekData(): {}", System.currentTimeMillis()-startTime);
		
		// Cleared even when no load happened, so later calls take the selection-based path.
		initialRender = false;

		// Exceptions here are only printed, so the client may get a partly filled ROOT row.
		try {
			processResoures(row, schedule);
		} catch (IOException | MXException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Builds the right-click menu for one or more selected rows. The comma-separated id list
	 * becomes the resource id array.
	 */
	@MXEvent(value="async_get_table_context_menu", produces="text/json")
	public TMenu async_get_table_context_menu(WebClientSession sess, 
			@MXEventParam("projectid") String projectId, 
			@MXEventParam("id") String id,
			@MXEventParam("col") String column, 
			@MXEventParam("value") String value, 
			@MXEventParam("selection") JSONObject selection,
			@MXEventParam("selecteddate") long selecteddate) throws Exception {
		TMenu menu = new TMenu();

		PerfTimer timer = PerfTimer.create("Resource View: async_get_table_context_menu("+projectId+","+id+","+column+","+ value+")");

		Selection selected = new Selection(selection);

		// The split also trims spaces around commas, for example "R1, R2 ,R3" gives R1, R2 and R3.
		this.getContextMenuFor(menu, sess.getUserInfo(), projectId, column, value, 
				id.split("\\s*,\\s*"), selected, selecteddate);

		timer.logDelta("Done");
		return menu;
	}
	/**
	 * Returns the tooltip for a cell, or null when building it throws IOException.
	 */
	@MXEvent("async_get_tooltip")
	public DynamicTooltip getTooltip(WebClientSession sess, 
			@MXEventParam("projectid") String projectid,
			@MXEventParam("col") String col, 
			@MXEventParam("id") String id, 
			@MXEventParam("date") long date) throws MXException, RemoteException, InterruptedException, ExecutionException {
		try {
			// Parent day cells are found by id in the map that the last data build filled. Their
			// tooltip combines the cell totals with the shifts collected from that parent's
			// children.
			DataRow parentCell = parentCells.get(id);
			// Parent cell
			if (parentCell != null) {
				String parentResourceID = (String)parentCell.get("_PARENTID");
				Set<JSONObject> shifts = parentShifts.get(parentResourceID);
				return GResourceHoursViewUIHelper.getParentTooltip(this, getSchedule(), parentCell, shifts);
			}
			
			// Any other id is treated as a resource id, and the date picks the day.
			Date selectedDate= TreeGridUtil.toMaximoDate(date);
			
			return GResourceHoursViewUIHelper.getTooltip(this, getSchedule(), id, selectedDate);
		} catch (IOException e) {
			Log.error("Failed to create Tooltip", e);
			return null;
		}
	}
	/**
	 * Creates or updates MODAVAIL records that carry reasonCode for each selected LABOR or crew
	 * id. It does this for one day, or for seven days starting on the first day of the week when
	 * durationType is FULLWEEK.
	 */
	@MXEvent(value="async_save_modavail_rsncode", produces="text/json")
	public JSONObject saveModAvailReasonCode(WebClientSession sess, 
			@MXEventParam("projectid") String projectId,
			@MXEventParam("selection") String selection,
			@MXEventParam("objectName") String objectName,
			@MXEventParam("date") long date,
			@MXEventParam("reasonCode") String reasonCode,
			@MXEventParam("durationType") String durationType)
					throws Exception {
		// This is a shared constant and not a clone. Reload=1 is put on its IO map below, and the
		// same constant is returned.
		ReplyBuilder reply = ReplyBuilder.OK_RELOAD_MODEL_INSTANCE_READONLY;

		MboSetRemote mboSet = MXServer.getMXServer().getMboSet(objectName, getUserInfo());

		Date workDate = GanttUtil.fromTreeGridDate(date, getTimeZone());
		// Any durationType other than FULLWEEK saves only the single given day.
		if(durationType.equals("FULLWEEK")) {
			//from reason code selected internal value
			Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
        	String internalReasonCode = translate.toInternalString("RSNCODE", reasonCode);
			//get First Day of week
			workDate = DateUtility.getFirstDayWeek(workDate);
			Date endWeek = DateUtility.getLastDayWeek(workDate);
			//get List of Non working days
			Set<Date> holidays = new HashSet<Date>();
			// Days with non-work time are collected only for a reason code whose internal value is
			// NON-WORK. For any other code, all seven days are saved.
			if(internalReasonCode.equals("NON-WORK")) {
				MboSetRemote nonWorkTimeSet = MXServer.getMXServer().getMboSet("NONWORKTIME", getUserInfo());
				// Matches only non-work periods that both start and end inside the week.
				SqlFormat sqf = new SqlFormat("STARTDATE >= :1 AND ENDDATE <= :2");
	        	sqf.setDate(1, workDate);
	        	sqf.setDate(2, endWeek);
	        	nonWorkTimeSet.setWhere(sqf.format());
	        	IterableMboSet itNonWorkSet = new IterableMboSet(nonWorkTimeSet);
	        	for(MboRemote nonWorktTime : itNonWorkSet) {
	        		holidays.add(nonWorktTime.getDate("STARTDATE"));
	        	}
			}
			
			// A day is skipped only when some NONWORKTIME STARTDATE equals workDate under
			// Date.equals, that is, to the millisecond.
			for(int i = 0; i < 7; i++) {
				//if holidays does not contain day then save mod avail.
				if(!holidays.contains(workDate)) {
					saveResourceModAvail(selection, objectName, reasonCode, mboSet, workDate);
				}
				workDate = DateUtility.addDays(workDate, 1);
			}
		} else {
			saveResourceModAvail(selection, objectName, reasonCode, mboSet, workDate);
		}
		
		// The reply tells the client to reload after the save.
		reply.IO().put("Reload", 1);
		return ReplyBuilder.OK_RELOAD_MODEL_INSTANCE_READONLY;
	}

	/**
	 * Writes one MODAVAIL record for each id in the comma-separated selection on workDate. It
	 * updates the first matching record or adds a new one. It fills the record from that day's
	 * WORKPERIOD and saves it only when such a work period exists.
	 */
	private void saveResourceModAvail(String selection, String objectName, String reasonCode, MboSetRemote mboSet,
			Date workDate) throws MXException, RemoteException {
		// Unlike the context-menu ids, the pieces are not trimmed, so " 12" keeps its leading
		// space.
		String[] objectIDs = selection.split(",");
		for (String objectID : objectIDs) {
			//Get Resource Windows
			if (objectName.equalsIgnoreCase("LABOR")) {
				mboSet.setQbe("LABORID", objectID);
				mboSet.reset();
				LaborRemote labor = (LaborRemote) mboSet.getMbo(0);
				MboRemote personCal = labor.getMboSet("PERSONCAL").getMbo(0);
				MboRemote person = labor.getMboSet("PERSON").getMbo(0);
				
				MboSetRemote modAvailSet = person.getMboSet("MODAVAIL");
				SqlFormat sqf = new SqlFormat("PERSONID = :1 AND WORKDATE = :2");
				sqf.setObject(1, "UPPER", labor.getString("PERSONID"));
				sqf.setDate(2, workDate);
				modAvailSet.setWhere(sqf.format());
				modAvailSet.reset();
				// create modav
				MboRemote modAvail = modAvailSet.getMbo(0);
				// Exactly one record per person and work date is reused, so saving again on the
				// same day overwrites its reason code.
				if (modAvail == null) {
					modAvail = modAvailSet.add();
				}
				// Get User Windows
				MboSetRemote workPeriodSet = MXServer.getMXServer().getMboSet("WORKPERIOD", getUserInfo());
				sqf = new SqlFormat("CALNUM = :1 AND SHIFTNUM = :2 AND ORGID = :3 AND WORKDATE = :4");
				sqf.setObject(1, "UPPER", personCal.getString("CALNUM"));
				sqf.setObject(2, "UPPER", personCal.getString("SHIFTNUM"));
				sqf.setObject(3, "UPPER", personCal.getString("ORGID"));
				sqf.setDate(4, workDate);
				workPeriodSet.setWhere(sqf.format());
				// populate modav
				MboRemote workPeriod = workPeriodSet.getMbo(0);
				// When there is no WORKPERIOD for the day, nothing is saved, so days without a
				// shift get no modified availability.
				if (workPeriod != null) {
					modAvail.setValue("PERSONID", labor.getString("PERSONID"));
					modAvail.setValue("REASONCODE", reasonCode);
					modAvail.setValue("WORKDATE", workDate);
					modAvail.setValue("STARTTIME", workPeriod.getDate("STARTTIME"));
					modAvail.setValue("ENDTIME", workPeriod.getDate("ENDTIME"));
					modAvail.setValue("WORKHOURS", workPeriod.getDouble("WORKHOURS"));
					modAvailSet.save();
				}
			}else {
				// The crew path matches MODAVAIL by crew and ORGID instead of PERSONID, and takes
				// its calendar and shift from the crew record itself.
				mboSet.setQbe("AMCREWID",objectID);
				mboSet.reset();
				AMCrewRemote amcrew = (AMCrewRemote) mboSet.getMbo(0);
				MboSetRemote modAvailSet = amcrew.getMboSet("MODAVAIL");
				SqlFormat sqf = new SqlFormat("AMCREW = :1 AND ORGID =:2 AND WORKDATE = :3");
				sqf.setObject(1, "UPPER", amcrew.getString("AMCREW"));
				sqf.setObject(2, "UPPER", amcrew.getString("ORGID"));
				sqf.setDate(3, workDate);
				modAvailSet.setWhere(sqf.format());
				modAvailSet.reset();
				// create modav
				MboRemote modAvail = modAvailSet.getMbo(0);
				if (modAvail == null) {
					modAvail = modAvailSet.add();
				}
				// Get User Windows
				MboSetRemote workPeriodSet = MXServer.getMXServer().getMboSet("WORKPERIOD", getUserInfo());
				sqf = new SqlFormat("CALNUM = :1 AND SHIFTNUM = :2 AND ORGID = :3 AND WORKDATE = :4");
				sqf.setObject(1, "UPPER", amcrew.getString("CALNUM"));
				sqf.setObject(2, "UPPER", amcrew.getString("SHIFTNUM"));
				sqf.setObject(3, "UPPER", amcrew.getString("ORGID"));
				sqf.setDate(4, workDate);
				workPeriodSet.setWhere(sqf.format());
				// populate modav
				MboRemote workPeriod = workPeriodSet.getMbo(0);
				if (workPeriod != null) {
					modAvail.setValue("AMCREW", amcrew.getString("AMCREW"));
					modAvail.setValue("ORGID", amcrew.getString("ORGID"));
					modAvail.setValue("REASONCODE", reasonCode);
					modAvail.setValue("WORKDATE", workDate);
					modAvail.setValue("STARTTIME", workPeriod.getDate("STARTTIME"));
					modAvail.setValue("ENDTIME", workPeriod.getDate("ENDTIME"));
					modAvail.setValue("WORKHOURS", workPeriod.getDouble("WORKHOURS"));
					modAvailSet.save();
				}
			}
		}
	}

	/**
	 * Deletes the MODAVAIL records of the selected resources for one day, or for the seven days of
	 * the week that contains date. Unlike the save path, the full-week loop skips no non-work
	 * days.
	 */
	@MXEvent(value="async_delete_modavail_rsncode", produces="text/json")
	public JSONObject deleteModAvailReasonCode(WebClientSession sess, 
			@MXEventParam("projectid") String projectId,
			@MXEventParam("selection") String selection,
			@MXEventParam("objectName") String objectName,
			@MXEventParam("date") long date,
			@MXEventParam("durationType") String durationType)
					throws Exception {
		// Cloned, so the Result and Reload values set below stay with this reply.
		ReplyBuilder reply = (ReplyBuilder) ReplyBuilder.OK_INSTANCE_READONLY.clone();
		Date workDate = GanttUtil.fromTreeGridDate(date, getTimeZone());
		MboSetRemote mboSet = MXServer.getMXServer().getMboSet(objectName, getUserInfo());

		// When nothing matches, the reply carries no Result or Reload, and the client is not told
		// to reload.
		if(durationType.equals("FULLWEEK")) {
			//get First Day of week
			workDate = DateUtility.getFirstDayWeek(workDate);
			for(int i = 0; i < 7; i++) {
				deleteResourceModAvail(selection, objectName, reply, workDate, mboSet);
				workDate = DateUtility.addDays(workDate, 1);
			}
		}else {
			deleteResourceModAvail(selection, objectName, reply, workDate, mboSet);
		}
		return reply;
	}

	private void deleteResourceModAvail(String selection, String objectName, ReplyBuilder reply, Date workDate,
			MboSetRemote mboSet) throws MXException, RemoteException {
		// Looks up each id as on the save path. Every MODAVAIL record for that person or crew on
		// workDate is removed.
		String[] objectIDs = selection.split(",");
		for(String objectID : objectIDs) {
			if(objectName.equalsIgnoreCase("LABOR")) {
				mboSet.setQbe("LABORID",objectID);
				mboSet.reset();
				LaborRemote labor = (LaborRemote) mboSet.getMbo(0);
				MboRemote person = labor.getMboSet("PERSON").getMbo(0);
				MboSetRemote modAvailSet = person.getMboSet("MODAVAIL");
				SqlFormat sqf = new SqlFormat("PERSONID = :1 AND WORKDATE = :2");
				sqf.setObject(1, "UPPER", labor.getString("PERSONID"));
				sqf.setDate(2, workDate);
				modAvailSet.setWhere(sqf.format());
				modAvailSet.reset();
				// Deletes and saves only when records exist. Result 1000 and Reload=1 are then
				// set, and several deletions just set them again.
				if(modAvailSet.count() > 0) {
					modAvailSet.deleteAll();
					modAvailSet.save();
					
					reply.IO().put("Result", 1000);
					reply.IO().put("Reload", 1);
				}
			} else {
				mboSet.setQbe("AMCREWID",objectID);
				mboSet.reset();
				AMCrewRemote amcrew = (AMCrewRemote) mboSet.getMbo(0);
				MboSetRemote modAvailSet = amcrew.getMboSet("MODAVAIL");
				SqlFormat sqf = new SqlFormat("AMCREW = :1 AND ORGID =:2 AND WORKDATE = :3");
				sqf.setObject(1,"UPPER",amcrew.getString("AMCREW"));
				sqf.setObject(2, "UPPER",amcrew.getString("ORGID"));
				sqf.setDate(3,workDate);
				modAvailSet.setWhere(sqf.format());
				modAvailSet.reset();
				if(modAvailSet.count() > 0) {
					modAvailSet.deleteAll();
					modAvailSet.save();
					
					reply.IO().put("Result", 1000);	
					reply.IO().put("Reload", 1);
				}
			}
		}
	}

	/**
	 * Adds SKDRESOURCE action items and, for a single selection, GOTO app links to popupmenu. Any
	 * Throwable is swallowed, so a failure leaves the menu with the items added so far.
	 */
	protected void addActionMenuItems(TMenu popupmenu, String[] selectedresources, GRSchedule schedule, String projectId, String colName, String colValue, Selection selected, long selecteddate, String frame) throws Exception {
		try {
			HashMap<String,HashMap<String, SKDActionInfo>> skdactioninfo = schedule.getSkdActionInfo();
			// An empty action map means no menu items at all.
			if (skdactioninfo.isEmpty()) {
				Log.warn("Missing SKDACTIONs for Project: {}" , projectId);
				return;
			}

			HashMap<String, SKDActionInfo> skdresourceactions = sortSKDAction(skdactioninfo.get("SKDRESOURCE"), frame);

			Resource res = null;
			// From the group frame "RG", the resource comes from the parent id of the current row.
			// Otherwise it comes from the first selected id.
			if (frame.equals("RG")) {
				res = (Resource)schedule.getResourceForId(selected.getCurrentRowParentId());
			} else {
				res = (Resource)schedule.getResourceForId(selectedresources[0]);
			}
			// Returns with an empty menu when the resource id is not in the schedule.
			if (res == null)
				return;

			Iterator<SKDActionInfo> actions = skdresourceactions.values().iterator();
			while (actions.hasNext()) {
				SKDActionInfo pmactionsValue = actions.next();

				if (pmactionsValue == null)
					continue;

				// getMultiRec is compared by value. "true" actions are shown for any selection,
				// and "false" ones only for a single row.
				if (!("true".equals(pmactionsValue.getMultiRec()) || ("false".equals(pmactionsValue.getMultiRec()) && selectedresources.length == 1 ))) {
					// A multirec value that is neither "true" nor "false", null included, hides
					// the action.
					continue;
				}

				// An action that names a license is shown only when that license is present. A
				// null or empty license never hides it.
				if (pmactionsValue.getLicense() != null && !pmactionsValue.getLicense().equalsIgnoreCase("") && !isLicensePresent(pmactionsValue.getLicense())) {
					continue;
				}

				// The property is appended to "" for the comparison, so a null _REFOBJECTNAME
				// becomes the text "null" and matches no real object name.
				if (pmactionsValue.getObjectName().equalsIgnoreCase(res.getProperty("_REFOBJECTNAME")+"")) {
					TMenuItem item = popupmenu.newItem(pmactionsValue.getTitle(), pmactionsValue.getActionName());
					item.Values.put("projectid", projectId);
					item.Values.put("skdobjectname",  pmactionsValue.getSKDObjectName());
					item.Values.put("objectname",  pmactionsValue.getObjectName());
					item.Values.put("actionname",  pmactionsValue.getActionName());
					item.Values.put("multirec",  pmactionsValue.getMultiRec());
					item.Values.put("title", pmactionsValue.getTitle());
					item.Values.put("selectedrows", selectedresources.length+"");
					// One selected row uses the configured dialog name. Several rows use "LIST_"
					// plus that name, and an empty dialog name adds no dialogname entry.
					if (selectedresources.length == 1) {
						item.Values.put("dialogname", pmactionsValue.getDialogName());
					} else if (pmactionsValue.getDialogName() != null && !pmactionsValue.getDialogName().equals("")) {
						item.Values.put("dialogname", "LIST_"+pmactionsValue.getDialogName());
					}
					item.Values.put("uniqueid",  res.getProperty("_OBJECTID")+"");
					// Joins the _OBJECTID of each selected resource whose object name matches the
					// action. For example, a LABOR action on LABOR 101, AMCREW 7 and LABOR 102
					// gives "101,102".
					String selection = "";
					String comma = "";
					for (int i = 0; i < selectedresources.length; i++) {
						Resource res1 = (Resource)schedule.getResourceForId(selectedresources[i]);
						if (res1 == null)
							continue;
						if (pmactionsValue.getObjectName().equalsIgnoreCase(res1.getProperty("_REFOBJECTNAME")+"")) {
							selection += comma+ res1.getLong("_OBJECTID")+"";
							comma = ",";
						}
					}
					item.Values.put("selection",  selection);
					item.Values.put("selecteddate",  selecteddate);
					item.Values.put("linkedapp",  pmactionsValue.getActionName());
				}
			}
			// App links are offered only for a single selected row.
			if (selectedresources.length == 1) {
				SKDUIInfo skdUIInfo = loadSKDUIInfo();

				// A missing column property info or link list ends this block silently, and the
				// action items already added are kept.
				try {
					String title = skdUIInfo.getSKDUserLocaleData().getSKDMessage("PopupmenuCaptionHYPERLINK").getMessageValue();

					GanttConfig ganttConfig = schedule.getGanttConfig();
					IMXResourcePropertyInfo resproptinfo = ganttConfig.getResourcePropertyInfo(colName);

					HashMap<String, String> applinklist = resproptinfo.getApplinkAppList(res.getProperty("_REFOBJECTNAME")+"");

					String  applinkobject = resproptinfo.getApplinkObject(res.getProperty("_REFOBJECTNAME")+"");
					String  attrname = resproptinfo.getAttrName(res.getProperty("_REFOBJECTNAME")+"");	

					// Each entry adds one GOTO item. The key is the linked app, and the value
					// follows the translated caption in the title.
					Iterator <Map.Entry<String, String>> appit = applinklist.entrySet().iterator();
					while( appit.hasNext() ) {
						Map.Entry<String, String> mapentry = (Map.Entry<String, String>) appit.next();
						TMenuItem item = popupmenu.newItem(title +" "+ mapentry.getValue(), "GOTO");
						item.Values.put("title", title +" "+ mapentry.getValue());
						item.Values.put("dialogname", "GOTO");
						item.Values.put("uniqueid",  res.getProperty("_OBJECTID"));
						item.Values.put("objectname",  applinkobject);
						item.Values.put("linkedvalue",  "");
						item.Values.put("linkedattribute",  attrname);
						item.Values.put("linkedapp",  mapentry.getKey());
					}
				}catch(Throwable e) {					
				}
			}
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Configures the resource-hours toolbar and view settings, and loads the RSNCODE synonyms into
	 * the reason-code maps. The reason-code and duration dropdowns are added only for users who
	 * hold both SAVE and ENABLEMODAVAIL.
	 */
	@Override
	protected UIOptions createUIOptions(String projectId) throws IOException, MXException {
		UIOptions opts = new UIOptions(getSchedulerProperties());


		opts.mode = UIOptions.UIMode.Resources;
		// Saved view state is stored per project under the "RHV_" prefix.
		opts.cfgId = CfgId("RHV_"+projectId);

		opts.syncEnabled = false;

		opts.toolbarVisible = true;
		opts.resizeOptions = 1;
		opts.ganttCanHide = false;
		opts.searchVisible = true;
		opts.saveState = true;
		opts.saveExpanded = true;
		opts.saveScrollLeft = false;
		opts.saveScrollTop = true;
		opts.saveSelected = false;
		opts.saveFilters = true;

		opts.tableWidth = 205;

		opts.zoomIn = true;
		opts.zoomOut = true;
		
		opts.zoomToWeek = false;
		opts.zoomToWork = false;
		opts.zoomToFit = false;
		
		addQuickSearch(opts);

		opts.toolbar.addItem("Print");
		opts.toolbar.addItem("Columns");
		opts.toolbar.addItem("ExpandAll");
		opts.toolbar.addItem("CollapseAll");

		addZoomToToolbarOptions(opts);
		addShowLegendIcon(opts);
		addGotoToolbarOptions(opts);
		addViewNavToolbarOptions(opts);
		
		// Reads the synonyms with a direct query. Each row adds to the plain map and the JSON map,
		// and adds to the color map when a color property exists.
		DBShortcut dbShortcut = new DBShortcut();
		String sql = "select value,maxvalue from synonymdomain where domainid ='RSNCODE'";
		ResultSet rs = null;
		try {
			dbShortcut.connect(getUserInfo().getConnectionKey());
			rs= dbShortcut.executeQuery(sql);
			while(rs.next()) {
				String resValue = rs.getString(1);
				String resMaxValue = rs.getString(2);
				reasonCodes.put(resValue, resMaxValue);
				reasonCodesJson.put(resValue, resMaxValue);
				// Whitespace is removed for the property key only. For example, "PAID LEAVE" is
				// looked up as skd.modavail.color.PAIDLEAVE but stored under "PAID LEAVE".
				String modAvailReasonCode = resValue.replaceAll("\\s+", "");
				String modAvailColor = MXServer.getMXServer().getProperty("skd.modavail.color."+modAvailReasonCode);
				if(modAvailColor != null && modAvailColor.length() > 0) {
					reasonCodesColorJson.put(resValue, modAvailColor);
				}
			}
		} catch (SQLException | RemoteException | MXApplicationException e) {
			e.printStackTrace();
		} finally {
			// The result set and the connection are closed even when the query failed, and a close
			// error is only printed.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			dbShortcut.close();
		}
		
		// Both privileges are required. ENABLEMODAVAIL alone does not add the dropdowns.
		MboRemote skdProject = app.getAppBean().getMbo();
		if(skdProject.sigopGranted("SAVE")) {
			if(skdProject.sigopGranted("ENABLEMODAVAIL")) {
				addModAvailReasonCode(opts);
				addModAvailDurationType(opts);
			}
		}
		return opts;
	}
	
	/**
	 * Replaces the inherited goto items with one button that jumps to the selected day. The
	 * onclick text names a client-side method.
	 */
	@Override
	public void addGotoToolbarOptions(UIOptions opts) {
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("GOTOSELECTDAY");
		ti.type = "Button";
		ti.onclick = "this._GotoSelectedDayToolbarAction(Event)";
		ti.tooltip = label("goto_selected_day_tooltip");
		ti.icon = "miniapps/scheduler/tb_selectDay.gif";
		ti.Height = 28;
		ti.width = 30;
	}
	
	/**
	 * Builds the reason-code dropdown. Enum holds the HTML labels and EnumKeys the matching keys,
	 * as comma-separated lists that both start with a comma. The first entry is always the REMOVE
	 * choice.
	 */
	protected void addModAvailReasonCode(UIOptions opts) throws RemoteException, MXException {

		StringBuffer enumValueBuffer = new StringBuffer();
		StringBuffer enumKeysValueBuffer = new StringBuffer();
		// Falls back to "Remove" when the message cannot be read.
		String removeLabel = null;
		try {
			removeLabel = getMXSession().getMessage("jsoneditor", "removeText");
		} catch (MXException | RemoteException e) {
			removeLabel="Remove";
		}
		Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
			
		enumValueBuffer.append(",").append(removeLabel+"</div>");
		enumKeysValueBuffer.append(",").append("REMOVE");
			
		// Entries follow the key order of the map, which is not sorted.
		for(String resValue : reasonCodes.keySet()) {
			String reasonCodeLabel = "";
			String modAvailReasonCode = resValue.replaceAll("\\s+", "");
			String modAvailColor = MXServer.getMXServer().getProperty("skd.modavail.color."+modAvailReasonCode);
			String modAvailFontColor = MXServer.getMXServer().getProperty("skd.modavail.fontcolor."+modAvailReasonCode);
			// Without a color property, a code whose internal value is WORK gets #FFA500 and any
			// other code gets #B4CDD6. These match the defaults that getOptions sends.
			if(modAvailColor == null || modAvailColor.length() == 0) {
				String maxValue = translate.toInternalString("RSNCODE", resValue);
				if(maxValue !=null && maxValue.equalsIgnoreCase("WORK"))
					modAvailColor = "#FFA500";
				else
					modAvailColor = "#B4CDD6";
			}
			// Without a font-color property, only codes that are not WORK get #00008B. A WORK code
			// then has no color in its style.
			if(modAvailFontColor == null || modAvailFontColor.length() == 0) {
				String maxValue = translate.toInternalString("RSNCODE", resValue);
				if(maxValue !=null && !maxValue.equalsIgnoreCase("WORK"))
					modAvailFontColor = "#00008B";
			}
			
			// For example, code X with no properties and internal value WORK gives <div
			// style='background-color: #FFA500;'>X</div>.
			reasonCodeLabel = "<div style='background-color: "+modAvailColor+";";
			if(modAvailFontColor != null && modAvailFontColor.length() > 0)
				reasonCodeLabel += "color: "+modAvailFontColor+";";
			reasonCodeLabel += "'>";
			reasonCodeLabel+=resValue;
			reasonCodeLabel+="</div>";
			enumValueBuffer.append(",").append(reasonCodeLabel);
			enumKeysValueBuffer.append(",").append(resValue);		
		}
		// The client handler receives the chosen key, REMOVE or a reason-code VALUE.
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("MODAVAILRSNCODE");
		ti.type = "Enum";
		ti.onChange = "this._onChangeModAvailRsnCode(Get(Row,Col));"; 
		ti.icon = "FIREFOX_dropdown.gif";
		ti.iconChecked = "FIREFOX_dropdown_over.gif";
		ti.Switch = 1;
		ti.iconAlign = "Right";
		ti.Height = 18;
		ti.VAlign = "Middle";
		ti.value = "";
		ti.Enum = enumValueBuffer.toString();
		ti.EnumKeys = enumKeysValueBuffer.toString();
		ti.tooltip = label("reasonCode");
		ti.emptyValue = "<span style=\"color: #9D9D9D;\">"+label("reasonCode")+"</span>";
		ti.width = 120;
	}
	/**
	 * Builds the duration-type dropdown from the MODAVAILDURTYPE synonyms. It shows each
	 * DESCRIPTION, keys it by VALUE, and preselects the description of the FULLDAY entry.
	 */
	protected void addModAvailDurationType(UIOptions opts) {

		StringBuffer enumValueBuffer = new StringBuffer();
		StringBuffer enumKeysValueBuffer = new StringBuffer();
		// Kept as the preselected text when no synonym has MAXVALUE FULLDAY.
		String fulldaydesc = "Full Day";
		try {
			MboSetRemote modavaildurtypeSet = MXServer.getMXServer().getMboSet("SYNONYMDOMAIN", getUserInfo());
			modavaildurtypeSet.setWhere("domainid ='MODAVAILDURTYPE'");
			modavaildurtypeSet.reset();
 
			// Reads records until getMbo returns null, so an empty domain gives empty lists.
			for(int i=0; modavaildurtypeSet.getMbo(i) != null; i++){
				String resMaxValue = modavaildurtypeSet.getMbo(i).getString("MAXVALUE");
				String resValue = modavaildurtypeSet.getMbo(i).getString("VALUE");
				String resDesc = modavaildurtypeSet.getMbo(i).getString("DESCRIPTION");
				enumValueBuffer.append(",").append(resDesc);
				enumKeysValueBuffer.append(",").append(resValue);
				if (resMaxValue.equals("FULLDAY")) {
					fulldaydesc = resDesc;
				}
			}
		} catch (MXException | RemoteException e) {
			// On a lookup error the toolbar item is not added at all.
			e.printStackTrace();
			return;
		}
		
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("MODAVAILDURTYPE");
		ti.type = "Enum";
		ti.onChange = "this._onChangeModAvailDurationType(Get(Row,Col));"; 
		ti.icon = "FIREFOX_dropdown.gif";
		ti.iconChecked = "FIREFOX_dropdown_over.gif";
		ti.Switch = 1;
		ti.iconAlign = "Right";
		ti.Height = 18;
		ti.VAlign = "Middle";
		ti.value = fulldaydesc;
		ti.Enum = enumValueBuffer.toString();
		ti.EnumKeys = enumKeysValueBuffer.toString();
		ti.tooltip = label("modavail_type");
	}
		
	/**
	 * Selects the action frame from the clicked column and fills menu. Column "G" in any case uses
	 * frame "RG", and any other column uses "R".
	 */
	protected TMenu getContextMenuFor(TMenu menu, UserInfo userInfo,
			String projectId, String propName, String propValue,
			String[] ids, Selection selected, long selecteddate) throws Exception {

		PerfTimer timer = PerfTimer.create("getContextMenuFor()");
		GRSchedule schedule = getSchedule();

		timer.tick();

		//get the configured properties information
		GanttConfig ganttConfig = schedule.getGanttConfig();

		// Columns with no property info fall back to CRAFT. When CRAFT is missing too, the menu
		// stays empty.
		IMXResourcePropertyInfo resproptinfo = ganttConfig.getResourcePropertyInfo(propName);

		if (resproptinfo == null) {
			resproptinfo = ganttConfig.getResourcePropertyInfo("CRAFT");//default value
		}

		if (resproptinfo!=null) {
			if (propValue == null) {
				propValue = "";
			}
			if ("G".equalsIgnoreCase(propName)) {
				addActionMenuItems(menu, ids, schedule, projectId, propName, propValue, selected, selecteddate, "RG");
			} else {
				addActionMenuItems(menu, ids, schedule, projectId, propName, propValue, selected, selecteddate, "R");
			}
		}
		timer.tick();
		timer.tick();

		return menu;
	}
	/**
	 * Blocks until the schedule future completes, and returns null after printing the error when
	 * loading fails or the wait is interrupted.
	 */
	protected GRSchedule getSchedule() {
		try {
			return (GRSchedule) getScheduleFuture().get();
		} catch (InterruptedException | ExecutionException | RemoteException e) {
			
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each call asks the service for the current project's schedule and passes this view as the
	 * callback.
	 */
	protected Future<? extends IMXGanttModel> getScheduleFuture() throws RemoteException {
		return scheduler.loadScheduleGR(getCurrentProjectId(),this);
	}

	/**
	 * Builds the tree rows under parentNode. Resources with a _PARENTID go under a parent row that
	 * is created on first need and then get per-day rows. Resources without one become or reuse
	 * that parent row. Afterwards, processParentRows adds summed day cells to every top-level row.
	 */
	protected void processResoures(DataRow parentNode, GRSchedule model) throws IOException, MXException {
		Iterator<IMXResource> resources = model.getResources().iterator();
		
		// The app bean flags are copied onto the model before the rows are built.
		model.setAlternateAvail(app.getAppBean().getBoolean("ALTERNATEAVAIL"));
		model.setWeekday(app.getAppBean().getString("STARTWEEKDAY"));
		model.setAllowPastLoad(app.getAppBean().getBoolean("allowpastload"));
		// Sums are keyed by "<parentID>-<day>" and rebuilt on every call.
		Map<String, DataRow> parentRows = new HashMap<String, DataRow>();
		Map<String, Double> parentLoadHours = new HashMap<String, Double>();
		Map<String, Double> parentAvailHours = new HashMap<String, Double>();
		
		while (resources.hasNext()) {
			IMXResource resource = resources.next();
			DataRow row;
			//resource belonging to a parent resource
			if (resource.getProperty("_PARENTID") != null && resource.getString("_PARENTID").length() > 0) {
				// A child may arrive before its parent resource. The row created here is found
				// again below through the parent's id, so input order does not matter.
				String parentID = resource.getString("_PARENTID");
				DataRow parentRow = parentRows.get(parentID);
				if (parentRow == null) {
					parentRow = parentNode.addRow();
					parentRows.put(parentID, parentRow);
					parentRow.put("Def", "Run");
					parentRow.put("GGanttHeight", GanttUtil.getDefaultRowHeight());
				}
				// The child gets its day rows first, and its own properties are written after the
				// branch.
				row = parentRow.addRow();
				row.put("Def", "Run");
				processLaborCrewRows(parentLoadHours, parentAvailHours, resource, row, parentID, model);
			} else {
				// A top-level resource reuses a row that one of its children already created, or
				// gets a new row.
				row = parentRows.get(resource.getID());
				if(row == null) {
					row = parentNode.addRow();
					parentRows.put(resource.getID(), row);
					row.put("Def", "Run");
				}
				// not selectable
				row.put("CanSelect", 0);
				// Stored so that fetchAllDataRows can recognise LABOR and AMCREW rows.
				row.put("_OBJECTNAME", resource.getProperty("_OBJECTNAME"));
			}

			
			// Set on every row, including parent rows created early in the child branch.
			row.put("GGanttHeight", GanttUtil.getDefaultRowHeight());
			
			TGJsonWriter writer = new TGIBMJsonWriter(row);

			// The writer copies the resource properties into the row just built.
			GWAResourceHoursViewModelHelper.applyResourceProperties(writer, resource, getSerializationHelper(), true);
		}
		// Cleared only just before the parent cells are rebuilt, so getTooltip never sees ids from
		// an earlier range.
		parentCells.clear();
		processParentRows(parentRows, parentLoadHours, parentAvailHours, model);
	}
	/**
	 * Adds view-specific labels to the client messages. A failure while reading the close button
	 * or the WORK and NON-WORK labels is ignored, and those keys are left out.
	 */
	@Override
	protected void addMessages(JSONObject msgs) {
		super.addMessages(msgs);

		msgs.put("loading_resources",	label("loading_resources"));
		msgs.put("allocation",	label("allocation"));
		msgs.put("reasonCode",	label("reasonCode"));
		try {
			msgs.put("closeButton", getMXSession().getMessage("messagebox", "MSG_BTNCLOSE"));
			Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
			// These are the display texts of the internal WORK and NON-WORK reason codes.
			String workLabel = translate.toExternalDefaultValue( "RSNCODE", "WORK", null );
			String nonWorkLabel = translate.toExternalDefaultValue( "RSNCODE", "NON-WORK", null );
			msgs.put("work", workLabel);
			msgs.put("nonWork", nonWorkLabel);
		} catch (MXException | RemoteException e) {
		}
		
	}

	/**
	 * Adds the legend button, which opens a client-side dialog.
	 */
	protected void addShowLegendIcon(UIOptions opts) {
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("LEGEND");
		ti.type = "Button";
		ti.onclick = "this._showLegendDialogAction()";
		ti.tooltip = label("ShowLegend");
		ti.icon = "miniapps/scheduler/menu_icon_help.gif";
		ti.Height = 28;
		ti.width = 30;
	}
	
	/**
	 * Adds the previous and next period buttons. Their client handlers end in the _gotoPeriod
	 * event.
	 */
	protected void addViewNavToolbarOptions(UIOptions opts) {
		UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("PREVIOUS");
		ti.type = "Button";
		ti.onclick = "this._previous(Event)"; //_previous
		ti.tooltip = label("previousPeriod");
		ti.icon = "miniapps/scheduler/nav_icon_week_previous.png";
		ti.Height = 28;
		ti.width = 30;

		ti = opts.toolbar.addItem("NEXT");
		ti.type = "Button";
		ti.onclick = "this._next(Event)"; //_next
		ti.tooltip = label("nextPeriod");
		ti.icon = "miniapps/scheduler/nav_icon_week_next.png";
		ti.Height = 28;
		ti.width = 30;
	}
	
	/**
	 * Adds one child's day figures to its parent's sums under the key "<parentID>-<day>". For
	 * example, two children on day 3 with load 4 and 6 and work hours 8 and 8 give "P1-3" a load
	 * of 10 and hours of 16.
	 */
	private void calculateParentLoadAvail(Map<String, Double> parentLoadHours, Map<String, Double> parentAvailHours,
			String parentID, double load, double total, int day) {
		// A missing key starts from 0.
		Double parentLoad = parentLoadHours.get(parentID + "-" + day);
		if (parentLoad == null)
			parentLoad = 0.0d;
		parentLoad = parentLoad + load;
		parentLoadHours.put(parentID + "-" + day, parentLoad);
		Double parentAvail = parentAvailHours.get(parentID + "-" + day);
		if (parentAvail == null)
			parentAvail = 0.0d;
		parentAvail = parentAvail + total;
		parentAvailHours.put(parentID + "-" + day, parentAvail);
	}

	/**
	 * Adds one child row per day of the date range under row and adds that day to the parent sums.
	 * Day properties are read from keys of the form "WEEK<week>_<name><weekday>", where weekday
	 * runs from 1 to 7.
	 */
	private void processLaborCrewRows(Map<String, Double> parentLoadHours, Map<String, Double> parentAvailHours,
			IMXResource resource, DataRow row, String parentID, GRSchedule schedule) {
		
		// Without a selected week, the range starts from the server's current date.
		if(schedule.getSelectedFirstDayWeek() == null) {
			try {
				Date currentDate = MXServer.getMXServer().getDate();
				schedule.initDates(currentDate);
			} catch (RemoteException e) {
				Log.error("Unable to set the selected first day", e);
			}
		}
		// Cloned so that stepping through the days never changes the schedule's own date.
		Date currentDay = (Date) schedule.getSelectedFirstDayWeek().clone();
		// The day index i runs over the whole range, which may be several weeks.
		for(int i = 1; i <= schedule.getDateRangeSize(); i++) {
			// Maps i to a weekday from 1 to 7: i=7 gives 7, i=8 gives 1 and i=14 gives 7.
			int idx = i%7;
			if(idx == 0)
				idx = 7;
			// For example, i=9 in week 2 reads "WEEK2_DAY2" for the available hours.
			int currentWeek = schedule.getWeekUtility().getWeekIndex(currentDay);
			String preffix = "WEEK"+currentWeek+"_";
			Date start = DateUtility.getDate(currentDay);
			Date end = DateUtility.getEndOfDayDate(currentDay);
			double avail = resource.getDouble(preffix + "DAY" +idx);
			double total = resource.getDouble(preffix + "WORKHOURSDAY" +idx);
			double load = resource.getDouble(preffix + "loadLaborHrs" +idx);
			boolean hasWorkPeriod = resource.getBoolean(preffix + "HASWORKPERIOD" +idx);
			String color = resource.getString(preffix + "MODAVAILCOLOR" +idx);
			String fontColor = resource.getString(preffix + "MODAVAILFONTCOLOR" +idx);
			boolean fullDay = resource.getBoolean(preffix + "FULLDAY" +idx);
			String externalAssignments = resource.getString(preffix + "EXTERNALASSIGNMENTS" +idx);
			JSONObject shiftInfo = (JSONObject) resource.getProperty(preffix + "SHIFTINFO" +idx);
			String patternDayName = resource.getString(preffix + "PATTERNDAYNAME" +idx);
			String patternDayDesc = resource.getString(preffix + "PATTERNDAYDESC" +idx);
			String status = "";		
			// Positive availability is AVAIL, zero is FULLYBOOKED when a work period exists and
			// NONWORKTIME when none does, and a negative value is OVERBOOKED.
			if(avail > 0) {
				status = "AVAIL";
			} else if(avail == 0) {
				if(hasWorkPeriod) {
					status = "FULLYBOOKED";
				}else {
					status = "NONWORKTIME";
				}
			} else {
				status = "OVERBOOKED";
			}
			// A day without a work period always shows "-", whatever its pattern name is.
			if(patternDayName == null || !hasWorkPeriod) {
				 patternDayName = "-";
			}
			
			// The parent sums take the day's total work hours, not its remaining availability.
			calculateParentLoadAvail(parentLoadHours, parentAvailHours, parentID, load, total, i);
			// Create Line item
			String objectName = resource.getString("_OBJECTNAME");
			DataRow child = row.addRow();
			// maxDayIndex only grows, so after a switch from a month to a week it keeps the larger
			// value.
			if(i > maxDayIndex)
				maxDayIndex = i;
			// Day rows are named "<resourceID>_DAY<i>". fetchAllDataRows relies on this pattern to
			// find the previous day.
			child.put("id", resource.getID() + "_DAY" +i);
			child.put("DAYINDEX", i);
			child.put("WEEK", currentWeek);
			child.put("Def", "RunData");
			child.put("TEXT", patternDayName);
			child.put("START", TreeGridUtil.toTreeGridDate(start,helper.getUserTimeZone()));
			child.put("END", TreeGridUtil.toTreeGridDate(end,helper.getUserTimeZone()));
			child.put("_OBJECTNAME", objectName);
			child.put("_INTERNALSTATUS",status);
			child.put("MODAVAILCOLOR",color);
			child.put("MODAVAILFONTCOLOR",fontColor);
			child.put("FULLDAY",fullDay);
			child.put("PATTERNDAYDESC",patternDayDesc);
			child.put("_PARENTID", resource.getID());
			if(externalAssignments != null && externalAssignments.length() > 0) {
				child.put("EXTERNALASSIGNMENTS", externalAssignments);
			}
			currentDay = DateUtility.addDays(currentDay, 1);
			// Shifts are gathered per parent in a set, so equal shift objects from different
			// children count once.
			Set<JSONObject> shifts = parentShifts.get(parentID);
			if (shifts == null) {
				shifts = new HashSet<JSONObject>();
				parentShifts.put(parentID, shifts);
			}
			if (shiftInfo != null ) {
				shifts.add(shiftInfo);
			}
		}
	}
	
	/**
	 * Adds one summary cell per day to each top-level row. Each cell shows the parent's summed
	 * work hours and is registered in parentCells. Top-level resources without children get cells
	 * with 0 hours, which are marked FULLYBOOKED.
	 */
	private void processParentRows(Map<String, DataRow> parentRows,
			Map<String, Double> parentLoadHours,
			Map<String, Double> parentAvailHours, GRSchedule schedule) {
	
		for(Map.Entry<String, DataRow> entry : parentRows.entrySet()) {
			// Reads the selected first day without checking it, so it depends on the week being
			// set earlier.
			Date currentDay = (Date) schedule.getSelectedFirstDayWeek().clone();
			String parentID = entry.getKey();
			DataRow parent = entry.getValue();
			for(int i=1; i<=schedule.getDateRangeSize(); i++) {
				Date start = DateUtility.getDate(currentDay);
				Date end = DateUtility.getEndOfDayDate(currentDay);	
				DataRow child = parent.addRow();
				// Parent cells use "<parentID>_DAY<i>", the same form as the child day rows.
				String cellID = parentID+"_DAY"+i;
				child.put("id", cellID);
				child.put("DAYINDEX", i);
				child.put("RESOURCENAME", parent.get("name"));
				child.put("Def", "RunData");
				child.put("_PARENTID", parentID);
				Double load = parentLoadHours.get(parentID+"-"+i);
				Double avail = parentAvailHours.get(parentID+"-"+i);
				if(load == null) {
					load = 0.0d;
				}
				if(avail == null) {
					avail = 0.0d;
				}
				// The shown text is truncated, so 15.5 hours shows as 15.
				child.put("TEXT", avail.intValue());
				// Zero hours is FULLYBOOKED even when load exists. Load above the hours is
				// OVERBOOKED, for example load 18 with 16 hours. Otherwise no status is set.
				if (avail.doubleValue() == 0) {
					child.put("_INTERNALSTATUS","FULLYBOOKED");
				}else if (load > avail) {
					child.put("_INTERNALSTATUS","OVERBOOKED");
				}
				child.put("DAY", avail);
				child.put("loadLaborHrs", load);
				child.put("START", TreeGridUtil.toTreeGridDate(start,helper.getUserTimeZone()));
				child.put("END", TreeGridUtil.toTreeGridDate(end,helper.getUserTimeZone()));
				child.put("_OBJECTNAME", parent.get("_OBJECTNAME"));
				currentDay = DateUtility.addDays(currentDay, 1);
				// Replaces the entry for this cell id, which parentCells was cleared of before
				// this build.
				parentCells.put(cellID,child);
			}
		}
	}
	/**
	 * Moves the view to another week or month and returns the new Gantt start and end. Direction
	 * -1 jumps to the period containing weekStart, 0 is previous, 1 is next, and any other value
	 * jumps to the selected day. zoomLevel 1 means months and anything else means weeks. Rows are
	 * reloaded only when the target falls outside the loaded weeks.
	 */
	@MXEvent(value="_gotoPeriod", produces = "text/json")
	public JSONObject	gotoPeriod( WebClientSession sess,  
			@MXEventParam("direction") int direction, 
			@MXEventParam("zoomLevel") int zoomLevel,
			@MXEventParam("weekStart") long weekStart) throws Exception
	{
		ReplyBuilder reply = new ReplyBuilder();
		GRSchedule schedule = getSchedule();
		Date nextDate = null;
		Date startGanttDate = null;
		Date endGanttDate = null;
		boolean reload = false;
		// Captured before any reload changes maxDayIndex. It marks which day rows are new.
		int previousRangeSize = maxDayIndex;
		// When the date is already loaded, only the start and end dates change and no rows are
		// sent.
		if(direction == -1) {
			nextDate = GanttUtil.fromTreeGridDate(weekStart, getTimeZone());
			nextDate = DateUtility.getDate(nextDate);
			int weekIndex = schedule.getWeekUtility().getWeekIndex(nextDate);
			if(zoomLevel == 1) {
				startGanttDate = DateUtility.getFirstDayMonth(nextDate);
				endGanttDate = DateUtility.getLastDayMonth(nextDate);
			}else {
				startGanttDate = DateUtility.getFirstDayWeek(nextDate);
				endGanttDate = DateUtility.getLastDayWeek(nextDate);
			}
			// The midpoint of the range is checked too. For a month from the 1st to the 31st it
			// falls on the 16th, so a month that is mostly unloaded forces a reload.
			Date medianDate = new Date((startGanttDate.getTime() + endGanttDate.getTime()) / 2);
			//check if selected monday is within week range
			if(weekIndex == -1) {
				schedule.initDates(startGanttDate);
				reload = true;
			} else {//good to just slice rows instead of going to load all the rows
				weekIndex = schedule.getWeekUtility().getWeekIndex(medianDate);
				if(weekIndex == -1) { // if previous month (because gantt start is in next month) proof
					schedule.initDates(startGanttDate);
					reload = true;
				}
			}
		} else {
			// Month zoom always reloads and moves from the schedule's first day of the month.
			if(zoomLevel == 1) { //months
				nextDate = schedule.getFirstDayMonth();
				if(direction == 0) { //previous
					nextDate = DateUtility.addMonths(nextDate, -1);
				}else if(direction == 1){ // next
					nextDate = DateUtility.addMonths(nextDate, 1);
				} else { //goto month on selected day
					nextDate = GanttUtil.fromTreeGridDate(weekStart, getTimeZone());
					nextDate = DateUtility.getFirstDayMonth(nextDate);
				}
				startGanttDate = DateUtility.getDate(nextDate);
				endGanttDate = DateUtility.getLastDayMonth(nextDate);
				schedule.initDates(startGanttDate);
				reload = true;
			} else {//weeks
				// In week zoom, previous and next move weekStart by 7 days and do not snap to the
				// first day of the week. Only the jump to the selected day snaps.
				nextDate = GanttUtil.fromTreeGridDate(weekStart, getTimeZone());
				if(direction == 0) {
					nextDate = DateUtility.addDays(nextDate, -7);
				}else if(direction == 1){
					nextDate = DateUtility.addDays(nextDate, 7);
				} else {//goto period on selected day
					nextDate = GanttUtil.fromTreeGridDate(weekStart, getTimeZone());
					nextDate = DateUtility.getFirstDayWeek(nextDate);
				}
				startGanttDate = DateUtility.getDate(nextDate);
				endGanttDate = DateUtility.getLastDayWeek(nextDate);
				// The load is skipped when the new date's week is already in range.
				int weekIndex = schedule.getWeekUtility().getWeekIndex(nextDate);
				//check if selected monday is within week range
				if(weekIndex == -1) {
					schedule.initDates(startGanttDate);
					reload = true;
				}
			}
		}
		// The end becomes the end of that day, so the last day is fully covered.
		endGanttDate = DateUtility.getEndOfDayDate(endGanttDate);
		reply.put("startGanttDate", GanttUtil.toTreeGridDate(startGanttDate, helper.getUserTimeZone()));
		reply.put("endGanttDate", GanttUtil.toTreeGridDate(endGanttDate, helper.getUserTimeZone()));
		
		// Reuses getProjectData with -1 so that the dates just set by initDates are kept. The
		// rebuilt rows are then sent as changes.
		if(reload) {
			//Reload Resource rows
			UIBuilder response = (UIBuilder) this.getProjectData(clientSession, -1l);
			DataRow root = (DataRow) response.Body().get(0);
			
			//new range size after the reload
			int currentRangeSize = schedule.getDateRangeSize();
			//fetch all resources and add to the reply changes
			fetchAllDataRows(reply, root, previousRangeSize, currentRangeSize);
		}
		
		return reply;
	}
	
	/**
	 * Resets the schedule's dates from the start of the given day and echoes that start back. No
	 * rows are reloaded here.
	 */
	@MXEvent(value="_setStartDate", produces = "text/json")
	public JSONObject	setStartDate(WebClientSession sess,
			@MXEventParam("currentDate") long currentDate) throws Exception {
		Date weekDate = GanttUtil.fromTreeGridDate(currentDate, getTimeZone());
		weekDate = DateUtility.getDate(weekDate);
		ReplyBuilder reply = new ReplyBuilder();
		GRSchedule schedule = getSchedule();
		schedule.initDates(weekDate);
		reply.put("startWeekDay", GanttUtil.toTreeGridDate(weekDate, helper.getUserTimeZone()));
		return reply;
	}
	
	/**
	 * Walks the row tree and adds a change for every LABOR or AMCREW row and every row with a
	 * non-empty _PARENTID. Each change is a copy without its children. Day rows beyond
	 * oldRangeSize, up to newRangeSize, are sent as new hidden rows placed after the previous day.
	 */
	private void fetchAllDataRows(ReplyBuilder reply, DataRow row, int oldRangeSize, int newRangeSize) {
		String objectName = (String) row.get("_OBJECTNAME");
		String parentID = (String) row.get("_PARENTID");
		// && binds tighter than ||, so a row qualifies by its object name alone or by a parent id
		// alone. The ROOT row has neither and only recurses.
		if(objectName != null && (objectName.equals("LABOR") || objectName.equals("AMCREW")) 
				|| parentID != null && parentID.length() > 0) {
			String rowId = (String) row.get("id");
			String def = (String) row.get("Def");
			DataRow copyRow = new DataRow();
			// The copy keeps the original row unchanged. Removing Items stops the change from
			// resending the whole subtree.
			copyRow.putAll(row);
			copyRow.remove("Items");// remove children
			reply.addChange(rowId, copyRow);
			// Only day rows with DAYINDEX in (old, new] are inserted. Lower indexes are sent as
			// plain updates.
			if(def != null && def.equals("RunData")) {
				int dayIndex = (Integer)copyRow.get("DAYINDEX");
				if(dayIndex > oldRangeSize &&
						dayIndex <= newRangeSize) {
					// For example, with old 7 and new 14, "R5_DAY9" is added after "R5_DAY8" under
					// its _PARENTID.
					String previousID = rowId.replaceAll("_DAY"+(dayIndex), "_DAY"+(dayIndex-1));
					copyRow.put("Added", 1);
					copyRow.put("Parent", parentID);	
					copyRow.put("Visible", 0);
					copyRow.put("Prev", previousID);
				}
			}
		}
		// Recurses into every child, so nested day rows are reached under both parent and resource
		// rows.
		for(int i=0; i<row.Items().size(); i++) {
			DataRow childRow = (DataRow) row.Items().get(i);
			if(childRow != null) {
				this.fetchAllDataRows(reply, childRow, oldRangeSize, newRangeSize);
			}
		}
	}
}
