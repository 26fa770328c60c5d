/*
 * Stand-in for the Gantt library: a resource (a craft, a labor, a crew, ...) that activities
 * reserve.
 */
package ilog.views.gantt;

public interface IlvResource {

    String getID();

    String getName();
}
