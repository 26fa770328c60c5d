/*
 * Collects one project's edits as three separate lists, each appended to in call order. The
 * getters return iterators over those same lists. Order is therefore kept within each kind of
 * change but not across kinds.
 */
package com.ibm.tivoli.maximo.skd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The activity, reservation and constraint changes a view made to one project's model, in the
 * order they were made.
 */
public class GanttModelChanges implements Serializable {

    private static final long serialVersionUID = 1L;

    private String projectId;
    /**
     * Each list starts empty and is never replaced, so the getters work before any change is
     * added.
     */
    private List<ActivityChange> activityChanges = new ArrayList<ActivityChange>();
    private List<ReservationChange> reservationChanges = new ArrayList<ReservationChange>();
    private List<ConstraintChange> constraintChanges = new ArrayList<ConstraintChange>();

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void addActivityChange(ActivityChange change) {
        activityChanges.add(change);
    }

    public void addReservationChange(ReservationChange change) {
        reservationChanges.add(change);
    }

    public void addConstraintChange(ConstraintChange change) {
        constraintChanges.add(change);
    }

    /**
     * The iterator runs over the live list; adding a change while iterating makes the iterator
     * fail on its next use.
     */
    public Iterator<ActivityChange> getActivitiesChanged() {
        return activityChanges.iterator();
    }

    public Iterator<ReservationChange> getReservationsChanged() {
        return reservationChanges.iterator();
    }

    public Iterator<ConstraintChange> getConstraintsChanged() {
        return constraintChanges.iterator();
    }
}
