package com.ibm.tivoli.maximo.skd.service;

import java.io.Serializable;

/**
 * A data manager registered for an object of the scheduler (the CLASSNAME of an SKDOBJECT
 * record): the service creates it and hands it the records of that object.
 */
public class SKDObjectManagerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String objectName;
    /**
     * Only the class name is kept. Nothing here loads or checks it.
     */
    private final String className;

    public SKDObjectManagerInfo(String objectName, String className) {
        this.objectName = objectName;
        this.className = className;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getClassName() {
        return className;
    }
}
