/*
 * Drives a dialog that reschedules the work orders selected in a scheduler view. initialize loads
 * the event's work order for e-signature checks and turns the "selection" request parameter into
 * an id list. execute reads the reschedule flag and date from the dialog's first row and
 * reschedules each work order, plus its CHILDREN outside GWORKASSIGN, saving each transaction. It
 * then updates the client model. In GWORKASSIGN, changed Gantt activities are gathered into a
 * ReplyBuilder and pushed to the work view; elsewhere a refresher action updates the model for
 * each work order.
 */
package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.MiniAppControl;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign.GWAGanttUtil;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Activity;
import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.Log;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import psdi.app.common.DateUtility;
import psdi.app.workorder.WMAssignmentSet;
import psdi.app.workorder.WO;
import psdi.app.workorder.WORemote;
import psdi.app.workorder.WOSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class SKDReschedAssignBean extends DataBean implements IProjectManagerCallback
{
  // Scheduler service interface
  SKDAppService scheduler;

  /**
   * Holds the selection parameter with its first and last characters removed; selectedRecords
   * holds its comma-separated parts.
   */
  String selection = "";
  String[] selectedRecords = null;
  MboRemote mbo;

  /**
   * If the SCHEDULER lookup fails, the error is logged and scheduler stays null.
   */
  public SKDReschedAssignBean()
  {
    try
    {
      scheduler = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
    }
    catch (Throwable t)
    {
      Log.error("Unable to load SCHEDULER service", t);
    }
  }

  protected void initialize() throws MXException, RemoteException
  {
    super.initialize();

    // Initialize the data
    UserInfo ui = app.getAppBean().getMbo().getUserInfo();
    long uniqueId = clientSession.getCurrentEvent().getUniqueId();
    mbo = (WORemote)MXServer.getMXServer().getMboSet("WORKORDER",ui).getMboForUniqueId(uniqueId);

    // The parameter must be present and at least two characters long. For example, "[12, 34]"
    // becomes "12, 34" and splits into "12" and " 34"; execute trims each part.
    selection = clientSession.getRequestParameter("selection");
    selection = selection.substring(1, selection.length()-1);
    selectedRecords = selection.split(",");
  }

  @Override
  public synchronized void checkESigAuthenticated(String option) throws MXException, RemoteException
  {
    // The substring index comes from the original option, which works because toUpperCase keeps
    // the length here. For example, "list_resched" gives "RESCHED".
    String eSig = option.toUpperCase();
    if (eSig.indexOf("LIST_") > -1)
    {
      eSig = eSig.substring(option.indexOf("_")+1, option.length());
    }

    ((SKDProjectAppBean)app.getAppBean()).checkESigAccess(eSig, mbo);
  }

  @Override
  public int execute() throws MXException, RemoteException
  {
    // Both values come from the dialog's first row. Asking to reschedule without a date throws
    // before any work order is touched.
    boolean resched = getMbo(0).getBoolean("resched");
    Date reschedDate = getMbo(0).getDate("rescheddate");

    WORemote woMbo=null;
    if (resched && reschedDate == null)
    {
      throw new MXApplicationException("workorder", "NoRescheduleDate");
    }

    WOSetRemote woSet = (WOSetRemote) MXServer.getMXServer().getMboSet("WORKORDER", getMbo().getUserInfo());
    ReplyBuilder reply = new ReplyBuilder();
    // An MXException on one id becomes a warning on the app set and the loop goes on, but a
    // yes/no/cancel prompt is rethrown and stops the loop.
    for (int i = 0; i < selectedRecords.length; i++)
    {
      try
      {
        long id = Long.parseLong(selectedRecords[i].trim());
        woMbo = (WORemote) woSet.getMboForUniqueId(id);
        rescheduleWO(resched,reschedDate,woMbo,id,reply);
        if (!app.getId().equalsIgnoreCase("GWORKASSIGN"))
        {
          MboSetRemote children = woMbo.getMboSet("CHILDREN");
          for (int y=0;y< children.count();y++){
            MboRemote child = children.getMbo(y);
            if (child != null)
            {
              rescheduleWO(resched,reschedDate,(WORemote)child,child.getUniqueIDValue(),reply);
            }
          }
        }
      }
      catch (MXApplicationYesNoCancelException YesNoCancel)
      {
        throw YesNoCancel;
      }
      catch (MXException e)
      {
        app.getAppBean().getMboSet().addWarning(e);
      }
    }

    // In the graphical assignment app, commit the changes and push them to the work view
    if (app.getId().equalsIgnoreCase("GWORKASSIGN"))
    {
      // Commits once, after every selected work order has been rescheduled.
      woSet.commit();
      try
      {
        String miniappId= "schacm_workview_viewer_miniapp";
        String projectId = app.getAppBean().getMbo().getString("SKDPROJECTID");
        // The cached future model is dropped so a later load sees the new dates, then the
        // collected changes go to the work view. An IOException during the push is ignored.
        scheduler.removeFutureModel(this.getUserInfo(), projectId);
        MiniAppControl.pushClientEvent(clientSession, miniappId, "skd.refreshWorkView", reply.serialize());
      }
      catch (IOException exception)
      {
      }
    }

    // woMbo is the last work order the loop looked up, so only warnings from that record's set are
    // shown.
    clientSession.addMXWarnings(woMbo.getThisMboSet().getWarnings());
    clientSession.handleMXWarnings(false);
    WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession));
    return EVENT_HANDLED;
  }

  /**
   * The transaction is saved before the model update so that schedstart, read below, already holds
   * the rescheduled value.
   */
  private void rescheduleWO(boolean resched,Date reschedDate,WORemote woMbo, long id, ReplyBuilder reply) throws MXException, RemoteException {
    ((WO)woMbo).bulkReschedule(resched, reschedDate);
    MXTransaction txnAux = woMbo.getThisMboSet().getMXTransaction();
    txnAux.save();

    // Update the model with the reschedule date.
    try
    {
      if (app.getId().equalsIgnoreCase("GWORKASSIGN")){
        String activityID = GWAGanttUtil.buildGWAAssignmentID(woMbo,null);
        activityID = GanttUtil.getID(activityID);
        String projectID = app.getAppBean().getMbo().getString("SKDPROJECTID");
        Future<GWASchedule> scheduleFuture = scheduler.loadScheduleGWA(projectID, this);
        GWASchedule schedule = scheduleFuture.get();
        Activity activity = schedule.getActivityForId(activityID);


        WMAssignmentSet wmassignSet = (WMAssignmentSet) MXServer.getMXServer().getMboSet("WMASSIGNMENT", getMbo().getUserInfo());
        wmassignSet.setWhere(" workorderid =" + woMbo.getUniqueIDValue());
        wmassignSet.reset();

        // Walks the WMASSIGNMENT rows of this work order. Each one that maps to a schedule
        // activity is moved to start at schedstart while keeping its duration, and the same values
        // go into the reply. For example, a start of 08:00 and a duration of 2.5 give an end of
        // 10:30.
        int i = 0;
        for (MboRemote wmmbo = wmassignSet.getMbo(0); wmmbo != null; wmmbo = wmassignSet.getMbo(i))
        {
          activityID = GWAGanttUtil.buildGWAAssignmentID(woMbo,wmmbo);
          activityID = GanttUtil.getID(activityID);
          activity = schedule.getActivityForId(activityID);
          if(activity!=null){
              JSONObject change = reply.addChange(activityID);
            Date activityStart =  woMbo.getDate("schedstart");
            double duration = activity.getDuration();
            Date activityEnd = DateUtility.addHours(activityStart, duration);
            activity.setStartTime(activityStart);
            activity.setEndTime(activityEnd);
            activity.setTimeInterval(activityStart,activityEnd);
            // When only unscheduling, the activity is marked WAITASGN in both the model and the
            // reply.
            if(!resched){
                activity.put("STATUS", "WAITASGN");
                activity.put("_INTERNALSTATUS", "WAITASGN");
            }
            String resource = null;
            if(activity.getProperty("_ASSIGNMENTCREWTYPE")!=null){
                resource = (String)activity.getProperty("_ASSIGNMENTCREWTYPE");
            }
            // When both properties are set, the craft replaces the crew type as the resource.
            if(activity.getProperty("_ASSIGNMENTCRAFT")!=null){
                resource = (String)activity.getProperty("_ASSIGNMENTCRAFT");
            }
            if(resource!=null){
                activity.setProperty("_Resources",resource);
                GWAGanttUtil.setResources(schedule, activity);
            }
            if(!resched){
                change.put("STATUS","WAITASGN");
                change.put("_INTERNALSTATUS","WAITASGN");
            }

            // Dates are converted into the user's time zone for the tree grid.
            change.put("startTime", GanttUtil.toTreeGridDate(activityStart,clientSession.getTimeZone()));
            change.put("endTime", GanttUtil.toTreeGridDate(activityEnd,clientSession.getTimeZone()));
            change.put("_Resources",resource);
            change.put("Resources",activity.getProperty("Resources"));
            change.put("_OBJECTNAME",activity.getString("_OBJECTNAME"));
          }
          i++;
        }
      }else{
        // Marks the record as changed and uncommitted, taking its times from schedstart and
        // schedfinish.
        Map<String,Object> updatedProperties = new HashMap<String,Object>();
        SKDRefreshModelFromDialogAction refresher = new SKDRefreshModelFromDialogAction(app, clientSession, id, false);

        updatedProperties.put("Changed", 1);
        updatedProperties.put("startTime", woMbo.getDate("schedstart"));
        updatedProperties.put("endTime", woMbo.getDate("schedfinish"));
        updatedProperties.put("_UNCOMMITTED", Boolean.TRUE);

        refresher.refreshModel(updatedProperties);
      }
    }
    catch (MXApplicationYesNoCancelException YesNoCancel)
    {
      throw YesNoCancel;
    }
    catch (MXException e)
    {
      app.getAppBean().getMboSet().addWarning(e);
    }
    catch (ExecutionException e)
    {
      // no action
    }
    catch (InterruptedException e)
    {
      // no action
    }
    catch (IOException e)
    {
      // no action
    }
  }

  /**
   * Passed as this to loadScheduleGWA and used for removeFutureModel; it returns the client
   * session's user.
   */
  public UserInfo getUserInfo(){
    return clientSession.getUserInfo();
  }
}
