/*
 * Stand-in for the Gantt library: an activity that also holds named properties. Its own
 * attributes read and write as the properties "id", "name", "startTime" and "endTime".
 */
package ilog.views.gantt.model.general;

import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvTimeInterval;
import ilog.views.gantt.model.IlvSimpleActivity;

import java.util.Collection;
import java.util.Date;

public class IlvGeneralActivity extends IlvSimpleActivity {

    private static final long serialVersionUID = 1L;

    private final PropertyMap properties = new PropertyMap();

    public IlvGeneralActivity(String id, String name, Date startTime, Date endTime) {
        super(id, name, startTime, endTime);
    }

    public IlvGeneralActivity(String id, String name, Date startTime, IlvDuration duration) {
        super(id, name, startTime, duration);
    }

    public IlvGeneralActivity(String id, String name, IlvTimeInterval interval) {
        super(id, name, interval);
    }

    public Object getProperty(String property) {
        if ("id".equals(property)) {
            return getID();
        } else if ("name".equals(property)) {
            return getName();
        } else if ("startTime".equals(property)) {
            return getStartTime();
        } else if ("endTime".equals(property)) {
            return getEndTime();
        }
        return properties.get(property);
    }

    /**
     * Sets the property (a null value removes it) and returns its former value. The activity's
     * own attributes are set directly, not through the overridable setters.
     */
    public Object setProperty(String property, Object value) {
        Object old = getProperty(property);
        if ("id".equals(property)) {
            setID(value == null ? null : value.toString());
        } else if ("name".equals(property)) {
            setName(value == null ? null : value.toString());
        } else if ("startTime".equals(property)) {
            applyTimeInterval((Date) value, getEndTime());
        } else if ("endTime".equals(property)) {
            applyTimeInterval(getStartTime(), (Date) value);
        } else {
            properties.put(property, value);
        }
        return old;
    }

    public Collection<String> getPropertyNames() {
        return properties.names("id", "name", "startTime", "endTime");
    }
}
