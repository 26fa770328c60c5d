/*
 * Stand-in for the Gantt library: a schedule, with a tree of activities, a tree of resources,
 * the constraints between activities and the reservations of resources by activities.
 */
package ilog.views.gantt;

import java.util.Iterator;

public interface IlvGanttModel {

    IlvActivity getRootActivity();

    /**
     * Makes the activity the root of the activity tree, dropping the former tree.
     */
    void setRootActivity(IlvActivity activity);

    /**
     * Adds the activity as the last child of parent, or as the root when parent is null.
     */
    void addActivity(IlvActivity activity, IlvActivity parent);

    /**
     * Removes the activity with its descendants, and their constraints and reservations.
     */
    void removeActivity(IlvActivity activity);

    IlvActivity getParentActivity(IlvActivity activity);

    int getChildActivityCount(IlvActivity parent);

    IlvActivity getChildActivity(IlvActivity parent, int index);

    Iterator<IlvActivity> childActivityIterator(IlvActivity parent);

    IlvResource getRootResource();

    void setRootResource(IlvResource resource);

    /**
     * Adds the resource as the last child of parent, or as the root when parent is null.
     */
    void addResource(IlvResource resource, IlvResource parent);

    int getChildResourceCount(IlvResource parent);

    IlvResource getChildResource(IlvResource parent, int index);

    void addConstraint(IlvConstraint constraint);

    void removeConstraint(IlvConstraint constraint);

    Iterator<IlvConstraint> constraintIteratorFromActivity(IlvActivity activity);

    Iterator<IlvConstraint> constraintIteratorToActivity(IlvActivity activity);

    void addReservation(IlvReservation reservation);

    void removeReservation(IlvReservation reservation);

    Iterator<IlvReservation> reservationIterator(IlvActivity activity);

    Iterator<IlvReservation> reservationIterator(IlvResource resource);
}
