package com.seldelor.platform.model;

/**
 * Finds the model interface of a model object, be it an implementation or a proxy.
 */
public class InterfaceIntrospector {

    public static Class getModelObjectInterface(Object modelObject) {
        // A proxy's class implements the model interface itself, so it is found.
        return getModelObjectInterface(modelObject.getClass());
    }

    /**
     * @return cls itself if it is a model interface, else the first model interface that
     * cls or one of its superclasses implements, or null if there is none
     */
    public static Class getModelObjectInterface(Class cls) {
        if (cls == null) {
            return null;
        }
        // A model interface passed in is returned as is.
        if (cls.isInterface() && ModelObject.class.isAssignableFrom(cls)) {
            return cls;
        }
        // Only directly declared interfaces are checked. The first in declaration order wins, and
        // a subclass is checked before its superclasses.
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            Class[] interfaces = c.getInterfaces();
            for (int i = 0; i < interfaces.length; i++) {
                if (ModelObject.class.isAssignableFrom(interfaces[i])) {
                    return interfaces[i];
                }
            }
        }
        return null;
    }
}
