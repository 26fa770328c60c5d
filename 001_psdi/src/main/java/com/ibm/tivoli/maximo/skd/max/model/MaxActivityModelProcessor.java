/*
 * The tree is built lazily: each query that needs it first calls load, which reads every page once
 * and fills three shared maps (the id index in preorder, each activity's children and each
 * activity's parent) under a synthetic root. The iterators return copies of these lists, so a walk
 * in progress is not affected by later changes to the maps. Moved activities come back through
 * handleModifiedActivity, which records each one once and merges it into the schedule's kept
 * changes. updateSummaries then walks the index backwards, so every summary is recalculated after
 * all of its descendants.
 */
package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.miniapps.scheduler.constraint.AbstractCriticalPathMethod;
import com.ibm.tivoli.maximo.skd.max.service.Page;
import com.ibm.tivoli.maximo.skd.max.service.PagingManager;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXConstraint;

import java.util.ArrayList;
import java.util.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Walks a large schedule's activities as one tree (every page's activities under a root, each
 * with its children and constraints, read through the paging manager once) and runs the
 * critical path method over them. The activities the method moves are kept in the schedule's
 * changes to be saved.
 */
public class MaxActivityModelProcessor extends AbstractCriticalPathMethod {

    private final Schedule schedule;
    private Activity root;
    /**
     * Keyed by activity id, in the order add reaches the activities, which is preorder: each
     * activity before its children, with top activities page by page.
     */
    private final Map<String, Activity> activities = new LinkedHashMap<String, Activity>();
    /**
     * Each loaded activity, and the root, maps to its own list, which is empty for a leaf; an
     * activity with no entry here was not loaded.
     */
    private final Map<Activity, List<IMXActivity>> children = new HashMap<Activity, List<IMXActivity>>();
    /**
     * Top activities map to root, and root itself has no entry, which is what ends the ancestor
     * walk.
     */
    private final Map<Activity, Activity> parents = new HashMap<Activity, Activity>();
    /**
     * Each moved activity appears once, in the order it was first moved; getModifiedActivities and
     * updateSummaries both return this list.
     */
    private final List<IMXActivity> modifiedActivities = new ArrayList<IMXActivity>();

    public MaxActivityModelProcessor(Schedule schedule) {
        super(schedule, schedule.getCurrentUserInfo());
        this.schedule = schedule;
    }

    private synchronized void load() {
        // A null root means the tree is not yet read; once root is set, later calls return at
        // once, so the pages are read only once per processor.
        if (root != null) {
            return;
        }
        root = new Activity("ROOT");
        children.put(root, new ArrayList<IMXActivity>());
        PagingManager pager = schedule.getPagingManager();
        int pages = pager.getPageCount();
        // Pages are numbered from 1 up to the page count, inclusive.
        for (int n = 1; n <= pages; n++) {
            Page page = pager.getPage(n);
            for (Object o : page.getItems()) {
                add((Activity) o, root);
            }
        }
    }

    private void add(Activity activity, Activity parent) {
        activities.put(activity.getID(), activity);
        parents.put(activity, parent);
        children.get(parent).add(activity);
        // The activity's own list must be in place before recursing, because each child's add
        // appends to children.get(parent) and would otherwise find no list.
        List<IMXActivity> own = new ArrayList<IMXActivity>();
        children.put(activity, own);
        // Only an activity whose Count is positive asks the paging manager for its children; with
        // a Count of 0 it stays a leaf.
        if (activity.getInt("Count") > 0) {
            JSONArray kids = schedule.getPagingManager().getChildren(activity, true);
            if (kids != null) {
                for (Object o : kids) {
                    add((Activity) o, activity);
                }
            }
        }
    }

    /** The activities the method moved. */
    public List<IMXActivity> getModifiedActivities() {
        return modifiedActivities;
    }

    protected IMXActivity getRootActivity() {
        load();
        return root;
    }

    protected Iterator<IMXActivity> activityAncestorsIterator(IMXActivity activity) {
        load();
        List<IMXActivity> ancestors = new ArrayList<IMXActivity>();
        // Follows parent links up from the activity, nearest first, and stops before root; a top
        // activity, the root or an activity that was never loaded yields an empty iterator.
        for (Activity a = parents.get(activity); a != null && a != root; a = parents.get(a)) {
            ancestors.add(a);
        }
        return ancestors.iterator();
    }

    /** Every activity of the schedule, each before its children. */
    public Iterator<IMXActivity> activityPreorderIterator() {
        load();
        return new ArrayList<IMXActivity>(activities.values()).iterator();
    }

    /** The activity and its descendants, each before its children. */
    public Iterator<IMXActivity> activityPreorderIterator(IMXActivity activity) {
        load();
        List<IMXActivity> list = new ArrayList<IMXActivity>();
        addPreorder(activity, list);
        return list.iterator();
    }

    /**
     * Recursive depth-first walk over the children map; an activity with no entry adds only
     * itself.
     */
    private void addPreorder(IMXActivity activity, List<IMXActivity> list) {
        list.add(activity);
        List<IMXActivity> kids = children.get(activity);
        if (kids != null) {
            for (IMXActivity child : kids) {
                addPreorder(child, list);
            }
        }
    }

    public Iterator<IMXActivity> childActivityIterator(IMXActivity activity) {
        load();
        List<IMXActivity> kids = children.get(activity);
        return kids == null ? new ArrayList<IMXActivity>().iterator() : new ArrayList<IMXActivity>(kids).iterator();
    }

    protected Iterator<IMXConstraint> constraintIteratorFromActivity(IMXActivity activity) {
        // Constraints are read from the activity itself rather than the loaded maps, so no load is
        // needed here, but the activity must be an Activity.
        return new ArrayList<IMXConstraint>(((Activity) activity).getFromConstraints()).iterator();
    }

    protected Iterator<IMXConstraint> constraintIteratorToActivity(IMXActivity activity) {
        return new ArrayList<IMXConstraint>(((Activity) activity).getToConstraints()).iterator();
    }

    protected int getChildActivityCount(IMXActivity activity) {
        load();
        List<IMXActivity> kids = children.get(activity);
        return kids == null ? 0 : kids.size();
    }

    protected void handleModifiedActivity(IMXActivity activity) {
        // Root is synthetic and not a schedule row, so it is never recorded or merged.
        if (activity == root) {
            return;
        }
        // Keeps the list free of repeats when the same activity moves more than once; the flag and
        // the merge below still run each time.
        if (!modifiedActivities.contains(activity)) {
            modifiedActivities.add(activity);
        }
        activity.setModified(true);
        schedule.mergeChangedActivity((Activity) activity);
    }

    protected IMXActivity getActivityByID(String activityId) {
        load();
        return activities.get(activityId);
    }

    /**
     * Brings every summary activity to the dates of its children, the deepest first, so that a
     * summary above summaries takes their new dates; the summaries that moved.
     */
    public List<IMXActivity> updateSummaries() {
        load();
        List<IMXActivity> order = new ArrayList<IMXActivity>(activities.values());
        // Reversing the preorder puts every activity after all its descendants. For A with child
        // B, which has child C, the walk is C, B, A, so B already has its new dates when A is
        // recalculated.
        Collections.reverse(order);
        for (IMXActivity activity : order) {
            recalculateParentActivity(activity);
        }
        // Returns the whole list of moved activities, including any the critical path method moved
        // earlier, not only the summaries.
        return modifiedActivities;
    }

    /**
     * A summary activity takes the earliest start and the latest end of its children; true
     * when its interval changed.
     */
    protected boolean recalculateParentActivity(IMXActivity activity) {
        List<IMXActivity> kids = children.get(activity);
        // Leaves and the root keep their dates.
        if (kids == null || kids.isEmpty() || activity == root) {
            return false;
        }
        Date start = null;
        Date end = null;
        // Example: children at 08:00–10:00 and 09:00–12:00 give the summary 08:00–12:00.
        for (IMXActivity child : kids) {
            if (start == null || child.getStartTime().before(start)) {
                start = child.getStartTime();
            }
            if (end == null || child.getEndTime().after(end)) {
                end = child.getEndTime();
            }
        }
        // Only a changed interval counts as a move, so an unchanged summary is never merged into
        // the schedule's changes.
        if (start.equals(activity.getStartTime()) && end.equals(activity.getEndTime())) {
            return false;
        }
        activity.setTimeInterval(start, end);
        handleModifiedActivity(activity);
        return true;
    }
}
