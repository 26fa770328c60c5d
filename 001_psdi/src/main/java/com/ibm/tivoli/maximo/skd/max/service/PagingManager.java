package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves a large schedule's activities to the views a page at a time: the top level activities
 * by page (numbered from 1), the children of an activity, and any activity by id, reading them
 * through the data manager and keeping what was read. The constraints of the activities read
 * are read with them. A failed read is logged and answers null.
 */
public class PagingManager {

    private final Schedule schedule;
    private final IMaxDataManager<Activity> dataManager;
    private final ConstraintMaxDataManager constraintDataManager;
    /**
     * Replaced only through setDataSpec, which also drops everything read with the old spec.
     */
    private DataSpec dataSpec;
    private final Map<Integer, Page> pages = new HashMap<Integer, Page>();
    /**
     * A concurrent map because getItemById and addToCache run without the lock, while pages is
     * only touched in synchronized methods.
     */
    private final Map<String, Activity> cache = new ConcurrentHashMap<String, Activity>();
    private int currentPage = 1;

    public PagingManager(Schedule schedule, IMaxDataManager<Activity> dataManager, ConstraintMaxDataManager constraintDataManager, DataSpec dataSpec) {
        this.schedule = schedule;
        this.dataManager = dataManager;
        this.constraintDataManager = constraintDataManager;
        this.dataSpec = dataSpec;
    }

    public IMaxDataManager<Activity> getDataManager() {
        return dataManager;
    }

    public ConstraintMaxDataManager getConstraintDataManager() {
        return constraintDataManager;
    }

    public DataSpec getDataSpec() {
        return dataSpec;
    }

    /** Takes the new columns, filters or sorts; the pages are read again. */
    public synchronized void setDataSpec(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        invalidate();
    }

    /** The number of the page last read. */
    public int getCurrentPage() {
        return currentPage;
    }

    /** The number of pages of top level activities, -1 when it cannot be read. */
    public int getPageCount() {
        // A failure is logged and reported as -1, never thrown.
        try {
            return dataManager.getPageCount(schedule, dataSpec, true);
        } catch (Exception e) {
            Log.error("Failed to count the pages of project " + schedule.getProjectId(), e);
            return -1;
        }
    }

    /**
     * The number of pages of activities that differ from the other project's, -1 when there
     * are none to count.
     */
    public int getComparePageCount(Schedule leftSchedule, long otherProjectID) {
        try {
            int rows = dataManager.getCompareRowCount(leftSchedule, otherProjectID, dataSpec);
            // Rounds up: 45 rows at page size 20 give (45 + 19) / 20 = 3 pages, and 0 rows give 0.
            // A negative count passes through unchanged, and a page size of 0 throws inside the
            // try, so the answer is -1.
            return rows < 0 ? rows : (rows + dataSpec.getPageSize() - 1) / dataSpec.getPageSize();
        } catch (Exception e) {
            Log.error("Failed to count the differing pages of project " + leftSchedule.getProjectId(), e);
            return -1;
        }
    }

    /** The page (from 1) of top level activities. */
    public synchronized Page getPage(int pageNumber) {
        Page page = pages.get(pageNumber);
        if (page == null) {
            try {
                // Widened to long before multiplying so a large page number cannot overflow int;
                // page 3 at size 50 starts at record 100.
                JSONArray items = dataManager.loadDataObjects(schedule, dataSpec, Long.valueOf((long) (pageNumber - 1) * dataSpec.getPageSize()), true);
                page = new Page(pageNumber, cacheAll(items));
                // Only a page that loaded is stored, so after a failure the next call reads it
                // again.
                pages.put(pageNumber, page);
            } catch (Exception e) {
                Log.error("Failed to load page " + pageNumber + " of project " + schedule.getProjectId(), e);
                return null;
            }
        }
        // Set only when the page was found or loaded.
        currentPage = pageNumber;
        return page;
    }

    /** The activities of the given ids as one page. */
    public Page getPage(List<String> activityIDs) {
        try {
            // Not stored in pages; the activities still go into the id cache and get their
            // constraints.
            return new Page(0, cacheAll(dataManager.loadDataObjects(schedule, dataSpec, activityIDs)));
        } catch (Exception e) {
            Log.error("Failed to load the activities " + activityIDs, e);
            return null;
        }
    }

    /**
     * The direct children of the activity, with their constraints when loadConstraints is set.
     */
    public JSONArray getChildren(Activity parent, boolean loadConstraints) {
        // Keyed by the parent's _idx value with no level, so only the direct children come back.
        return children(parent, parent.getString("_idx"), null, loadConstraints);
    }

    /**
     * The descendants of the activity's work order down to the given depth, with their
     * constraints when loadConstraints is set.
     */
    public JSONArray getChildren(Activity parent, boolean loadConstraints, int level) {
        // Keyed by the parent's WONUM value instead, with the depth passed on.
        return children(parent, parent.getString("WONUM"), Integer.valueOf(level), loadConstraints);
    }

    private JSONArray children(Activity parent, String key, Integer level, boolean loadConstraints) {
        try {
            // Always from offset 0, and the children are not put in the id cache.
            JSONArray children = dataManager.fetchChildren(schedule, dataSpec, key, Long.valueOf(0), level);
            if (loadConstraints) {
                // Constraints load only on request here, while a page always loads them.
                constraintDataManager.loadConstraints(schedule, toList(children));
            }
            return children;
        } catch (Exception e) {
            Log.error("Failed to load the children of " + parent.getID(), e);
            return null;
        }
    }

    /**
     * The activity of the id, read when it was not read before.
     */
    public Activity getItemById(String id) {
        if (id == null) {
            return null;
        }
        Activity activity = cache.get(id);
        if (activity == null) {
            try {
                // A failure leaves activity null and nothing is cached, so the next call tries
                // again.
                activity = dataManager.findById(schedule, id, dataSpec);
            } catch (Exception e) {
                Log.error("Failed to load activity " + id, e);
            }
            if (activity != null) {
                addToCache(activity);
            }
        }
        return activity;
    }

    public void addToCache(Activity activity) {
        // Keyed by getID; a later activity of the same id replaces the earlier one.
        cache.put(activity.getID(), activity);
    }

    /** Forgets what was read, after the activities changed in the database. */
    public void clearCachedData() {
        invalidate();
    }

    /** Forgets the pages and the activities read, so that they are read again. */
    public synchronized void invalidate() {
        // Both maps go together: cached activities were read with the old columns and filters.
        pages.clear();
        cache.clear();
    }

    private JSONArray cacheAll(JSONArray items) throws Exception {
        for (Object o : items) {
            // Each item must be an Activity; any other item throws, and the caller logs it and
            // answers null.
            addToCache((Activity) o);
        }
        // The activities are cached before their constraints are read, so if this throws they stay
        // cached while the page is not stored.
        constraintDataManager.loadConstraints(schedule, toList(items));
        return items;
    }

    private static List<Activity> toList(JSONArray items) {
        List<Activity> list = new ArrayList<Activity>();
        for (Object o : items) {
            list.add((Activity) o);
        }
        return list;
    }
}
