/*
 * A dialog data bean that assigns a labor record to the selected work order assignments and then
 * pushes the result into one of two scheduling views. getMboSetRemote runs first and builds the
 * assignment set in one of two ways, chosen by the owning app bean. It either takes the set and
 * labor codes from the project app bean, or loads the clicked labor record, filters assignments by
 * the selected ids, finds the earliest work order start and calls assignLabor. execute then splits
 * the set's rows into existing rows (ids in the selection) and new rows, runs the base execute,
 * and either updates a Gantt model per row or builds a tree-grid reply and recalculates weekly
 * labor data. Fields such as labor, existingActivity, existingGWActivity and latestDate carry
 * state from one per-row call to the next, so the order of those calls matters.
 */
package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.MiniAppControl;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign.GWAGanttUtil;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Activity;
import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Resource;
import com.ibm.tivoli.maximo.skd.gworkassign.model.WeekUtility;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXResource;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.Log;

import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvTimeInterval;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import psdi.app.common.DateUtility;
import psdi.app.labor.LaborCraftRateRemote;
import psdi.app.labor.LaborCraftRateSetRemote;
import psdi.app.labor.LaborRemote;
import psdi.app.workorder.AssignmentSetRemote;
import psdi.app.workorder.WMAssignmentSet;
import psdi.app.workorder.WMAssignmentSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.webclient.system.beans.DataBean;

public class SKDAssignAvailLabBean extends DataBean implements IProjectManagerCallback {

	String selection = "";
	/**
	 * execute compares these strings with String.valueOf of each assignment's unique id, so a row
	 * counts as existing only on an exact text match.
	 */
	String[] selectedRecords = null;
	/**
	 * In the rlassign path this is the clicked LABOR record. In the gworkassign path
	 * refreshSchedule overwrites it with each assignment's own labor, and processAssignments reads
	 * whichever was set last.
	 */
	MboRemote labor;
	AssignmentSetRemote assignSet;
	/**
	 * Gantt activity of the most recently refreshed existing assignment; refreshModel copies its
	 * properties into every new activity, so an existing row must be processed before any new one.
	 */
	MXActivity existingActivity;
	/**
	 * Comma-separated unique ids of the selected work orders, built in getMboSetRemote and passed
	 * to assignmentsForLaborCodeAndWorkOrder in execute.
	 */
	String woIDs = "";
	/**
	 * Stays null if the service lookup fails; both gworkassign paths call it.
	 */
	SKDAppService scheduler;
	String projectId;
	/**
	 * Template activity for new gworkassign rows: either the last existing assignment's activity
	 * or the work order's unassigned activity.
	 */
	Activity existingGWActivity;
	/**
	 * Both lists are cleared and refilled at the start of every execute.
	 */
	List<MboRemote> existingAssignments = new ArrayList<MboRemote>();
	List<MboRemote> newAssignments = new ArrayList<MboRemote>();
	/**
	 * Latest activity start seen across refreshSchedule calls; it is not cleared between executes.
	 */
	Date latestDate;
	/**
	 * Labor codes supplied by the project app bean; processAssignments recalculates week data for
	 * each of them except the newly assigned labor.
	 */
	Set<String> assignmentLabors = new java.util.HashSet<String>();

	public SKDAssignAvailLabBean() {
		super();

		try {
			// A lookup failure is only logged, so the bean is still created with scheduler left
			// null.
			Object service = MXServer.getMXServer().lookup("SCHEDULER");
			scheduler = (SKDAppService) service;
		} catch (Throwable e) {
			Log.error("Unable to load SCHEDULER service", e);
		}
	}

	@Override
	protected psdi.mbo.MboSetRemote getMboSetRemote() throws MXException, RemoteException {
		DataBean appbean = app.getAppBean();

		// The kind of app bean decides the branch: a project app bean means the gworkassign view,
		// anything else the rlassign view.
		if (appbean instanceof GWAProjectAppBean) {
			// called from gworkassign
			projectId = clientSession.getRequestParameter("projectid");

			assignSet = ((GWAProjectAppBean) appbean).getAssignLaborSet();
			selection = clientSession.getRequestParameter("selection");

			// The parameter may arrive bracketed, e.g. "[12,34]" becomes "12,34" and then splits
			// into "12" and "34". An empty parameter makes substring throw.
			if (selection.substring(0, 1).equals("[")) {
				selection = selection.substring(1, selection.length() - 1);
			}

			selectedRecords = selection.split(",");

			assignmentLabors = ((GWAProjectAppBean) appbean).getAssignmentLabors();

		} else {
			// called from rlassign

			String theDay = null;
			UserInfo ui = app.getAppBean().getMbo().getUserInfo();

			// The labor record is located by the unique id carried on the current client event.
			long uniqueId = this.clientSession.getCurrentEvent().getUniqueId();
			labor = MXServer.getMXServer().getMboSet("LABOR", ui).getMboForUniqueId(uniqueId);

			WMAssignmentSetRemote wmassignSet = (WMAssignmentSetRemote) super.getMboSetRemote();

			selection = clientSession.getRequestParameter("selection");
			String ids = selection;
			String comma = "";
			// Both branches produce the same ids string, e.g. "[12, 34]" gives "12,34". parseLong
			// throws NumberFormatException on any non-numeric entry, so nothing but numbers
			// reaches the where clause.
			if (selection.substring(0, 1).equals("[")) {
				selection = selection.substring(1, selection.length() - 1);
				selectedRecords = selection.split(",");
				ids = "";

				for (int i = 0; i < selectedRecords.length; i++) {
					long id = Long.parseLong(selectedRecords[i].trim());
					ids += comma + id;
					comma = ",";
				}
			} else {
				// only numeric ids may go into the where clause
				String[] idParts = selection.split(",");
				selectedRecords = idParts;
				ids = "";

				for (int i = 0; i < idParts.length; i++) {
					long id = Long.parseLong(idParts[i].trim());
					ids += comma + id;
					comma = ",";
				}
			}
			wmassignSet.setWhere("assignmentid in (" + ids + ")");
			wmassignSet.reset();

			// The assignment set used from here on comes from the filtered WMAssignmentSet for the
			// same ids.
			assignSet = (AssignmentSetRemote) ((WMAssignmentSet) wmassignSet).getAssignSet(ids);
			wmassignSet.setFlag(8L, true);

			// earliest scheduled (or target) start of the selected work orders
			comma = "";
			Date schedStart = null;
			// Keeps the earliest start over all work orders, trying schedstart first and
			// targstartdate otherwise. Example: first work order has only targstartdate day 5, so
			// the result is day 5. The second has schedstart day 7, which is not earlier, so its
			// targstartdate day 3 is tried and wins.
			for (int i = 0; i < wmassignSet.count(); i++) {
				MboSetRemote woSet = wmassignSet.getMbo(i).getMboSet("WORKORDER");
				woSet.setFlag(8L, true);
				// Only the first row of the WORKORDER relation is read for each assignment.
				MboRemote wo = woSet.getMbo(0);
				woIDs += comma + wo.getUniqueIDValue();
				comma = ",";
				if ((wo.getDate("schedstart") != null && schedStart == null) ||
				   (wo.getDate("schedstart") != null && wo.getDate("schedstart").before(schedStart))) {
					schedStart = wo.getDate("schedstart");
				} else {
					if ((wo.getDate("targstartdate") != null && schedStart == null) ||
						(wo.getDate("targstartdate") != null && wo.getDate("targstartdate").before(schedStart))) {
						schedStart = wo.getDate("targstartdate");
					}
				}
			}

			// The labor's default craft rate supplies the craft used by assignLabor.
			LaborCraftRateRemote laborCraftRate = (LaborCraftRateRemote) labor.getMboSet("LABORCRAFTRATEDEFAULT").getMbo(0);

			MXServer mxServer = MXServer.getMXServer();
			Date assignstartdate = mxServer.getDate();

			// Assignment starts no earlier than the current server date, even when the work orders
			// were scheduled in the past.
			assignstartdate = DateUtility.getMaxDate(assignstartdate, schedStart);
			((LaborCraftRateSetRemote) laborCraftRate.getThisMboSet()).setClientWorkDate(assignstartdate);
			assignSet.setApp("rlassign");
			assignSet.assignLabor(laborCraftRate, theDay);
		}

		// In the gworkassign branch this is the set held by the project app bean, returned without
		// running assignLabor here.
		return assignSet;
	}

	/**
	 * Returns EVENT_HANDLED on success. Returns 0 after showing the message box for any
	 * MXException. A yes/no/cancel exception is rethrown so the client can ask the user and call
	 * again.
	 */
	@Override
	public synchronized int execute() throws MXException, RemoteException {
		try {

			// separate assignments into existing and new
			existingAssignments.clear();
			newAssignments.clear();
			// Rows whose unique id is in the selection are the assignments being reassigned; every
			// other row is treated as newly created by assignLabor.
			for (int i = 0; i < assignSet.count(); i++) {
				MboRemote assign = assignSet.getMbo(i);
				String idAsString = String.valueOf(assign.getUniqueIDValue());

				if (Arrays.asList(selectedRecords).contains(idAsString)) {
					existingAssignments.add(assign);
				} else {
					newAssignments.add(assign);
				}
			}

			// The existing/new split is taken before the base execute runs.
			super.execute();

			if (app.getId().equalsIgnoreCase("rlassign")) {

				// Relies on labor and woIDs set by the rlassign branch of getMboSetRemote.
				assignSet.assignmentsForLaborCodeAndWorkOrder(labor.getString("LABORCODE"), this.woIDs);
				processAssignments("rlassign");

			} else if (app.getId().equalsIgnoreCase("gworkassign")) {

				processAssignments("gworkassign");

			} else {
				// Any app other than the two named ones must own an SKDProjectAppBean, or this
				// cast throws ClassCastException.
				SKDProjectAppBean projectappBean = (SKDProjectAppBean) app.getAppBean();
				projectappBean.REFRESH();
			}

			return EVENT_HANDLED;
		} catch (MXApplicationYesNoCancelException me) {
			throw me;
		} catch (MXException mxe) {
			clientSession.showMessageBox(mxe);
			return 0;
		}
	}

	public UserInfo getUserInfo() {
		return clientSession.getUserInfo();
	}

	private void processAssignments(final String appName) throws MXException, RemoteException {
		ReplyBuilder reply = new ReplyBuilder();

		// Existing rows go first so that the template fields existingActivity and
		// existingGWActivity are set before new rows copy from them.
		for (MboRemote assign : this.existingAssignments) {
			if (appName.equals("rlassign")) {
				// refresh resource schedule
				refreshModel(assign, false);
			} else if (appName.equals("gworkassign")) {
				// refresh activity
				refreshSchedule(reply, assign, false);
			}
		}

		for (MboRemote assign : this.newAssignments) {
			if (appName.equals("rlassign")) {
				// add resource schedule
				// add activity to model
				refreshModel(assign, true);
			} else if (appName.equals("gworkassign")) {
				// add activity
				refreshSchedule(reply, assign, true);
			}
		}

		if (appName.equals("gworkassign")) {
			// trigger reload of schedule
			Future<GWASchedule> scheduleFuture = this.scheduler.loadScheduleGWA(projectId, this);
			try {
				GWASchedule schedule = scheduleFuture.get();

				// Recalc assigned resource
				String resourceID = buildGWAResourceID(labor);
				Date weekDate = schedule.getSelectedFirstDayWeek();
				WeekUtility weekUtility = schedule.getWeekUtility();
				int week = weekUtility.getWeekIndex(weekDate);

				IMXResource resource = schedule.getResourceForId(resourceID);

				// Recalc assigned resource's LA resources
				schedule.getResourceUtility().calculateLaborWeekData(schedule, resource, weekDate, (LaborRemote) labor, weekUtility, week);

				// Recalc assigned resource's parent
				String parentID = resource.getString("_PARENTID");
				Log.debug("Loading craft ID {}", parentID);
				Resource parentResource = (Resource) schedule.getResourceForId(parentID);
				Log.debug("Loading craft resource {}", parentResource);
				schedule.getResourceUtility().calculateUnassignWeekData(schedule, parentResource, weekDate, weekUtility, week);
				Log.debug("Loading craft resource hours recalculated.", new Object[0]);

				// Recalc previous assigned LA resources of current assignment
				// if have
				MboSetRemote laborSet = MXServer.getMXServer().getMboSet("LABOR", clientSession.getUserInfo());
				for (String laborCode : assignmentLabors) {
					if (labor.getString("LABORCODE").equals(laborCode))
						continue;

					laborSet.setQbe("LABORCODE", laborCode);
					laborSet.reset();

					// getMbo(0) takes only the first match for the code.
					MboRemote reassignedLabor = laborSet.getMbo(0);
					String reassignedLaborID = buildGWAResourceID(reassignedLabor);
					IMXResource reassignedRes = schedule.getResourceForId(reassignedLaborID);
					schedule.getResourceUtility().calculateLaborWeekData(schedule, reassignedRes, weekDate, (LaborRemote) reassignedLabor, weekUtility, week);
				}
				
				// Recalc assigned resource's LA resources of the latest week
				// if it differs from the selected week
				Date latestWeekStart = weekUtility.getWeekStart(latestDate);
				if(latestWeekStart != null && latestWeekStart.compareTo(weekDate) != 0) {
					week = weekUtility.getWeekIndex(latestWeekStart);
					schedule.getResourceUtility().calculateLaborWeekData(schedule, resource, latestWeekStart, (LaborRemote) labor, weekUtility, week);
				}
				
				final String miniappId = "schacm_workview_viewer_miniapp";
				// All row changes collected in reply are sent together as one client event to the
				// miniapp.
				MiniAppControl.pushClientEvent(clientSession, miniappId, "skd.refreshAssignment", reply.serialize());

			} catch (IOException | InterruptedException | ExecutionException e) {
				Log.error("Error loading data model for GWW", e);
			}
		}
	}

	private void refreshModel(final MboRemote assign, final boolean isNew) throws MXException, RemoteException {
		Map<String, Object> updatedProperties = new HashMap<String, Object>();
		// Each call builds its own refresher scoped to this assignment's unique id.
		SKDRefreshModelFromDialogAction refresher = new SKDRefreshModelFromDialogAction(app, clientSession, assign.getUniqueIDValue(), false);
		String resourceID = buildResourceID();

		// New activities are flagged added but hidden; existing ones are only flagged changed.
		if (isNew) {
			updatedProperties.put("Added", 1);
			updatedProperties.put("Visible", 0);
		} else {
			existingActivity = (MXActivity) refresher.getSelectedActivity();
			updatedProperties.put("Changed", 1);
		}

		updatedProperties.put("Moved", 1);
		updatedProperties.put("Parent", resourceID);
		updatedProperties.put("STATUS", "ASSIGNED");
		updatedProperties.put("_INTERNALSTATUS", "ASSIGNED");
		if (!assign.isNull("LABORHRS")) {
			// LABORHRS hours become milliseconds, e.g. 1.5 hours gives 1.5 × 3,600,000 =
			// 5,400,000; Math.abs turns negative hours positive.
			IlvDuration duration = new IlvDuration(Math.abs((long) (assign.getDouble("LABORHRS") * (3600 * 1000))));
			updatedProperties.put("duration", duration);
		}
		if (!assign.isNull("SCHEDULEDATE")) {
			updatedProperties.put("startTime", assign.getDate("SCHEDULEDATE"));
		}
		if (!assign.isNull("FINISHDATE")) {
			updatedProperties.put("endTime", assign.getDate("FINISHDATE"));
		}

		// Resource id is laborcode_orgid, e.g. "LAB1_ORG1", matching buildResourceID.
		MXResource res = (MXResource)GanttUtil.findResourceById(resourceID, (MXGanttModel) refresher.getModel());
		// Previous and next neighbours are looked up around the refresher's selected activity on
		// the same resource.
		MXActivity previous = GanttUtil.getRelatedActivity((MXGanttModel) refresher.getModel(), (MXActivity) refresher.getSelectedActivity(), res,
						GanttUtil.NodeDirection.PREVIOUS);
		MXActivity next = GanttUtil.getRelatedActivity((MXGanttModel) refresher.getModel(), (MXActivity) refresher.getSelectedActivity(), res,
				GanttUtil.NodeDirection.NEXT);

		if (previous != null) 
			updatedProperties.put("Prev", GanttUtil.getID(previous));
		if (next != null) 
			updatedProperties.put("Next", GanttUtil.getID(next));

		
		// A new activity copies every property of existingActivity except id, so existingActivity
		// must already be set, by an earlier existing row in this run or a previous execute.
		if (isNew) {
			String idx = buildAssignmentID(assign);
			String id = GanttUtil.getID(idx);
			IlvTimeInterval interval = new IlvTimeInterval(assign.getDate("SCHEDULEDATE"), assign.getDate("FINISHDATE"));
			MboRemote wo = assign.getMboSet("WORKORDER").getMbo(0);
			MXActivity newActivity = new MXActivity(id, wo.getString("DESCRIPTION"), interval);

			for (String propertyName : existingActivity.getPropertyNames()) {

				// change the new object's id after setting all the properties
				// from template object
				if (propertyName.equals("id"))
					continue;

				newActivity.setProperty(propertyName, existingActivity.getProperty(propertyName));
			}
			// _idx is set after the copy so the template's own _idx is replaced.
			newActivity.setProperty("_idx", idx);
			newActivity.setTimeInterval(interval);

			refresher.addActivityToModel(updatedProperties, newActivity, res);

		} else {
			refresher.refreshModel(updatedProperties);
		}
		
	}

	private String buildResourceID() throws MXException, RemoteException {
		return this.labor.getString("laborcode") + "_" + this.labor.getString("orgid");
	}

	private String buildAssignmentID(MboRemote assignment) throws MXException, RemoteException {
		// Example: unique id 55 at site SITE1 and org ORG1 gives "ASSIGNMENT_55_SITE1_ORG1".
		return "ASSIGNMENT_" + assignment.getUniqueIDValue() + "_" + assignment.getString("SITEID") + "_" + assignment.getString("ORGID");
	}

	private String buildGWAAssignmentID(MboRemote assignment, MboRemote wo) throws MXException, RemoteException {
		// A null assignment yields suffix 0, e.g. "WO100_SITE1_ORG1_0", which is the id
		// refreshSchedule uses for a work order's unassigned activity.
		long assignmentID = assignment != null ? assignment.getUniqueIDValue() : 0;
		return wo.getString("WONUM") + "_" + wo.getString("SITEID") + "_" + wo.getString("ORGID") + "_" + assignmentID;
	}

	private String buildGWAResourceID(MboRemote labor) throws MXException, RemoteException {
		return labor.getString("LABORCODE") + "_" + labor.getString("ORGID");
	}

	private void refreshSchedule(ReplyBuilder reply, final MboRemote assign, final boolean isNew) throws MXException {

		// Each call loads the schedule again and blocks on the future until it is ready.
		Future<GWASchedule> scheduleFuture = this.scheduler.loadScheduleGWA(this.projectId, this);

		try {
			GWASchedule schedule = scheduleFuture.get();

			MboRemote wo = assign.getMboSet("WORKORDER").getMbo(0);

			String idx = buildGWAAssignmentID(assign, wo);
			String id = GanttUtil.getID(idx);

			// Change the assign node then refresh the dependency resource for
			// conflicts
			JSONObject change = reply.addChange(id);
			Activity activity = null;

			if (isNew) {
				// Add activity here
				activity = new Activity(id);

				// For adding from unassigned work order to planned activity, remove
				// it and copy its properties 
				if (existingGWActivity == null) {
					String woIDX = buildGWAAssignmentID(null, wo);
					String woID = GanttUtil.getID(woIDX);
					existingGWActivity = schedule.getActivityForId(woID);
					if (existingGWActivity != null) {
						reply.addDeleted(woID);
					}
				}

				if (existingGWActivity != null) {
					for (String propertyName : existingGWActivity.getPropertyNames()) {

						// change the new object's id after setting all the
						// properties from template object
						if (propertyName.equals("id"))
							continue;

						activity.setProperty(propertyName, existingGWActivity.getProperty(propertyName));
					}
				}

				activity.setProperty("_idx", idx);
				String refObjectName = "ASSIGNMENT";
				activity.setRefObjectName(refObjectName);
				activity.setProperty("ISASSIGNMENT", Boolean.TRUE);
				String objectName = "ASSIGNMENT";
				activity.setObjectName(objectName);
				activity.setAssignmentId(assign.getLong("assignmentid"));
				activity.setParentAssignmentId(assign.getLong("parentassignid"));

				schedule.addActivity(id, activity);

				// The change starts as a copy of all activity properties, and the puts below
				// override single keys.
				change.putAll(activity);
				change.put("Visible", 1);
				change.put("Added", 1);

				if (existingGWActivity != null) {
					// For copy from unassigned activity
					change.put("Prev", existingGWActivity.getID());
				}

				change.put("ORGID", assign.getString("ORGID"));

				// Refresh GW applinks
				HashMap<String, HashMap<String, String>> applinkMap = new HashMap<String, HashMap<String, String>>();
				// Applinks are looked up by the internal WOCLASS value translated from the
				// activity's displayed class.
				String woClass = (String) activity.getProperty("_WOCLASS");
				if (woClass != null) {
					String tempClass = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("WOCLASS", woClass);
					applinkMap = schedule.getActivityApplinkList(tempClass);
					if (applinkMap != null && !applinkMap.isEmpty()) {
						activity.setApplinkMap(applinkMap);
					}
				}

				activity.setProperty("_ASSIGNMENTCRAFT", assign.getString("CRAFT"));
				activity.setProperty("_ASSIGNMENTSKILL", assign.getString("SKILLLEVEL"));
				activity.setWorkOrderId(wo.getUniqueIDValue());

				change.put("_ASSIGNMENTCRAFT", assign.getString("CRAFT"));
				change.put("_ASSIGNMENTSKILL", assign.getString("SKILLLEVEL"));

			} else {
				// Change activity
				activity = schedule.getActivityForId(id);
				existingGWActivity = activity;
				if (this.newAssignments.size() > 0) {
					activity.setParentAssign(true);
				}
			}

			activity.put("STATUS", "ASSIGNED");
			activity.put("_INTERNALSTATUS", "ASSIGNED");
			change.put("STATUS", "ASSIGNED");
			change.put("_INTERNALSTATUS", "ASSIGNED");

			// Duration in hours comes from LABORHRS, falling back to the work order's ESTDUR when
			// LABORHRS is zero. It stays 0 when LABORHRS is null.
			double duration = 0d;
			if (!assign.isNull("LABORHRS")) {
				duration = assign.getDouble("LABORHRS");
				if (duration == 0d) {
					duration = wo.getDouble("ESTDUR");
				}
				activity.put("duration", duration);
				activity.put("MXDURATION", MXFormat.doubleToDuration(duration));

				change.put("duration", duration);
				change.put("MXDURATION", MXFormat.doubleToDuration(duration));
			}

			Date startTime = null;
			if (!assign.isNull("SCHEDULEDATE")) {
				startTime = assign.getDate("SCHEDULEDATE");
				activity.setStartTime(startTime);
				change.put("startTime", GanttUtil.toTreeGridDate(startTime, clientSession.getTimeZone()));
			}

			if (!assign.isNull("FINISHDATE")) {
				Date endTime = assign.getDate("FINISHDATE");
				// Equal start and finish get the end pushed out by the duration, e.g. 08:00 to
				// 08:00 with 2 hours becomes 08:00 to 10:00.
				if (startTime != null && startTime.compareTo(endTime) == 0) {
					endTime = DateUtility.addHours(endTime, duration);
				}

				activity.setEndTime(endTime);
				change.put("endTime", GanttUtil.toTreeGridDate(endTime, clientSession.getTimeZone()));
			}

			// Whenever the span disagrees with the duration the end is recomputed from the start,
			// e.g. 08:00 to 12:00 with 2 hours becomes 08:00 to 10:00. With duration 0 the end
			// equals the start.
			double actualDuration = DateUtility.durationBetweenTwoDates(activity.getStartTime(), activity.getEndTime());
			if (actualDuration != duration) {
				Date endTime = DateUtility.addHours(activity.getStartTime(), duration);
				activity.setEndTime(endTime);
				change.put("startTime", GanttUtil.toTreeGridDate(activity.getStartTime(), clientSession.getTimeZone()));
				change.put("endTime", GanttUtil.toTreeGridDate(endTime, clientSession.getTimeZone()));

			}

			MboRemote person, craft;

			// assign
			if (!assign.isNull("LABORCODE")) {
				// This overwrites the bean's labor field, which processAssignments reads after all
				// rows are done.
				labor = assign.getMboSet("LABOR").getMbo(0);
				if (labor != null) {
					person = labor.getMboSet("PERSON").getMbo(0);
					if (person != null) {
						activity.put("_Resources", labor.getString("LABORCODE"));
						activity.put("Resources", person.getString("DISPLAYNAME"));

						change.put("_Resources", labor.getString("LABORCODE"));
						change.put("Resources", person.getString("DISPLAYNAME"));
					}

					String resourceID = buildGWAResourceID(labor);

					// Conflicts are checked against the labor's resource, and any ERRVAL the check
					// leaves on the activity is copied into the change.
					GWAGanttUtil.detectAllConflicts(activity, schedule, resourceID, reply);

					if (activity.getProperty("ERRVAL") != null) {
						change.put("ERRVAL", activity.getProperty("ERRVAL"));
					}
				}
			} else {
				// planning , set its status as waitasgn
				craft = assign.getMboSet("CRAFT").getMbo(0);
				if (craft != null) {
					activity.put("Resources", craft.getString("DESCRIPTION"));
					change.put("Resources", craft.getString("DESCRIPTION"));
				}
				activity.put("STATUS", "WAITASGN");
				activity.put("_INTERNALSTATUS", "WAITASGN");

				change.put("STATUS", "WAITASGN");
				change.put("_INTERNALSTATUS", "WAITASGN");

				activity.put("_Resources", assign.getString("CRAFT"));
				change.put("_Resources", assign.getString("CRAFT"));
			}

			startTime = activity.getStartTime();
			Date endTime = activity.getEndTime();

			// Times are only filled in here when no earlier step has already put them into the
			// change.
			if (!change.containsKey("startTime") && startTime != null)
				change.put("startTime", GanttUtil.toTreeGridDate(startTime, clientSession.getTimeZone()));

			if (!change.containsKey("endTime") && endTime != null)
				change.put("endTime", GanttUtil.toTreeGridDate(endTime, clientSession.getTimeZone()));

			change.put("_OBJECTNAME", activity.getString("_OBJECTNAME"));

			Date activityDate = DateUtility.getDate(activity.getStartTime());
			if (activityDate != null) {
				if (schedule.getSelectedFirstDayWeek() != null) {
					// _WorkDay is the day offset of the activity's date from the selected week's
					// first day.
					int workDay = DateUtility.timeDiffInDays(activityDate, schedule.getSelectedFirstDayWeek());
					activity.setProperty("_WorkDay", workDay);
					change.put("_WorkDay", workDay);
				}
			}
			
			// Tracks the latest start over all rows for the extra week recalculation in
			// processAssignments.
			if(latestDate == null || (activity.getStartTime() != null && activity.getStartTime().after(latestDate))) 
			{
				latestDate = activity.getStartTime();
			}
		} catch (InterruptedException | ExecutionException | IOException e) {
			Log.error("Error loading data model for GWW", e);
		}
	}
}
