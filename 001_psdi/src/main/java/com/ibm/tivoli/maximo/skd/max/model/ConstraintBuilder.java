package com.ibm.tivoli.maximo.skd.max.model;

import ilog.views.gantt.IlvConstraintType;

import psdi.server.MXServer;

/**
 * Makes the constraints of a large schedule and links them to their activities.
 */
public class ConstraintBuilder {

    public ConstraintBuilder(MXServer mxServer) {
    }

    /**
     * A new constraint from one activity to the other (a work order task relation), added to the
     * activities' constraints.
     */
    public Constraint build(Schedule schedule, Activity from, Activity to, IlvConstraintType type) {
        Constraint constraint = new Constraint(from, to, type);
        // New constraints are task relations with no lead or lag.
        constraint.put("_OBJECTNAME", "WOTASKRELATION");
        constraint.put("_REFOBJECTNAME", "WOTASKRELATION");
        constraint.put("LEADLAGHOURS", Double.valueOf(0));
        // Linked on both ends, so iterating from either activity finds it.
        from.getFromConstraints().add(constraint);
        to.getToConstraints().add(constraint);
        return constraint;
    }
}
