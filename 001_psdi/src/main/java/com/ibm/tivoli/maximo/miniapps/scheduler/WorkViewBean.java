/*
 * Serves a TreeGrid Gantt view of a scheduling project and applies the grid's edits back to the
 * in-memory Gantt model. The two async events return either the grid layout or the serialized
 * project; both get the model as a Future from loadProject(null) and read it through get().
 * processChange takes one grid change record, finds its activity, applies the fields it carries,
 * answers through a ReplyBuilder with values the grid must redisplay, then runs the subclass hook,
 * flags the app's Mbo as modified and records the model change. Dependency strings from the grid
 * are compared with the activity's stored "_TG_DESENDANTS" value and split into deleted, inserted
 * and modified sets; each set is applied to the model and reported through ConstraintUpdater.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEvent;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEventParam;
import com.ibm.tivoli.maximo.miniapps.scheduler.constraint.ConstraintUpdater;
import com.ibm.tivoli.maximo.miniapps.scheduler.constraint.ConstraintUtil;
import com.ibm.tivoli.maximo.miniapps.treegrid.Dependency;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXConstraint;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXPMSegmentActivity;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.skd.model.MXResource;
import com.ibm.tivoli.maximo.skd.util.AppUtil;
import com.ibm.tivoli.maximo.skd.util.Log;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvConstraint;
import ilog.views.gantt.IlvConstraintType;
import ilog.views.gantt.IlvGanttModel;
import ilog.views.gantt.IlvReservation;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.webclient.system.session.WebClientSession;

/**
 * Work view bean that uses the inherited app, uiOptions and clientSession state together with the
 * scheduler helpers in GanttUtil and ConstraintUtil.
 */
public class WorkViewBean extends BaseTreeGridMiniAppBean
{
    public WorkViewBean() { }

    @Override
    public void onReset()
    {
        super.onReset();
    }

    /**
     * Handles the "async_load_gantt_project_ui" event. The project load is started but not waited
     * on here: the Future is handed to the UI builder, which can wait on it. The options come from
     * getUIOptions for the given project id, and the result is returned as JSON.
     */
    @MXEvent(value="async_load_gantt_project_ui", produces="text/json")
    public JSONObject getLayoutUI(WebClientSession sess, @MXEventParam(value="appname") String appName,
                                                         @MXEventParam(value="projectid") String projectId) throws Exception {
        Future<MXGanttModel> modelFuture = loadProject(null);
        ILogGanttModelToTreeGridUIBuilder builder = new ILogGanttModelToTreeGridUIBuilder(sess.getUserInfo(), loadSKDUIInfo(), sess);

        return builder.getTreeGridUI(modelFuture, getUIOptions(projectId), this);
    }

    @Override
    protected UIOptions createUIOptions(String id) throws MXException, IOException
    {
        UIOptions opts = new UIOptions(getSchedulerProperties());
        // Falls back to 3 sort columns when "max.sort.columns" is not set.
        opts.maxSortColumns = opts.getIntProperty("max.sort.columns", 3);
        opts.export = true;
        opts.syncEnabled = true;

        opts.cfgId = CfgId("RLWORKORDERS_" + id);

        opts.resizeOptions = 0;

        // Parents are hidden only when the server property is exactly "1" or "true" in any case. A
        // null value or any other text, such as "yes", leaves the option false.
        String strFilterHideParents = MXServer.getMXServer().getProperty("mxe.skd.filter.hideParents");
        boolean filterHideParents = false;
        if (strFilterHideParents != null && (strFilterHideParents.equals("1") || strFilterHideParents.equalsIgnoreCase("true"))) {
            filterHideParents = true;
        }
        opts.filterHideParents = filterHideParents;

        // Selection mode defaults to 6. The app id test ignores case and switches to 4 for
        // SCHEDACM.
        opts.selectionMode = 6;
        if (app.getId().equalsIgnoreCase("SCHEDACM")) {
            opts.selectionMode = 4;
        }

        UIOptions.ToolbarOptions.ToolBarItem ti = null;

        addQuickSearch(opts);

        // Toolbar items appear in the order of these addItem calls, so moving a call moves the
        // button.
        ti = opts.toolbar.addItem("Undo");
        ti = opts.toolbar.addItem("Redo");
        ti = opts.toolbar.addItem("Print");

        // The PDF hook runs before Export is added, so anything the hook adds to the toolbar comes
        // ahead of Export.
        if (opts.export) {
            addPrintPDFAction(opts);
            ti = opts.toolbar.addItem("Export");
        }

        ti = opts.toolbar.addItem("Columns");
        ti = opts.toolbar.addItem("ExpandAll");
        ti = opts.toolbar.addItem("CollapseAll");

        addGotoToolbarOptions(opts);
        addZoomToToolbarOptions(opts);

        addLockDurationIcon(opts, true);
        addToggleDependencies(opts, true);

        setGridTitleInUIOptions(opts, /*table=*/false);

        // The info row can be enabled only in the SCHEDACM app, and there only when
        // "gs.inforow.enabled" is set; it defaults to false.
        if( AppUtil.useWith( getAppName(), new String[]{"SCHEDACM", "SCHEDACM"}) ) {
            opts.infoRowEnbled = MXPropertyUtil.getBoolean(opts.getBooleanProperty("gs.inforow.enabled", false));
        }
        // The label lookup falls back to the template given here when "skd.inforow.gs" has no
        // text.
        opts.infoRowTextTemplate = label("skd.inforow.gs", "Start {{start}} / End {{end}} / {{rows}} Rows {{pc:percentcomplete,/ [pc]% Complete}}");

        // tree icons in the header are only turned on when expand levels are configured
        if (opts.getIntProperty("gs.expandlevels", 0) > 0) {
            opts.treeIconsInHeader = 1;
        }

        return opts;
    }

    /**
     * Hook for subclasses that add a PDF print action. It does nothing here.
     */
    protected void addPrintPDFAction(UIOptions opts)
    {
        /* left blank intentionally */
    }

    @Override
    public void processChange(Future<MXGanttModel> model, JSONObject change, WebClientSession sess, ReplyBuilder reply) throws Exception {
        if (change == null) {
            return;
        }

        String id = (String)change.get("id");
        if (id == null) {
            return;
        }

        MXActivity mxa = (MXActivity)GanttUtil.findActivityById(id, model.get().getRootActivity(), model.get());
        if (mxa == null) {
            return;
        }

        MXResource res = null;

        // PM segment activities skip the non-working-part, time and duration replies below, but
        // their other properties are still applied.
        boolean isPM = mxa instanceof MXPMSegmentActivity;

        int timesupdated = 0;
        if (change.get("Deleted") != null) {
            markAssignmentDelete(model, change, mxa);
        } else
            if (change.get("Added") != null) {
            // For an added row the parent resource must exist. If it does not, the exception ends
            // the whole call, so neither the hook nor the model change below is reached.
            res = (MXResource)GanttUtil.findResourceById((String) change.get("Parent"), model.get().getRootResource(), model.get());
            if (res == null) {
                throw new Exception("Missing Resource for ID: " + change.get("Parent"));
            }

        } else if (change.get("Changed") != null) {

            // When a locked activity gets a start or end time, its current times are echoed back
            // and the method returns. Nothing else in that record is applied or recorded, not even
            // non-time fields. A locked activity with no time fields in the change goes on
            // normally.
            if (GanttUtil.isLocked(mxa)) {
                // locked activities keep their times: send the current ones back to the grid
                if ((change.containsKey("startTime") || change.containsKey("endTime"))) {
                    reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "startTime", GanttUtil.toTreeGridDate(mxa.getStartTime(), getTimeZone()));
                    reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "endTime", GanttUtil.toTreeGridDate(mxa.getEndTime(), getTimeZone()));
                    return;
                }
            }

            // INTERRUPTIBLE and INTSHIFT are applied before updateStartEndTimes runs. The flag is
            // also copied to "_INTERRUPTIBLE" whenever the change names it.
            updateBooleanProperty("INTERRUPTIBLE", change, mxa);

            if (change.containsKey("INTERRUPTIBLE")) {
                mxa.setProperty("_INTERRUPTIBLE", mxa.getProperty("INTERRUPTIBLE"));
            }

            updateStringProperty("INTSHIFT", change, mxa, /*markAsChanged=*/true);

            // The result decides what follows. -1 means the update failed: the old times are sent
            // back and every property update in the else branch is skipped. 0 sends no time
            // replies. Any positive value refreshes the replies, 3 and 4 resend the times, and 4
            // also resends both interruptible flags.
            if ((timesupdated = updateStartEndTimes(model, change, sess, mxa)) == -1) {
                // If the update failed, reset the dates to what used to be there
                reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "startTime", GanttUtil.toTreeGridDate(mxa.getStartTime(), getTimeZone()));
                reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "endTime", GanttUtil.toTreeGridDate(mxa.getEndTime(), getTimeZone()));

            } else {
                if (timesupdated > 0) {
                    // update Non-working parts since it may have changed
                    if (!isPM) {
                        // For an interruptible activity the non-working parts and the times are
                        // resent. A null parts string is sent as "" so that the grid clears the
                        // old parts.
                        if (GanttUtil.isInterruptable(model.get(), mxa)) {
                            String nwParts = GanttUtil.getTGNWParts(model.get(), mxa, getSerializationHelper());
                            if (nwParts != null) {
                                reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "_NWPARTS", nwParts);
                            } else {
                                reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "_NWPARTS", "");
                            }

                            reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "startTime", GanttUtil.toTreeGridDate(mxa.getStartTime(), getTimeZone()));
                            reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "endTime", GanttUtil.toTreeGridDate(mxa.getEndTime(), getTimeZone()));
                        }

                        // For results 3 and 4 the times are resent even when the activity is not
                        // interruptible. In that case "_NWPARTS" is cleared.
                        if (timesupdated == 3 || timesupdated == 4) {
                            reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "startTime", GanttUtil.toTreeGridDate(mxa.getStartTime(), getTimeZone()));
                            reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "endTime", GanttUtil.toTreeGridDate(mxa.getEndTime(), getTimeZone()));
                            if (timesupdated == 4) {
                                reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "_INTERRUPTIBLE", mxa.getProperty("_INTERRUPTIBLE"));
                                reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "INTERRUPTIBLE", mxa.getProperty("INTERRUPTIBLE"));
                            }

                            if (GanttUtil.isInterruptable(model.get(), mxa)) {
                                String nwParts = GanttUtil.getTGNWParts(model.get(), mxa, getSerializationHelper());
                                if (nwParts != null) {
                                    reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "_NWPARTS", nwParts);
                                } else {
                                    reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "_NWPARTS", "");
                                }
                            } else {
                                reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "_NWPARTS", "");
                            }
                        }

                        // The duration reply is sent only for activities with an "_OBJECTNAME".
                        // The stored double is turned into duration text with MXFormat.
                        if (mxa.getProperty("_OBJECTNAME") != null) {
                            Double duration = mxa.getDouble("MXDURATION");
                            String formattedDuration = MXFormat.doubleToDuration(duration);
                            reply.addChange(GanttUtil.getTreeGridID(mxa.getID()), "MXDURATION", formattedDuration);
                        }
                    }
                }

                // The markAsChanged flag is false for these fields and true only for INTSHIFT and
                // SUPERVISOR.
                updateStringProperty("STATUS", change, mxa, /*markAsChanged=*/false);
                updateStringProperty("_INTERNALSTATUS", change, mxa, /*markAsChanged=*/false);
                updateStringProperty("_INTPLUSARESERVATION", change, mxa, /*markAsChanged=*/false);


                updateBooleanProperty("MODAPPOINTMENT", change, mxa);
                updateBooleanProperty("_UNCOMMITTED", change, mxa);

                // CPM handling
                // change has property "_TG_DESENDANTS" which indicates that CPM has changed!
                if (change.containsKey("_TG_DESENDANTS")) {
                    // A plain "_TG_DESENDANTS" value wins over the lead/lag variant. The lead/lag
                    // value is compound: only the text before the first "|" is used, so "x|y"
                    // becomes "x". It is then applied with forceUpdate set.
                    updateConstraints((String) change.get("_TG_DESENDANTS"), mxa, model, reply, false);
                } else if (change.containsKey("_TG_DESENDANTS_EnforceLeadLag")) {
                    String descendants = (String) change.get("_TG_DESENDANTS_EnforceLeadLag");
                    descendants = descendants.split("\\|")[0];
                    updateConstraints(descendants, mxa, model, reply, true);
                }

                // A resource is looked up only when both object names are ASSIGNREPLOC and the
                // internal status is ASSIGNED.
                if ("ASSIGNREPLOC".equals(mxa.getProperty("_REFOBJECTNAME")) && "ASSIGNREPLOC".equals(mxa.getProperty("_OBJECTNAME")) && "ASSIGNED".equals(mxa.getProperty("_INTERNALSTATUS"))) {
                    res = (MXResource)GanttUtil.findAssignedResource(model.get(), mxa);
                }

                // Secondary assignments are updated only in the RLCAPACITY app, and only when
                // GanttUtil allows it for this activity.
                if( AppUtil.useWith(getAppName(), new String[]{"RLCAPACITY"}) && GanttUtil.canProcessUpdateSecondaryAssignments(model.get(), mxa) ) {
                    GanttUtil.updateSecondarAssignments(model.get(), mxa, reply, getSerializationHelper());
                }

                // A PCPHYS update marks the activity uncommitted. updateIntProperty reports
                // whether it applied the value.
                boolean pcPhysUpdated = updateIntProperty("PCPHYS", change, mxa);
                if (pcPhysUpdated) {
                    mxa.setProperty("_UNCOMMITTED", Integer.valueOf(1));
                }

                updateIntProperty("WOPRIORITY", change, mxa);
                updateDateTimeProperty("SNECONSTRAINT", change, mxa);
                updateDateTimeProperty("FNLCONSTRAINT", change, mxa);
                updateDateTimeProperty("TARGSTARTDATE", change, mxa);
                updateDateTimeProperty("TARGCOMPDATE", change, mxa);
                updateStringProperty("name", change, mxa, /*markAsChanged=*/false);
                updateBooleanProperty("MILESTONE", change, mxa);
                updateStringProperty("SUPERVISOR", change, mxa, /*markAsChanged=*/true);

                // The activity is marked uncommitted when any listed key is present in the change,
                // whether or not its helper changed the stored value. This covers INTSHIFT and
                // INTERRUPTIBLE, which were applied earlier.
                if (change.containsKey("WOPRIORITY") ||
                        change.containsKey("INTSHIFT") ||
                        change.containsKey("INTERRUPTIBLE") ||
                        change.containsKey("SNECONSTRAINT") ||
                        change.containsKey("FNLCONSTRAINT") ||
                        change.containsKey("TARGSTARTDATE") ||
                        change.containsKey("TARGCOMPDATE") ||
                        change.containsKey("name") ||
                        change.containsKey("MILESTONE") ||
                        change.containsKey("SUPERVISOR")) {
                    mxa.setProperty("_UNCOMMITTED", Integer.valueOf(1));
                }

                // The info row text is recomputed from the whole model and sent as a change on the
                // "INFO" row, so its totals follow every edit.
                if (uiOptions != null && uiOptions.infoRowEnbled) {
                    JSONObject info = reply.addChange("INFO");
                    info.put("INFO", GanttUtil.getInfoRowText(model.get(), uiOptions));
                }
           }
        }


        // The subclass hook runs for every record that got past the early returns, including
        // deletes and adds, and before the Mbo is flagged as modified.
        processChange(sess, model.get(), reply, change, mxa);

        // this will set IsModifed = true for the Application.save() to work
        app.getAppBean().getMbo().setModified(true);

        // WO date syncing is on by default. Only "0" or "false" in any case turns it off, which is
        // the reverse of the hideParents default.
        boolean syncWODates = true;
        String setWOSyncDates = MXServer.getMXServer().getProperty("mxe.skd.syncwodates");
        if( setWOSyncDates != null && (setWOSyncDates.equals("0") || setWOSyncDates.equalsIgnoreCase("false") ) ) {
            syncWODates = false;
        }
        if( syncWODates ) {
            String refObjectName = (String) mxa.getProperty("_REFOBJECTNAME");
            // Syncing is done only in the RLASSIGN app. A work order row pushes its times down to
            // its assignments, and an assignment row marks an ancestor work order for a time
            // resync.
            if (AppUtil.useWith(getAppName(), new String[]{"RLASSIGN"})) {
                if ((refObjectName != null) && (refObjectName.equalsIgnoreCase("WORKORDER"))) {
                    // The assignment container id comes from the work order id, so "WO1" becomes
                    // "ASSIGNMENT-WO1". The search starts from this activity.
                    String assignID = "ASSIGNMENT-" + mxa.getID();
                    GanttUtil.IDPredicate idPredicate = new GanttUtil.IDPredicate(assignID);
                    MXActivity assignment = GanttUtil.find(idPredicate, mxa, (IlvGanttModel) model.get());
                    if (assignment != null) {
                        //we found assignment has the same id of this WORKORDER
                        //if this assignment has only one child
                        int assignmentsCount = model.get().getChildCount(assignment);
                        // With exactly one child, that child is found by "_PARENTID" equal to the
                        // work order id. It takes the work order's time interval and is recorded
                        // as a change using the same record.
                        if (assignmentsCount == 1) {
                            //this assignment has only one child
                            //the only one child will be copied timeinterval from current WORKORDER
                            GanttUtil.FieldPredicate predicate = new GanttUtil.FieldPredicate("_PARENTID", mxa.getID());
                            MXActivity uniqueAssignment = GanttUtil.find(predicate, mxa, (IlvGanttModel) model.get());
                            uniqueAssignment.setTimeInterval(mxa.getTimeInterval());
                            addModelChange(model.get(), change, uniqueAssignment, sess);
                        }
                    }
                }
                if ((refObjectName != null) && (refObjectName.equalsIgnoreCase("ASSIGNMENT"))) {
                    // The code walks three parents up, from the assignment to the work order and
                    // on to its parent. It marks that ancestor's start and end as modified so that
                    // its interval is resynced when the change is recorded.
                    MXActivity assignmentWO = (MXActivity) model.get().getParent(mxa);
                    if (assignmentWO != null) {
                        MXActivity thisWO = (MXActivity) model.get().getParent(assignmentWO);
                        if (thisWO != null) {
                            MXActivity parentWO = (MXActivity) model.get().getParent(thisWO);
                            //marks as changes so that timeintervals (start/finish) are synched
                            parentWO.markStartTimeModified();
                            parentWO.markEndTimeModified();
                            addModelChange(model.get(), parentWO, sess);
                        }
                    }
                }
            }
        }

        // The edited activity is recorded last, after any assignment or ancestor changes above.
        addModelChange(model.get(), change, mxa, sess);
    }


    /**
     * Delete Constraints for Deleted Selected TreeGrid Activities. This will handle multi-selection.
     *
     * <p>The valueList argument is a JSON object whose "selection" entry holds the selected unique ids as a JSON
     * array string.</p>
     */
    public ReplyBuilder _DELETECONSTRAINTS(WebClientSession session, String value, String valueList) throws IOException, MXException, InterruptedException, ExecutionException {
        // Removes every constraint touching the selected activities. It then replies with the
        // constraint fields of each activity at either end of a removed constraint. An empty
        // selection returns an empty builder. The constraint updater is called with the inherited
        // clientSession, not the session argument.
        ReplyBuilder builder = new ReplyBuilder();
        // "selection" holds a JSON array encoded as a string, as in {"selection":"[\"a\",\"b\"]"},
        // so it is parsed a second time.
        JSONObject jo = JSONObject.parse(valueList);
        String selection = (String)jo.get("selection");
        JSONArray arr = JSONArray.parse(selection);

        Future<MXGanttModel> modelFuture = loadProject(null);
        MXGanttModel model = modelFuture.get();

        List<IlvActivity> selectedActivities = GanttUtil.resolveSelectedActivitiesByUniqueIds(model, arr);
        List<IlvConstraint> selectedConstraints = new ArrayList<IlvConstraint>();

        if (!selectedActivities.isEmpty()) {
            for(IlvActivity act: selectedActivities) {
                Iterator<IlvConstraint> citer = model.constraintIteratorFromActivity(act);

                while(citer.hasNext()) {
                    IlvConstraint c = citer.next();
                    // A constraint between two selected activities is seen from both ends. The
                    // contains check keeps it to one entry, so it is removed once.
                    if (!selectedConstraints.contains(c)) {
                        selectedConstraints.add(c);
                    }
                }

                citer = model.constraintIteratorToActivity(act);
                while(citer.hasNext()) {
                    IlvConstraint c = citer.next();
                    if (!selectedConstraints.contains(c)) {
                        selectedConstraints.add(c);
                    }
                }
            }

            List<MXActivity> affected = new ArrayList<MXActivity>();

            for (IlvConstraint c: selectedConstraints) {
                // Both ends are collected, including neighbours that were not selected, so their
                // constraint display is refreshed too.
                if (!affected.contains(c.getFromActivity())) {
                    affected.add((MXActivity)c.getFromActivity());
                }
                if (!affected.contains(c.getToActivity())) {
                    affected.add((MXActivity)c.getToActivity());
                }

                // Removal and notification share one try block: if removal throws, no notification
                // is sent. Catching Throwable lets the loop go on with the other constraints.
                try {
                    model.removeConstraint(c);
                    ConstraintUpdater.constraintChanged((MXConstraint) c, "CONSTRAINTREMOVED", getCurrentProjectId(), getSKDAppServiceBean(clientSession));
                } catch(Throwable t) {
                    Log.debug("Constaint: {} has likely alreay been removed", c);
                }
            }

            for (IlvActivity a: affected) {
                // The replies are written after all removals, so each activity shows its
                // constraints as they stand at the end.
                JSONObject o = builder.addChange(GanttUtil.getID((IMXActivity)a));
                GanttUtil.writeJsonActivityContraints(o, model, (MXActivity)a, session.getUserInfo());
            }
        }

        return builder;
    }

    /**
     * Handle any TreeGrid change request arguments that is marked as CPM.
     *
     * <p>This method is also used when Enforce Lead/Lags is fired. In this case, the data passed is a compound value, and
     * it actually enforces changes from the selected activity</p>
     */
    protected void updateConstraints(String treeGridDescendents, MXActivity from, Future<MXGanttModel> modelFuture, ReplyBuilder reply, boolean forceUpdate) throws Exception {

        // Applies deletions first, then insertions, then modifications. The new string is stored
        // last, so the next call compares against it.
        MXGanttModel model = modelFuture.get();
        List<Dependency> newDeps = Dependency.parseAll(treeGridDescendents);

        String currentCPM = (String)from.getProperty("_TG_DESENDANTS");
        List<Dependency> oldDeps = Dependency.parseAll(currentCPM);

        processDeletedConstraints(ConstraintUtil.getDeletedDependencies(oldDeps, newDeps), from, model);
        processInsertedConstraints(ConstraintUtil.getInsertedDependencies(oldDeps, newDeps), from, model);

        List<Dependency> modifiedDependencies;
        // With forceUpdate every old dependency is treated as modified. The check on the next line
        // still skips all modifications when the old and new lists are equal.
        if (forceUpdate) {
            modifiedDependencies = oldDeps;
        } else {
            modifiedDependencies = ConstraintUtil.getModifiedDependencies(oldDeps, newDeps);
        }

        if (!oldDeps.equals(newDeps)) {
            processModifiedConstraints(modifiedDependencies, from, model);
        }

        // The new string is stored even when nothing differed.
        from.setProperty("_TG_DESENDANTS", treeGridDescendents);
    }

    /**
     * For each dependency it finds the target row, checks that the pair is valid and finds the
     * existing constraint. It then sets the type only when it differs, sets the lead/lag hours
     * from the dependency's lag, sets OPTIMIZE and reports the change. A missing row, an invalid
     * pair or a missing constraint is logged and skipped.
     */
    private void processModifiedConstraints(List<Dependency> modifiedDeps, MXActivity from, MXGanttModel model) throws RemoteException, MXException, IOException {

        if (modifiedDeps.size() == 0) {
            return;
        }

        for(Dependency dep: modifiedDeps) {

            MXActivity to = (MXActivity)GanttUtil.findActivityById(dep.getRow(), model.getRootActivity(), model);
            if (to == null) {
                Log.debug("MODIFIED: Failed to find Dependency Row for {}", dep);
            } else {


                if (ConstraintUtil.isValid(from, to, model, getUserInfo())) {

                    IlvConstraintType type = ConstraintUtil.getConstraintType(dep);

                    MXConstraint constraint = GanttUtil.findContrantFor(from, to, model);
                    if (constraint == null) {
                        Log.debug("Attempting to modify a Constraint that does not exist {}", dep);
                    } else {
                        Log.debug("Modifying Constraint for {}", dep);

                        if (!type.equals(constraint.getType())) {
                            constraint.setType(type);
                        }

                        constraint.setProperty("LEADLAGHOURS", ConstraintUtil.parseLeadLagHrs(dep.getLag()));

                        // The session's "optimize" attribute is copied onto the constraint as is;
                        // it may be null if the attribute was never set.
                        Boolean optimize = (Boolean) clientSession.getAttribute("optimize");
                        constraint.setProperty("OPTIMIZE", optimize);

                        ConstraintUpdater.constraintChanged(constraint, "CONSTRAINTCHANGED", getCurrentProjectId(), getSKDAppServiceBean(clientSession));
                    }
                } else {
                    Log.debug("Attempting to modify a Constraint that is not Valid {}", dep);
                }
            }
        }
    }

    /**
     * Removes the model constraint from this activity to each listed row and reports the removal.
     * Unlike the insert and modify paths, no validity check is made before removing. Missing rows
     * or constraints are only logged.
     */
    private void processDeletedConstraints(List<Dependency> deletedDeps, MXActivity from, MXGanttModel model) throws RemoteException, MXException, IOException {

        if (deletedDeps.size() == 0) {
            return;
        }

        for(Dependency dep: deletedDeps) {

            MXActivity to = (MXActivity)GanttUtil.findActivityById(dep.getRow(), model.getRootActivity(), model);

            if (to == null) {
                Log.debug("DELETED: Failed to find Dependency Row for {}", dep);
            } else {
                MXConstraint constraint = GanttUtil.findContrantFor(from, to, model);
                if (constraint == null) {
                    Log.debug("Attempting to delete Constraint for {} but it does not exist", dep);
                } else {
                    Log.debug("Deleting Constraint for {}", dep);

                    model.removeConstraint(constraint);
                    ConstraintUpdater.constraintChanged(constraint, "CONSTRAINTREMOVED", getCurrentProjectId(), getSKDAppServiceBean(clientSession));
                }

            }
        }
    }

    /**
     * Creates a constraint for each valid pair that does not already have one, using the type
     * derived from the dependency. It adds the constraint to the model and reports the insert. A
     * constraint that already exists between the pair is left as it is.
     */
    private void processInsertedConstraints(List<Dependency> newDeps, MXActivity from, MXGanttModel model) throws RemoteException, MXException, IOException {

        if (newDeps.size() == 0) {
            return;
        }

        // One factory instance serves all the new constraints in this call.
        MXConstraint.Factory constrainFactory = new MXConstraint.Factory();

        for(Dependency dep: newDeps) {
            MXActivity to = (MXActivity)GanttUtil.findActivityById(dep.getRow(), model.getRootActivity(), model);
            if (to == null) {
                Log.debug("INSERT: Failed to find Dependency Row for {}", dep);
            } else {

                if (ConstraintUtil.isValid(from, to, model, getUserInfo())) {
                    IlvConstraintType type = ConstraintUtil.getConstraintType(dep);

                    MXConstraint constraint = GanttUtil.findContrantFor(from, to, model);
                    if (constraint == null) {
                        Log.debug("Creating new Constrain for {}", dep);

                        constraint = constrainFactory.createConstraint(from, to, type);
                        model.addConstraint(constraint);
                        ConstraintUpdater.constraintChanged(constraint, "CONSTRAINTINSERTED", getCurrentProjectId(), getSKDAppServiceBean(clientSession));

                    } else {
                        Log.debug("Updating Existing Constraint", constraint);
                    }
                } else {
                    Log.debug("Invalid Constrain for {}", dep);
                }
            }
        }
    }

    /**
     * Per-change hook for subclasses, called from the main processChange. It does nothing here.
     */
    protected void processChange(WebClientSession sess, MXGanttModel mxGanttModel, ReplyBuilder reply, JSONObject change, MXActivity mxa) throws Exception {
        /* left blank intentionally */
    }

    /**
     * Flags the activity as deleted and removes all of its reservations from the model.
     */
    public void markAssignmentDelete(Future<MXGanttModel> modelFuture, JSONObject obj, MXActivity act) throws Exception {
        // assignments that were added and not yet saved are marked as new-deleted, all others as deleted
        String assignFlag = (String) act.getProperty("_ASSIGNMENTFLAG");
        if (assignFlag != null && assignFlag.equalsIgnoreCase("_ASSIGNMENTADDED")) {
            act.setProperty("_ASSIGNMENTFLAG", "_ASSIGNMENTNEWDELETED");
        } else {
            act.setProperty("_ASSIGNMENTFLAG", "_ASSIGNMENTDELETED");
        }

        Iterator<IlvReservation> resIter = modelFuture.get().reservationIterator(act);
        if (resIter.hasNext()) {
            while (resIter.hasNext()) {
                //remove reservation
                IlvReservation r = resIter.next();
                modelFuture.get().removeReservation(r);
            }
        }
    }

    /**
     * Handles the "async_load_gantt_project" event by writing the serialized project straight to
     * the HTTP response instead of returning a value. A Schedule model fills its activity tree
     * first so that the serializer sees the full tree.
     */
    @MXEvent(value="async_load_gantt_project", produces="text/json")
    public void loadSchedulerProject(WebClientSession sess) throws Exception
    {
        Future<MXGanttModel> model = loadProject(null);
        if (model.get() instanceof Schedule) {
            ((Schedule) model.get()).fillActivityTree();
        }
        ILogGanttModelToTreeGridSerializer serializer = new ILogGanttModelToTreeGridSerializer(this, getSerializationHelper());
        serializer.serialize(model, sess.getRequest(), sess.getResponse());
    }
}
