package com.ibm.tivoli.maximo.skd.gworkassign.model;

/**
 * An activity of a graphical work assignment schedule: a work order, or an assignment of its
 * labor, crew or craft (ISASSIGNMENT), with the ids of its work order and assignments.
 */
public class Activity extends com.ibm.tivoli.maximo.skd.max.model.Activity {

    private static final long serialVersionUID = 1L;

    public Activity() {
    }

    public Activity(String id) {
        super(id);
    }

    public Long getAssignmentId() {
        // Null when the key is absent, so an unset id differs from 0.
        return containsKey("_ASSIGNMENTID") ? Long.valueOf(getLong("_ASSIGNMENTID")) : null;
    }

    public void setAssignmentId(Long assignmentId) {
        put("_ASSIGNMENTID", assignmentId);
    }

    public void setAssignmentId(long assignmentId) {
        setAssignmentId(Long.valueOf(assignmentId));
    }

    public Long getParentAssignmentId() {
        return containsKey("_PARENTASSIGNMENTID") ? Long.valueOf(getLong("_PARENTASSIGNMENTID")) : null;
    }

    public void setParentAssignmentId(Long parentAssignmentId) {
        put("_PARENTASSIGNMENTID", parentAssignmentId);
    }

    public void setParentAssignmentId(long parentAssignmentId) {
        setParentAssignmentId(Long.valueOf(parentAssignmentId));
    }

    public Long getWorkOrderId() {
        return containsKey("_WORKORDERID") ? Long.valueOf(getLong("_WORKORDERID")) : null;
    }

    public void setWorkOrderId(Long workOrderId) {
        put("_WORKORDERID", workOrderId);
    }

    public void setWorkOrderId(long workOrderId) {
        setWorkOrderId(Long.valueOf(workOrderId));
    }

    public Long getObjectId() {
        return getObjectID();
    }

    public void setRefObjectName(String refObjectName) {
        put("_REFOBJECTNAME", refObjectName);
    }

    public void setReadOnly(boolean readOnly) {
        put("_READONLY", Boolean.valueOf(readOnly));
    }

    public void setDataGroupName(String dataGroupName) {
        put("_DATAGROUPNAME", dataGroupName);
    }

    /** The start was moved when the activity was read (it is saved with its changes). */
    public void markStartTimeModified() {
        put("_STARTTIMEMODIFIED", Boolean.TRUE);
        // Also flags the whole activity as modified.
        setModified(true);
    }

    public void markEndTimeModified() {
        // As markStartTimeModified, for the end.
        put("_ENDTIMEMODIFIED", Boolean.TRUE);
        setModified(true);
    }

    /** Whether other assignments are split from this one. */
    public boolean isParentAssign() {
        return getBoolean("_PARENTASSIGN");
    }

    public void setParentAssign(boolean parentAssign) {
        put("_PARENTASSIGN", Boolean.valueOf(parentAssign));
    }

    /** A work order or an assignment with work logs (WORKLOG) shows the work log icon. */
    public boolean showWorklogIcon() {
        String objectName = getObjectName();
        // Only these three objects qualify; any other activity shows no icon, even with WORKLOG
        // set.
        return ("ASSIGNMENT".equalsIgnoreCase(objectName) || "ASSIGNREPLOC".equalsIgnoreCase(objectName) || "WORKORDER".equalsIgnoreCase(objectName))
                && getBoolean("WORKLOG");
    }

    /** Adds an icon (its style class) at the right of the row's Gantt bar. */
    public void addRightIconClass(String iconClass) {
        String classes = getString("RightIconClass");
        // A space-separated class list: adding "a" then "b" gives "a b".
        put("RightIconClass", classes == null ? iconClass : classes + " " + iconClass);
    }

    /** The client function a click on the right icons calls. */
    public void addRightIconClick(String onClick) {
        // Replaces any earlier handler, so all right icons share one click.
        put("RightIconClick", onClick);
    }
}
