/*
 * Stand-in for the Gantt library: a constraint of a given type from a source activity to a
 * target activity, holding named properties.
 */
package ilog.views.gantt.model.general;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvConstraint;
import ilog.views.gantt.IlvConstraintType;

import java.io.Serializable;
import java.util.Collection;

public class IlvGeneralConstraint implements IlvConstraint, Serializable {

    private static final long serialVersionUID = 1L;

    private final IlvActivity fromActivity;
    private final IlvActivity toActivity;
    private IlvConstraintType type;
    private final PropertyMap properties = new PropertyMap();

    public IlvGeneralConstraint(IlvActivity fromActivity, IlvActivity toActivity, IlvConstraintType type) {
        this.fromActivity = fromActivity;
        this.toActivity = toActivity;
        this.type = type;
    }

    public IlvActivity getFromActivity() {
        return fromActivity;
    }

    public IlvActivity getToActivity() {
        return toActivity;
    }

    public IlvConstraintType getType() {
        return type;
    }

    public void setType(IlvConstraintType type) {
        this.type = type;
    }

    public Object getProperty(String property) {
        return properties.get(property);
    }

    /**
     * Sets the property (a null value removes it) and returns its former value.
     */
    public Object setProperty(String property, Object value) {
        return properties.put(property, value);
    }

    public Collection<String> getPropertyNames() {
        return properties.names();
    }

    public String toString() {
        return fromActivity.getID() + " " + type + " " + toActivity.getID();
    }
}
