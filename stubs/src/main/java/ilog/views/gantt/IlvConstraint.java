/*
 * Stand-in for the Gantt library: a constraint from a source activity to a target activity.
 */
package ilog.views.gantt;

public interface IlvConstraint {

    IlvActivity getFromActivity();

    IlvActivity getToActivity();

    IlvConstraintType getType();
}
