/*
 * Stand-in for the Gantt library: the reservation of a resource by an activity, holding named
 * properties (hours, quantity, ...).
 */
package ilog.views.gantt.model.general;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvReservation;
import ilog.views.gantt.IlvResource;

import java.io.Serializable;
import java.util.Collection;

public class IlvGeneralReservation implements IlvReservation, Serializable {

    private static final long serialVersionUID = 1L;

    private final IlvResource resource;
    private final IlvActivity activity;
    private final PropertyMap properties = new PropertyMap();

    public IlvGeneralReservation(IlvResource resource, IlvActivity activity) {
        this.resource = resource;
        this.activity = activity;
    }

    public IlvActivity getActivity() {
        return activity;
    }

    public IlvResource getResource() {
        return resource;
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
}
