package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.max.service.DataSpec;
import com.ibm.tivoli.maximo.skd.max.service.IResourceManager;
import com.ibm.tivoli.maximo.skd.max.service.Page;
import com.ibm.tivoli.maximo.skd.max.service.PagingManager;
import com.ibm.tivoli.maximo.skd.model.IMXReservation;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.util.GanttModelUtil;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXConstraint;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.TableConfig;
import com.ibm.tivoli.maximo.util.DateRange;
import com.ibm.tivoli.maximo.util.Range;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A large schedule: a scheduler project whose activities are read a page at a time from the
 * scheduler tables (through its paging manager) instead of being held in the model. It keeps
 * the activities and constraints the user changed until they are saved.
 */
public class Schedule extends MXGanttModel implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient like the managers, so a serialized copy keeps the table config, range and kept
     * changes but no project or managers.
     */
    private final transient MboRemote projectMbo;
    private final TableConfig tableConfig = new TableConfig();
    private transient PagingManager pagingManager;
    private transient IResourceManager resourceManager;
    private boolean complianceEnabled;
    private Range<Date> currentVisibleRange;
    /**
     * A linked map, so the saved order is the order in which activities were first changed.
     */
    private final Map<String, Activity> changedActivities = new LinkedHashMap<String, Activity>();
    private final List<Constraint> changedConstraints = new ArrayList<Constraint>();

    public Schedule(MboRemote projectMbo) {
        this.projectMbo = projectMbo;
    }

    public MboRemote getProjectMbo() {
        return projectMbo;
    }

    public TableConfig getTableConfig() {
        return tableConfig;
    }

    public PagingManager getPagingManager() {
        return pagingManager;
    }

    public void setPagingManager(PagingManager pagingManager) {
        this.pagingManager = pagingManager;
    }

    public IResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(IResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** The resource's reservations as the resource manager reads them, else as the model holds them. */
    public Iterator<IMXReservation> reservationIteratorForResource(IMXResource resource) {
        if (resourceManager == null) {
            return super.reservationIteratorForResource(resource);
        }
        try {
            return resourceManager.getReservations(this, resource).iterator();
        } catch (RemoteException | MXException e) {
            // The overridden signature declares no checked exceptions, so the server errors go out
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The resource with the id: the resource manager's, else the model's. */
    @Override
    public IMXResource getResourceForId(String id) {
        // A null from the resource manager falls back to the model, so both sources are searched.
        IMXResource r = resourceManager == null ? null : resourceManager.getResourceForId(id);
        return r != null ? r : super.getResourceForId(id);
    }

    /** A copy of the schedule that shares its activities, pages and resources (an export reads it while the view goes on). */
    @Override
    public Schedule clone() throws CloneNotSupportedException {
        return (Schedule) super.clone();
    }

    /** The activity's parent (its _PARENTID), read through the pages; null for a top activity. */
    @Override
    public IMXActivity getParentForActivity(IMXActivity activity) {
        String parentId = activity.getString("_PARENTID");
        // Null also when no paging manager is set yet, the same as for a top activity.
        return parentId == null || pagingManager == null ? null : pagingManager.getItemById(GanttModelUtil.getID(parentId));
    }

    public boolean isComplianceEnabled() {
        return complianceEnabled;
    }

    public void setComplianceEnabled(boolean complianceEnabled) {
        this.complianceEnabled = complianceEnabled;
    }

    /** The dates the resource views show. */
    public Range<Date> getCurrentVisibleRange() {
        return currentVisibleRange;
    }

    public void setCurrentVisibleRange(Range<Date> currentVisibleRange) {
        this.currentVisibleRange = currentVisibleRange;
    }

    /** The number of children of the activity in the schedule (its Count). */
    public int getChildNodeCount(Activity activity) {
        return activity.getInt("Count");
    }

    /**
     * Keeps the activity's changes to be saved; a later change of the same activity is merged
     * into the kept one.
     */
    public synchronized void mergeChangedActivity(Activity activity) {
        Activity kept = changedActivities.get(activity.getID());
        // The same object is only put again. A different object's values are copied over the kept
        // one's, and keys found only in the kept one stay.
        if (kept == null || kept == activity) {
            changedActivities.put(activity.getID(), activity);
        } else {
            kept.putAll(activity);
        }
    }

    /** Keeps the constraint's change (its OPERATION) to be saved. */
    public synchronized void mergeChangedConstraint(Constraint constraint) {
        // Kept once by equals; the order of first change is the save order.
        if (!changedConstraints.contains(constraint)) {
            changedConstraints.add(constraint);
        }
    }

    /** Saves the kept activity changes (SKDACTIVITY) and forgets them. */
    public synchronized void saveChangedActivities() throws RemoteException, MXException {
        if (!changedActivities.isEmpty()) {
            // The data manager gets a copy. The kept changes are cleared only after processChanges
            // returns, so if it throws they stay to be saved again.
            pagingManager.getDataManager().processChanges(projectMbo, new ArrayList<Activity>(changedActivities.values()));
            changedActivities.clear();
        }
    }

    /** Saves the kept constraint changes (SKDCONSTRAINT) and forgets them. */
    public synchronized void saveChangedConstraints() throws RemoteException, MXException {
        if (!changedConstraints.isEmpty()) {
            // As with activities, a failed save keeps the changes.
            pagingManager.getConstraintDataManager().processChanges(projectMbo, new ArrayList<Constraint>(changedConstraints));
            changedConstraints.clear();
        }
    }

    /**
     * Takes the sort and filters of a TreeGrid request (its Cfg Sort, e.g. "-endTime,name", and
     * its Filters row: each column's value with the column's Filter operation code 1 equal, 2 not
     * equal, 3 less, 4 less or equal, 5 greater, 6 greater or equal, 7 begins with, 8 does not
     * begin with, 9 ends with, 10 does not end with, 11 contains, 12 does not contain; an equal
     * with no value asks for none). When they differ from the current ones the pages are read
     * again.
     */
    public void applyConfigurationChange(JSONObject request) {
        // Needs the paging manager to be set.
        DataSpec spec = pagingManager.getDataSpec();
        List<Sort> sorts = new ArrayList<Sort>();
        JSONObject cfg = (JSONObject) request.get("Cfg");
        // With no Cfg or no Sort there are no sorts, which differs from a current sort, so such a
        // request clears it.
        String sort = cfg == null ? null : (String) cfg.get("Sort");
        if (sort != null) {
            // E.g. "-endTime,name" gives endTime DESCENDING, then name ASCENDING. Empty pieces, as
            // in "a,,b", are skipped.
            for (String s : sort.split(",")) {
                s = s.trim();
                if (s.length() > 0) {
                    sorts.add(s.startsWith("-") ? new Sort(s.substring(1), SortOrder.DESCENDING) : new Sort(s, SortOrder.ASCENDING));
                }
            }
        }
        List<Filter> filters = new ArrayList<Filter>();
        JSONArray rows = (JSONArray) request.get("Filters");
        if (rows != null) {
            for (Object o : rows) {
                JSONObject row = (JSONObject) o;
                for (Object k : row.keySet()) {
                    String key = (String) k;
                    // Only numeric "<column>Filter" keys are operation codes; e.g. nameFilter 11
                    // with name "pump" means name contains "pump".
                    if (!key.endsWith("Filter") || !(row.get(key) instanceof Number)) {
                        continue;
                    }
                    String column = key.substring(0, key.length() - "Filter".length());
                    int code = ((Number) row.get(key)).intValue();
                    Object v = row.get(column);
                    // A missing column value counts as an empty one.
                    String value = v == null ? "" : String.valueOf(v);
                    // Codes outside 1 to 12 are dropped without error.
                    if (code >= 1 && code <= 12) {
                        // Code n is Filter.Operation.values()[n - 1], so the enum's first twelve
                        // constants must stay in code order. Code 1 with no value becomes IsNull.
                        Filter.Operation op = code == 1 && value.length() == 0 ? Filter.Operation.IsNull : Filter.Operation.values()[code - 1];
                        filters.add(new Filter(column, op, value));
                    }
                }
            }
        }
        // Filters are compared by their text and in order, so the same filters in another order
        // count as a change.
        if (!sameSorts(sorts, spec.getSorts()) || !filters.toString().equals(spec.getFilters().toString())) {
            // Keeps the object name, columns and page size; only the filters and sorts are
            // replaced.
            pagingManager.setDataSpec(new DataSpec(spec.getObjectName(), spec.getColumns(), filters, sorts, spec.getPageSize()));
        }
    }

    private static boolean sameSorts(List<Sort> a, List<Sort> b) {
        // Order matters: "a,b" and "b,a" are different sorts.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).getColumn().equals(b.get(i).getColumn()) || a.get(i).getOrder() != b.get(i).getOrder()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the activity tree of the classic model, which the classic work view reads: the
     * project's activities as the paging manager reads them, a page of top level ones at a time,
     * each with its children under it, below a root for the project, and the constraints between
     * them. Done once.
     */
    public synchronized void fillActivityTree() {
        // A set root marks the tree as filled. With no paging manager nothing is done, and a later
        // call can still fill it.
        if (getRootActivity() != null || pagingManager == null) {
            return;
        }
        DateRange range = getProjectStartEnd();
        // The root has null dates when the project has no start and end.
        MXActivity root = new MXActivity(getProjectId(), getProjectName(), range == null ? null : range.getStart(), range == null ? null : range.getEnd());
        setRootActivity(root);
        Map<String, MXActivity> added = new LinkedHashMap<String, MXActivity>();
        int pages = pagingManager.getPageCount();
        // Pages are numbered from 1 through getPageCount.
        for (int n = 1; n <= pages; n++) {
            Page page = pagingManager.getPage(n);
            if (page != null) {
                addToTree(page.getItems(), root, added);
            }
        }
        // Links are made only after every activity is in the tree, so both ends can be found. A
        // constraint to an activity outside the tree is dropped.
        for (MXActivity from : added.values()) {
            Activity row = pagingManager.getItemById(from.getID());
            // An id the paging manager no longer finds gives no links.
            for (Constraint c : row == null ? new ArrayList<Constraint>() : row.getFromConstraints()) {
                MXActivity to = added.get(c.getToActivity().getID());
                if (to != null) {
                    MXConstraint link = new MXConstraint(from, to, c.getType());
                    // its lag and the keys of its SKDCONSTRAINT record (_OBJECTNAME, _OBJECTID,
                    // _SAVEDCONSTRAINTTYPE, ...), by which the service bean saves its change
                    for (Object key : c.keySet()) {
                        link.setProperty(String.valueOf(key), c.get(key));
                    }
                    addConstraint(link);
                }
            }
        }
    }

    private void addToTree(JSONArray items, MXActivity parent, Map<String, MXActivity> added) {
        if (items == null) {
            return;
        }
        for (Object item : items) {
            if (!(item instanceof Activity)) {
                continue;
            }
            Activity row = (Activity) item;
            // Each activity is placed once, under the first parent it is met under. This also
            // stops a cycle from recursing forever.
            if (added.containsKey(row.getID())) {
                continue;
            }
            MXActivity activity = new MXActivity(row.getID(), row.getName(), row.getStartTime(), row.getEndTime());
            added.put(row.getID(), activity);
            for (Object key : row.keySet()) {
                Object value = row.get(key);
                // the id, name and dates are the activity's own, given above
                if ("id".equals(key) || "name".equals(key) || "startTime".equals(key) || "endTime".equals(key)) {
                    continue;
                }
                // Only scalar values are copied; nested JSON objects and arrays stay out of the
                // classic activity.
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    activity.setProperty(String.valueOf(key), value);
                }
            }
            // The activity is added to its parent before its children are added under it. The
            // recursion goes as deep as the tree.
            addActivity(activity, parent);
            addToTree(pagingManager.getChildren(row, false), activity, added);
        }
    }
}
