/*
 * Stand-in for the Gantt library: an activity with an ID, a name and a time interval. When it
 * belongs to a model and derives its interval from its children (the default), it spans its
 * children: a change of a child's interval re-derives it, and so on up the tree.
 */
package ilog.views.gantt.model;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvGanttModel;
import ilog.views.gantt.IlvTimeInterval;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;

public class IlvSimpleActivity implements IlvActivity, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private Date startTime;
    private Date endTime;
    private boolean autoCalcTimeIntervalFromChildren = true;
    private transient IlvGanttModel ganttModel;

    public IlvSimpleActivity(String id, String name, Date startTime, Date endTime) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public IlvSimpleActivity(String id, String name, Date startTime, IlvDuration duration) {
        this(id, name, startTime, duration.add(startTime));
    }

    public IlvSimpleActivity(String id, String name, IlvTimeInterval interval) {
        this(id, name, interval.getStart(), interval.getEnd());
    }

    public String getID() {
        return id;
    }

    protected void setID(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public IlvTimeInterval getTimeInterval() {
        return new IlvTimeInterval(startTime, endTime);
    }

    public IlvDuration getDuration() {
        return getTimeInterval().getDuration();
    }

    /**
     * Moves the start and keeps the end, unless the end would come before the new start: then
     * the end moves to the start.
     */
    public void setStartTime(Date start) {
        applyTimeInterval(start, endTime != null && endTime.before(start) ? start : endTime);
    }

    /**
     * Moves the end and keeps the start, unless the start would come after the new end: then
     * the start moves to the end.
     */
    public void setEndTime(Date end) {
        applyTimeInterval(startTime != null && startTime.after(end) ? end : startTime, end);
    }

    /**
     * Keeps the start and sets the end the duration after it.
     */
    public void setDuration(IlvDuration duration) {
        applyTimeInterval(startTime, duration.add(startTime));
    }

    public void setTimeInterval(Date start, Date end) {
        applyTimeInterval(start, end);
    }

    public void setTimeInterval(IlvTimeInterval interval) {
        applyTimeInterval(interval.getStart(), interval.getEnd());
    }

    /**
     * Sets both ends without calling the overridable setters, then lets a parent that derives
     * its interval from its children follow.
     */
    protected void applyTimeInterval(Date start, Date end) {
        boolean changed = !same(startTime, start) || !same(endTime, end);
        startTime = start;
        endTime = end;
        if (changed && ganttModel != null) {
            IlvActivity parent = ganttModel.getParentActivity(this);
            if (parent instanceof IlvSimpleActivity) {
                ((IlvSimpleActivity) parent).calcTimeIntervalFromChildren();
            }
        }
    }

    private static boolean same(Date d1, Date d2) {
        return d1 == null ? d2 == null : d1.equals(d2);
    }

    /**
     * Turning it on re-derives the interval from the children at once.
     */
    public void setAutoCalcTimeIntervalFromChildren(boolean autoCalc) {
        autoCalcTimeIntervalFromChildren = autoCalc;
        calcTimeIntervalFromChildren();
    }

    /**
     * When deriving from children and having some, sets the interval from the earliest start to
     * the latest end of the children.
     */
    private void calcTimeIntervalFromChildren() {
        if (!autoCalcTimeIntervalFromChildren || ganttModel == null) {
            return;
        }
        Date start = null;
        Date end = null;
        Iterator<IlvActivity> children = ganttModel.childActivityIterator(this);
        while (children.hasNext()) {
            IlvActivity child = children.next();
            if (start == null || child.getStartTime().before(start)) {
                start = child.getStartTime();
            }
            if (end == null || child.getEndTime().after(end)) {
                end = child.getEndTime();
            }
        }
        if (start != null && (!start.equals(startTime) || !end.equals(endTime))) {
            setTimeInterval(start, end);
        }
    }

    public IlvGanttModel getGanttModel() {
        return ganttModel;
    }

    /**
     * Set by the model when the activity is added to it, and cleared when it is removed.
     */
    public void setGanttModel(IlvGanttModel model) {
        ganttModel = model;
    }
}
