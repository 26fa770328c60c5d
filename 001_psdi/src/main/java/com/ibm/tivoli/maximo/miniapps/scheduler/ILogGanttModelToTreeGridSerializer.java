/*
 * Builds the TreeGrid data for a scheduler Gantt model and writes it as the HTTP response. The
 * request entry point waits for the model, then serializes the JSON that serialize(model) builds.
 * That method creates one main body row and walks the activity tree depth first through
 * addChildren: each MXActivity child becomes an Items row of its parent and is filled by
 * writeActivity. The helper formats values and supplies the user for the constraint columns.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataRow;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;

import ilog.views.gantt.IlvActivity;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the activity tree of a scheduler model as the TreeGrid's data: one row an activity (its
 * row id, name, dates, successors and properties), its children as the row's Items.
 */
public class ILogGanttModelToTreeGridSerializer {

    private final BaseTreeGridMiniAppBean bean;
    private final TreeGridUtil.ITGSerializationHelper helper;

    public ILogGanttModelToTreeGridSerializer(BaseTreeGridMiniAppBean bean, TreeGridUtil.ITGSerializationHelper helper) {
        this.bean = bean;
        this.helper = helper;
    }

    /** Writes the model's rows as the answer of the request. */
    public void serialize(Future<MXGanttModel> modelFuture, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // get() blocks until the model is ready; a failed load surfaces as the ExecutionException
        // thrown from here.
        response.getWriter().print(serialize(modelFuture.get()).serialize());
    }

    /** The model's data: the rows of the root activity's children, under one main row. */
    public JSONObject serialize(MXGanttModel model) throws IOException {
        DataBuilder data = new DataBuilder();
        DataRow main = new DataRow();
        data.Body().add(main);
        IlvActivity root = model.getRootActivity();
        // A model without a root yields only the empty main row.
        if (root != null) {
            addChildren(main, model, root);
        }
        return data;
    }

    private void addChildren(DataRow row, MXGanttModel model, IlvActivity parent) throws IOException {
        for (Iterator<IlvActivity> it = model.childActivityIterator(parent); it.hasNext();) {
            IlvActivity child = it.next();
            // Recursion happens only inside this branch, so a child that is not an MXActivity is
            // skipped together with its whole subtree.
            if (child instanceof MXActivity) {
                DataRow childRow = new DataRow();
                // The row is attached before it is filled, so rows keep the iterator's order.
                row.Items().add(childRow);
                writeActivity(childRow, model, (MXActivity) child);
                addChildren(childRow, model, child);
            }
        }
    }

    private void writeActivity(DataRow row, MXGanttModel model, MXActivity activity) throws IOException {
        for (String name : activity.getPropertyNames()) {
            if (!GanttUtil.isIDField(name)) {
                GanttUtil.write(row, name, activity.getProperty(name), helper);
            }
        }
        // The id and name are put after the generic properties, so they replace any property of
        // the same name.
        row.put("id", GanttUtil.getTreeGridID(activity.getID()));
        row.put("name", activity.getName());
        GanttUtil.write(row, "startTime", activity.getStartTime(), helper);
        GanttUtil.write(row, "endTime", activity.getEndTime(), helper);
        GanttUtil.writeJsonActivityContraints(row, model, activity, helper.getUserInfo());
        if (GanttUtil.isInterruptable(model, activity)) {
            String nwParts = GanttUtil.getTGNWParts(model, activity, helper);
            // A null result becomes "", so every interruptible activity still carries the _NWPARTS
            // column.
            row.put("_NWPARTS", nwParts == null ? "" : nwParts);
        }
    }
}
