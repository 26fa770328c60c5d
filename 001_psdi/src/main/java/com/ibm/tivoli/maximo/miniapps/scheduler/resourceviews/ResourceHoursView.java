/*
 * Serves a scheduler resource view that shows each resource's load and availability in hours as a
 * TreeGrid row with chart data. createUIOptions builds the grid configuration, and the
 * MXEvent-annotated handlers answer client requests for layout, data, display-mode changes and
 * date tooltips. getProjectData waits for the Gantt model and walks its resource tree through
 * processChildResoures. Each resource becomes one row, except COSTTYPE data groups, which are
 * skipped along with their subtrees. Leaf rows receive load and availability charts from
 * ResourceHoursViewModelHelper, while layout and tooltip building go to ResourceHoursViewUIHelper.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEvent;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEventParam;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.DynamicTooltip;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataRow;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGIBMJsonWriter;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGJsonWriter;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXResource;
import com.ibm.tivoli.maximo.skd.model.SKDUIInfo;
import com.ibm.tivoli.maximo.skd.util.Log;

import ilog.views.gantt.IlvResource;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.session.WebClientSession;

public class ResourceHoursView extends BaseResourceView {
    @Override
    protected UIOptions createUIOptions(String projectId) throws IOException, MXException {
        UIOptions opts = new UIOptions(getSchedulerProperties());
        opts.mode = UIOptions.UIMode.Resources;
        // The config id prefixes the project id with RHV_, so different projects produce different
        // config ids.
        opts.cfgId = CfgId("RHV_" + projectId);

        opts.syncEnabled = true;
        opts.syncId = "TOBESETLATER";
        opts.toolbarVisible = true;
        opts.resizeOptions = 1;
        opts.ganttCanHide = false;
        opts.searchVisible = true;

        opts.saveState = true;
        opts.saveExpanded = true;
        // Horizontal scroll is the only saved-state item switched off here; expansion, vertical
        // scroll, selection and filters are saved.
        opts.saveScrollLeft = false;
        opts.saveScrollTop = true;
        opts.saveSelected = true;
        opts.saveFilters = true;

        addQuickSearch(opts);
        // Toolbar
        opts.toolbar.addItem("Print");
        opts.toolbar.addItem("Columns");
        opts.toolbar.addItem("ExpandAll");
        opts.toolbar.addItem("CollapseAll");
        
        opts.ganttOptions.infoRowName = label("infoRow");
        opts.ganttOptions.filterName = label("Filter");
        opts.ganttOptions.toolbarName = label("toolbar");
        opts.ganttOptions.pagerName = label("pager");
        // The FILTERWORK toggle is added after the four standard toolbar items, then the resource
        // display controls.
        addFilterWorkorderForResource(opts);
        addResourceDisplay(opts);
        return opts;
    }

    @Override
    public Map<String, ?> getOptions() {
        Map options = super.getOptions();
        // The raw map from the superclass gets an extra flag telling the client to show resource
        // values in hours.
        options.put("_showResourceValuesInHours", true);
        return options;
    }

    @Override
    protected void addMessages(JSONObject msgs) {
        super.addMessages(msgs);
        msgs.put("loading_resources", label("loading_resources"));
    }

    private void addFilterWorkorderForResource(UIOptions opts) {
        // Builds a two-icon toggle button; onCheck and onUnCheck are client-side expressions run
        // on the grid when the switch changes, and value 0 starts it unchecked with the _off icon.
        UIOptions.ToolbarOptions.ToolBarItem ti = opts.toolbar.addItem("FILTERWORK");
        ti.type = "Button";
        ti.onCheck = "this._enableFilterWorkAction()";
        ti.onUnCheck = "this._disableFilterWorkAction()";
        ti.tooltip = label("tg_filter_wo_for_resoources");
        ti.icon = "miniapps/scheduler/ac28_labourFilter_off.png";
        ti.iconChecked = "miniapps/scheduler/ac28_labourFilter_on.png";
        ti.Height = 28;
        ti.width = 30;
        ti.Switch = 1;
        ti.value = 0;
    }

    @MXEvent(value = "async_load_project_ui", produces = "text/json")
    public JSONObject getLayoutUI(
            WebClientSession sess,
            @MXEventParam("appname") String appName,
            @MXEventParam("projectid") String projectId
    ) throws Exception {
        SKDUIInfo skdUIInfo = loadSKDUIInfo();
        // The project load is started here but not awaited; the helper receives the Future and
        // waits on it itself.
        Future<MXGanttModel> modelFuture = loadProject(null);
        return ResourceHoursViewUIHelper.getLayoutUI(
                sess,
                this,
                getUIOptions(),
                skdUIInfo,
                modelFuture
        );
    }

    @MXEvent(value = "async_change_resource_display_mode", produces = "text/json")
    public JSONObject changeResourceDisplayMode(WebClientSession sess, @MXEventParam("display") String display) throws Exception {
        // reply is the same object that is returned, so the Reload flag set on it goes out with
        // the response.
        ReplyBuilder reply = ReplyBuilder.OK_RELOAD_MODEL_INSTANCE_READONLY;

        // Stores the chosen display mode on the app bean and saves it; any failure is ignored and
        // the reload reply is still sent.
        try {
            app.getAppBean().setValue("RESOURCEDISPLAY", display);
            app.getAppBean().save();
        } catch (Throwable mxe) {
        }
        reply.IO().put("Reload", 1);
        return ReplyBuilder.OK_RELOAD_MODEL_INSTANCE_READONLY;
    }

    @MXEvent(value = "async_load_project_data", produces = "text/json")
    public JSONObject getProjectData(WebClientSession sess) throws Exception {
        Future<MXGanttModel> model = loadProject(null);
        DataBuilder builder = new DataBuilder();
        DataRow root = builder.addRow();
        // get() blocks until the project model has finished loading.
        MXGanttModel m = model.get();

        IlvResource res = m.getRootResource();
        // The top DataRow is hidden, so the model's root resource row, added under it, is the
        // first visible level.
        root.put("Visible", false);
        processChildResoures(root, (MXResource) res, m);

        return builder;
    }

    /**
     * Recurses depth first: a resource with children gets a row with its properties and then its
     * children's rows beneath it, and a childless resource gets a CRAFT row carrying load and
     * availability charts.
     */
    private void processChildResoures(DataRow parentNode, MXResource parentResource, MXGanttModel model) throws IOException, MXException {
        if ("COSTTYPE".equals(parentResource.getProperty("_DATAGROUPNAME")))
            return;
        
        int count = model.getChildCount(parentResource); 
        if (count > 0) {
            parentNode = parentNode.addRow();
            ResourceHoursViewModelHelper.applyResourceProperties(new TGIBMJsonWriter(parentNode), parentResource, getSerializationHelper(), true);
            
            // The ROOT row, and dummy group rows whose id equals their data group name, are marked
            // not selectable.
            if ("ROOT".equals(parentResource.getID())) {
                GanttUtil.write(parentNode, "CanSelect", 0, this.getSerializationHelper());
            }
            if (Boolean.TRUE.equals(parentResource.getProperty("_DUMMY"))) {
                if (parentResource.getID().equals(parentResource.getProperty("_DATAGROUPNAME"))) {
                    GanttUtil.write(parentNode, "CanSelect", 0, this.getSerializationHelper());
                }
            }
            for (int i = 0; i < count; i++) {
                processChildResoures(parentNode, (MXResource) model.getChildResource(parentResource, i), model);
            }
        } else {
            parentNode = parentNode.addRow();
            parentNode.put("Def", "CRAFT");
            // Before each leaf's charts are computed, the model is refreshed from the app bean:
            // the display mode is translated from its external to its internal value, and
            // alternate availability, start weekday and past-load settings are copied.
            model.setResourceDisplay(MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("RESOURCEDISPLAY", app.getAppBean().getString("RESOURCEDISPLAY")));
            model.setAlternateAvail(app.getAppBean().getBoolean("ALTERNATEAVAIL"));
            model.setWeekday(app.getAppBean().getString("STARTWEEKDAY"));
            model.setAllowPastLoad(app.getAppBean().getBoolean("allowpastload"));
                                    
            TGJsonWriter writer = new TGIBMJsonWriter(parentNode);
            ResourceHoursViewModelHelper.applyResourceProperties(writer, parentResource, getSerializationHelper(), true);
            ResourceHoursViewModelHelper.applyLoadAndAvail(writer, parentResource, model, clientSession.getUserInfo(), getSerializationHelper(), getUIOptions());
        }
    }


    @Override
    @MXEvent("async_get_tooltip_for_date")
    public DynamicTooltip getTooltipForDate(WebClientSession sess, @MXEventParam("projectid") String projectid,
            @MXEventParam("col") String col,
            @MXEventParam("id") String id,
            @MXEventParam("date") long date)
            throws MXException, RemoteException, InterruptedException, ExecutionException {
        try {
            // Converts the client's long date to a Maximo Date before looking up the row; an
            // IOException is logged and yields null, while other exceptions propagate.
            Date d = TreeGridUtil.toMaximoDate(date);
            Log.debug("Fetching Resource Hours ToolTip for Maximo Date: {}, Long Date: {} , for Row: {}", new Object[]{d, date, id});
            Future<MXGanttModel> model = loadProject(null);
            return ResourceHoursViewUIHelper.getTooltipForDate(this, model.get(), id, d);
        } catch (IOException e) {
            Log.error("Failed to create Tooltip", e);
            return null;
        }
    }

}
