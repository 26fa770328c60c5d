/*
 * Links a from activity and a to activity with an ILOG constraint type and converts that type to
 * and from the text SKDCONSTRAINT.TYPE holds. The values themselves are JSON entries. The
 * constraint compares by identity, so the activities' constraint lists can find and remove this
 * exact object.
 */
package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXConstraint;

import ilog.views.gantt.IlvConstraintType;

/**
 * A constraint between two activities of a large schedule (an SKDCONSTRAINT record), its values
 * (LEADLAGHOURS, OPTIMIZE, OPTSPLIT, OPERATION, ...) kept as JSON values.
 */
public class Constraint extends JSONObject implements IMXConstraint {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: neither activity is serialized with the constraint.
     */
    private transient Activity fromActivity;
    private transient Activity toActivity;
    private IlvConstraintType type;

    public Constraint(Activity fromActivity, Activity toActivity, IlvConstraintType type) {
        this.fromActivity = fromActivity;
        this.toActivity = toActivity;
        this.type = type;
    }

    public Activity getFromActivity() {
        return fromActivity;
    }

    public Activity getToActivity() {
        return toActivity;
    }

    public IMXActivity getFromActivityObject() {
        return fromActivity;
    }

    public IMXActivity getToActivityObject() {
        return toActivity;
    }

    public Object getProperty(String prop) {
        return get(prop);
    }

    public Object setProperty(String prop, Object value) {
        return put(prop, value);
    }

    public IlvConstraintType getType() {
        return type;
    }

    public void setType(IlvConstraintType type) {
        this.type = type;
    }

    /** The type as SKDCONSTRAINT.TYPE keeps it (END_START, START_START, END_END, START_END). */
    public String getTypeForPersistence() {
        return toPersistence(type);
    }

    public static String toPersistence(IlvConstraintType type) {
        if (type == IlvConstraintType.START_START) {
            return "START_START";
        } else if (type == IlvConstraintType.END_END) {
            return "END_END";
        } else if (type == IlvConstraintType.START_END) {
            return "START_END";
        }
        // Any other type, null included, is stored as END_START; for the four types,
        // fromPersistence of this text returns the same type.
        return "END_START";
    }

    /** The type of an SKDCONSTRAINT.TYPE value; finish to start when it is none of them. */
    public static IlvConstraintType fromPersistence(String type) {
        if ("START_START".equals(type)) {
            return IlvConstraintType.START_START;
        } else if ("END_END".equals(type)) {
            return IlvConstraintType.END_END;
        } else if ("START_END".equals(type)) {
            return IlvConstraintType.START_END;
        }
        return IlvConstraintType.END_START;
    }

    /**
     * Takes the constraint off its activities.
     */
    public void remove(Schedule schedule) {
        // It sits on both activities' lists, the from list of one and the to list of the other, so
        // both must drop it.
        fromActivity.getFromConstraints().remove(this);
        toActivity.getToConstraints().remove(this);
    }

    /**
     * Two constraints with equal values stay distinct, so list removal above takes only this
     * object.
     */
    public boolean equals(Object o) {
        return this == o;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }

    public String toString() {
        // Reads as from id, stored type, to id and the JSON values, for example "A1 END_START A2
        // {...}".
        return fromActivity.getID() + " " + getTypeForPersistence() + " " + toActivity.getID() + " " + super.toString();
    }
}
