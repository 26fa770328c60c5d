/*
 * Drives a weekly, resource-oriented Gantt view of a scheduling project and answers the client
 * grid's JSON events. Layout, toolbar and options come from getLayoutUI, getOptions and
 * createUIOptions, and async_load_gantt_data serializes the row data. Edits come back through
 * async_upload_changes, which routes each change to processMove or processChange; those call
 * updateStartEndTimes and updateDuration, and then the changed activities are saved and
 * per-resource week data is recalculated. Context-menu actions reach newWorkAction,
 * deleteWorkAction, unassign and mergeWorkAction by reflection; these write ASSIGNMENT records and
 * patch rows in the reply. Every handler works on the same GWASchedule, taken from the scheduler
 * service's future, and the selected first day of the week is stored on it.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.amcrew.app.AMCrewRemote;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEvent;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEventParam;
import com.ibm.tivoli.maximo.miniapps.scheduler.AbstractTreeGridMiniAppBean;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.TMenu;
import com.ibm.tivoli.maximo.miniapps.scheduler.TMenuItem;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.DynamicTooltip;
import com.ibm.tivoli.maximo.miniapps.scheduler.util.SKDActivityDuration;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.UIBuilder;
import com.ibm.tivoli.maximo.skd.common.util.DateTimeUtility;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Activity;
import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Resource;
import com.ibm.tivoli.maximo.skd.gworkassign.model.ResourceUtility;
import com.ibm.tivoli.maximo.skd.gworkassign.model.WeekUtility;
import com.ibm.tivoli.maximo.skd.model.Column;
import com.ibm.tivoli.maximo.skd.model.GanttConfig;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXActivityPropertyInfo;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.skd.model.SKDActionInfo;
import com.ibm.tivoli.maximo.skd.model.SKDUIInfo;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.skd.util.PerfTimer;
import com.ibm.tivoli.maximo.util.DateRange;
import com.ibm.tivoli.maximo.util.Range;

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
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.app.common.DateUtility;
import psdi.app.labor.LaborRemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.HTML;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.StringUtility;
import psdi.webclient.system.session.WebClientSession;

/**
 * Bean behind the resource schedule mini app. It passes itself as the IProjectManagerCallback when
 * it asks the scheduler service for the project schedule, so the service can call back into it.
 */
public class GWAResourceScheduleView extends AbstractTreeGridMiniAppBean
        implements IProjectManagerCallback {

    /**
     * Sync identifier placed in the UI options together with syncEnabled, so grids configured with
     * the same id share this value.
     */
    private static final String SYNC_ID = "gworkassign_sync";
    /**
     * Zoom level that the layout opens at. It is also the only entry left in the zoom list sent to
     * the client.
     */
    private static final String DEFAULT_ZOOM_LEVEL = "weeks2";

    /**
     * Builds the layout JSON in getLayoutUI from the UI options supplier and the bean supplier.
     */
    UISerializer ui;
    /**
     * Serializes the schedule's rows for the load event. It shares the same helper instance as the
     * layout serializer.
     */
    ModelSerializer modelSerializer;
    /**
     * Scheduler service looked up in the constructor. If the lookup throws, the error is only
     * logged and this stays null, so getScheduleFuture has no service to call.
     */
    SKDAppService scheduler;

    /**
     * Shared by both serializers and used throughout for the user's time zone when dates are
     * converted for the client.
     */
    GWASerializationHelper helper;

    /**
     * The service lookup failure is caught, so the bean is still constructed. The helper must
     * exist before ModelSerializer is created because it is passed into its constructor.
     */
    public GWAResourceScheduleView() {
        try {
            scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
        } catch (Throwable t) {
            Log.error("Unable to load SCHEDULER service", t);
        }

        helper = new GWASerializationHelper(this);
        ui = new UISerializer(uiOptionsSupplier(), beanSupplier());
        modelSerializer = new ModelSerializer(uiOptionsSupplier(), helper);
    }

    @MXEvent(value = "async_load_gantt_project_ui", produces = "text/json")
    public JSONObject getLayoutUI(WebClientSession sess,
                                  @MXEventParam("appname") String appName,
                                  @MXEventParam("projectid") String projectId) throws Exception {

        // On the first layout request no week is selected yet. The week is taken from the
        // project's STARTDATEACM, truncated to a date and moved back to the first day of its week,
        // and the week utility is reset so it follows the new week.
        GWASchedule schedule = getSchedule();
        if (schedule.getSelectedFirstDayWeek() == null) {
            Date startDate = this.app.getAppBean().getMbo().getDate("STARTDATEACM");
            startDate = DateUtility.getDate(startDate);
            startDate = DateUtility.getFirstDayWeek(startDate);
            schedule.setSelectedFirstDayWeek(startDate);
            schedule.resetWeekUtility();
        }

        // Builds the week utility only when none exists. gotoWeekDate, setWeekDate and the upload
        // path read it later without a null check.
        if (schedule.getWeekUtility() == null) {
            schedule.initWeekUtility();
        }

        UIBuilder uiBuilder = (UIBuilder) ui.buildUI(schedule, helper);

        // Opens the Gantt at the default zoom, positioned at the selected week as a UTC grid date,
        // with smooth zoom off and without the Gantt menu.
        uiBuilder.Gantt().put("GanttZoom", DEFAULT_ZOOM_LEVEL);
        uiBuilder.Gantt().put("GanttZoomDate", GanttUtil.toTreeGridUTCDate(schedule.getSelectedFirstDayWeek()));
        uiBuilder.Gantt().put("GanttSmoothZoom", 0);
        uiBuilder.Gantt().remove("GanttMenu");
        // Narrows the zoom list to the entry whose Name equals the default level. For example, a
        // list of three levels that contains "weeks2" leaves one entry; a list without it leaves
        // an empty array.
        JSONArray selectedZoomLevels = new JSONArray();
        for (int i = 0; i < uiBuilder.Zoom().size(); i++) {
            JSONObject zoom = (JSONObject)uiBuilder.Zoom().get(i);
            if (zoom.get("Name").equals(DEFAULT_ZOOM_LEVEL)) {
                selectedZoomLevels.add(zoom);
            }
        }
        uiBuilder.setValue("Zoom", selectedZoomLevels);
        return uiBuilder;
    }

    @Override
    public Map<String, ?> getOptions() {
        Map options = super.getOptions();

        try {
            MboRemote skdProject = this.app.getAppBean().getMbo();

            Date startWeekDate = DateUtility.getDate(skdProject.getDate("STARTDATEACM"));
            Date projectEnd = DateUtility.getDate(skdProject.getDate("ENDDATEACM"));

            // startWeekDate and projectStart both hold the first day of the week that contains the
            // project start, not the raw start date. projectEnd is only truncated to a date. All
            // three are converted with the user's time zone.
            startWeekDate = DateUtility.getFirstDayWeek(startWeekDate);
            options.put("startWeekDate", GanttUtil.toTreeGridDate(startWeekDate, getTimeZone()));
            options.put("projectStart", GanttUtil.toTreeGridDate(startWeekDate, getTimeZone()));
            options.put("projectEnd", GanttUtil.toTreeGridDate(projectEnd, getTimeZone()));

            // The client starts with the first day of the week selected.
            options.put("selectedDay", 0);
        } catch (RemoteException | MXException e) {
            e.printStackTrace();
        }
        return options;
    }

    @Override
    public UIOptions createUIOptions(String projectId) {
        GWASchedule schedule = getSchedule();

        // Configured toolbar actions are read first so their count can be logged and they can be
        // appended after the built-in buttons.
        List<SKDActionInfo> actions = schedule.getToolbarActions();

        if (actions != null) {
            Log.debug("Adding {} Icons to the Toolbar", actions.size());
        }

        UIOptions opts = new UIOptions(schedule.getProperties());
        opts.cfgId = CfgId("SCHEDSMO_" + projectId);

        opts.toolbarVisible = true;
        opts.searchVisible = true;

        opts.ganttOptions.addPrintHeader(schedule.getProjectName() + " - " + schedule.getProjectDescription());

        opts.ganttOptions.infoRowName = label("infoRow");
        opts.ganttOptions.filterName = label("Filter");
        opts.ganttOptions.toolbarName = label("toolbar");
        opts.ganttOptions.pagerName = label("pager");
        opts.mode = UIOptions.UIMode.Resources;
        opts.filterToggleVisible = true;
        opts.export = true;

        opts.minTreeIconsInHeader = 1;
        opts.defaultSort = "name";
        opts.columnBeforeDescription = "name";
        opts.tableWidth = 355;
        opts.zoomToWeek = false;

        opts.selectionMode = 6;

        // Toolbar items are added in this sequence: quick search, Undo, Redo, Print, Export,
        // Columns, duration lock, resource filter, go to selected day, previous and next week, and
        // then the configured actions.
        UIOptions.ToolbarOptions.ToolBarItem ti = null;

        addQuickSearch(opts);

        ti = opts.toolbar.addItem("Undo");
        ti = opts.toolbar.addItem("Redo");

        ti = opts.toolbar.addItem("Print");

        // opts.export is set to true a few lines above, so the Export button is added every time
        // this method runs.
        if (opts.export) {
            ti = opts.toolbar.addItem("Export");
        }

        ti = opts.toolbar.addItem("Columns");
        addLockDurationIcon(opts, true);


        addFilterWorkorderForResource(opts);
        addGotoToolbarOptions(opts);
        addViewNavToolbarOptions(opts);

        // Each configured action becomes a toolbar item with its title as tooltip. Icon, width and
        // height are copied only when an icon name is present. The optional JSON icon config is
        // merged into the item's props, and a "Value" key is moved out of props into the item's
        // value.
        if (actions != null) {
            for (SKDActionInfo tb : actions) {
                ti = opts.toolbar.addItem(tb.getActionName());
                ti.tooltip = tb.getTitle();
                if (!StringUtility.isEmpty(tb.getIcon())) {
                    ti.icon = tb.getIcon();
                    ti.width = tb.getIconwidth();
                    ti.Height = tb.getIconHeigth();
                }
                ti.type = tb.getIconType();

                if (tb.getIconConfig() != null) {
                    try {
                        // A malformed icon config is logged and skipped. The "Value" check below
                        // still runs on whatever props the item already had.
                        ti.props.putAll(JSONObject.parse(tb.getIconConfig()));
                    } catch (IOException e) {
                        Log.error("MALFORMED TOOLBAR ICON CONFIG: " + tb.getIconConfig(), e);
                    }

                    if (ti.props.containsKey("Value")) {
                        ti.value = ti.props.get("Value");
                        ti.props.remove("Value");
                    }
                }

                Log.debug("Adding Toolbar Icon for {}", tb);
            }
        }

        // Grid title, synchronisation and the save, print and resize flags are fixed here. The
        // info row depends on the gww.inforow.enabled property and defaults to off.
        opts.gridTitle = schedule.getNonEmptyTitleForProject();
        opts.syncEnabled = true;
        opts.syncId = SYNC_ID;

        opts.resizeOptions = 1;
        opts.saveExpanded = false;
        opts.saveSelected = true;
        opts.printExpanded = true;
        opts.infoRowEnbled = MXPropertyUtil.getBoolean(opts.getBooleanProperty("gww.inforow.enabled", false));

        // A positive gslp.expandlevels, for example 2, turns on tree icons in the header and
        // raises minTreeIconsInHeader from the 1 set earlier to 2.
        if (opts.getIntProperty("gslp.expandlevels", 0) > 0) {
            opts.treeIconsInHeader = 1;
            opts.minTreeIconsInHeader = opts.getIntProperty("gslp.expandlevels", 0);
        }

        // A failure while building the configurable print header is logged. The options are still
        // returned, with only the project name and description header added above.
        try {
            setGanttPrintHeader(opts);
        } catch (RemoteException | MXException e) {
            Log.error("Failed to Apply Printing Header configuration", e);
        }

        return opts;
    }

    /**
     * Shows the duration-lock switch only when the LOCKDUR signature option is granted on the
     * project. An existing item is reconfigured. A new item is added only when create is true, so
     * with create false and no item present nothing changes. Remote or MX errors end the method
     * silently.
     */
    public void addLockDurationIcon(UIOptions opts, boolean create) {
        try {
            UIOptions.ToolbarOptions.ToolBarItem ti;
            MboRemote skdProject = this.app.getAppBean().getMbo();

            if (!skdProject.sigopGranted("LOCKDUR")) {
                return;
            }

            ti = opts.toolbar.getItem("LOCKDUR");
            if (ti != null || create) {
                if (ti == null) {
                    ti =  opts.toolbar.addItem("LOCKDUR");
                }

                ti.type = "Button";
                ti.onCheck = "this._LockDurationAction()";
                ti.onUnCheck = "this._UnlockDurationAction()";
                ti.tooltip = label("lock_unlock_duration");
                ti.icon = "miniapps/scheduler/ac28_durationLock_off.png";
                ti.iconChecked = "miniapps/scheduler/ac28_durationLock_on.png";
                ti.Height = 28;
                ti.width = 30;
                ti.Switch = 1;
                // The switch is given value 1, so it is shown checked when the toolbar is built.
                boolean lockduration = true;
                if (lockduration) {
                    ti.value = 1;
                } else {
                    ti.value = 0;
                }

            }
        } catch (RemoteException | MXException e) {
            return;
        }
    }

    /**
     * Button that calls the client-side go-to-selected-day function when clicked.
     */
    public void addGotoToolbarOptions(UIOptions opts) {
        UIOptions.ToolbarOptions.ToolBarItem ti =  opts.toolbar.addItem("GOTOSELECTDAY");
        ti.type = "Button";
        ti.onclick = "this._GotoSelectedDayToolbarAction(Event)"; //  Clicked Action
        ti.tooltip = label("goto_selected_day_tooltip");
        ti.icon = "miniapps/scheduler/tb_selectDay.gif";
        ti.Height = 28;
        ti.width = 30;
    }

    /**
     * Previous and next week buttons that call client-side handlers. The server-side week moves
     * are served by the _gotoWeek event handled in gotoWeek.
     */
    public void addViewNavToolbarOptions(UIOptions opts) {
        UIOptions.ToolbarOptions.ToolBarItem ti =  opts.toolbar.addItem("PREVIOUSWEEK");
        ti.type = "Button";
        ti.onclick = "this._previousWeek(Event)"; //  Clicked Action
        ti.tooltip = label("previousWeek");
        ti.icon = "miniapps/scheduler/nav_icon_week_previous.png";
        ti.Height = 28;
        ti.width = 30;

        ti =  opts.toolbar.addItem("NEXTWEEK");
        ti.type = "Button";
        ti.onclick = "this._nextWeek(Event)"; //  Clicked Action
        ti.tooltip = label("nextWeek");
        ti.icon = "miniapps/scheduler/nav_icon_week_next.png";
        ti.Height = 28;
        ti.width = 30;
    }

    /**
     * Two-state filter switch that starts unchecked (value 0). Checking and unchecking call
     * separate client functions.
     */
    private void addFilterWorkorderForResource(UIOptions opts) {
        UIOptions.ToolbarOptions.ToolBarItem ti =  opts.toolbar.addItem("FILTERWORK");
        ti.type = "Button";
        ti.onCheck = "this._enableFilterResourcesAction()";
        ti.onUnCheck = "this._disableFilterResourcesAction()";
        ti.tooltip = label("ganttviewer_filter_resources_tooltip");
        ti.icon = "miniapps/scheduler/ac28_labourFilter_off.png";
        ti.iconChecked = "miniapps/scheduler/ac28_labourFilter_on.png";
        ti.Height = 28;
        ti.width = 30;
        ti.Switch = 1;
        ti.value = 0;
    }

    /**
     * Builds an extra print header from the skd.printing.header property, whose {NAME}
     * placeholders are filled from project attributes. With "Plan {DESCRIPTION}" and a DESCRIPTION
     * of "Week 12", the name is replaced and the braces are then removed, giving "Plan Week 12".
     * Without the property nothing is added.
     */
    protected void setGanttPrintHeader(UIOptions opts) throws MXException, RemoteException {
        MboRemote skdProject = this.app.getAppBean().getMbo();

        String header = getMXSession().getProperty("skd.printing.header");
        if (header == null) {
            return;
        }
        // The non-greedy pattern matches each placeholder separately, so "{A} and {B}" yields A
        // and B rather than one span from the first brace to the last.
        Pattern pattern = Pattern.compile("\\{(.*?)\\}");
        Matcher matcher = pattern.matcher(header);
        List<String> projectProperties = new ArrayList<>();

        while (matcher.find()) {
            String propertyName = header.substring(matcher.start() + 1, matcher.end() - 1);
            projectProperties.add(propertyName);
        }

        for (String property : projectProperties) {
            // quoteReplacement makes "$" and "\" in attribute values appear literally instead of
            // being read as group references.
            header = header.replaceAll(property, Matcher.quoteReplacement(skdProject.getString(property)));
        }
        // Braces are stripped only after every substitution, because the names must first be found
        // inside them. Braces that appear inside attribute values are removed too.
        header = header.replace("{", "");
        header = header.replace("}", "");

        opts.ganttOptions.addPrintHeader(header);
    }

    @MXEvent(value = "async_load_gantt_project", produces = "text/json")
    public synchronized JSONObject async_load_gantt_data(WebClientSession sess) throws Exception {
        String data = sess.getRequest().getParameter("Data");
        data = HTML.decode(data);
        if(Log.isDebug()) {
            Log.debug("[{}]Handling TreeGrid Load Page: {}", this.creator.getId(), data);
        }
        GWASchedule schedule = getSchedule();
        return this.modelSerializer.serializeSchedule(schedule);
    }

    @Override
    @MXEvent(value = "async_upload_changes", produces = "text/json")
    public ReplyBuilder async_upload_changes(WebClientSession sess) {

        ReplyBuilder reply = new ReplyBuilder();

        String data = sess.getRequest().getParameter("Data");
        data = HTML.decode(data);
        if (Log.isDebug()) {
            Log.debug("[{}]Handling TreeGrid Changes: {}", this.creator.getId(), data);
        }
        GWASchedule schedule = getSchedule();
        try {
            System.out.println("Data Received: " + data);
            JSONObject jo = JSONObject.parse(data);
            JSONArray changes = (JSONArray) jo.get("Changes");
            boolean changed = false;
            if (changes != null && changes.size() > 0) {
                // Changes are processed from the last entry to the first.
                for (int i = changes.size() - 1; i >= 0; i--) {
                    JSONObject change = (JSONObject) changes.get(i);

                    // An entry with at most two keys, both "id" and "Changed", carries no field
                    // values, so it is skipped and does not set the changed flag.
                    if (change.size() <= 2 && change.get("id") != null && change.get("Changed") != null) {
                        Log.debug("Skipping Empty Change: {}", change);
                        continue;
                    }

                    // Moved entries go to processMove. Changed, Deleted or Added entries without a
                    // RUN key go to processChange. Any other entry is ignored, but it still sets
                    // changed, which triggers the save below.
                    if (change.get("Moved") != null) {
                        processMove(change, sess, reply);
                    } else if ((change.get("Changed") != null || change.get("Deleted") != null
                            || change.get("Added") != null) && change.get("RUN") == null) {
                        processChange(change, sess, reply);
                    } else {
                        // ignore other changes
                    }
                    changed = true;
                }
                if (changed) {
                    // The schedule and the TreeGrid are in sync now: save the changed activities
                    // and recalculate the week data of the affected resources
                    List<Activity> modifiedActivities = new ArrayList<>(schedule.getChangedActivities());
                    schedule.saveChangedActivities();

                    for (Activity activity : modifiedActivities) {
                        // The week index and week start come from the activity's start time, so
                        // the week the activity now falls in is the one recalculated.
                        int week = -1;
                        Date firstDayWeek = null;
                        week = schedule.getWeekUtility().getWeekIndex(activity.getStartTime());
                        firstDayWeek = schedule.getWeekUtility().getWeekStart(activity.getStartTime());

                        // Only activities that carry a _Resources value have a resource whose week
                        // data needs recalculating.
                        if (activity.getProperty("_Resources") != null) {
                            boolean isCraftOrCrewType = false;

                            String resourceID;
                            // For WAITASGN activities the resource is the craft or crew-type
                            // group, with id prefix + resource + "_" + org. For example,
                            // _Resources "ELECT" with a craft in org "ORG1" gives
                            // "CRAFT_ELECT_ORG1". With neither craft nor crew type the prefix is
                            // empty, giving "ELECT_ORG1".
                            if (activity.getString("_INTERNALSTATUS").equals("WAITASGN")) {
                                isCraftOrCrewType = true;
                                String preffix = "";
                                if (activity.getProperty("_ASSIGNMENTCRAFT") != null) {
                                    preffix = "CRAFT_";
                                } else if (activity.getProperty("_ASSIGNMENTCREWTYPE") != null) {
                                    preffix = "AMCREWT_";
                                }
                                resourceID = preffix + activity.getString("_Resources") + "_"
                                        + activity.getString("ORGID");
                            } else {
                                // Assigned activities use the standard resource id built by
                                // GanttUtil from the resource code and org.
                                resourceID = GanttUtil.buildResourceID(activity.getString("_Resources"),
                                        activity.getString("ORGID"));
                            }

                            ResourceUtility resourceUtility = schedule.getResourceUtility();

                            Resource resource = (Resource) schedule.getResourceForId(resourceID);

                            // Unassigned work recalculates the group's unassigned week data.
                            // Assigned work loads the LABOR or AMCREW record, matched on
                            // uppercased code and org, and recalculates that resource's week from
                            // it.
                            if (isCraftOrCrewType) {
                                resourceUtility.calculateUnassignWeekData(schedule, resource, firstDayWeek,
                                        schedule.getWeekUtility(), week);
                            } else {

                                MboSetRemote resourceSet = null;
                                SqlFormat sqf = null;

                                if (activity.getProperty("_ASSIGNMENTLABOR") != null) {
                                    sqf = new SqlFormat("laborcode = :1 and orgid = :2");
                                    sqf.setObject(1, "UPPER", activity.getString("_ASSIGNMENTLABOR"));
                                    sqf.setObject(2, "UPPER", schedule.getOrgId());
                                    resourceSet = MXServer.getMXServer().getMboSet("LABOR",
                                            schedule.getCurrentUserInfo());
                                    resourceSet.setWhere(sqf.format());

                                    // getMbo(0) takes the first matching row, which is the record
                                    // the week calculation uses.
                                    LaborRemote labor = (LaborRemote) resourceSet.getMbo(0);

                                    resourceUtility.calculateLaborWeekData(schedule, resource, firstDayWeek, labor,
                                            schedule.getWeekUtility(), week);
                                } else if (activity.getProperty("_ASSIGNMENTCREW") != null) {
                                    sqf = new SqlFormat("amcrew = :1 and orgid = :2");
                                    sqf.setObject(1, "UPPER", activity.getString("_ASSIGNMENTCREW"));
                                    sqf.setObject(2, "UPPER", schedule.getOrgId());
                                    resourceSet = MXServer.getMXServer().getMboSet("AMCREW",
                                            schedule.getCurrentUserInfo());
                                    resourceSet.setWhere(sqf.format());

                                    AMCrewRemote crew = (AMCrewRemote) resourceSet.getMbo(0);

                                    resourceUtility.calculateCrewWeekData(schedule, resource, firstDayWeek, crew,
                                            schedule.getWeekUtility(), week);
                                }

                                // Only a set opened in one of the branches above is cleaned up and
                                // closed. An activity with neither labor nor crew opens none.
                                if (resourceSet != null) {
                                    resourceSet.cleanup();
                                    resourceSet.close();
                                }
                            }
                        }
                    }
                    // Week data is reloaded once, after every affected resource has been
                    // recalculated.
                    schedule.reloadWeekData();
                }
            }
        } catch (Throwable e) {
            populateErrorReply(reply, e);
        }
        if (Log.isDebug()) {
            Log.debug("[{}]Change Response : {}", this.creator.getId(), reply);
        }

        return reply;
    }

    /**
     * Handles a dragged bar. Unknown ids are ignored without adding an INFO row. Only the
     * "Changed" part is acted on: times that fail to apply (-1) are answered with the activity's
     * current times so the grid reverts, while applied times are echoed with the duration text.
     */
    public void processMove(JSONObject change, WebClientSession sess, ReplyBuilder reply) throws Exception {
        GWASchedule schedule = getSchedule();
        String id = (String) change.get("id");
        Activity activity = schedule.getActivityForId(id);

        if (activity == null) {
            return;
        }

        if (change.get("Moved") != null) {
            // moves themselves are not handled here
        }

        if (change.get("Changed") != null) {
            // updateStartEndTimes returns -1 on failure and otherwise a positive code when times
            // were set, so any value above 0 means the activity changed.
            int timesupdated = 0;
            if ((timesupdated = updateStartEndTimes(schedule, change, sess, activity)) == -1) {
                // Apparently it failed, send back original start and end time
                reply.addChange(GanttUtil.getTreeGridID(activity.getId()), "startTime",
                        Long.valueOf(GanttUtil.toTreeGridDate(activity.getStartTime(), getTimeZone())));
                reply.addChange(GanttUtil.getTreeGridID(activity.getId()), "endTime",
                        Long.valueOf(GanttUtil.toTreeGridDate(activity.getEndTime(), getTimeZone())));
            } else {
                // Start or End times have changed
                if (timesupdated > 0) {
                    // Start or End Time actually changed, send back the new start or end time
                    reply.addChange(GanttUtil.getTreeGridID(activity.getId()), "startTime", Long.valueOf(
                            GanttUtil.toTreeGridDate(activity.getStartTime(), this.helper.getUserTimeZone())));
                    reply.addChange(GanttUtil.getTreeGridID(activity.getId()), "endTime",
                            Long.valueOf(GanttUtil.toTreeGridDate(activity.getEndTime(), getTimeZone())));

                    // the duration property is not consistent for all MaxTypes,
                    // so the duration property must be given back to the gantt
                    if (activity.getProperty("_OBJECTNAME") != null)
                    {
                        Object duration = activity.getProperty("MXDURATION");
                        String formattedDuration = null;
                        if (duration instanceof Double) {
                            formattedDuration = MXFormat.doubleToDuration((Double) duration);
                        } else {
                            formattedDuration = (String) duration;
                        }
                        reply.addChange(GanttUtil.getTreeGridID(activity.getID()), "MXDURATION", formattedDuration);
                    }
                }

                // as data has been updated ensure the time range is valid
                DateRange r = new DateRange(schedule.getActualStartEnd());
                r.ensureRange(activity.getTimeInterval());
                schedule.getActualStartEnd().set(r);
            }
        }

        // Each processed move refreshes the info row. The activity is then handed to
        // mergeChangedActivity; async_upload_changes later saves schedule.getChangedActivities().
        JSONObject info = reply.addChange("INFO");
        info.put("INFO", GanttUtil.getInfoRowText(schedule, getUIOptions()));
        schedule.mergeChangedActivity(activity);
    }

    /**
     * Handles edited, added or deleted rows. A null change, a missing id or an unknown activity is
     * ignored. Deleted-only entries skip the time update and only refresh the INFO row and merge
     * the activity.
     */
    public void processChange(JSONObject change, WebClientSession sess, ReplyBuilder reply) throws Exception {
        if (change == null) {
            return;
        }

        String id = (String) change.get("id");
        if (id == null) {
            return;
        }

        GWASchedule schedule = getSchedule();
        Activity activity = schedule.getActivityForId(id);

        if (activity == null) {
            return;
        }

        int timesupdated = 0;
        if (change.get("Changed") != null || change.get("Added") != null) {
            if ((timesupdated = updateStartEndTimes(schedule, change, sess, activity)) == -1) {
                // Apparently it failed, send back original start and end time
                reply.addChange(GanttUtil.getTreeGridID(activity.getId()), "startTime",
                        Long.valueOf(GanttUtil.toTreeGridDate(activity.getStartTime(), getTimeZone())));
                reply.addChange(GanttUtil.getTreeGridID(activity.getId()), "endTime",
                        Long.valueOf(GanttUtil.toTreeGridDate(activity.getEndTime(), getTimeZone())));
            } else {
                // Start or End times have changed
                if (timesupdated > 0) {
                    // Start or End Time actually changed, send back the new start or end time
                    reply.addChange(GanttUtil.getTreeGridID(activity.getId()), "startTime",
                            Long.valueOf(GanttUtil.toTreeGridDate(activity.getStartTime(), getTimeZone())));
                    reply.addChange(GanttUtil.getTreeGridID(activity.getId()), "endTime",
                            Long.valueOf(GanttUtil.toTreeGridDate(activity.getEndTime(), getTimeZone())));

                    // the weekday column was changed because day column is calculated
                    // based on start date as well
                    Date firstDayWeek = schedule.getWeekUtility().getWeekStart(activity.getStartTime());
                    Date activityDate = DateUtility.getDate(activity.getStartTime());
                    if (activityDate != null && firstDayWeek != null) {
                        int workDay = DateUtility.timeDiffInDays(activityDate, firstDayWeek);
                        activity.setProperty("_WorkDay", Integer.valueOf(workDay));
                        // send back workday column to update the tree grid
                        reply.addChange(GanttUtil.getTreeGridID(activity.getId()), "_WorkDay",
                                Integer.valueOf(activity.getInt("_WorkDay")));
                    }

                    // the duration property is not consistent for all MaxTypes,
                    // so the duration property must be given back to the gantt
                    if (activity.getProperty("_OBJECTNAME") != null)
                    {
                        Object duration = activity.getProperty("MXDURATION");
                        String formattedDuration = null;
                        if (duration instanceof Double) {
                            formattedDuration = MXFormat.doubleToDuration((Double) duration);
                        } else {
                            formattedDuration = (String) duration;
                        }
                        reply.addChange(GanttUtil.getTreeGridID(activity.getID()), "MXDURATION", formattedDuration);
                    }

                    // Conflicts are detected only when times actually changed. ERRVAL is sent back
                    // so the row shows the resulting conflict state.
                    GWAGanttUtil.detectAllConflicts(activity, schedule, null, reply);
                    reply.addChange(GanttUtil.getTreeGridID(activity.getID()), "ERRVAL",
                            activity.getProperty("ERRVAL"));
                }

                // as data has been updated ensure the time range is valid
                DateRange r = new DateRange(schedule.getActualStartEnd());
                r.ensureRange(activity.getTimeInterval());
                schedule.getActualStartEnd().set(r);
            }
        }

        JSONObject info = reply.addChange("INFO");
        info.put("INFO", GanttUtil.getInfoRowText(schedule, getUIOptions()));
        schedule.mergeChangedActivity(activity);
    }

    /**
     * Applies the start and end times sent by the grid. Any Throwable, including getDate rejecting
     * a value, makes it return -1 so callers send the original times back. When both times end up
     * set, the interval and the duration are updated and 3 is returned.
     */
    public int updateStartEndTimes(GWASchedule schedule, JSONObject change, WebClientSession sess, Activity activity)
            throws Exception {
        try {

            // First extract the incoming change
            int updated = 0;
            Date st = getDate(change, "startTime");
            Date et = getDate(change, "endTime");

            // get the original start and end times for the activity
            Date oldStartTime = activity.getStartTime();
            Date oldEndTime = activity.getEndTime();
            // The previous duration between the old start and end is used below as a number of
            // minutes for rebuilding a missing or inverted end time.
            double previousDuration = DateTimeUtility.durationBetweenTwoDates(oldStartTime, oldEndTime);

            // A missing end, or an end before the start, is rebuilt from the start. For example, a
            // 09:00 start with a previous duration of 120 gives an 11:00 end.
            if (et == null || (st != null && et.before(st))) {
                // adjust the endtime if it is null or if the endtime is before the start time
                et = DateUtility.addMinutes(st, (int) previousDuration);
            }

            // A zero previous duration collapses the end onto the start when the end is still
            // missing.
            if (et == null && st != null && previousDuration == 0) {
                et = st;
            }

            // With only an end time, the old start is kept. Because st is then set, the block
            // below also runs and the final return value becomes 3, not 1.
            if (st == null && et != null) {
                activity.setEndTime(et);
                st = oldStartTime;
                updated = 1;
            }

            // With only a start time, the old end is kept. As above, the combined block then also
            // runs and returns 3.
            if (st != null && et == null) {
                activity.setStartTime(st);
                et = oldEndTime;
                updated = 2;
            }

            // Both times present: the interval is set and MXDURATION is recalculated from the old
            // and new times.
            if (st != null && et != null) {
                activity.setTimeInterval(st, et);
                updateDuration(schedule, oldStartTime, oldEndTime, st, et, activity);
                Log.debug("Updated Date Interval Property for {} with Start '{}' and End '{}'", activity.getId(), st,
                        et);
                updated = 3;
            }
            return updated;
        } catch (Throwable t) {
            Log.error("Failed to update start and end times from treegrid, will send back alternate orginal times", t);
            return -1;
        }
    }

    @Override
    protected Date getDate(JSONObject o, String prop) {
        if (!o.containsKey(prop) || o.get(prop) == null || "".equals(o.get(prop))) {
            return null;
        }

        Object oet = o.get(prop);
        long val = 0;

        if (oet instanceof Number){
            val = ((Number) oet).longValue();
        }else if (oet != null && oet.toString().trim().length() > 0){

        	boolean inDateFormat = oet.toString().contains("/") && !oet.toString().contains(":");
    		
    		boolean inDateTimeFormat =  oet.toString().contains("/") && oet.toString().contains(":");
    		
    		if(inDateFormat || inDateTimeFormat){
    			try {

    				String dateMask;
    				if(inDateTimeFormat){
    					dateMask = "MM/dd/yyyy HH:mm";    	
       				}else{
    					dateMask = "MM/dd/yyyy";
    				}
    				Date value = DateTimeUtility.parseDate(dateMask, oet.toString());
    				val = value.getTime();
                } catch (Throwable e) {
                    // unparsable dates are rejected below
                }
            } else {
                val = Double.valueOf(oet.toString()).longValue();
            }
        }
        // Only positive millis are accepted. Zero, negative or unparsable values are logged and
        // raise a RuntimeException, which updateStartEndTimes turns into -1. Accepted values are
        // converted from grid time using the user's time zone.
        if (val > 0) {
        	return GanttUtil.fromTreeGridDate(val, getTimeZone());
        } else {
            Log.warn("Invalid Date From TreeGrid {}", new Object[]{oet});
            throw new RuntimeException("Invalid Date From TreeGrid " + oet);
        }

    }

    /**
     * Dispatches a context-menu action by calling the bean method named by the action value with
     * (session, id, values), which matches newWorkAction, deleteWorkAction, unassign and
     * mergeWorkAction. If no such method exists, the call is retried with the selection JSON as a
     * fourth argument. Any failure becomes an error reply.
     */
    @MXEvent(value = "on_handle_context_menu_item", produces = "text/json")
    public Object on_handle_applink_menu_item(WebClientSession sess,
                                              @MXEventParam("id") String id,
                                              @MXEventParam("value") String action,
                                              @MXEventParam("values") String values,
                                              @MXEventParam("selection") JSONObject selection) throws MXException, RemoteException {
        try {
            Log.debug("CONTEXT MENU ITEM ACTION: {}; Action: {}; Values; {}; Selection: {}", id, action, values,
                    selection);

            Object reply = null;

            Object[] params = new Object[] {sess, id, values};
            String actionMethod = action;
            Class[] paramTypes = new Class[] {WebClientSession.class, String.class, String.class};

            try {
                reply = this.callBeanMethod(actionMethod, paramTypes, params);
            } catch (NoSuchMethodException nsme) {
                Log.debug("No Method for: {}, will try same method with different args", actionMethod);
                params = new Object[] {sess, id, values, selection};
                paramTypes = new Class[] { WebClientSession.class, String.class, String.class, JSONObject.class };
                reply = this.callBeanMethod(actionMethod, paramTypes, params);
            }

            return reply;
        } catch (Throwable t) {
            return ReplyBuilder.newErrorReply("Failed to process event action " + action, t);
        }

    }

    /**
     * Blocks until the scheduler's future delivers the schedule. On interruption, an execution
     * failure or a remote error, the stack trace is printed and null is returned.
     */
    protected GWASchedule getSchedule() {
        try {
            return (GWASchedule) getScheduleFuture().get();
        } catch (InterruptedException | ExecutionException | RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requests the GWA schedule for the current project from the scheduler service and passes this
     * bean as the callback.
     */
    protected Future<? extends IMXGanttModel> getScheduleFuture() throws RemoteException {
        return this.scheduler.loadScheduleGWA(getCurrentProjectId(), this);
    }

    /**
     * Delegates to the schedule's actual project start/end range, the same range that processMove
     * and processChange widen.
     */
    @Override
    public Range<Date> getActualStartEnd() {
        return getSchedule().getActualProjectStartEnd();
    }

    @Override
    public Range<Date> getCalculatedProjectMinMax() {
        return (Range)getSchedule().getCalculatedProjectMinMax();

    }

    @Override
    public DynamicTooltip getTooltip(WebClientSession sess, String projectid, String col, String id)
            throws MXException, RemoteException, InterruptedException, ExecutionException {
        return getTooltip(sess, getSchedule(), col, id);
    }

    @Override
    public DynamicTooltip getTooltipForCPM(WebClientSession sess, String projectid,
                                           String fromId, String toId)
            throws MXException, RemoteException, InterruptedException, ExecutionException {
        // not implemented
        return null;
    }

    @Override
    public DynamicTooltip getTooltipForDate(WebClientSession sess, String projectid, String col,
                                            String id, long date)
            throws MXException, RemoteException, InterruptedException, ExecutionException {
        // not implemented
        return null;
    }

    /**
     * Fills the context menu with SKDACTIVITY actions for the clicked activity, which is the first
     * selected id. Snapshot projects get no items. Each action must pass the access, license,
     * resource-type, split, merge, object and multi-record checks below. Every error is swallowed,
     * so the menu keeps whatever items were added before a failure.
     */
    public void addActionMenuItems(TMenu popupmenu, String[] selectedactivitys,
                                   GWASchedule schedule, IMXActivityPropertyInfo actproptinfo,
                                   String projectId, String propName, String propValue, String frame)
            throws Exception {
        try {
            MboRemote mbo = this.app.getAppBean().getMbo();
            boolean snapshot = mbo.getBoolean("snapshot");
            if (snapshot) {
                return;
            }

            HashMap<String, HashMap<String, SKDActionInfo>> skdactioninfo = schedule.getSkdActionInfo();
            if (skdactioninfo.isEmpty()) {
                Log.warn("Missing SKDACTIONs for Project: {}", projectId);
                return;
            }

            // Actions for activities are picked from the map keyed by SKD object and sorted for
            // the requested frame, such as "A", "AG", "AD" or "MD".
            HashMap<String, SKDActionInfo> skdactivityactions = skdactioninfo.get("SKDACTIVITY");

            skdactivityactions = sortSKDAction(skdactivityactions, frame);

            Iterator<SKDActionInfo> actions = null;
            SKDActionInfo actionsValue = null;
            Activity act = (Activity) schedule.getActivityForId(selectedactivitys[0]);

            if (act == null) {
                return;
            }

            if (skdactivityactions.size() == 0) {
                Log.warn("Failed to get ACTIONS for Project: {}, Frame: {}", projectId, frame);
                Log.debug("SKDACTIONINFO: {}", skdactioninfo);
                Log.debug("SKDACTIONS: {}", skdactivityactions.values());
            }
            actions = skdactivityactions.values().iterator();

            while (actions.hasNext()) {
                actionsValue = actions.next();

                if (actionsValue == null) {
                    continue;
                }

                // Users without save access see only actions named in readOnlyRightClickMenus.
                if ((!this.app.hasSaveAccess() && !readOnlyRightClickMenus.contains(actionsValue.getActionName()))) {
                    continue;
                }

                // An action that names a license is offered only when that license is present. An
                // empty license string skips the check.
                if (actionsValue.getLicense() != null && !actionsValue.getLicense().equalsIgnoreCase("")) {
                    boolean licenseAvailable = isLicensePresent(actionsValue.getLicense());
                    if (!licenseAvailable) {
                        continue;
                    }
                }

                String craft = (String) act.getProperty("_ASSIGNMENTCRAFT");
                String amcrewtype = (String) act.getProperty("_ASSIGNMENTCREWTYPE");
                // Crew assignment is hidden for activities that have a craft, and labor assignment
                // is hidden for activities that have a crew type.
                if (((actionsValue.getActionName().equalsIgnoreCase("crwassign"))
                        && (craft != null && !craft.equals("")))
                        || ((actionsValue.getActionName().equalsIgnoreCase("assignlabor"))
                        && (amcrewtype != null && !amcrewtype.equals("")))) {
                    // The selection cannot be associated with a crew or a labor.
                } else {
                    // Split is offered for tasks. For non-tasks it is offered only when the
                    // _HASCHILDREN property is present, whatever its value.
                    if (actionsValue.getActionName().equalsIgnoreCase("optsplit")) {
                        Boolean activityIsTask = (Boolean) act.getProperty("_ISTASK");
                        if (activityIsTask == null) {
                            activityIsTask = Boolean.FALSE;
                        }
                        if (!activityIsTask)
                        {
                            Boolean activityhasChildren = (Boolean) act.getProperty("_HASCHILDREN");
                            if (activityhasChildren == null) {
                                continue;
                            }
                        }
                    }
                    if (actionsValue.getActionName().equalsIgnoreCase("mergeWorkAction")) {
                        // if the activity is not a parent assignment and does not have a parent
                        // assignment then don't allow merge assignments
                        if ((act.getParentAssignmentId() == null || act.getParentAssignmentId() <= 0)
                                && (!act.isParentAssign())) {
                            continue;
                        }
                    }
                    // The action must target the activity's object, or be a WORKORDER action on an
                    // ASSIGNMENT row, or target ALL. It must also have multirec "true", or "false"
                    // with exactly one row selected. For example, multirec "false" with three rows
                    // selected is skipped, and any other multirec value is always skipped.
                    if ((!act.getObjectName().equals(actionsValue.getObjectName())
                            && !(actionsValue.getObjectName().equals("WORKORDER")
                            && act.getObjectName().equals("ASSIGNMENT"))
                            && !"ALL".equals(actionsValue.getObjectName()))
                            || (!"true".equals(actionsValue.getMultiRec())
                            && (!"false".equals(actionsValue.getMultiRec())
                            || !(selectedactivitys.length == 1)))) {
                        continue;
                    }

                    // These values are posted back when the item is chosen. They identify the
                    // bean, project, activity and action for the dispatcher.
                    TMenuItem item = popupmenu.newItem(actionsValue.getTitle(), actionsValue.getActionName());

                    item.Values.put("eventtargetid", this.creator.getId());
                    item.Values.put("projectid", projectId);
                    item.Values.put("activityid", act.getId());
                    item.Values.put("skdobjectname", actionsValue.getSKDObjectName());
                    item.Values.put("objectname", actionsValue.getObjectName());
                    item.Values.put("actionname", actionsValue.getActionName());
                    item.Values.put("multirec", actionsValue.getMultiRec());
                    item.Values.put("title", actionsValue.getTitle());
                    item.Values.put("selectedrows", selectedactivitys.length + "");

                    // With one row selected, the item carries the dialog name and the raw epoch
                    // millis of start and end. With several rows, the dialog name gets the "LIST_"
                    // prefix and no times are sent.
                    if (selectedactivitys.length == 1) {
                        if (!StringUtility.isEmpty(actionsValue.getDialogName())) {
                            item.Values.put("dialogname", actionsValue.getDialogName());
                        }

                        item.Values.put("startTime", new Long(act.getStartTime().getTime()));
                        item.Values.put("endTime", act.getEndTime() != null ? new Long(act.getEndTime().getTime())
                                : null);

                    } else {
                        if (!StringUtility.isEmpty(actionsValue.getDialogName())) {
                            item.Values.put("dialogname", "LIST_" + actionsValue.getDialogName());
                        }
                    }

                    // Assignment actions are keyed by assignment id. Every other action is keyed
                    // by the source object's id.
                    if (actionsValue.getObjectName().equals("ASSIGNMENT")) {
                        item.Values.put("uniqueid", new String(act.getAssignmentId() + ""));
                    } else {
                        item.Values.put("uniqueid", new String(act.get("_OBJECTID") + ""));
                    }

                    // Only selected rows of the same object type as the clicked one are included.
                    // The list is joined by Arrays.toString, for example "[101, 102]", which is
                    // the form unassign strips and splits.
                    List<String> selectionAct = new ArrayList<>();
                    for (int s = 0; s < selectedactivitys.length; s++) {
                        Activity act1 = (Activity) schedule.getActivityForId(selectedactivitys[s]);
                        // selected activities might belong to different objects, but only those
                        // of the same object as the clicked activity are passed on
                        if (act.getObjectName().equals(act1.get("_OBJECTNAME"))) {

                            if (actionsValue.getObjectName().equals("ASSIGNMENT")) {
                                selectionAct.add(String.valueOf(act1.getAssignmentId()));

                            } else {
                                selectionAct.add(String.valueOf((Object) act1.get("_OBJECTID")));

                            }
                        }
                    }
                    item.Values.put("selection", java.util.Arrays.toString(selectionAct.toArray()));
                    item.Values.put("linkedapp", actionsValue.getActionName());
                }
            }
            // Linked-application items are added only when exactly one row is selected.
            SKDUIInfo skdUIInfo = loadSKDUIInfo();
            // Now collect and add the linked application items
            if (selectedactivitys.length == 1) {
                try {
                    boolean smartFindLink = false;
                    // The linked apps come from the activity's applink map for the clicked column.
                    // Without an entry there, they come from the column's property info for the
                    // activity's object, and smartFindLink marks that case.
                    HashMap<String, HashMap<String, String>> linkedAppMap = act.getApplinkMap();
                    HashMap<String, String> linkedApps = linkedAppMap.get(propName);
                    if (linkedApps == null && actproptinfo != null) {
                        // no applink list for this column, find it from the activity's object
                        linkedApps = actproptinfo.getApplinkAppList(String.valueOf((Object) act.get("_OBJECTNAME")));
                        smartFindLink = true;
                    }

                    if (skdUIInfo != null && linkedApps != null) {
                        String title = skdUIInfo.getSKDUserLocaleData().getSKDMessage("PopupmenuCaptionHYPERLINK")
                                .getMessageValue();

                        for (Map.Entry<String, String> map : linkedApps.entrySet()) {
                            TMenuItem item = popupmenu.newItem(title + " " + map.getValue(), "GOTO");

                            item.Values.put("title", title + " " + map.getValue());
                            item.Values.put("dialogname", "GOTO");
                            // Assignment rows link to their work order. Other rows link to their
                            // own object.
                            if (act.getObjectName().equals("ASSIGNMENT")) {
                                item.Values.put("uniqueid", act.getWorkOrderId());
                                item.Values.put("objectname", "WORKORDER");
                            } else {
                                item.Values.put("uniqueid", act.get("_OBJECTID"));
                                item.Values.put("objectname", act.get("_OBJECTNAME"));
                            }
                            // The linked value and attribute are sent when the target app is
                            // neither the activity's own object nor ACTIVITY, or when the list
                            // came from the fallback lookup. The attribute falls back to the
                            // property name when no attribute is mapped for the object.
                            if (!String.valueOf((Object) act.getProperty("_OBJECTNAME")).equalsIgnoreCase(map.getKey())
                                    && !map.getKey().equalsIgnoreCase("ACTIVITY") || smartFindLink) {
                                item.Values.put("linkedvalue", act.get(actproptinfo.getPropertyName()));
                                String linkedattr = actproptinfo.getAttrName((String) act.get("_OBJECTNAME"));
                                if (linkedattr == null || linkedattr.length() == 0) {
                                    linkedattr = actproptinfo.getPropertyName();
                                }
                                item.Values.put("linkedattribute", linkedattr);
                            } else {
                                item.Values.put("linkedvalue", "");
                                item.Values.put("linkedattribute", "");
                            }
                            item.Values.put("linkedapp", map.getKey());
                        }
                    }
                } catch (Throwable e) {
                    // linked application items are optional
                }
            }
        } catch (Throwable t) {
            // Do nothing
        }
    }

    @Override
    protected TMenu getContextMenuFor(TMenu menu, UserInfo userInfo, String projectId, String propName,
                                      String propValue, String[] ids) throws Exception {
        PerfTimer timer =
                PerfTimer.create("SchedulerMaxWorkView.getContextMenuFor(): project: " + projectId + "; col: " + propName);

        GWASchedule schedule = getSchedule();

        timer.tick();

        GanttConfig ganttConfig = schedule.getGanttConfig();

        IMXActivityPropertyInfo actproptinfo = ganttConfig.getActivityPropertyInfo(propName);

        timer.tick();
        if (actproptinfo == null) {
            Log.warn("getContextMenuFor(): No Menu for Project: {}, AppName: {}, Column: {}",
                    projectId, getAppName(), propName);
        }

        if ("dependency".equals(propName)) {
            Log.debug("Adding Dependency Menu Items for {}", propValue);
            addActionMenuItems(menu, ids, schedule, actproptinfo, projectId, propName, propValue, "AD");
        } else if ("multiple-dependency".equals(propName)) {
            Log.debug("Adding Dependency Menu Items for {}", propValue);
            addActionMenuItems(menu, ids, schedule, actproptinfo, projectId, propName, propValue, "MD");
        } else {
            if (actproptinfo != null) {
                // A null cell value becomes empty text before the action items are built.
                if (propValue == null) {
                    propValue = "";
                }
                addActionMenuItems(menu, ids, schedule, actproptinfo, projectId, propName, propValue, "A");
            }
            if ("G".equalsIgnoreCase(propName) || propName.equals("name")) {
                addActionMenuItems(menu, ids, schedule, actproptinfo, projectId, propName, propValue, "AG");
            }
        }
        timer.tick();
        return menu;
    }

    @MXEvent("async_get_related_assignments")
    public ReplyBuilder getRelatedAssignments(WebClientSession sess,
                                              @MXEventParam("projectid") String projectId,
                                              @MXEventParam("activityid") String activityid)
            throws RemoteException, MXException, InterruptedException, ExecutionException {
        // The reply carries a "related" array only when the activity is found, and that array is
        // always empty. Otherwise the reply is returned empty.
        JSONArray assignments = new JSONArray();
        GWASchedule schedule = getSchedule();
        Activity activity = schedule.getActivityForId(id);
        ReplyBuilder reply = new ReplyBuilder();
        if (activity == null) {
            return reply;
        }
        reply.put("related", assignments);
        return reply;
    }

    @MXEvent(value = "_gotoWeek", produces = "text/json")
    public JSONObject gotoWeek(WebClientSession sess, @MXEventParam("direction") int direction) throws Exception {
        ReplyBuilder reply = new ReplyBuilder();
        GWASchedule schedule = getSchedule();
        if (schedule.getSelectedFirstDayWeek() == null) {
            Date startDate = this.app.getAppBean().getMbo().getDate("STARTDATEACM");
            startDate = DateUtility.getDate(startDate);
            startDate = DateUtility.getFirstDayWeek(startDate);
            schedule.setSelectedFirstDayWeek(startDate);
            schedule.resetWeekUtility();
        }

        // direction 0 goes one week back, anything else one week forward
        Date nextWeekDate = schedule.getSelectedFirstDayWeek();
        // Direction 0 subtracts 7 days from the selected week start and any other value adds 7, so
        // a Monday start moves to the previous or next Monday.
        if (direction == 0) {
            nextWeekDate = DateUtility.addDays(nextWeekDate, -7);
        } else {
            nextWeekDate = DateUtility.addDays(nextWeekDate, 7);
        }
        // The new date is truncated to a day, returned to the client in the user's time zone and
        // stored as the selected week. Week data is not recalculated here.
        Date truncDate = DateUtility.getDate(nextWeekDate);
        reply.put("startWeekDay", GanttUtil.toTreeGridDate(truncDate, this.helper.getUserTimeZone()));
        schedule.setSelectedFirstDayWeek(truncDate);
        return reply;
    }

    @MXEvent(value = "_gotoWeekDate", produces = "text/json")
    public JSONObject gotoWeekDate(WebClientSession sess, @MXEventParam("selectedDate") long selectedDate)
            throws Exception {
        Date pickedDate = GanttUtil.fromTreeGridDate(selectedDate, getTimeZone());
        ReplyBuilder reply = new ReplyBuilder();
        GWASchedule schedule = getSchedule();
        Date weekStart = schedule.getWeekUtility().getWeekStart(pickedDate);
        reply.put("startWeekDay", GanttUtil.toTreeGridDate(weekStart, this.helper.getUserTimeZone()));
        schedule.setSelectedFirstDayWeek(weekStart);
        return reply;
    }

    @MXEvent(value = "_setWeekDate", produces = "text/json")
    public JSONObject setWeekDate(WebClientSession sess, @MXEventParam("currentDate") long currentDate)
            throws Exception {
        Date weekDate = GanttUtil.fromTreeGridDate(currentDate, getTimeZone());
        ReplyBuilder reply = new ReplyBuilder();
        GWASchedule schedule = getSchedule();
        Date weekStart = schedule.getWeekUtility().getWeekStart(weekDate);
        reply.put("startWeekDay", GanttUtil.toTreeGridDate(weekStart, this.helper.getUserTimeZone()));
        schedule.setSelectedFirstDayWeek(weekStart);
        return reply;
    }

    @MXEvent("_refreshSelected")
    public JSONObject _refreshSelected(WebClientSession sess, @MXEventParam("ids") String ids) throws Exception {
        SKDAppService skdService = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
        ReplyBuilder reply = new ReplyBuilder();
        Log.debug("Handling Server side Refresh Selected event with selected {}", ids);
        GWASchedule schedule = getSchedule();
        List<IMXActivity> selectedActivities = new ArrayList<>();
        List<String> selectedIDs = Arrays.asList(ids.split("\\s*,\\s*"));
        for (String id : selectedIDs) {
            IMXActivity activity = GanttUtil.findActivityById(id, schedule);
            selectedActivities.add(activity);
        }

        MboRemote skdProject = this.app.getAppBean().getMbo();
        // The date columns are the table columns of max type 3 or 4. Their values in each
        // refreshed row are converted with the user's time zone.
        List<Column> dateCols = schedule.getTableConfig().getColumnsForMaxType(new int[]{3, 4});
        List<IMXActivity> updatedActivities = skdService.refreshSelectedActivities(schedule, getUserInfo(),
                skdProject, selectedActivities, true);

        for (IMXActivity updatedActivity : updatedActivities) {
            GWAGanttUtil.setDateColumns(dateCols, (JSONObject) updatedActivity, this.helper.getUserTimeZone());
            JSONObject row;
            // Rows unknown to the schedule are added to it and sent as new hidden children of the
            // root node. Known rows are marked Changed.
            if (schedule.getActivityForId(updatedActivity.getID()) == null) {
                // activity not known yet, add it hidden below the root node
                schedule.addActivity(updatedActivity.getID(), (Activity) updatedActivity);
                row = reply.addChange(updatedActivity.getID(), (JSONObject) updatedActivity);
                row.put("Visible", 0);
                row.put("Added", 1);
                row.put("Parent", schedule.getRootNode());
            } else {
                row = reply.addChange(updatedActivity.getID(), (JSONObject) updatedActivity);
                row.put("Changed", 1);
            }

            // MXDURATION is converted to duration text on both the model and the reply row, so
            // later reads see text rather than a Double.
            Object duration = updatedActivity.getProperty("MXDURATION");
            String formattedDuration = null;
            if (duration instanceof Double) {
                formattedDuration = MXFormat.doubleToDuration((Double) duration);
            } else {
                formattedDuration = (String) duration;
            }
            updatedActivity.setProperty("MXDURATION", formattedDuration);
            row.put("MXDURATION", formattedDuration);
        }
        Log.debug("Refresh Selected  {}", ids);
        return reply;
    }

    /**
     * Creates an assignment from a work order or unassigned row dropped on a resource. The params
     * JSON carries "activityid" and "resourceid". A missing activity throws, and a missing
     * resource throws only for WORKORDER rows. The new ASSIGNMENT is saved on the work order, the
     * source row is refreshed, and the new activity row is returned.
     */
    public JSONObject newWorkAction(WebClientSession sess, String actionid, String params) throws Exception {
        ReplyBuilder reply = new ReplyBuilder();
        Log.debug("GWA RESOURCESCHEDULE VIEW: newWorkAction activityid:{}", actionid, params);
        JSONObject values = JSONObject.parse(params);
        String activityid = (String) values.get("activityid");
        String resourceid = (String) values.get("resourceid");
        GWASchedule schedule = getSchedule();
        Activity act = schedule.getActivityForId(activityid);
        Resource res = (Resource) schedule.getResourceForId(resourceid);
        if (act == null) {
            throw new Exception("Missing Activity for ID" + activityid);
        }
        if (act.getObjectName().equals("WORKORDER") && res == null) {
            throw new Exception("Missing Resource for ID: " + resourceid);
        }

        Date start = act.getStartTime();
        Long workorderid = act.getWorkOrderId();
        MboSetRemote workorderSet = MXServer.getMXServer().getMboSet("WORKORDER", getUserInfo());
        SqlFormat sqf = new SqlFormat("workorderid = :1");
        // The work order is looked up by its numeric id passed as text.
        sqf.setObject(1, "UPPER", workorderid.toString());
        workorderSet.setWhere(sqf.format());
        MboRemote wo = workorderSet.getMbo(0);
        long newassignmentid = 0L;
        if (wo != null) {
            MboSetRemote asignmentSet = wo.getMboSet("ASSIGNMENT");
            MboRemote newAssignment = asignmentSet.add();
            // The new assignment's unique id is read right after add(); it becomes part of the new
            // activity's row id.
            newassignmentid = newAssignment.getUniqueIDValue();
            if (act.getObjectName().equals("WORKORDER")) {
                // a work order dropped on a resource gets an assignment for that resource
                String resobjectname = res.getRefObjectName();
                if (resobjectname != null && (resobjectname.equals("CRAFT") || resobjectname.equals("LABOR"))) {
                    if (resobjectname.equals("LABOR")) {
                        newAssignment.setValue("laborcode", (String) res.getProperty("CRAFT"));
                    } else {
                        newAssignment.setValue("craft", (String) res.getProperty("CRAFT"));
                    }
                } else if (resobjectname.equals("AMCREW")) {
                    newAssignment.setValue("amcrew", (String) res.getProperty("CRAFT"));
                } else {
                    newAssignment.setValue("amcrewtype", (String) res.getProperty("CRAFT"));
                }
            } else {
                // For an existing unassigned row, the new assignment repeats its craft, or its
                // crew type when no craft is set.
                String craft = (String) act.getProperty("_ASSIGNMENTCRAFT");
                String amcrewtype = (String) act.getProperty("_ASSIGNMENTCREWTYPE");
                if (craft != null && !craft.equals("")) {
                    newAssignment.setValue("craft", craft);
                } else {
                    newAssignment.setValue("amcrewtype", amcrewtype);
                }
            }
            if (act.getProperty("_ASSIGNMENTSKILL") != null) {
                newAssignment.setValue("SKILLLEVEL", (String) act.getProperty("_ASSIGNMENTSKILL"));
            }
            // The schedule date is the source row's start, set without an access check. The labor
            // hours are the source row's duration value.
            newAssignment.setValue("scheduledate", start, MboConstants.NOACCESSCHECK);
            newAssignment.setValue("LABORHRS", act.getDuration().doubleValue());
            workorderSet.save();
        }

        SKDAppService skdService = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
        MboRemote skdProject = this.app.getAppBean().getMbo();
        List<IMXActivity> selectedActivities = new ArrayList<>();
        selectedActivities.add(act);
        skdService.refreshSelectedActivities(schedule, getUserInfo(), skdProject, selectedActivities, true);
        // After the refresh, a row whose object name ends with WORKORDER is removed from the
        // schedule and deleted in the grid, so the new assignment row takes its place.
        for (IMXActivity selectedActivity : selectedActivities) {
            if (((Activity) selectedActivity).getObjectName().endsWith("WORKORDER")) {
                schedule.removeActivity((Activity) selectedActivity);
                JSONObject row = reply.addDeleted(GanttUtil.getID(selectedActivity.getID()), true);
                row.put("Visible", 0);
            }
        }

        Activity newActivity = createNewAssignment(schedule, sess, act, res, newassignmentid, wo);
        schedule.addActivity(newActivity.getID(), newActivity);
        schedule.reloadWeekData();

        // When the new row has a work order class, its applink list is looked up by the class's
        // internal value. The list is attached only if it is non-empty.
        HashMap<String, HashMap<String, String>> applinkMap = new HashMap<>();
        String woClass = (String) newActivity.getProperty("_WOCLASS");
        if (woClass != null) {
            String tempClass = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("WOCLASS",
                    woClass);
            applinkMap = schedule.getActivityApplinkList(tempClass);
            if (applinkMap != null && !applinkMap.isEmpty()) {
                newActivity.setApplinkMap(applinkMap);
            }
        }

        // The new row is sent visible and positioned after the source row through "Prev".
        JSONObject row = reply.addChange(newActivity.getID(), newActivity);
        row.put("Visible", 1);
        row.put("Added", 1);
        row.put("Prev", act.getID());
        return reply;
    }

    /**
     * Builds the in-memory row for a newly saved assignment. Its _idx is
     * WONUM_SITEID_ORGID_assignmentId, for example "1001_S1_O1_55", and the row id is derived from
     * it. The row starts in WAITASGN. Exceptions are printed and the partly filled activity is
     * still returned.
     */
    public Activity createNewAssignment(GWASchedule model, WebClientSession session, Activity act, Resource res,
                                        long assignmentId, MboRemote wo) throws Exception {
        GWASchedule schedule = getSchedule();
        Activity newActivity = new Activity();
        try {
            String idx = wo.getString("WONUM") + "_" + wo.getString("SITEID") + "_" + wo.getString("ORGID") + "_"
                    + assignmentId;
            String id = GanttUtil.getID(idx);
            newActivity.setProperty("_idx", idx);
            newActivity.setID(id);
            newActivity.setWorkOrderId(wo.getUniqueIDValue());
            String activityName = act.getName() != null ? act.getName() : "";
            newActivity.setName(activityName);

            // copy all properties of the source activity except its identity
            for (String propertyName : act.getPropertyNames()) {
                if (!propertyName.equals("id") && !propertyName.equals("name")) {
                    newActivity.setProperty(propertyName, act.getProperty(propertyName));
                }
            }
            newActivity.setAssignmentId(assignmentId);

            Object duration = newActivity.getProperty("MXDURATION");
            String formattedDuration = null;
            if (duration instanceof Double) {
                formattedDuration = MXFormat.doubleToDuration((Double) duration);
            } else {
                formattedDuration = (String) duration;
            }
            newActivity.setProperty("MXDURATION", formattedDuration);
            newActivity.setProperty("STATUS", "WAITASGN");
            newActivity.setProperty("_INTERNALSTATUS", "WAITASGN");
            newActivity.setProperty("ASSIGNSTATUS", "WAITASGN");
            newActivity.setProperty("SKILLLEVEL", newActivity.getProperty("_ASSIGNMENTSKILL"));

            // The resource group is the craft, or the crew type when one is present, because that
            // check runs second and overwrites _Resources.
            if (newActivity.getProperty("_ASSIGNMENTCRAFT") != null) {
                newActivity.setProperty("_Resources", newActivity.getProperty("_ASSIGNMENTCRAFT"));
                GWAGanttUtil.setResources(schedule, newActivity);
            }
            if (newActivity.getProperty("_ASSIGNMENTCREWTYPE") != null) {
                newActivity.setProperty("_Resources", newActivity.getProperty("_ASSIGNMENTCREWTYPE"));
                GWAGanttUtil.setResources(schedule, newActivity);
            }

            // The date columns of max type 3 or 4 are converted for the new row just as
            // _refreshSelected does for refreshed rows.
            List<Column> dateCols = schedule.getTableConfig().getColumnsForMaxType(new int[]{3, 4});
            GWAGanttUtil.setDateColumns(dateCols, newActivity, this.helper.getUserTimeZone());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return newActivity;
    }

    /**
     * Deletes the clicked row's assignment, detaches assignments that named it as parent,
     * refreshes the row, and then removes it from the grid. The params JSON carries "activityid",
     * and a missing activity throws.
     */
    public JSONObject deleteWorkAction(WebClientSession sess, String actionid, String params) throws Exception {
        ReplyBuilder reply = new ReplyBuilder();
        Log.debug("GWA RESOURCESCHEDULE VIEW: deleteWorkAction activityid:{}", actionid, params);
        JSONObject values = JSONObject.parse(params);
        String activityid = (String) values.get("activityid");
        GWASchedule schedule = getSchedule();
        Activity activity = schedule.getActivityForId(activityid);
        if (activity == null) {
            throw new Exception("Missing Activity for ID: " + activityid);
        }

        SKDAppService skdService = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
        MboRemote skdProject = this.app.getAppBean().getMbo();
        List<IMXActivity> selectedActivities = new ArrayList<>();
        Long assignmentid = activity.getAssignmentId();

        MboSetRemote assignmentSet = MXServer.getMXServer().getMboSet("ASSIGNMENT", getUserInfo());
        SqlFormat sqf = new SqlFormat("assignmentid = :1");
        sqf.setObject(1, "UPPER", assignmentid.toString());
        assignmentSet.setWhere(sqf.format());
        // The delete is saved before the parent query below is run.
        assignmentSet.deleteAll(MboConstants.NOACCESSCHECK);
        assignmentSet.save();

        // detach the assignments that referenced the deleted one as their parent
        sqf = new SqlFormat("parentassignid = :1");
        sqf.setObject(1, "UPPER", assignmentid.toString());
        assignmentSet.setWhere(sqf.format());
        if (!assignmentSet.isEmpty()) {
            int i = 0;
            // Each detached assignment and its grid row get parent id 0, and _PARENTASSIGNID 0 is
            // sent back.
            long parentrefassignid = 0L;
            // Rows are read by index until getMbo returns null, and all the edits are saved
            // together after the loop.
            for (MboRemote parentrefassign = assignmentSet.getMbo(i); parentrefassign != null;
                 parentrefassign = assignmentSet.getMbo(i)) {
                parentrefassign.setValue("parentassignid", 0, MboConstants.NOACCESSCHECK);
                String parentrefassignActivityidx = GWAGanttUtil.buildGWAAssignmentID(null, parentrefassign);
                String parentrefassignActivityid = GanttUtil.getID(parentrefassignActivityidx);
                Activity parentrefassignActivity = schedule.getActivityForId(parentrefassignActivityid);
                JSONObject row = reply.addChange(parentrefassignActivityid, parentrefassignActivity);
                row.put("Changed", 1);
                parentrefassignActivity.setParentAssignmentId(parentrefassignid);
                row.put("_PARENTASSIGNID", parentrefassignid);
                i++;
            }
            assignmentSet.save();
        }

        selectedActivities.add(activity);
        List<IMXActivity> updatedActivities = skdService.refreshSelectedActivities(schedule, getUserInfo(),
                skdProject, selectedActivities, true);
        if (selectedActivities.isEmpty()) {
            selectedActivities.add(activity);
        }
        // The deleted row is removed from the schedule and sent as a hidden deletion.
        for (IMXActivity selectedActivity : selectedActivities) {
            schedule.removeActivity((Activity) selectedActivity);
            JSONObject row = reply.addDeleted(GanttUtil.getID(selectedActivity.getID()), true);
            row.put("Visible", 0);
        }

        // Refreshed WORKORDER rows come back as new hidden children of the root, placed after the
        // deleted row. Other refreshed rows are sent as Changed with their new status.
        for (IMXActivity updatedActivity : updatedActivities) {
            if (((Activity) updatedActivity).getObjectName().equals("WORKORDER")) {
                schedule.addActivity(updatedActivity.getID(), (Activity) updatedActivity);
                JSONObject row = reply.addChange(updatedActivity.getID(), (JSONObject) updatedActivity);
                row.put("Visible", 0);
                row.put("Added", 1);
                row.put("Parent", schedule.getRootNode());
                row.put("Prev", activity.getID());
                continue;
            }
            JSONObject row = reply.addChange(updatedActivity.getID(), (JSONObject) updatedActivity);
            row.put("Changed", 1);
            row.put("STATUS", updatedActivity.getProperty("STATUS"));
            row.put("_INTERNALSTATUS", updatedActivity.getProperty("_INTERNALSTATUS"));
        }
        schedule.reloadWeekData();
        return reply;
    }

    /**
     * Clears the labor and crew on one or more assignments, so the work returns to its craft or
     * crew-type group. The params JSON carries "activityid" and "selection". The refreshed rows
     * are sent as WAITASGN.
     */
    public JSONObject unassign(WebClientSession sess, String actionid, String params) throws Exception {
        ReplyBuilder reply = new ReplyBuilder();
        Log.debug("GWA RESOURCESCHEDULE VIEW: deleteWorkAction activityid:{}", actionid, params);
        JSONObject values = JSONObject.parse(params);
        String activityid = (String) values.get("activityid");
        String selectionstr = (String) values.get("selection");
        // the selection arrives as "[id1, id2, ...]"
        if (selectionstr.substring(0, 1).equals("[")) {
            selectionstr = selectionstr.substring(1, selectionstr.length() - 1);
        }
        String[] selection = selectionstr.split("\\s*,\\s*");
        GWASchedule schedule = getSchedule();
        Activity activity = schedule.getActivityForId(activityid);
        if (activity == null) {
            throw new Exception("Missing Activity for ID" + activityid);
        }

        SKDAppService skdService = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
        MboRemote skdProject = this.app.getAppBean().getMbo();
        List<IMXActivity> selectedActivities = new ArrayList<>();
        // With a single entry, the clicked row's own assignment id is used and the parsed entry is
        // not read.
        if (selection.length == 1) {
            Long assignmentid = activity.getAssignmentId();
            MboSetRemote asignmentSet = MXServer.getMXServer().getMboSet("ASSIGNMENT", getUserInfo());
            SqlFormat sqf = new SqlFormat("assignmentid = :1");
            sqf.setObject(1, "UPPER", assignmentid.toString());
            asignmentSet.setWhere(sqf.format());
            MboRemote assignment = asignmentSet.getMbo(0);
            if (assignment != null) {
                // LABORCODE and AMCREW are cleared only when set, without an access check, before
                // the assignment is saved.
                if (!assignment.isNull("LABORCODE")) {
                    assignment.setValueNull("LABORCODE", MboConstants.NOACCESSCHECK);
                }
                if (!assignment.isNull("AMCREW")) {
                    assignment.setValueNull("AMCREW", MboConstants.NOACCESSCHECK);
                }
                asignmentSet.save();
                selectedActivities.add(activity);
            }
        } else {
            for (int i = 0; i < selection.length; i++) {
                // With several entries, each must be a numeric assignment id, since Long.parseLong
                // throws otherwise. The row id is rebuilt from the assignment record to find the
                // matching activity.
                Long assignmentid = Long.parseLong(selection[i].trim());
                MboSetRemote asignmentSet = MXServer.getMXServer().getMboSet("ASSIGNMENT", getUserInfo());
                SqlFormat sqf = new SqlFormat("assignmentid = :1");
                sqf.setObject(1, "UPPER", assignmentid.toString());
                asignmentSet.setWhere(sqf.format());
                MboRemote assignment = asignmentSet.getMbo(0);
                if (assignment != null) {
                    if (!assignment.isNull("LABORCODE")) {
                        assignment.setValueNull("LABORCODE", MboConstants.NOACCESSCHECK);
                    }
                    if (!assignment.isNull("AMCREW")) {
                        assignment.setValueNull("AMCREW", MboConstants.NOACCESSCHECK);
                    }
                    String selectedActivityid = GWAGanttUtil.buildGWAAssignmentID(null, assignment);
                    selectedActivityid = GanttUtil.getID(selectedActivityid);
                    asignmentSet.save();
                    Activity selectedactivity = schedule.getActivityForId(selectedActivityid);
                    selectedActivities.add(selectedactivity);
                }
            }
        }

        List<IMXActivity> updatedActivities = skdService.refreshSelectedActivities(schedule, getUserInfo(),
                skdProject, selectedActivities, true);
        for (IMXActivity updatedActivity : updatedActivities) {
            // the unassigned work goes back to its craft or crew type resource
            String resource = null;
            if (activity.getProperty("_ASSIGNMENTCREWTYPE") != null) {
                resource = (String) activity.getProperty("_ASSIGNMENTCREWTYPE");
            }
            if (activity.getProperty("_ASSIGNMENTCRAFT") != null) {
                resource = (String) activity.getProperty("_ASSIGNMENTCRAFT");
            }
            if (resource != null) {
                updatedActivity.setProperty("_Resources", resource);
                GWAGanttUtil.setResources(schedule, (Activity) updatedActivity);
                IMXActivity cachedActivity = schedule.getActivityForId(updatedActivity.getID());
                if (cachedActivity != null) {
                    cachedActivity.setProperty("_Resources", resource);
                }
                // The group's unassigned week data is recalculated for the currently selected
                // week, not for the week the activity starts in.
                String resourceID = GWAGanttUtil.buildGWAResourceID(resource, updatedActivity);
                Resource parentResource = (Resource) schedule.getResourceForId(resourceID);
                if (parentResource != null) {
                    Date weekDate = schedule.getSelectedFirstDayWeek();
                    WeekUtility weekUtility = schedule.getWeekUtility();
                    int week = weekUtility.getWeekIndex(weekDate);
                    schedule.getResourceUtility().calculateUnassignWeekData(schedule, parentResource, weekDate,
                            weekUtility, week);
                }
            }

            Object duration = updatedActivity.getProperty("MXDURATION");
            String formattedDuration = null;
            if (duration instanceof Double) {
                formattedDuration = MXFormat.doubleToDuration((Double) duration);
            } else {
                formattedDuration = (String) duration;
            }
            // Each refreshed row is sent as Changed and WAITASGN, with start and end converted
            // using the client session's time zone and the duration as text.
            JSONObject row = reply.addChange(updatedActivity.getID(), (JSONObject) updatedActivity);
            row.put("Changed", 1);
            row.put("STATUS", "WAITASGN");
            row.put("_INTERNALSTATUS", "WAITASGN");
            row.put("startTime", GanttUtil.toTreeGridDate(updatedActivity.getStartTime(),
                    clientSession.getTimeZone()));
            row.put("endTime", GanttUtil.toTreeGridDate(updatedActivity.getEndTime(), clientSession.getTimeZone()));
            row.put("MXDURATION", formattedDuration);
        }
        schedule.reloadWeekData();
        return reply;
    }

    /**
     * Merges the clicked assignment through GWAGanttUtil.mergeWork and returns its reply. A
     * missing activity throws.
     */
    public JSONObject mergeWorkAction(WebClientSession sess, String actionid, String params) throws Exception {
        Log.debug("GWA RESOURCESCHEDULE VIEW: deleteWorkAction activityid:{}", actionid, params);
        GWASchedule schedule = getSchedule();
        JSONObject values = JSONObject.parse(params);
        String activityid = (String) values.get("activityid");
        MboRemote skdProject = this.app.getAppBean().getMbo();
        Activity activity = schedule.getActivityForId(activityid);
        if (activity == null) {
            throw new Exception("Missing Activity for ID: " + activityid);
        }
        return GWAGanttUtil.mergeWork(schedule, activity, skdProject, getUserInfo(), false);
    }

    /**
     * Recalculates MXDURATION after a time change. Nothing happens unless both old times are
     * known, and the property is written only when the new value differs from the stored duration.
     */
    public void updateDuration(GWASchedule schedule, Date oldStartTime, Date oldEndTime, Date newStartTime,
                               Date newEndTime, Activity activity) throws Exception {
        if (oldStartTime != null && oldEndTime != null) {
            UserInfo userInfo = getUserInfo();
            SKDActivityDuration skdActivityDuration = new SKDActivityDuration(userInfo, schedule);
            boolean isActivityInterruptible = false;
            // Non-working time counts by default. The skd.duration.includeNonWorkingTime property
            // can turn that off.
            boolean durationIncludeNonWorkingTime = true;
            String propertyValue = getMXSession().getProperty("skd.duration.includeNonWorkingTime");
            if (propertyValue != null) {
                durationIncludeNonWorkingTime = MXPropertyUtil.getBoolean(propertyValue);
            }
            isActivityInterruptible = activity.getBoolean("_INTERRUPTIBLE");
            String intshift = (String) activity.getProperty("INTSHIFT");
            double oldDuration = activity.getDuration();

            // The raw duration of the new interval is converted to a double in the user's
            // settings.
            IlvDuration activityDuration = new IlvTimeInterval(newStartTime, newEndTime).getDuration();
            double durationInDouble = 0.0;
            durationInDouble = GanttUtil.IlvDurationToDouble(activityDuration, userInfo);

            // interruptible activities don't count non working time unless configured otherwise
            double nwTime = 0.0;
            // Interruptible activities subtract non-working hours when the setting excludes them,
            // using their INTSHIFT shift when one is set. For example, a raw 12 with 4 non-working
            // hours becomes 8.
            if (isActivityInterruptible && !durationIncludeNonWorkingTime) {
                if (intshift != null && !intshift.equals("")) {
                    nwTime = skdActivityDuration.getNonWorkingHoursBetweenStartAndEndDatesForShift(intshift,
                            newStartTime, newEndTime);
                } else {
                    nwTime = skdActivityDuration.getNonWorkingHoursBetweenStartAndEndDates(newStartTime,
                            newEndTime);
                }
                durationInDouble -= nwTime;
            }
            // If more non-working time was subtracted than the span holds, the unreduced raw
            // duration is used instead.
            if (durationInDouble < 0.0) {
                durationInDouble = GanttUtil.IlvDurationToDouble(activityDuration, userInfo);
            }

            if (oldDuration != durationInDouble) {
                // The new duration is stored as formatted text, which is the form processChange
                // sends back as MXDURATION.
                String formattedDuration = MXFormat.doubleToDuration(durationInDouble);
                activity.setProperty("MXDURATION", formattedDuration);
            }
        }
    }

}
