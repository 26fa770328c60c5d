/*
 * Stand-in for the Gantt library: the named user properties of the general model elements, kept
 * in the order they were first set.
 */
package ilog.views.gantt.model.general;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PropertyMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    synchronized Object get(String name) {
        return values.get(name);
    }

    /**
     * Sets the value, or removes the property when the value is null; returns the former value.
     */
    synchronized Object put(String name, Object value) {
        return value == null ? values.remove(name) : values.put(name, value);
    }

    /**
     * A copy of the names, the element's own attributes first, so that the caller may set
     * properties while going through them.
     */
    synchronized Collection<String> names(String... attributes) {
        List<String> names = new ArrayList<String>(Arrays.asList(attributes));
        names.addAll(values.keySet());
        return names;
    }
}
