/*
 * Adapts the critical path computation of the abstract base to an MXGanttModel. Tree walks
 * (ancestors, preorder, children) and constraint lookups are answered from the model. Each answer
 * is copied into a new list, and an iterator over that list is returned. Each activity the base
 * reports as modified is recorded once, in first-report order, in a list the caller reads after
 * the computation. Parent intervals are never recalculated by this method, because
 * recalculateParentActivity answers false.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.constraint;

import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXConstraint;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvConstraint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import psdi.security.UserInfo;

/**
 * The critical path method over the activity tree and constraints of an MXGanttModel. The
 * activities whose dates it changes are kept for the caller (getModifiedActivities).
 */
public class GanttModelCriticalPathMethod extends AbstractCriticalPathMethod {

    /**
     * Filled by handleModifiedActivity. Nothing in this class clears it, so a second computation
     * on the same instance adds to the first one's entries; getModifiedActivities hands out this
     * list itself, not a copy.
     */
    private final List<IMXActivity> modifiedActivities = new ArrayList<IMXActivity>();

    public GanttModelCriticalPathMethod(MXGanttModel model, UserInfo userInfo) {
        super(model, userInfo);
    }

    MXGanttModel getModel() {
        // The constructor passes an MXGanttModel to the base, so this cast of the base's model
        // field holds.
        return (MXGanttModel) model;
    }

    public List<IMXActivity> getModifiedActivities() {
        return modifiedActivities;
    }

    protected IMXActivity getRootActivity() {
        return (IMXActivity) getModel().getRootActivity();
    }

    protected Iterator<IMXActivity> activityAncestorsIterator(IMXActivity activity) {
        List<IMXActivity> ancestors = new ArrayList<IMXActivity>();
        // Walks up from the activity's parent until the model answers null. The list therefore
        // runs from the nearest parent to the root, and the activity itself is not in it.
        for (IlvActivity a = getModel().getParentActivity((IlvActivity) activity); a != null; a = getModel().getParentActivity(a)) {
            ancestors.add((IMXActivity) a);
        }
        return ancestors.iterator();
    }

    protected Iterator<IMXActivity> activityPreorderIterator() {
        IMXActivity root = getRootActivity();
        // A model without a root yields an empty iterator rather than null.
        return root == null ? new ArrayList<IMXActivity>().iterator() : activityPreorderIterator(root);
    }

    protected Iterator<IMXActivity> activityPreorderIterator(IMXActivity activity) {
        List<IMXActivity> list = new ArrayList<IMXActivity>();
        // Collects the whole subtree, with the activity itself first.
        addPreorder((IlvActivity) activity, list);
        return list.iterator();
    }

    /**
     * Depth-first, with each node before its children and the children in index order. For a root
     * R with children A (which has child A1) and B, the order is R, A, A1, B. The recursion goes
     * as deep as the tree.
     */
    private void addPreorder(IlvActivity activity, List<IMXActivity> list) {
        list.add((IMXActivity) activity);
        for (int i = 0; i < getModel().getChildActivityCount(activity); i++) {
            addPreorder(getModel().getChildActivity(activity, i), list);
        }
    }

    protected Iterator<IMXActivity> childActivityIterator(IMXActivity activity) {
        List<IMXActivity> list = new ArrayList<IMXActivity>();
        for (int i = 0; i < getChildActivityCount(activity); i++) {
            list.add((IMXActivity) getModel().getChildActivity((IlvActivity) activity, i));
        }
        return list.iterator();
    }

    protected Iterator<IMXConstraint> constraintIteratorFromActivity(IMXActivity activity) {
        return constraints(getModel().constraintIteratorFromActivity((IlvActivity) activity));
    }

    protected Iterator<IMXConstraint> constraintIteratorToActivity(IMXActivity activity) {
        return constraints(getModel().constraintIteratorToActivity((IlvActivity) activity));
    }

    /**
     * Drains the model's iterator into a list, casting each constraint to IMXConstraint.
     */
    private Iterator<IMXConstraint> constraints(Iterator<IlvConstraint> it) {
        List<IMXConstraint> list = new ArrayList<IMXConstraint>();
        while (it.hasNext()) {
            list.add((IMXConstraint) it.next());
        }
        return list.iterator();
    }

    protected int getChildActivityCount(IMXActivity activity) {
        return getModel().getChildActivityCount((IlvActivity) activity);
    }

    protected void handleModifiedActivity(IMXActivity activity) {
        // contains compares with equals in a linear scan, so an activity reported several times is
        // kept once, at its first position.
        if (!modifiedActivities.contains(activity)) {
            modifiedActivities.add(activity);
        }
    }

    protected IMXActivity getActivityByID(String activityId) {
        // A linear search over the preorder list, rebuilt on every call. The first match in
        // preorder wins, and the result is null when no ID matches or the model has no root.
        Iterator<IMXActivity> it = activityPreorderIterator();
        while (it.hasNext()) {
            IMXActivity a = it.next();
            if (a.getID().equals(activityId)) {
                return a;
            }
        }
        return null;
    }

    /** The model's activities derive their interval from their children themselves. */
    protected boolean recalculateParentActivity(IMXActivity activity) {
        return false;
    }
}
