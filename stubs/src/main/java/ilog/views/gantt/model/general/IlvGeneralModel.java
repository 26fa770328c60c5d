/*
 * Stand-in for the Gantt library: a working schedule model. It keeps the tree of activities, the
 * tree of resources, the constraints between its activities and the reservations of its
 * resources by its activities. Elements are told apart by identity. Iterators go over a copy, so
 * the caller may change the model while going through them.
 */
package ilog.views.gantt.model.general;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvConstraint;
import ilog.views.gantt.IlvGanttModel;
import ilog.views.gantt.IlvReservation;
import ilog.views.gantt.IlvResource;
import ilog.views.gantt.model.IlvSimpleActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the activity and resource trees, constraints and reservations in identity maps, and sends
 * no event on any change, unlike the Gantt library's model, which notifies its registered
 * listeners when elements are inserted, removed or changed.
 */
public class IlvGeneralModel implements IlvGanttModel, Serializable {

    private static final long serialVersionUID = 1L;

    private IlvActivity rootActivity;
    // Every activity of the model has an entry, the root too.
    private final Map<IlvActivity, List<IlvActivity>> childActivities = new IdentityHashMap<IlvActivity, List<IlvActivity>>();
    private final Map<IlvActivity, IlvActivity> parentActivities = new IdentityHashMap<IlvActivity, IlvActivity>();

    private IlvResource rootResource;
    // Every resource of the model has an entry, the root too.
    private final Map<IlvResource, List<IlvResource>> childResources = new IdentityHashMap<IlvResource, List<IlvResource>>();

    private final Map<IlvActivity, List<IlvConstraint>> constraintsFrom = new IdentityHashMap<IlvActivity, List<IlvConstraint>>();
    private final Map<IlvActivity, List<IlvConstraint>> constraintsTo = new IdentityHashMap<IlvActivity, List<IlvConstraint>>();

    private final Map<IlvActivity, List<IlvReservation>> activityReservations = new IdentityHashMap<IlvActivity, List<IlvReservation>>();
    private final Map<IlvResource, List<IlvReservation>> resourceReservations = new IdentityHashMap<IlvResource, List<IlvReservation>>();

    public IlvGeneralModel() {
    }

    // ---- activities

    public synchronized IlvActivity getRootActivity() {
        return rootActivity;
    }

    public synchronized void setRootActivity(IlvActivity activity) {
        if (rootActivity != null) {
            removeActivity(rootActivity);
        }
        if (activity != null) {
            attach(activity, null);
            rootActivity = activity;
        }
    }

    public synchronized void addActivity(IlvActivity activity, IlvActivity parent) {
        if (parent == null) {
            setRootActivity(activity);
            return;
        }
        if (!childActivities.containsKey(parent)) {
            throw new IllegalArgumentException("The parent activity " + parent.getID() + " is not in the model");
        }
        if (childActivities.containsKey(activity)) {
            throw new IllegalArgumentException("The activity " + activity.getID() + " is already in the model");
        }
        attach(activity, parent);
    }

    private void attach(IlvActivity activity, IlvActivity parent) {
        childActivities.put(activity, new ArrayList<IlvActivity>());
        if (parent != null) {
            parentActivities.put(activity, parent);
            childActivities.get(parent).add(activity);
        }
        if (activity instanceof IlvSimpleActivity) {
            ((IlvSimpleActivity) activity).setGanttModel(this);
        }
    }

    public synchronized void removeActivity(IlvActivity activity) {
        List<IlvActivity> children = childActivities.get(activity);
        if (children == null) {
            throw new IllegalArgumentException("The activity " + activity.getID() + " is not in the model");
        }
        for (IlvActivity child : new ArrayList<IlvActivity>(children)) {
            removeActivity(child);
        }
        for (IlvConstraint constraint : copy(constraintsFrom.get(activity))) {
            removeConstraint(constraint);
        }
        for (IlvConstraint constraint : copy(constraintsTo.get(activity))) {
            removeConstraint(constraint);
        }
        for (IlvReservation reservation : copy(activityReservations.get(activity))) {
            removeReservation(reservation);
        }
        IlvActivity parent = parentActivities.remove(activity);
        if (parent != null) {
            removeSame(childActivities.get(parent), activity);
        }
        childActivities.remove(activity);
        constraintsFrom.remove(activity);
        constraintsTo.remove(activity);
        activityReservations.remove(activity);
        if (activity == rootActivity) {
            rootActivity = null;
        }
        if (activity instanceof IlvSimpleActivity) {
            ((IlvSimpleActivity) activity).setGanttModel(null);
        }
    }

    public synchronized IlvActivity getParentActivity(IlvActivity activity) {
        return parentActivities.get(activity);
    }

    public synchronized int getChildActivityCount(IlvActivity parent) {
        List<IlvActivity> children = childActivities.get(parent);
        return children == null ? 0 : children.size();
    }

    public synchronized IlvActivity getChildActivity(IlvActivity parent, int index) {
        return childActivities.get(parent).get(index);
    }

    public synchronized Iterator<IlvActivity> childActivityIterator(IlvActivity parent) {
        return copy(childActivities.get(parent)).iterator();
    }

    // ---- resources

    public synchronized IlvResource getRootResource() {
        return rootResource;
    }

    public synchronized void setRootResource(IlvResource resource) {
        for (List<IlvReservation> reservations : new ArrayList<List<IlvReservation>>(resourceReservations.values())) {
            for (IlvReservation reservation : new ArrayList<IlvReservation>(reservations)) {
                removeReservation(reservation);
            }
        }
        childResources.clear();
        resourceReservations.clear();
        rootResource = resource;
        if (resource != null) {
            childResources.put(resource, new ArrayList<IlvResource>());
        }
    }

    public synchronized void addResource(IlvResource resource, IlvResource parent) {
        if (parent == null) {
            setRootResource(resource);
            return;
        }
        if (!childResources.containsKey(parent)) {
            throw new IllegalArgumentException("The parent resource " + parent.getID() + " is not in the model");
        }
        if (childResources.containsKey(resource)) {
            throw new IllegalArgumentException("The resource " + resource.getID() + " is already in the model");
        }
        childResources.put(resource, new ArrayList<IlvResource>());
        childResources.get(parent).add(resource);
    }

    public synchronized int getChildResourceCount(IlvResource parent) {
        List<IlvResource> children = childResources.get(parent);
        return children == null ? 0 : children.size();
    }

    public synchronized IlvResource getChildResource(IlvResource parent, int index) {
        return childResources.get(parent).get(index);
    }

    // ---- constraints

    public synchronized void addConstraint(IlvConstraint constraint) {
        if (!childActivities.containsKey(constraint.getFromActivity()) || !childActivities.containsKey(constraint.getToActivity())) {
            throw new IllegalArgumentException("The activities of the constraint " + constraint + " are not both in the model");
        }
        listOf(constraintsFrom, constraint.getFromActivity()).add(constraint);
        listOf(constraintsTo, constraint.getToActivity()).add(constraint);
    }

    public synchronized void removeConstraint(IlvConstraint constraint) {
        if (!removeSame(constraintsFrom.get(constraint.getFromActivity()), constraint)) {
            throw new IllegalArgumentException("The constraint " + constraint + " is not in the model");
        }
        removeSame(constraintsTo.get(constraint.getToActivity()), constraint);
    }

    public synchronized Iterator<IlvConstraint> constraintIteratorFromActivity(IlvActivity activity) {
        return copy(constraintsFrom.get(activity)).iterator();
    }

    public synchronized Iterator<IlvConstraint> constraintIteratorToActivity(IlvActivity activity) {
        return copy(constraintsTo.get(activity)).iterator();
    }

    // ---- reservations

    public synchronized void addReservation(IlvReservation reservation) {
        if (!childActivities.containsKey(reservation.getActivity()) || !childResources.containsKey(reservation.getResource())) {
            throw new IllegalArgumentException("The activity or the resource of the reservation is not in the model");
        }
        listOf(activityReservations, reservation.getActivity()).add(reservation);
        listOf(resourceReservations, reservation.getResource()).add(reservation);
    }

    public synchronized void removeReservation(IlvReservation reservation) {
        if (!removeSame(activityReservations.get(reservation.getActivity()), reservation)) {
            throw new IllegalArgumentException("The reservation is not in the model");
        }
        removeSame(resourceReservations.get(reservation.getResource()), reservation);
    }

    public synchronized Iterator<IlvReservation> reservationIterator(IlvActivity activity) {
        return copy(activityReservations.get(activity)).iterator();
    }

    public synchronized Iterator<IlvReservation> reservationIterator(IlvResource resource) {
        return copy(resourceReservations.get(resource)).iterator();
    }

    // ---- helpers

    private static <K, V> List<V> listOf(Map<K, List<V>> map, K key) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            map.put(key, list);
        }
        return list;
    }

    private static <V> List<V> copy(List<V> list) {
        return list == null ? Collections.<V>emptyList() : new ArrayList<V>(list);
    }

    private static boolean removeSame(List<?> list, Object element) {
        if (list != null) {
            for (Iterator<?> it = list.iterator(); it.hasNext();) {
                if (it.next() == element) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }
}
