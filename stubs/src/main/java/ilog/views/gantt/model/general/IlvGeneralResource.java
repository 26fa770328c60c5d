/*
 * Stand-in for the Gantt library: a resource that holds named properties. Its ID and name read
 * and write as the properties "id" and "name".
 */
package ilog.views.gantt.model.general;

import ilog.views.gantt.IlvResource;

import java.io.Serializable;
import java.util.Collection;

public class IlvGeneralResource implements IlvResource, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private final PropertyMap properties = new PropertyMap();

    public IlvGeneralResource(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getProperty(String property) {
        if ("id".equals(property)) {
            return id;
        } else if ("name".equals(property)) {
            return name;
        }
        return properties.get(property);
    }

    /**
     * Sets the property (a null value removes it) and returns its former value.
     */
    public Object setProperty(String property, Object value) {
        Object old = getProperty(property);
        if ("id".equals(property)) {
            id = value == null ? null : value.toString();
        } else if ("name".equals(property)) {
            name = value == null ? null : value.toString();
        } else {
            properties.put(property, value);
        }
        return old;
    }

    public Collection<String> getPropertyNames() {
        return properties.names("id", "name");
    }
}
