/*
 * Serves the scheduler's tree-grid mini-app by answering client events for context menus,
 * tooltips, Gantt configuration and uploaded grid edits. Each handler works on a Gantt model that
 * loadProject gets as a Future from the SCHEDULER service, using a service cache stored on the
 * current app. Uploaded changes are walked from last to first and passed to processMove or to the
 * subclass's processChange. Those can call updateStartEndTimes and updateDuration to rewrite an
 * activity's interval and MXDURATION, then addModelChange to record the edit with the service
 * bean. Context menus are built from the model's SKDACTIVITY action definitions, filtered by
 * activity, selection size, license and save access; toolbar buttons are added to UIOptions.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEvent;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEventParam;
import com.ibm.tivoli.maximo.miniapps.scheduler.pm.PMReforecastModelAction;
import com.ibm.tivoli.maximo.miniapps.scheduler.pm.SKDPMUtility;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.ConstraintTextResolver;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.DynamicTooltip;
import com.ibm.tivoli.maximo.miniapps.scheduler.util.SKDActivityDuration;
import com.ibm.tivoli.maximo.miniapps.treegrid.Dependency;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.common.util.DateTimeUtility;
import com.ibm.tivoli.maximo.skd.model.ActivityChange;
import com.ibm.tivoli.maximo.skd.model.GanttConfigInfo;
import com.ibm.tivoli.maximo.skd.model.GanttModelChanges;
import com.ibm.tivoli.maximo.skd.model.IMXActivityPropertyInfo;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXConstraint;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXPMSegmentActivity;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.skd.model.SKDActionInfo;
import com.ibm.tivoli.maximo.skd.model.SKDUIInfo;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.SKDAppServiceBeanRemote;
import com.ibm.tivoli.maximo.skd.service.SKDAppServiceCache;
import com.ibm.tivoli.maximo.skd.service.SKDAppServiceRemote;
import com.ibm.tivoli.maximo.skd.service.SKDState;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.skd.util.PerfTimer;
import com.ibm.tivoli.maximo.util.Range;
import com.ibm.tivoli.maximo.util.TextReplacement;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvTimeInterval;
import ilog.views.gantt.model.general.IlvGeneralActivity;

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

import javax.servlet.ServletException;

import psdi.app.common.DateUtility;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.HTML;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSession;
import psdi.util.StringUtility;
import psdi.webclient.system.session.WebClientSession;

/**
 * Subclasses must implement processChange and may override processMove, which does nothing here.
 * Every handler reaches the model through loadProject, so all events of one app share the same
 * SKDAppServiceCache and the same lazily initialized serialization helper.
 */
@SuppressWarnings("serial")
public abstract class BaseTreeGridMiniAppBean extends AbstractTreeGridMiniAppBean {
    
    /**
     * Equals 3,600,000, the number of milliseconds in one hour, for subclasses that convert
     * between hours and epoch milliseconds.
     */
    protected static final int ONE_HOUR_IN_MILLISECONDS = 1000 * 60 * 60; // 1 Hours
    /**
     * Built lazily by getSKDPMUtility from the first model passed in and kept until onReset clears
     * it, so later calls with another model still get this instance.
     */
    private SKDPMUtility pmUtil;

    @Override
    public void onReset() {
        Log.debug("Resetting/Initializing {}: {}",new Object[]{getCurrentProjectId(),this.getClass().getSimpleName()});
        super.onReset();
        // Cleared after the parent reset so the next getSKDPMUtility call builds a new utility for
        // the model loaded after the reset.
        pmUtil = null;
    }

    @Override
    @MXEvent(value="async_get_table_context_menu",produces="text/json")
    public TMenu async_get_table_context_menu(WebClientSession sess,@MXEventParam("projectid") String projectId,@MXEventParam("id") String id,@MXEventParam("col") String column,@MXEventParam("value") String value) throws Exception {
        TMenu menu = new TMenu();
        PerfTimer timer = PerfTimer.create("TreeGridMiniAppBean: async_get_table_context_menu(" + projectId + "," + id + "," + column + "," + value + ")");
        // The id parameter carries every selected row as a comma-separated list, and the split
        // also trims spaces around the commas, so "12 , 15" becomes the two ids "12" and "15"; the
        // first id decides which actions are offered.
        getContextMenuFor(menu, sess.getUserInfo(), projectId, column, value, id.split("\\s*,\\s*"));
        timer.logDelta("Done");
        return menu;
    }
    
    @MXEvent(value="on_handle_context_menu_item",produces="text/json")
    public Object on_handle_applink_menu_item(WebClientSession sess, @MXEventParam("id") String id, @MXEventParam("value") String action, @MXEventParam("values") String values, @MXEventParam("selection") JSONObject selection) throws MXException, RemoteException {
        try {
            Log.debug("CONTEXT MENU ITEM ACTION: {}; Action: {}; Values; {}, Selection: {}",new Object[]{id,action,values,selection});
            Object reply  = null;
            Object[] params = {sess, id, values};
            reply = callMethod(action, new Class[] {WebClientSession.class, String.class, String.class}, params);
            return reply;
        } catch(Throwable t) {
            return ReplyBuilder.newErrorReply("Failed to process event action " + action, t);
        }
    }


    @MXEvent(value="async_get_gantt_info",produces="text/json")
    public GanttConfigInfo getGanttConfigInfo(WebClientSession sess, @MXEventParam("appname") String appName, @MXEventParam("projectid") String projectId) throws Exception {
        // load config information from a model.
        Log.debug("Get Gantt info for {}",new Object[]{projectId});
        // Blocks on the Future until the model is loaded; the projectId parameter is used only in
        // log messages, because loadProject(null) picks the project by itself.
        Future<MXGanttModel> modelFuture = loadProject(null);
        Log.debug("Got Model For: {}",new Object[]{projectId});
        GanttConfigInfo info = (GanttConfigInfo) modelFuture.get().getGanttConfigInfo();
        Log.debug("Returning Model Info for: {}",new Object[]{projectId});
        return info;
    }
    

    @Override
    @MXEvent(value="async_upload_changes",produces="text/json")
    public ReplyBuilder async_upload_changes(WebClientSession sess) {
        ReplyBuilder reply = new ReplyBuilder();
        // The client sends the grid edits HTML-encoded in the Data request parameter as a JSON
        // object whose Changes array holds one object per edited row.
        String data = sess.getRequest().getParameter("Data");
        data = HTML.decode(data);
        if(Log.isDebug())
            Log.debug("[{}]Handling TreeGrid Changes: {}",new Object[]{creator.getId(),data});
        try {
            Future<MXGanttModel> modelFuture = loadProject(null);
            JSONObject jo = JSONObject.parse(data);
            JSONArray changes = (JSONArray) jo.get("Changes");
            if(changes != null && changes.size() > 0) {
                // process the changes in reverse order
                for(int i=changes.size() -1;i >= 0; i--){
                    JSONObject change = (JSONObject) changes.get(i);
                    // A change carrying a RUN key is skipped by both branches. A Moved change goes
                    // only to processMove, even when it also has Changed, so
                    // {"Moved":1,"Changed":1} is never passed to processChange.
                    if(change.get("Moved") != null && change.get("RUN") == null) {
                        processMove(modelFuture,change,sess,reply);
                    }
                    // Now we will handle changes
                    else {
                        if( ((change.get("Changed")!=null) || (change.get("Deleted")!=null) || (change.get("Added")!=null)) && (change.get("RUN") == null)) {
                                processChange(modelFuture,change,sess,reply);
                        }
                    }
                }
            }
        }catch(Throwable e) {
            // A failure at any step, JSON parsing included, stops the loop and becomes an error in
            // the reply; changes handled before it have already been written to the model and are
            // not undone here.
            populateErrorReply(reply, e);
        }

        if(Log.isDebug())
            Log.debug("[{}]Change Response : {}",new Object[]{creator.getId(),reply});
        
        return reply;
    }

    /**
     * By default moves are ignored; subclasses that support moving rows override this.
     */
    protected void processMove(Future<MXGanttModel> modelFuture, JSONObject change,WebClientSession sess,ReplyBuilder reply) throws Exception {}
    /**
     * Called for every uploaded change with Changed, Deleted or Added and no RUN key; each
     * subclass decides how it applies to the model.
     */
    public abstract void processChange(Future<MXGanttModel> modelFuture, JSONObject change,WebClientSession sess,ReplyBuilder reply) throws Exception;


    // Shared Methods
    public int updateStartEndTimes (Future<MXGanttModel> model, JSONObject change,WebClientSession sess, MXActivity mxa) throws Exception {
        // Returns 0 when no time changed, 3 when the interval was rewritten from sent times, 4
        // when only INTERRUPTIBLE or INTSHIFT changed, and -1 on failure. The codes 1 and 2 are
        // set along the way but are replaced by 3 whenever the missing time can be filled from the
        // old interval.
        try {
            MXGanttModel scheduleModel=model.get();
            int updated = 0;
            // A null here means the change did not send that time, and each branch below picks its
            // path from which of the two is null.
            Date st = getDate(change,"startTime");
            Date et = getDate(change,"endTime");
            Date oldStartTime = ((Date)mxa.getProperty("startTime"));
            Date oldEndTime = ((Date)mxa.getProperty("endTime"));
            // A previous duration of zero means a zero-length activity; in that case a new start
            // alone also moves the end, keeping the length at zero.
            double previousDuration = DateTimeUtility.durationBetweenTwoDates(oldStartTime, oldEndTime);
            SKDActivityDuration skdActivityDuration = new SKDActivityDuration(sess.getUserInfo(), scheduleModel);
            // For a zero-length activity with only a new start, e.g. start moved to 09:00, the end
            // also becomes 09:00, so the combined branch below runs with both times set.
            if(et == null && st != null && previousDuration == 0)
                et = st;
            boolean endTimeModified = false;
            // Only the end was sent: the start stays at the old start, and the end may be
            // recomputed from a sent duration or stretched over the children.
            if(st == null && et != null) {
                mxa.setProperty("endTime", et, false);
                //special case when user changes only endTime
                st = oldStartTime;
                // The duration comes as a string and may be a decimal like "2.5" or an H:mm value
                // like "2:30"; the second form fails parseDouble and is converted by MXFormat
                // instead.
                if(change.containsKey("MXDURATION")){
                    // use string for duration, as it could be decimal or as H:mm
                    String durationValue = (String)change.get("MXDURATION");
                    double newDuration = 0;
                    try{
                        newDuration = Double.parseDouble(durationValue);
                    }catch(NumberFormatException e1){
                        newDuration = MXFormat.durationToDouble(durationValue);
                    }
                    // Only an interruptible activity without children gets a new end, by adding
                    // the duration in working hours to the old start; otherwise the sent end is
                    // kept and endTimeModified stays false, so an interruptible parent is still
                    // snapped to working time later.
                    if (mxa.getBoolean("INTERRUPTIBLE") && scheduleModel.getChildCount(mxa) == 0){
                        et = skdActivityDuration.addWorkingHours(st, newDuration, true, false);
                        endTimeModified = true;
                    }
                }else {
                    // Without a duration the end is pushed out to the latest child end, e.g. a
                    // sent end of 10:00 with children ending at 09:00 and 12:00 becomes 12:00.
                    // Marking the end as modified keeps the interruptible recalculation from
                    // moving it again.
                    endTimeModified = true;
                    // extend the end time to cover the children
                    Iterator<IlvActivity> childrenIterator = scheduleModel.childActivityIterator(mxa);
                    Date childEndDate;
                    while(childrenIterator.hasNext()) {
                        MXActivity child = (MXActivity) childrenIterator.next();
                        childEndDate = child.getEndTime();
                        if(childEndDate.after(et))
                            et = childEndDate;
                    }
                }
                updated = 1;
            }
            // Only the start was sent: it is stored at once, and the old end fills the missing
            // value for the combined branch below.
            if(st != null && et == null) {
                mxa.setProperty("startTime", st, false);
                et = oldEndTime;
                updated = 2;
            }
            if(st != null && et != null) {
                // For a zero-length activity an end before the start is pulled up to the start, so
                // the interval never becomes negative.
                if (et.before(st) && previousDuration==0) {
                    et = st;
                }
                // Interruptible activities whose end was not derived above get both times moved
                // onto working time of their shift or the default calendar.
                if (mxa.getBoolean("INTERRUPTIBLE") && endTimeModified == false){
                    Date[] dates = calculateInterruptibleActivityTimes(sess, mxa, scheduleModel, skdActivityDuration, st, et, previousDuration, true);
                    st = dates[0];
                    et = dates[1];
                }
                //set values in model
                mxa.setTimeInterval(st, et);
                // Activities whose ID equals "WORKORDER" keep their stored MXDURATION; all others
                // have it recomputed from the old and new interval.
                if( ! mxa.getID().equals("WORKORDER") ){
                    updateDuration(scheduleModel, oldStartTime, oldEndTime, st, et, mxa);
                }
                Log.debug("Updated Date Interval Property for {} with Start '{}' and End '{}'", new Object[]{mxa.getID(), st, et});
                updated = 3;
            }

            // needed when it's only interruptible or inetrrupt shift change
            boolean interruptibleShiftModified = change.containsKey("INTSHIFT");
            // Neither time was sent but the interruptible flag or its shift changed, so the
            // interval is rebuilt from the old start and end.
            if(st == null && et == null && (change.containsKey("INTERRUPTIBLE") || interruptibleShiftModified)) {
                st = oldStartTime;
                et = oldEndTime;
                // The shift-modified flag is passed so that a shift change forces a recalculation
                // even when both old times already fall on working time.
                if (mxa.getBoolean("INTERRUPTIBLE") && scheduleModel.getChildCount(mxa) == 0){
                    Date[] dates = calculateInterruptibleActivityTimes(sess, mxa, scheduleModel, skdActivityDuration, st , et, previousDuration, interruptibleShiftModified);
                    st = dates[0];
                    et = dates[1];
                } // duration of the non interruptible activity 
                else {
                    // A non-interruptible activity or one with children keeps its start and gets
                    // end = start + MXDURATION hours, e.g. 08:00 with 2.5 becomes 10:30.
                    double currentDuraton = mxa.getDouble("MXDURATION");
                    et = DateUtility.addHours(st, currentDuraton);
                }

                //set values in model
                mxa.setTimeInterval(st, et);
                if( ! mxa.getID().equals("WORKORDER") ){
                    updateDuration(scheduleModel, oldStartTime, oldEndTime, st, et, mxa);
                }
                Log.debug("Updated Date Interval Property for {} with Start '{}' and End '{}'", new Object[]{mxa.getID(), st, et});

                updated = 4; 
            }

            // Any change marks the activity with _UNCOMMITTED = 1.
            if(updated > 0)
                mxa.setProperty("_UNCOMMITTED", 1);
            return updated;
        }catch(Throwable t) {
            // Properties already set on the activity before the failure stay set; the -1 result
            // tells the caller to send back other times.
            Log.error("Failed to update start and end times from treegrid, will send back alternate orginal times",t);
            return -1;
        }
    }

    /**
     * Returns {start, end}. Both stay as given when each falls on working time and no shift change
     * is forced. Otherwise an off-time start moves to the next shift and the end is set to start
     * plus MXDURATION in working hours, using the activity's INTSHIFT calendar when one is set and
     * the default calendar otherwise.
     */
    private Date[] calculateInterruptibleActivityTimes(WebClientSession sess, MXActivity mxa, MXGanttModel scheduleModel,SKDActivityDuration skdActivityDuration, Date st, Date et, double previousDuration, boolean interruptibleShiftModified) throws Exception {
        String intShift = (String)mxa.getProperty("INTSHIFT");
        // A null, empty or blank INTSHIFT counts as no shift, so the default working calendar is
        // used.
        boolean hasIntShift = intShift != null && intShift.trim().length() > 0 ? true : false;
        // check whether the start and end times fall on working time
        boolean isStartTimeOnWorkingTime = hasIntShift ? skdActivityDuration.isWorkingDate(st,intShift) : skdActivityDuration.isWorkingDate(st);
        boolean isEndTimeOnWorkingTime = hasIntShift ? skdActivityDuration.isWorkingDate(et,intShift) : skdActivityDuration.isWorkingDate(et);
        if (!isStartTimeOnWorkingTime || !isEndTimeOnWorkingTime || interruptibleShiftModified){
            // The new end is always built from the stored MXDURATION, not from the gap between the
            // given start and end.
            double duration = (Double) mxa.getProperty("MXDURATION");
            if (intShift != null && intShift.trim().length() > 0){
                if (!isStartTimeOnWorkingTime){
                    st = skdActivityDuration.getNextShift(st, intShift); // Start time in working hours
                }
                et = skdActivityDuration.addWorkingHours(st, duration,true,intShift,false); // End time in working hours
            } else {
                if (!isStartTimeOnWorkingTime){
                    st = skdActivityDuration.getNextShift(st);
                }
                et = skdActivityDuration.addWorkingHours(st, duration,true,false);
            }
        }
        Date[] dates = new Date[2];
        dates[0] = st;
        dates[1] = et;
        return dates;
    }

    /**
     * Recalculates the MXDURATION property of the activity from its new start and end times,
     * subtracting non-working hours when the activity is interruptible or
     * skd.duration.includeNonWorkingTime is false.
     * @param model MXGanttModel ganttModel
     * @param oldStartTime Date previous start time
     * @param oldEndTime Date previous end time
     * @param newStartTime Date new start time
     * @param newEndTime Date new end time
     * @param mxa MXActivity the activity to update
     * @throws Exception
     */
    public void updateDuration(MXGanttModel model, Date oldStartTime, 
            Date oldEndTime, Date newStartTime, Date newEndTime,
            MXActivity mxa) throws Exception {

        // Without a complete old interval the stored duration is left untouched.
        if(oldStartTime == null || oldEndTime == null)
            return;
        UserInfo userInfo = getUserInfo();
        SKDActivityDuration skdActivityDuration = 
            new SKDActivityDuration(userInfo, model);
        
        boolean isActivityInterruptible = false;
        boolean durationIncludeNonWorkingTime = true;
        // When the property is absent, non-working time is counted as part of the duration.
        String propertyValue = getMXSession().getProperty("skd.duration.includeNonWorkingTime");

        if(propertyValue!=null){
            durationIncludeNonWorkingTime = MXPropertyUtil.getBoolean(propertyValue);
        }

        // A missing INTERRUPTIBLE property counts as not interruptible.
        Object v = mxa.getProperty("INTERRUPTIBLE");
        if(v != null)
            isActivityInterruptible = ((Boolean) v).booleanValue();

        String intshift = (String)mxa.getProperty("INTSHIFT");

        IlvDuration activityDuration = 
            new IlvTimeInterval(newStartTime, newEndTime).getDuration();

        double durationInDouble = 0;
        // The raw duration covers the whole interval, non-working time included, converted to
        // hours by GanttUtil for this user.
        durationInDouble = GanttUtil.IlvDurationToDouble(activityDuration,userInfo);
        
        double nwTime = 0.0; 
        // Non-working hours of the activity's shift, or of the default calendar without a shift,
        // are subtracted. Example: an interval from 16:00 to 10:00 the next day is 18 hours; with
        // 14 non-working hours MXDURATION becomes 4.0.
        if(isActivityInterruptible || 
                !durationIncludeNonWorkingTime){ 
            if (intshift != null && !intshift.equals("")) {
                nwTime = skdActivityDuration.
                getNonWorkingHoursBetweenStartAndEndDatesForShift(intshift,
                        newStartTime, newEndTime);
            } else {
                nwTime = skdActivityDuration.
                getNonWorkingHoursBetweenStartAndEndDates(newStartTime, 
                        newEndTime);
            }
            durationInDouble-=nwTime;
        }
        // fall back to the full interval when the non-working time exceeds it
        if(durationInDouble < 0) {
            durationInDouble = GanttUtil.IlvDurationToDouble(activityDuration,userInfo);
        }
        activityDuration = 
                new IlvDuration(Math.abs((long)(durationInDouble * 3600000)));
        // MXDURATION is stored in hours as a Double, which updateStartEndTimes later reads back as
        // a Double.
        mxa.setProperty("MXDURATION", new Double(durationInDouble));
    }

    @Override
    public SKDUIInfo loadSKDUIInfo() throws MXException, IOException {
        // The MXSession comes from the HTTP session, so an expired session makes this fail with an
        // IOException instead of a null service lookup.
        MXSession mxSession = (MXSession)clientSession.getRequest().getSession().getAttribute("MXSession");
        if(mxSession == null)
            throw new IOException("Missing MXSession.  Session is likely Expired.");
        // The remote SCHEDULER service returns the scheduler UI info for this user and app name.
        SKDAppServiceRemote skdService = (SKDAppServiceRemote)mxSession.lookup("SCHEDULER");
        
        return skdService.getSKDUIInfo(mxSession.getUserInfo(),getAppName());
    }

    @Override
    @MXEvent("async_get_tooltip") 
    public DynamicTooltip getTooltip(WebClientSession sess,@MXEventParam("projectid") String projectid, @MXEventParam("col") String col, @MXEventParam("id") String id  ) throws MXException, RemoteException, InterruptedException, ExecutionException  {
        try {
            // An IOException while building the tooltip is logged and gives null, so the client
            // shows no tooltip.
            return getTooltip(sess,(IMXGanttModel)loadProject(null).get(),col, id);        
        }catch(IOException e) {
            Log.error("Failed to create Tooltip",e);
            return null;
        }
    }
    
    @Override
    @MXEvent("async_get_tooltip_cpm") 
    public DynamicTooltip getTooltipForCPM(WebClientSession sess,@MXEventParam("projectid") String projectid, @MXEventParam("fromid") String fromId, @MXEventParam("toid") String toId  ) throws MXException, RemoteException, InterruptedException, ExecutionException  {
        DynamicTooltip tt = new DynamicTooltip();
        try {
            MXConstraint constraint = null;
            Future<MXGanttModel> model = loadProject(null);
            MXGanttModel mxmodel = model.get();
            // First looks for a constraint linking the two row ids directly.
            constraint = GanttUtil.findContrantFor(fromId, toId, model.get());
            // if no constraint links the ids directly, look it up between their parent work orders
            if(constraint==null){
                Log.warn("Failed to find Constraint FROM: {} TO: {}, Will Check WO",new Object[]{fromId,toId});
                // Both ids are mapped to their parent work orders; when either cannot be resolved,
                // no tooltip is returned.
                MXActivity to = (MXActivity)GanttUtil.getParentWorkorder(mxmodel,GanttUtil.findActivityById(toId, mxmodel.getRootActivity(), mxmodel));
                MXActivity from = (MXActivity)GanttUtil.getParentWorkorder(mxmodel,(GanttUtil.findActivityById(fromId, mxmodel.getRootActivity(), mxmodel)));
                if(to == null || from == null)
                    return null;  // could not find it.
                constraint = GanttUtil.findContrantFor(from.getID(), to.getID(), mxmodel);
                if(constraint==null){
                    Log.warn("Failed to find Constraint FROM: {} TO: {}, Will Check WO",new Object[]{fromId,toId});
                    return null;   
                }
            }
            // The cpm_tooltip_template text is expanded by a TextReplacement whose values come
            // from a ConstraintTextResolver for the constraint found.
            String tip = loadTooltip("cpm_tooltip_template");
            TextReplacement repl = TextReplacement.newPrefixDollarTextReplacement(new ConstraintTextResolver(constraint,model.get(),getUserInfo(),this));
            tt.htmlTip = repl.doReplacements(tip);
            return tt;
        }catch(IOException e) {
            Log.error("Failed to create Tooltip",e);
            return null;
        }
    }

    @Override
    @MXEvent("async_get_tooltip_for_date")
    public DynamicTooltip getTooltipForDate(WebClientSession sess,@MXEventParam("projectid") String projectid, @MXEventParam("col") String col, @MXEventParam("id") String id, @MXEventParam("date") long date  ) throws MXException, RemoteException, InterruptedException, ExecutionException  {
        try {
            DynamicTooltip tool;
            // The date parameter is passed on unchanged with the scheduler properties; an
            // IOException is printed and gives null.
            tool = getTooltipForDateInSchedule((IMXGanttModel) loadProject(null).get(),getSchedulerProperties(),date);
            return tool;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    @MXEvent("async_get_tooltip_for_point")
    public DynamicTooltip getTooltipForPoint(@MXEventParam("id") String id,  @MXEventParam("point_index") int pointIndex) throws MXException, RemoteException, InterruptedException, ExecutionException {
        // Point tooltips are not produced; this handler always returns null.
        return null;
    }


    /**
     * Synchronized so that the check-then-put of the service cache on the current app cannot run
     * twice at once on this bean.
     */
    public synchronized Future<MXGanttModel> loadProject(JSONObject projectOptions) throws RemoteException, MXException  {
        // A null helper means initializeProjectData has not run or failed, so it is retried here
        // before the model is requested.
        if(helper == null)
            initializeProjectData();
        // get the project id.
        String projectId = getProjectId(projectOptions);
        // get or create the service cache of the current app
        SKDAppServiceCache appCache = (SKDAppServiceCache) clientSession.getCurrentApp().get("SKDAPP_SERVICE_CACHE");
        // One cache is kept per app under SKDAPP_SERVICE_CACHE and built with the first project id
        // seen; later calls reuse it.
        if(appCache==null) {
            appCache = new SKDAppServiceCache(projectId);
            clientSession.getCurrentApp().put("SKDAPP_SERVICE_CACHE",appCache);
        }
        // The debug flag is copied from the client session on every call, so toggling UI debug
        // takes effect on the next load.
        appCache.setUIDebug(clientSession.getDebug());
        SKDAppService skdService = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
        // Returns a Future; callers block on get() until the service has the model.
        return skdService.getFutureModel(getUserInfo(), projectId,appCache);
    }
    
    protected MXGanttModel getProject() {
        try {
            Future<MXGanttModel> model = loadProject(null);
            // Any failure, including an interrupted wait, is logged and gives null.
            return model.get();
        }catch(Throwable t) {
            Log.error("Failed to load project: " + getCurrentProjectId(),t);
            return null;
        }
    }

    @Override
    protected TMenu getContextMenuFor(TMenu menu,UserInfo userInfo, String projectId, String propName, String propValue,String[] ids) throws Exception{
        PerfTimer timer = PerfTimer.create("SchedulerMiniAppBean.getContextMenuFor(): project: " + projectId +"; col: " + propName);
        Future<MXGanttModel> modelFuture = loadProject(null);
        MXGanttModel model = modelFuture.get();
        timer.tick();
        GanttConfigInfo ganttConfigInfo = (GanttConfigInfo) model.getGanttConfigInfo();
        IMXActivityPropertyInfo actproptinfo = ganttConfigInfo.getActivityPropertyInfo(propName);
        timer.tick();
        // Missing property info is only logged; the dependency and G/name branches still run and
        // get null property info.
        if(actproptinfo == null) {
            Log.warn("getContextMenuFor(): No Menu for Project: {}, AppName: {}, Column: {}",new Object[]{projectId,getAppName(),propName});
        }
        if("dependency".equals(propName)){
            Log.debug("Adding Dependency Menu Items for {}",new Object[]{propValue});
            addActionMenuItems(menu, ids, modelFuture, actproptinfo, projectId, propName, propValue, "AD");
        }else { 
            if(actproptinfo !=null){
                // A null cell value becomes an empty string for the A frame only.
                if(propValue==null){
                    propValue="";
                }
                addActionMenuItems(menu, ids, modelFuture, actproptinfo, projectId, propName, propValue, "A");
            }
            if("G".equalsIgnoreCase(propName)||propName.equals("name")){
                addActionMenuItems(menu, ids, modelFuture, actproptinfo, projectId, propName, propValue, "AG");
            }
        }
        timer.tick();
        return menu;
    }

    /**
     * Ids with no matching activity are logged and skipped, so the list may be shorter than ids
     * but keeps their order.
     */
    public List<MXActivity> getActivitites(String[] ids, Future<MXGanttModel> model) throws Exception {
        List<MXActivity> list = new ArrayList<MXActivity>();
        for(int i=0;i < ids.length;i++){
            IlvActivity a = GanttUtil.findActivityById(ids[i],model.get().getRootActivity(), model.get());
            if(a == null){
                Log.warn("Failed to find MXActivity for ID: {}",new Object[]{ids[i]});
                continue;
            }
            list.add((MXActivity) a);
        }
        return list;
    }
    
    /**
     * Builds the menu in two passes: action items from the SKDACTIVITY actions of the frame,
     * filtered against the first selected activity, then GOTO app-link items when one row is
     * selected. Any Throwable is caught and ends the build, leaving the items added so far.
     */
    public void addActionMenuItems(TMenu popupmenu,String[] selectedactivitys,Future<MXGanttModel> modelFutre,IMXActivityPropertyInfo actproptinfo,String projectId,String propName,String propValue,String frame) throws Exception{
        try{       
            // if snapshot, we will not add actions
            if(app.getAppBean().getMbo().getBoolean("snapshot")){
                return;
            }
            MXGanttModel model = modelFutre.get();
            HashMap<String,HashMap<String,SKDActionInfo>> skdactioninfo = model.getSkdActionInfo();
            if(skdactioninfo.isEmpty()) {
                Log.warn("Missing SKDACTIONs for Project: {}",new Object[]{projectId});
                return;
            }
            // Only actions of the SKDACTIVITY group are used, as returned by sortSKDAction for the
            // given frame; every later filter checks them against the first selected activity.
            HashMap<String,SKDActionInfo> skdactivityactions = sortSKDAction(skdactioninfo.get("SKDACTIVITY"),frame);
            MXActivity act = (MXActivity)GanttUtil.findActivityById(selectedactivitys[0], model.getRootActivity(),model);
            if(act == null)
                return;
            // PM rows get no AG items for the name column.
            if(act.getObjectName().equalsIgnoreCase("PM") && propName.equals("name") && frame.equals("AG"))
                return;
            if(skdactivityactions.size() == 0) {
                Log.warn("Failed to get ACTIONS for Project: {}, Frame: {}",new Object[]{projectId,frame});
                Log.debug("SKDACTIONINFO: {}",new Object[]{skdactioninfo});
                Log.debug("SKDACTIONS: {}",new Object[]{skdactivityactions.values()});
            }
            Iterator<SKDActionInfo>  actions= skdactivityactions.values().iterator();
            while(actions.hasNext()){
                SKDActionInfo pmactionsValue= actions.next();
                if( pmactionsValue==null ){
                    continue;
                }
                // An action for another object type is kept only when its object name is "ALL", or
                // in the RLCAPACITY app when a WORKORDER action is shown on an ASSIGNREPLOC row.
                if(act.getObjectName().equals(pmactionsValue.getObjectName())==false){
                    if(pmactionsValue.getObjectName().equals("WORKORDER") && act.getObjectName().equals("ASSIGNMENT") && pmactionsValue.getActionName().equalsIgnoreCase("plustviewQualReq")){
                        }
                    // As Repl worker is treated as an activity, it has another name for object name, So this hack
                    if(!((pmactionsValue.getObjectName().equals("WORKORDER") && act.getObjectName().equals("ASSIGNREPLOC")) && getAppName().equals("RLCAPACITY")) && "ALL".equals(pmactionsValue.getObjectName())==false)
                        continue;
                }
                // Multi-record value "true" always passes; "false" passes only for one selected
                // row; any other value drops the action. Example: two rows selected and multirec
                // "false" skip it.
                if(!("true".equals(pmactionsValue.getMultiRec())  || ("false".equals(pmactionsValue.getMultiRec()) && selectedactivitys.length == 1))) 
                    continue;
                // The action needs no license when its license is null or empty; otherwise the
                // license must be present.
                if(!(pmactionsValue.getLicense() == null || pmactionsValue.getLicense().equalsIgnoreCase("") == true ||  true == isLicensePresent(pmactionsValue.getLicense()))) 
                    continue;
                // plustviewQualReq is offered only when the row's parent activity has
                // _REFOBJECTNAME WOACTIVITY.
                if(pmactionsValue.getActionName().equalsIgnoreCase("plustviewQualReq") && !String.valueOf(((MXActivity)GanttUtil.findActivityById(String.valueOf(act.getProperty("_PARENTID")),model.getRootActivity(),model)).getProperty("_REFOBJECTNAME")).equalsIgnoreCase("WOACTIVITY"))
                    continue;
                
                // REFORECAST on a PM row appears only when PMReforecastModelAction enables it for
                // that activity.
                if(act.getObjectName().equals("PM") && pmactionsValue.getActionName().equalsIgnoreCase("REFORECAST")){
                    PMReforecastModelAction pmModelAction = new PMReforecastModelAction();
                    if(pmModelAction.isEnabled(act) == false)
                        continue;                  
                } 
                Boolean readOnly =(Boolean)act.getProperty("_READONLY");
                String labor=(String)act.getProperty("_ASSIGNMENTLABOR");
                String craft=(String)act.getProperty("_ASSIGNMENTCRAFT");
                String crew=(String)act.getProperty("_ASSIGNMENTCREW");
                String crewType=(String)act.getProperty("_ASSIGNMENTCREWTYPE");
                String crewGroup=(String)act.getProperty("_ASSIGNMENTCREWWORKGROUP");
                
                // A read-only PM row in the AG frame returns here, which also ends the app-link
                // pass, not just this action.
                if(act.getObjectName().equalsIgnoreCase("PM") && frame.equals("AG") && readOnly){
                    return;
                }
                
                // For a PM segment the parent PM stores movability per segment, e.g. sequence 2
                // reads PMFORECAST-SEGMENT2-MOVABLE; an immovable segment ends the whole menu
                // build.
                if(act instanceof MXPMSegmentActivity && frame.equals("AG")){
                    MXActivity currentPMActivity = ((MXPMSegmentActivity) act).getParent();
                    int seq = ((MXPMSegmentActivity) act).getSequence();
                    boolean movable = (Boolean) currentPMActivity.getProperty("PMFORECAST-SEGMENT" + seq + "-MOVABLE");
                    if(movable == false)
                        return;
                }
                
                // assignment actions are skipped for read only activities, activities that are already assigned
                // and selections that cannot be assigned together
                if((pmactionsValue.getActionName().equalsIgnoreCase("crwassign1") || pmactionsValue.getActionName().equalsIgnoreCase("assignlabor1"))
                        && (readOnly || (pmactionsValue.getActionName().equalsIgnoreCase("crwassign1")
                                ? ((labor != null) && (labor.length() > 0)) || ((craft != null) && (craft.length() > 0))
                                        || canNotAssignTo("crwassign1", act, selectedactivitys,model)
                                : ((crew != null) && (crew.length() > 0)) || ((crewType != null) && (crewType.length() > 0)) || ((crewGroup != null) && (crewGroup.length() > 0))
                                        || canNotAssignTo("assignlabor1", act, selectedactivitys,model))))
                    continue;
                // optsplit is offered only for tasks or for activities without children; a missing
                // _ISTASK counts as false.
                if(pmactionsValue.getActionName().equalsIgnoreCase("optsplit")) {
                    Boolean activityIsTask = (Boolean)act.getProperty("_ISTASK");
                    if(activityIsTask == null)
                        activityIsTask = Boolean.FALSE;
                    if(activityIsTask == false && model.childActivityIterator(act).hasNext()) {
                        continue;
                    }
                }
                // Check if we have save access, if not, then check if this item is read only
                if(!app.hasSaveAccess())
                    if(readOnlyRightClickMenus.contains(pmactionsValue.getActionName()) == false) 
                        continue;
                // The Values map carries the data the client sends back when the item is chosen.
                TMenuItem item = popupmenu.newItem(pmactionsValue.getTitle(), pmactionsValue.getActionName());
                item.Values.put("eventtargetid", this.creator.getId());
                item.Values.put("projectid", projectId);
                item.Values.put("activityid", act.getID());
                item.Values.put("skdobjectname", pmactionsValue.getSKDObjectName());
                item.Values.put("objectname", pmactionsValue.getObjectName());
                item.Values.put("actionname", pmactionsValue.getActionName());
                item.Values.put("multirec", pmactionsValue.getMultiRec());
                item.Values.put("title", pmactionsValue.getTitle());
                item.Values.put("selectedrows", selectedactivitys.length+"");
                // With one row the item carries the dialog name as is, the activity's start and
                // end as epoch milliseconds and, in the AD frame, the dependency details.
                if(selectedactivitys.length==1){
                    if(!StringUtility.isEmpty(pmactionsValue.getDialogName())){
                        item.Values.put("dialogname", pmactionsValue.getDialogName());
                    }
                    item.Values.put("startTime", new Long(act.getStartTime().getTime()));
                    item.Values.put("endTime", new Long(act.getEndTime().getTime()));
                    if("AD".equals(frame)) {
                        try {
                            addDependencyInfo(item.Values, selectedactivitys[0], propValue,modelFutre);
                        }catch(Throwable t) {
                            // A dependency lookup failure is only logged; the item is still added
                            // without those values.
                            Log.warn("Failed to resolve dependency info for {} and {}",new Object[]{selectedactivitys,propValue});
                        }
                    }
                    
                }else {
                    // With several rows the dialog name gets a LIST_ prefix, e.g. "X" becomes
                    // "LIST_X", and no times are sent.
                    if(!StringUtility.isEmpty(pmactionsValue.getDialogName())){
                        item.Values.put("dialogname", "LIST_"+pmactionsValue.getDialogName());
                    }
                }
                item.Values.put("uniqueid", String.valueOf(act.getProperty("_OBJECTID")));
                // Collects the _OBJECTID of each selected row whose _OBJECTNAME matches the first
                // row's object name; Arrays.toString sends it as text such as "[101, 102]".
                List<String> selectionAct = new ArrayList<String>();
                for(int i=0; i<selectedactivitys.length;i++){
                    MXActivity act1 =(MXActivity)GanttUtil.findActivityById(selectedactivitys[i], model.getRootActivity(), model);
                    if(act.getObjectName().equals(act1.getProperty("_OBJECTNAME"))){
                        selectionAct.add(String.valueOf(act1.getProperty("_OBJECTID")));
                    }
                }   
                item.Values.put("selection", Arrays.toString(selectionAct.toArray()));
                item.Values.put("linkedapp", pmactionsValue.getActionName());

            }
            // App-link items are added only for a single selected row.
            if(selectedactivitys.length==1){
                SKDUIInfo skdUIInfo = loadSKDUIInfo();
                try{
                    HashMap<String,String> linkedApps;
                    boolean smartFindLink = false;
                    // Links come first from the row's _APPLINKAPP map for this column; when it has
                    // none, the property info's list for the row's object name is used and
                    // smartFindLink is set.
                    linkedApps = ((HashMap<String, HashMap<String,String>>) act.getProperty("_APPLINKAPP")).get(propName);
                    if(linkedApps == null){
                        linkedApps = actproptinfo.getApplinkAppList(String.valueOf(act.getProperty("_OBJECTNAME")));
                        smartFindLink = true;
                    }
                    // The localized hyperlink caption is put before each linked app's title to
                    // form the item label.
                    String title = skdUIInfo.getSKDUserLocaleData().getSKDMessage("PopupmenuCaptionHYPERLINK").getMessageValue();

                    for(Map.Entry<String,String> map : linkedApps.entrySet()) {
                        TMenuItem item = popupmenu.newItem(title+" "+map.getValue(), "GOTO");
                        item.Values.put("title", title+" "+map.getValue());
                        item.Values.put("dialogname", "GOTO");
                        item.Values.put("uniqueid", act.getProperty("_OBJECTID"));
                        item.Values.put("objectname", act.getProperty("_OBJECTNAME"));
                        // Only links from the property info carry the cell value and attribute
                        // name so the target app can search on them; row-specific links send empty
                        // strings.
                        if(smartFindLink == false) {
                            item.Values.put("linkedvalue","");
                            item.Values.put("linkedattribute","");
                        } else {
                            item.Values.put("linkedvalue",act.getProperty(actproptinfo.getPropertyName()));
                            item.Values.put("linkedattribute",actproptinfo.getAttrName((String)act.getProperty("_OBJECTNAME")));
                        }
                        item.Values.put("linkedapp", map.getKey());
                    }
                }catch(Throwable e){
                    // A failure while building links ends the build with the action items already
                    // added.
                    return;
                }
            }
        }catch(Throwable e){
        }
    }


    /**
     * The dependency text names the successor row and the type; the values added describe the
     * constraint between the two rows and the work order, task id and name of predecessor and
     * successor.
     */
    private void addDependencyInfo(Map<String,Object> values, String fromId, String depInfo, Future<MXGanttModel> modelFutre) throws InterruptedException, ExecutionException {
        Dependency  dep = Dependency.parseOne(depInfo);
        MXActivity aFrom = (MXActivity)GanttUtil.findActivityById(fromId,modelFutre.get());
        MXActivity aTo   = (MXActivity)GanttUtil.findActivityById(dep.getRow(),modelFutre.get());
        values.put("depFrom",aFrom.getID());
        values.put("depTo",aTo.getID());
        values.put("depType",dep.getType());
        MXConstraint constraint = GanttUtil.findContrantFor(aFrom, aTo, modelFutre.get());
        values.put("depLag",constraint.getProperty("LEADLAGHOURS"));
        values.put("depOptimize",constraint.getProperty("OPTIMIZE"));
        values.put("depOptsplit",constraint.getProperty("OPTSPLIT"));
        values.put("depPredWonum",aFrom.getString("WONUM"));
        // For task rows the parent work order number is also sent, found through _PARENTID.
        if(aFrom.getString("TASKID")!=null) {
            MXActivity aFromParent = (MXActivity)GanttUtil.findActivityById(aFrom.getString("_PARENTID"),modelFutre.get());
            values.put("depPredTaskId",aFrom.getString("TASKID"));
            values.put("depPredParentWonum",aFromParent.getString("WONUM"));
        }
        values.put("depPredDesc",aFrom.getString("name"));
        values.put("depSuccWonum",aTo.getString("WONUM"));
        if(aTo.getString("TASKID")!=null) {
            MXActivity aToParent = (MXActivity)GanttUtil.findActivityById(aTo.getString("_PARENTID"),modelFutre.get());
            values.put("depSuccTaskId",aTo.getString("TASKID"));
            values.put("depSuccParentWonum",aToParent.getString("WONUM"));
        }
        values.put("depSuccDesc",aTo.getString("name"));
    }


    public void addModelChange(MXGanttModel model, MXActivity currentActivity, WebClientSession session) throws RemoteException, Exception {
        // Records the change without the JSON change object.
        addModelChange(model, null, currentActivity, session);
    }
    public void addModelChange(MXGanttModel model, JSONObject obj, MXActivity currentActivity, WebClientSession session) throws RemoteException, Exception {


        // Ensure that this MBO is known to be modified
        app.getAppBean().getMbo().setModified(true);

        // The service bean collects the model changes of this session; without it the change
        // cannot be recorded.
        SKDAppServiceBeanRemote serviceBean = getSKDAppServiceBean(session);

        if (serviceBean == null) {
            throw new ServletException(
                    "Reference to SKDAppServiceBean is not available.");
        }

        String currentProjectId = getCurrentProjectId(); 
        GanttModelChanges modelChanges = null;
        ActivityChange activityChange = new ActivityChange();
        // The activity is copied into an IlvGeneralActivity together with all its properties, so
        // the recorded change holds this state apart from later edits.
        IlvGeneralActivity activity = 
            new IlvGeneralActivity(currentActivity.getID(), currentActivity.getName(), currentActivity.getTimeInterval());

        Iterator propNameIterator = currentActivity.getPropertyNames().iterator();
        while (propNameIterator.hasNext()) {
            String propName = (String) propNameIterator.next();
            Object propValue = currentActivity.getProperty(propName);
            activity.setProperty(propName, propValue);
        }
        // A PM segment is marked EDITED, and the copy recorded is built from its parent PM
        // activity.
        if (currentActivity instanceof MXPMSegmentActivity) {
            // for a PM segment, the change is recorded on its PM activity
            currentActivity.setProperty("_INTERNALSTATUS","EDITED");
            MXActivity currentPMActivity = ((MXPMSegmentActivity) currentActivity).getParent();
            IlvGeneralActivity pmActivity = 
                new IlvGeneralActivity(currentPMActivity.getID(), currentPMActivity.getName(), currentPMActivity.getTimeInterval());
            Iterator pmPropNameIterator = currentPMActivity.getPropertyNames().iterator();
            while (pmPropNameIterator.hasNext()) {
                String propName = (String) pmPropNameIterator.next();
                Object propValue = currentPMActivity.getProperty(propName);
                pmActivity.setProperty(propName, propValue);
            }
            activityChange.setActivity(pmActivity);
            activityChange.setActivityRef(currentPMActivity);

        } else {
            activityChange.setActivity(activity);
            activityChange.setActivityRef(currentActivity);
        }

        // A new GanttModelChanges for the current project is built on each call, so each call
        // sends exactly one activity change.
        if (modelChanges == null) {
            modelChanges = new GanttModelChanges();
            modelChanges.setProjectId(currentProjectId);
        }

        modelChanges.addActivityChange(activityChange);

        serviceBean.addModelChanges(modelChanges);
    }
    
    public SKDPMUtility getSKDPMUtility(MXGanttModel model) {
        // The first model passed in is kept; later models are ignored until onReset.
        if(pmUtil==null)
            pmUtil = new SKDPMUtility(model);
        return pmUtil;
    }

    
    /**
     * Adds the go to today and go to selected day toolbar buttons.
     * 
     * @param opts the UI options holding the toolbar
     */
    public void addGotoToolbarOptions(UIOptions opts) {
        // Each button calls a client-side handler of the mini-app and gets a localized tooltip.
        UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("GOTOTODAY");
        ti.type = "Button";
        ti.onclick = "this._GotoTodayToolbarAction()"; 
        ti.tooltip = label("goto_today_tooltip");
        ti.icon = "miniapps/scheduler/ac22_goToToday.png";
        ti.Height = 28;
        ti.width = 30;
        ti = opts.toolbar.addItem("GOTOSELECTDAY");
        ti.type = "Button";
        ti.onclick = "this._GotoSelectedDayToolbarAction(Event)"; 
        ti.tooltip = label("goto_selected_day_tooltip");
        ti.icon = "miniapps/scheduler/tb_selectDay.gif";
        ti.Height = 28;
        ti.width = 30;
    }
    
    /**
     * ZoomIn, ZoomOut and ZoomFit are added by id only, with no type or handler set here; the Zoom
     * selector is always added but shown only when debug logging is on.
     */
    public void addZoomToToolbarOptions(UIOptions opts) {
        UIOptions.ToolbarOptions.ToolBarItem ti;
        if(opts.zoomToWeek){
            ti = opts.toolbar.addItem("ZOOMWEEK"); 
            ti.type = "Button";
            ti.onclick = "this._ZoomToWeekToolbarAction(Event)"; 
            ti.tooltip = label("ZoomToWeek"); 
            ti.icon = "miniapps/scheduler/tb_zoomToWeek.gif"; 
            ti.Height = 28;
            ti.width = 30;
        }
        if(opts.zoomIn){
            ti = opts.toolbar.addItem("ZoomIn"); 
        }
        if(opts.zoomOut){
            ti = opts.toolbar.addItem("ZoomOut");
        }
        if(opts.zoomToWork){
            ti = opts.toolbar.addItem("ZoomToWork"); 
            ti.type = "Button";
            ti.props.put("Button", "Class");
            ti.tooltip = label("ZoomToWork");
        }
        if(opts.zoomToFit){
            ti = opts.toolbar.addItem("ZoomFit");
        }
        
        ti = opts.toolbar.addItem("Zoom"); 
        ti.props.put("Type", "SelectGanttZoom");
        ti.props.put("HtmlPrefix", "<b>Zoom to <span style=\"color:blue;\">");
        ti.props.put("HtmlPostfix", "</span></b>");
        ti.props.put("Width", "120");
        ti.visible = Log.isDebug();
    }


    /** The project record of the application (SKDPROJECT). */
    public MboRemote getProjectMbo() {
        return app.getAppBean().getMbo();
    }

    /** The options of the mini-app's control in the presentation, null when no mini-app control made the bean. */
    public JSONObject getPresentationOptions() {
        return getCreator() instanceof com.ibm.tivoli.maximo.miniapps.control.MiniAppControl
                ? ((com.ibm.tivoli.maximo.miniapps.control.MiniAppControl) (Object) getCreator()).getPresentationOptions() : null;
    }

    /**
     * Needs the LOCKDUR signature option on the project; with create false only an existing item
     * is refreshed, and a missing one is not added.
     */
    public void addLockDurationIcon(UIOptions opts,boolean create) {
        try {
            MboRemote skdProject = app.getAppBean().getMbo();
            if(!skdProject.sigopGranted("LOCKDUR"))
                return;

            UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.getItem("LOCKDUR");
            if(ti == null && create == false)
                return;
            if(ti==null)
                ti = opts.toolbar.addItem("LOCKDUR"); 

            ti.type = "Button";
            ti.onCheck = "this._LockDurationAction()";  
            ti.onUnCheck = "this._UnlockDurationAction()"; 
            ti.tooltip = label("lock_unlock_duration"); 
            ti.icon = "miniapps/scheduler/ac28_durationLock_off.png"; 
            ti.iconChecked = "miniapps/scheduler/ac28_durationLock_on.png";
            ti.Height = 28;
            ti.width = 30;
            // Switch makes the button a toggle that calls onCheck and onUnCheck and shows
            // iconChecked while on.
            ti.Switch = 1; 
            boolean lockduration = false;
            // The initial state follows skd.duration.lock; an absent property leaves the button
            // off.
            String propertyValue = getMXSession().getProperty("skd.duration.lock");  

            if(propertyValue!=null){
                lockduration = MXPropertyUtil.getBoolean(propertyValue);
            }
            if(lockduration){
                ti.value=1;
            }
            else{
                ti.value =0;
            }
        }catch(RemoteException | MXException e) {
            
        }  
    }

    public void addFixUI(UIOptions opts) {

        UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("FIXUI");
        ti.type = "Button";
        ti.onclick = "this._FixUIAction()";
        ti.tooltip = label("fit_to_screen");
        ti.icon = "miniapps/scheduler/tb_fitAllOnScreen.png";
        ti.Height = 28;
        ti.width = 30;
    }

    @Override
    public void setupBean(WebClientSession wcs)
    {   
        // Loads properties and the serialization helper right after the parent setup; loadProject
        // retries this while the helper is still null.
        super.setupBean(wcs);
        initializeProjectData();
    }

    @Override
    public void initializeProjectData() {
        Log.debug("Setting up Base Bean State for {}",new Object[]{getCurrentProjectId()});
        try {
            // A failure is logged and leaves helper unset, so the next loadProject runs this
            // again.
            loadSchedulerProperties();
            helper = createSerializationHelper(clientSession.getUserInfo());
        }catch(IOException | MXException e) {
            Log.error("Setup Bean Failed!",e);
        }
    }

    @Override
    protected TreeGridUtil.ITGSerializationHelper createSerializationHelper(UserInfo userInfo) {
        return new MXSerializationHelper(userInfo);
    }

    @Override
    protected UIOptions createUIOptions(String projectId) throws MXException, IOException{
        return new UIOptions(props);
    }

    @Override
    protected UIOptions getUIOptions(String projectId) throws IOException, MXException {
        // Built once for the current project and then reused; the projectId argument is not used.
        // Toolbar items are refreshed on every call.
        if(uiOptions == null)
            uiOptions = createUIOptions(getCurrentProjectId());
        refreshToolbarItems(uiOptions);
        return uiOptions;
    }

    @Override 
    protected void refreshToolbarItems(UIOptions options) {}

    /**
     * Returns the UIOptions of the current project, or null if they could not be created.
     * 
     * @return the UIOptions object or null
     * 
     */
    @Override
    public UIOptions getUIOptions() {
        try {
            // Creation failures are printed and give null.
            return getUIOptions(getCurrentProjectId());
        }catch(IOException | MXException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void setSerializationHelper(MXSerializationHelper mxSerializationHelper) {
        helper = mxSerializationHelper; 
    }

    /**
     * Returns true only when several rows are selected and any of them, the first included, is
     * read-only, has no craft (assignlabor1) or crew type (crwassign1), or differs from the first
     * row's value ignoring case; e.g. crafts ELECT and elect match. Other action names give false.
     */
    public boolean canNotAssignTo(String assignaction, MXActivity act, String[] selectedactivitys,MXGanttModel model) {
        boolean canNotAssignTo=false;
        if(selectedactivitys.length > 1){
            String craft=(String)act.getProperty("_ASSIGNMENTCRAFT");
            String crewType=(String)act.getProperty("_ASSIGNMENTCREWTYPE");
            MXActivity acttemp;
            for(int i=0; i<selectedactivitys.length;i++){
                acttemp=(MXActivity)GanttUtil.findActivityById(selectedactivitys[i], model.getRootActivity(), model);
                Boolean readOnlytemp =(Boolean)acttemp.getProperty("_READONLY");   
                if(assignaction.equalsIgnoreCase("assignlabor1")){
                    String crafttemp=(String)acttemp.getProperty("_ASSIGNMENTCRAFT");
                    if(readOnlytemp==true || crafttemp==null  || craft.equalsIgnoreCase(crafttemp)==false ){
                        canNotAssignTo=true;
                        break;
                    }
                }
                else if(assignaction.equalsIgnoreCase("crwassign1")){
                    String crewTypetemp=(String)acttemp.getProperty("_ASSIGNMENTCREWTYPE");
                    if(readOnlytemp==true || crewTypetemp==null || crewType.equalsIgnoreCase(crewTypetemp)==false ){
                        canNotAssignTo=true;
                        break;
                    }
                }
            }
        }
        return canNotAssignTo;
    }
    
    @Override
    @MXEvent(value = "clear_saved_state")
    public void clearSavedState() {
        Log.debug("Clearing Saved State {}",new Object[]{getCurrentProjectId()});
        // The saved state is cleared on the SCHEDULER service; a failure is logged, and the field
        // is cleared in every case.
        SKDState st = lastSavedState;
        if(st != null) {
            try {
                SKDAppService skdService = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
                skdService.clearState(st);
            }catch(Throwable t) {
                Log.error("Failed to remove state",t);
            }
        }
        lastSavedState=null;
    }

    @Override
    public Range<Date> getCalculatedProjectMinMax() {
        // Loads the project through getProject and returns its calculated min/max date range.
        return (Range<Date>) getProject().getCalculatedProjectMinMax();
    }

    @Override
    public Range<Date> getActualStartEnd() {
        // Loads the project through getProject and returns its actual start and end range.
        return getProject().getActualStartEnd();
    }

}
