/*
 * Stand-in for the Gantt library: a time interval from a start date to an end date.
 */
package ilog.views.gantt;

import java.io.Serializable;
import java.util.Date;

public class IlvTimeInterval implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date start;
    private Date end;

    public IlvTimeInterval(Date start, Date end) {
        setInterval(start, end);
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public void setInterval(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    /**
     * The time from start to end.
     */
    public IlvDuration getDuration() {
        return IlvTimeUtil.subtract(end, start);
    }

    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
