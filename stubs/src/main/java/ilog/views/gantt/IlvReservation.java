/*
 * Stand-in for the Gantt library: a resource reserved by an activity.
 */
package ilog.views.gantt;

public interface IlvReservation {

    IlvActivity getActivity();

    IlvResource getResource();
}
