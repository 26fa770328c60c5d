/*
 * Assigns an available crew to selected work order assignments and then pushes the result into
 * whichever scheduler view opened the dialog. getMboSetRemote builds the assignment set. Under the
 * GWA project bean it takes that bean's assigned crew set plus the request's project id and
 * selection. Otherwise it loads the selected assignment ids and assigns them to the crew given by
 * the current event. execute sorts the set's assignments into selected ("existing") and other
 * ("new") lists, runs the base execute, and then refreshes the rlassign Gantt model, sends change
 * records to the gworkassign mini app, or refreshes the SKD project bean. The refresh steps rely
 * on fields that getMboSetRemote and execute fill in first.
 */
package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.amcrew.app.AMCrewRemote;
import com.ibm.tivoli.maximo.amcrew.app.AMCrewSet;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import psdi.app.common.DateUtility;
import psdi.app.workorder.AssignmentSetRemote;
import psdi.app.workorder.WMAssignmentSet;
import psdi.app.workorder.WMAssignmentSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.webclient.system.beans.DataBean;

/**
 * The bean passes itself to loadScheduleGWA as the callback, and that service reads the session
 * user through getUserInfo.
 */
public class SKDAssignAvailCrewBean extends DataBean implements IProjectManagerCallback
{
		String selection = "";
		/**
		 * Ids from the selection request parameter, kept as split strings without trimming;
		 * execute matches them against each assignment's unique id written as a string.
		 */
		String[] selectedRecords = null;
		/**
		 * Set from the event's unique id in the non-GWA path and overwritten in refreshSchedule by
		 * each assignment's own crew, so after a GWA refresh it holds the crew of the last
		 * assignment that had one.
		 */
		AMCrewRemote crew;
    AssignmentSetRemote assignSet;
    /**
     * Unique ids of the work orders behind the loaded assignments, in set order, handed to
     * assignmentsForCrewAndWorkOrder for rlassign.
     */
    long[] workOrderIDs;
    /**
     * Gantt activity of the last selected assignment seen by refreshModel; its properties are
     * copied onto every new assignment activity, so selected assignments must be refreshed first.
     */
    MXActivity existingActivity;
    /**
     * Filled in execute so that refreshModel can read a new assignment's work order description
     * without another query.
     */
    Map<Long,MboRemote> workOrderByAssignID = new HashMap<Long, MboRemote>();
    SKDAppService scheduler;
    String projectId;
    /**
     * Template for new GWA assignment rows: either a selected assignment's activity or the work
     * order's own unassigned activity, found once per bean and also used as the Prev link.
     */
    Activity existingGWActivity;
    /**
     * Both lists are cleared at the start of each execute and refilled from the current assignment
     * set.
     */
    List<MboRemote> existingAssignments = new ArrayList<MboRemote>();
    List<MboRemote> newAssignments = new ArrayList<MboRemote>();
    /**
     * Latest activity start seen by refreshSchedule; nothing here resets it, so it carries across
     * calls, and processAssignments uses it to recalculate a second week.
     */
    Date latestDate;

    public SKDAssignAvailCrewBean() {
        // When the lookup fails the error is only logged and scheduler stays null.
        try {
            scheduler = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
        } catch (Throwable t) {
            Log.error("Unable to load SCHEDULER service", t);
        }
    }

    /**
     * Builds and returns the assignment set the dialog edits. The type of the application bean
     * chooses between the GWA path and the crew-assignment path.
     */
    @Override
    protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
    {
        DataBean appbean = app.getAppBean();
        
        //If coming from GWW
      	if(appbean instanceof GWAProjectAppBean)
      	{
    				// Kept for loadScheduleGWA in the later gworkassign refresh.
    				projectId = this.clientSession.getRequestParameter("projectid");
    				// In this path the set comes ready-made from the GWA bean, and no crew is
    				// assigned here.
    				assignSet = ((GWAProjectAppBean)appbean).getAssignedCrewSet();
    				 selection = this.clientSession.getRequestParameter("selection");
    		        // A JSON-style selection loses its brackets before splitting, e.g. "[12,34]"
    		        // becomes "12,34" and then {"12","34"}.
    		        if(selection != null && selection.substring(0,1).equals("["))
    		            selection = selection.substring(1,selection.length() -1);
    		        selectedRecords = selection.split( "," );
      	}
      	else
      	{
      			// Stays null, so assignCrew receives no specific day.
      			String theDay = null;
            UserInfo ui = this.app.getAppBean().getMbo().getUserInfo();
            long uniqueId = this.clientSession.getCurrentEvent().getUniqueId();
            
            // The crew row is fetched by the current event's unique id, in a new AMCREW set opened
            // with the application user's info.
            crew=(AMCrewRemote) (MXServer.getMXServer().getMboSet("AMCREW",ui)).getMboForUniqueId(uniqueId);
            WMAssignmentSetRemote wmassignSet = (WMAssignmentSetRemote)super.getMboSetRemote();
            selection = this.clientSession.getRequestParameter("selection");
            String ids = "";
            String comma = "";
            String[] idValues;
            // Both branches leave selectedRecords and idValues pointing to the same split array.
            if(selection.substring(0,1).equals("["))
            {
                selection = selection.substring(1,selection.length() -1);
                // selectedRecords is set for both the bracketed and the unbracketed form, since
                // execute() calls Arrays.asList on it.
                selectedRecords = selection.split( "," );
                idValues = selectedRecords;
            }
            else
            {
                selectedRecords = selection.split( "," );
                idValues = selectedRecords;
            }
            // Each value is trimmed and parsed as a long, so only numbers reach the where clause;
            // a non-numeric entry throws NumberFormatException. For example, "12", " 34" builds
            // "12,34".
            for(int i=0;i<idValues.length;i++)
            {
                long id = Long.parseLong(idValues[i].trim());
                ids += (comma + id);
                comma = ",";
            }
            // The base WMASSIGNMENT set is narrowed to the selected ids and requeried before the
            // matching assignment set is taken from it.
            wmassignSet.setWhere("assignmentid in (" + ids + ")");
            wmassignSet.reset();
            assignSet =  (AssignmentSetRemote) ((WMAssignmentSet)wmassignSet).getAssignSet(ids);
            wmassignSet.setFlag(8l, true);
            int assignCount = wmassignSet.count();
            // One slot per loaded assignment, filled in the same order as the set.
            workOrderIDs = new long[assignCount];
            MXServer mxServer = MXServer.getMXServer();
            Date assignstartdate=mxServer.getDate();
            
            // A work order with schedstart overrides the running start date, else one with
            // targstartdate does, else the date is left as is. The last work order with either
            // date therefore wins. Example: WO1 schedstart on the 3rd, WO2 only targstartdate on
            // the 5th gives the 5th.
            for(int i=0;i<assignCount;i++)
            {
                MboSetRemote woSet=wmassignSet.getMbo(i).getMboSet("WORKORDER");
                woSet.setFlag(8L, true);
                MboRemote wo=woSet.getMbo(0);
                workOrderIDs[i] = wo.getUniqueIDValue();
                if(wo.getDate("schedstart")!=null)
                    assignstartdate=wo.getDate("schedstart");
                else if(wo.getDate("targstartdate")!=null)
                	assignstartdate=wo.getDate("targstartdate");
                
            }
            // A start date in the past is raised to the server's current date, so the crew is
            // never given a work date earlier than now.
            assignstartdate=DateUtility.getMaxDate(assignstartdate, mxServer.getDate());
            ((AMCrewSet)crew.getThisMboSet()).setClientWorkDate(assignstartdate);
            assignSet.assignCrew(crew, theDay);
      	}
       // The assignment set, not the WMASSIGNMENT set, becomes this bean's set in both paths.
       return  assignSet;
    }

    /**
     * Synchronized because it rebuilds the shared lists and maps on every call.
     */
    public synchronized int execute() throws MXException, RemoteException
    {
        try
        {
        	
            existingAssignments.clear();
            newAssignments.clear();
            // Sorts every assignment in the set by whether its id was in the selection. With
            // selection {"12","34"} and a set holding 12, 34 and 57, ids 12 and 34 go to
            // existingAssignments and 57 goes to newAssignments.
            for (int i = 0; i < assignSet.count(); i++) 
            {
                MboRemote assign = assignSet.getMbo(i);
                MboSetRemote woSet = assign.getMboSet("WORKORDER");
                woSet.setFlag(8L, true);
            	MboRemote wo = woSet.getMbo(0);
                // Caches the first work order of each assignment, keyed by the assignment's unique
                // id.
                workOrderByAssignID.put(assign.getUniqueIDValue(),wo);
                String idAsString = String.valueOf(assign.getUniqueIDValue());
                if (Arrays.asList(selectedRecords).contains(idAsString)) {
                    existingAssignments.add(assign);
                } else {
                    newAssignments.add(assign);
                }
            }
            super.execute();
            // Warnings are dropped both on the server for this user's connection and in the client
            // session, so none are shown after the dialog closes.
            MXServer.getMXServer().clearWarnings(assignSet.getUserInfo().getConnectionKey());
            clientSession.removeWarnings();
            // The application id picks the refresh: rlassign reloads crew assignments and updates
            // the Gantt model, gworkassign sends changes to the mini app, and any other app
            // refreshes the SKD project bean.
            if (app.getId().equalsIgnoreCase("rlassign")) {
                // Uses crew and workOrderIDs, which only the non-GWA branch of getMboSetRemote
                // sets.
                assignSet.assignmentsForCrewAndWorkOrder(this.crew.getString("AMCREW"), workOrderIDs);
                processAssignments("rlassign");
            } else if (app.getId().equalsIgnoreCase("gworkassign")){
                processAssignments("gworkassign");
            }else {
                SKDProjectAppBean projectappBean = (SKDProjectAppBean)app.getAppBean();
                projectappBean.REFRESH();
            }
            return EVENT_HANDLED;
        }
        catch (MXException mxe)
        {
            // An MXException is shown to the user and the method returns 0 instead of
            // EVENT_HANDLED.
            clientSession.showMessageBox(mxe);
            return 0;
        }
    }

    public UserInfo getUserInfo() {
       return clientSession.getUserInfo();
    }

    /**
     * Refreshes selected assignments before new ones because each selected one becomes the
     * template (existingActivity or existingGWActivity) that new rows copy. All gworkassign
     * changes collect in one ReplyBuilder and are pushed together.
     */
    private void processAssignments(String appName) throws MXException, RemoteException{
        ReplyBuilder  reply = new ReplyBuilder();
        for (Iterator<MboRemote> i = existingAssignments.iterator(); i.hasNext();) {
    	    MboRemote assign = i.next();
    	    if (appName.equals("rlassign")){
    	        refreshModel(assign, false);
    	    } else if (appName.equals("gworkassign")){
    	        refreshSchedule(reply, assign, false);
    	    }
        }
        for (Iterator<MboRemote> i = newAssignments.iterator(); i.hasNext();) {
            MboRemote assign = i.next();
            if (appName.equals("rlassign")){
                refreshModel(assign, true);
            } else if (appName.equals("gworkassign")){
                refreshSchedule(reply, assign, true);
            }
        }
        if (appName.equals("gworkassign")){
        	//Load resource hours from the server - Gantt won't have any real capacity information in its model
        	Future<GWASchedule> scheduleFuture = scheduler.loadScheduleGWA(projectId, this);
	        try {
	        	GWASchedule schedule = scheduleFuture.get();
	        	// The GWA resource id is crew code and org, e.g. crew "C1" in org "ORG1" gives
	        	// "C1_ORG1".
	        	String resourceID = buildGWAResourceID(crew);
	        	Date weekDate = schedule.getSelectedFirstDayWeek();
        		WeekUtility weekUtility = schedule.getWeekUtility();
        		int week = weekUtility.getWeekIndex(weekDate);
	        	IMXResource resource = schedule.getResourceForId(resourceID);
	        	//This method recalculates and populates all available hours data on the resource instead of looking it up on the server
	        	schedule.getResourceUtility().calculateCrewWeekData(schedule, resource, weekDate, crew, weekUtility, week);
	        	
	        	//Now we also update any totals due to this change.
	        	String parentID = resource.getString("_PARENTID");
	        	Log.debug("Loading crew type ID {}",parentID);
	        	Resource parentResource = (Resource)schedule.getResourceForId(parentID);
	        	Log.debug("Loading crew type resource {}",parentResource);
				schedule.getResourceUtility().calculateUnassignWeekData(schedule, parentResource, weekDate, weekUtility, week);
				Log.debug("Loading crew type resource hours recalculated.");
				//Also recalculate the week of the latest assignment if it differs from the selected week
				Date latestWeekStart = weekUtility.getWeekStart(latestDate);
				if (latestWeekStart != null && latestWeekStart.compareTo(weekDate) != 0){
					week = weekUtility.getWeekIndex(latestWeekStart);
					schedule.getResourceUtility().calculateCrewWeekData(schedule, resource, latestWeekStart, crew, weekUtility, week);
				}
	        	String miniappId = "schacm_workview_viewer_miniapp";
	            // The whole serialized reply goes to the workview mini app as one
	            // "skd.refreshAssignment" event.
	            MiniAppControl.pushClientEvent(clientSession, miniappId, "skd.refreshAssignment", reply.serialize());
	        } catch (IOException | InterruptedException | ExecutionException e) {
	        	Log.error("Error loading data model for GWW", e);
	        }
        }
    }
    
    /**
     * Builds the property map for one rlassign Gantt row. For a new assignment it adds a row
     * cloned from existingActivity; for a selected one it updates the existing row in place.
     */
    private void refreshModel(MboRemote assign, boolean isNew) throws MXException, RemoteException{
	    Map<String, Object> updatedProperties = new HashMap<String, Object>();
	    SKDRefreshModelFromDialogAction refresher = new SKDRefreshModelFromDialogAction(app, clientSession, ((Long)assign.getUniqueIDValue()).longValue(), false);
        // Gantt resource id is crew, crew type and org, e.g. "C1_T1_ORG1".
        String resourceID = buildResourceID();
        // New rows start hidden (Visible 0) and marked Added. Selected rows are marked Changed and
        // Moved, and their activity is kept as the template.
        if (isNew){
            updatedProperties.put("Added", 1);
            updatedProperties.put("Visible", 0);
        }
        else{
            existingActivity = (MXActivity)refresher.getSelectedActivity();
            updatedProperties.put("Changed", 1);
            updatedProperties.put("Moved", 1);
        }
        updatedProperties.put("Parent", resourceID);
        updatedProperties.put("STATUS","ASSIGNED");
        updatedProperties.put("_INTERNALSTATUS","ASSIGNED");
        if(!assign.isNull("LABORHRS")){
            // Labor hours become milliseconds, e.g. 1.5 h gives 1.5 × 3,600,000 = 5,400,000 ms.
            // Math.abs keeps negative hours from giving a negative duration.
            IlvDuration duration = new IlvDuration(
                    Math.abs((long)(assign.getDouble("LABORHRS")*(3600*1000)))
            );
            updatedProperties.put("duration", duration);
        }
        if(!assign.isNull("SCHEDULEDATE")){
            updatedProperties.put("startTime",assign.getDate("SCHEDULEDATE"));
        }
        if(!assign.isNull("FINISHDATE")){
            updatedProperties.put("endTime",assign.getDate("FINISHDATE"));
        }
        // The previous and next activities next to the refresher's selected activity on the crew's
        // row give the Prev and Next ids for the update.
        MXResource res = ((MXResource)GanttUtil.findResourceById(resourceID,(MXGanttModel)refresher.getModel()));
        MXActivity previous = GanttUtil.getRelatedActivity((MXGanttModel)refresher.getModel(),(MXActivity)refresher.getSelectedActivity(),res,GanttUtil.NodeDirection.PREVIOUS);
        MXActivity next = GanttUtil.getRelatedActivity((MXGanttModel)refresher.getModel(),(MXActivity)refresher.getSelectedActivity(),res,GanttUtil.NodeDirection.NEXT);
        if(previous !=null){
            updatedProperties.put("Prev",GanttUtil.getID(previous));
        }
        if(next !=null){
            updatedProperties.put("Next",GanttUtil.getID(next));
        }

        if(isNew){
            // New ids follow "ASSIGNMENT_<uniqueid>_<siteid>_<orgid>".
            String idx = buildAssignmentID(assign);
            String id = GanttUtil.getID(idx);
            IlvTimeInterval interval = new IlvTimeInterval(assign.getDate("SCHEDULEDATE"),assign.getDate("FINISHDATE"));
            MboRemote wo = workOrderByAssignID.get(assign.getUniqueIDValue());
            MXActivity newActivity = new MXActivity(id,wo.getString("DESCRIPTION"), interval);
            // Copies every template property except id, which requires existingActivity to have
            // been set by a selected assignment earlier in this run.
            for (String propertyName: existingActivity.getPropertyNames()){
                if (!propertyName.equals("id")){
                    newActivity.setProperty(propertyName, existingActivity.getProperty(propertyName));     
                }   
            }
            newActivity.setProperty("_idx",idx);
            // The interval is set again after the copy loop, so the assignment's own dates are
            // applied last.
            newActivity.setTimeInterval(interval);
            refresher.addActivityToModel(updatedProperties,newActivity,res);
        }else{
            refresher.refreshModel(updatedProperties);
        }
	}
	
	private String buildResourceID() throws MXException, RemoteException{
		return this.crew.getString("amcrew") + "_" + this.crew.getString("amcrewtype") + "_" + this.crew.getString("orgid");
	}

    private String buildAssignmentID(MboRemote assignment) throws MXException, RemoteException{
        return "ASSIGNMENT_"+ assignment.getUniqueIDValue() + "_" + assignment.getString("SITEID")+ "_" + assignment.getString("ORGID");
	}

    /**
     * With no assignment the suffix is 0, so "WO100_S1_ORG1_0" names the work order's own row and
     * not an assignment row.
     */
    private String buildGWAAssignmentID(MboRemote assignment, MboRemote wo) throws MXException, RemoteException{
        long assignmentID = assignment != null ? assignment.getUniqueIDValue() : 0l;
        return wo.getString("WONUM")+ "_" + wo.getString("SITEID")+ "_" + wo.getString("ORGID") + "_" + assignmentID;
    }
    
    private String buildGWAResourceID(MboRemote crew) throws MXException, RemoteException{
        return crew.getString("AMCREW")+ "_" + crew.getString("ORGID");
    }
    
    /**
     * Produces the change record for one assignment in the GWA schedule and updates the cached
     * GWASchedule activity to match. New assignments get a new activity built from the template,
     * and selected ones update their existing activity.
     */
    private void refreshSchedule(ReplyBuilder reply, MboRemote assign, boolean isNew) throws MXException{
    	// Each call waits on loadScheduleGWA for the schedule before reading or changing it.
    	Future<GWASchedule> scheduleFuture = scheduler.loadScheduleGWA(projectId, this);
        try {
            GWASchedule schedule = scheduleFuture.get();
        	MboRemote wo = assign.getMboSet("WORKORDER").getMbo(0);
            String idx = buildGWAAssignmentID(assign, wo);
            String id = GanttUtil.getID(idx);
            JSONObject change = reply.addChange(id);
            Activity activity = null;
            if (isNew){     
                activity = new Activity(id);            
                // The template is found only once. If no selected assignment supplied one, the
                // work order's unassigned row (assignment id 0) is used and marked deleted in the
                // reply, so the assignment rows replace it.
                if (this.existingGWActivity == null){
                    String woIDX = buildGWAAssignmentID(null, wo);
                    String woID = GanttUtil.getID(woIDX);
                    this.existingGWActivity = schedule.getActivityForId(woID);
                    if (existingGWActivity != null){
                        reply.addDeleted(woID);
                    }
                }
                if (this.existingGWActivity != null){
                    for (String propertyName: existingGWActivity.getPropertyNames()){
                        if (!propertyName.equals("id")){
                            activity.setProperty(propertyName, existingGWActivity.getProperty(propertyName));     
                        }   
                    }
                }
                activity.setProperty("_idx",idx);
                String refObjectName = "ASSIGNMENT";
                activity.setRefObjectName(refObjectName);
                activity.setProperty("ISASSIGNMENT",Boolean.TRUE);
                String objectName = "ASSIGNMENT";
                activity.setObjectName(objectName);
                // Carries the assignment id and its parent assignment id on the activity.
                activity.setAssignmentId(assign.getLong("assignmentid"));
                activity.setParentAssignmentId(assign.getLong("parentassignid"));
                schedule.addActivity(id,activity);
                // The change starts as a copy of the activity as it is here. Later updates are
                // written to both, so the client and the cached schedule stay alike.
                change.putAll(activity);
                change.put("Visible",1);
                change.put("Added",1);
                if (this.existingGWActivity != null){
                    change.put("Prev", this.existingGWActivity.getID());
                }
                change.put("ORGID",assign.getString("ORGID"));
                HashMap<String,HashMap<String,String>> applinkMap = new HashMap<String,HashMap<String,String>>();

                // The displayed WOCLASS value is translated to its internal value before looking
                // up the app link list for that class.
                String woClass = (String) activity.getProperty("_WOCLASS");
                if (woClass != null)
                {
                    String tempClass = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("WOCLASS", woClass);
                    applinkMap = schedule.getActivityApplinkList(tempClass);
                    if (applinkMap != null && !applinkMap.isEmpty())
                    {
                        activity.setApplinkMap(applinkMap);
                    }
                }
                activity.setWorkOrderId(wo.getUniqueIDValue());
                activity.setProperty("_ASSIGNMENTCREWTYPE",assign.getString("AMCREWTYPE"));
                change.put("_ASSIGNMENTCREWTYPE",assign.getString("AMCREWTYPE"));
            }else{
                // A selected assignment's activity becomes the template for the new ones that
                // follow. It is flagged as a parent when this run also created new assignments.
                activity = schedule.getActivityForId(id);
                this.existingGWActivity = activity;
                if (this.newAssignments.size() > 0){
                    activity.setParentAssign(true);
                }
            }
            activity.put("STATUS","ASSIGNED");
            activity.put("_INTERNALSTATUS","ASSIGNED");
            change.put("STATUS","ASSIGNED");
            change.put("_INTERNALSTATUS","ASSIGNED");
            double duration = 0.0;
            // Duration is labor hours, falling back to the work order's ESTDUR when the hours are
            // 0, e.g. LABORHRS 0 and ESTDUR 4 give 4. If LABORHRS is null, duration stays 0 and no
            // duration fields are written.
            if(!assign.isNull("LABORHRS")){
                duration = assign.getDouble("LABORHRS");
                if(duration==0){
                    duration = wo.getDouble("ESTDUR");
                }
                activity.put("duration",duration);
                activity.put("MXDURATION", MXFormat.doubleToDuration(duration));
                change.put("duration",duration);
                change.put("MXDURATION", MXFormat.doubleToDuration(duration));
            }
            Date startTime = null;
            if(!assign.isNull("SCHEDULEDATE")){
                startTime = assign.getDate("SCHEDULEDATE");
                activity.setStartTime(startTime);
                change.put("startTime",GanttUtil.toTreeGridDate(startTime, clientSession.getTimeZone()));
            }
            if(!assign.isNull("FINISHDATE")){
                Date endTime = assign.getDate("FINISHDATE");
                // A finish equal to the start is pushed out by the duration, e.g. 08:00/08:00 with
                // 2.5 h ends at 10:30. With a duration of 0 the end is unchanged.
                if (startTime != null && startTime.compareTo(endTime)==0){
                    endTime = DateUtility.addHours(endTime, duration);
                }
                activity.setEndTime(endTime);
                change.put("endTime",GanttUtil.toTreeGridDate(endTime, clientSession.getTimeZone()));
            }
            // When the assignment has a crew, the crew's code and description become the resources
            // and conflicts are checked on that crew's row; any ERRVAL found is copied into the
            // change.
            if(!assign.isNull("AMCREW")){
                this.crew = (AMCrewRemote) assign.getMboSet("AMCREW").getMbo(0);
                if (crew != null){
                    activity.put("_Resources",crew.getString("AMCREW"));
                    activity.put("Resources",crew.getString("DESCRIPTION"));
                    change.put("_Resources",crew.getString("AMCREW"));
                    change.put("Resources",crew.getString("DESCRIPTION"));
                    String resourceID = buildGWAResourceID(crew);
                    GWAGanttUtil.detectAllConflicts(activity, schedule, resourceID,reply);
                    if (activity.getProperty("ERRVAL") != null){
                        change.put("ERRVAL",activity.getProperty("ERRVAL"));
                    }
                }
            }else{
                 MboRemote crewType =  assign.getMboSet("AMCREWT").getMbo(0);
                 if (crewType != null){
                     activity.put("Resources",crewType.getString("DESCRIPTION"));
                     change.put("Resources",crewType.getString("DESCRIPTION"));
                 }
                 activity.put("STATUS","WAITASGN");
                 activity.put("_INTERNALSTATUS","WAITASGN");
                 change.put("STATUS","WAITASGN");
                 change.put("_INTERNALSTATUS","WAITASGN");
                 activity.put("_Resources",assign.getString("AMCREWTYPE"));
                 change.put("_Resources",assign.getString("AMCREWTYPE"));
            }
            startTime = activity.getStartTime();
            Date endTime = activity.getEndTime();
            // Times missing from the assignment are taken from the activity, for example values
            // copied from the template, so the change always carries any known start and end.
            if (!change.containsKey("startTime") && startTime != null)
            {
                change.put("startTime",GanttUtil.toTreeGridDate(startTime, clientSession.getTimeZone()));
            }
            if (!change.containsKey("endTime") && endTime != null)
            {
                change.put("endTime",GanttUtil.toTreeGridDate(endTime, clientSession.getTimeZone()));
            }
            change.put("_OBJECTNAME", activity.getString("_OBJECTNAME"));
            // _WorkDay is the number of days between the activity's start date and the selected
            // first day of the week.
            Date activityDate = DateUtility.getDate(activity.getStartTime());
            if (activityDate != null && schedule.getSelectedFirstDayWeek() != null){
             int workDay = DateUtility.timeDiffInDays(activityDate, schedule.getSelectedFirstDayWeek());
             activity.setProperty("_WorkDay",workDay);
             change.put("_WorkDay", workDay);
            }
            // Keeps the latest start across all refreshed activities for the extra week
            // recalculation in processAssignments.
            if (latestDate == null || (activity.getStartTime() != null && activity.getStartTime().after(latestDate))){
            	latestDate = activity.getStartTime();
            }
        }catch(InterruptedException | ExecutionException | IOException e){
            Log.error("Error loading data model for GWW", e);
        }
    }

}
