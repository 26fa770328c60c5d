/*
 * Stand-in for the Gantt library: an activity of a schedule, a named task over a time interval.
 */
package ilog.views.gantt;

import java.util.Date;

public interface IlvActivity {

    String getID();

    String getName();

    Date getStartTime();

    Date getEndTime();

    IlvTimeInterval getTimeInterval();
}
