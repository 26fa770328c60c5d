package com.ibm.tivoli.maximo.skd.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An object whose records become activities, resources or constraints of the scheduler (the
 * SKDOBJECT records of one scheduler object and object), with its data managers in order.
 */
public class SKDObjectInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String skdObjectName;
    private final String objectName;
    private String dataGroupName;
    private String sameAsObject;
    /**
     * Managers are kept in the order they are added, and the iterator gives them back in that
     * order.
     */
    private final List<SKDObjectManagerInfo> managers = new ArrayList<SKDObjectManagerInfo>();

    public SKDObjectInfo(String skdObjectName, String objectName) {
        this.skdObjectName = skdObjectName;
        this.objectName = objectName;
    }

    public String getSKDObjectName() {
        return skdObjectName;
    }

    public String getObjectName() {
        return objectName;
    }

    /** The group the object's records are shown under. */
    public String getDataGroupName() {
        return dataGroupName;
    }

    public void setDataGroupName(String dataGroupName) {
        this.dataGroupName = dataGroupName;
    }

    /** The object whose data this object shares (e.g. a view of LABOR), or null. */
    public String getSameAsObject() {
        return sameAsObject;
    }

    public void setSameAsObject(String sameAsObject) {
        this.sameAsObject = sameAsObject;
    }

    public void addObjectManagerInfo(SKDObjectManagerInfo info) {
        managers.add(info);
    }

    /**
     * The iterator runs over the live list: its remove drops the manager, and adding a manager
     * while iterating makes the next step throw ConcurrentModificationException.
     */
    public Iterator<SKDObjectManagerInfo> getObjectManagerInfoIterator() {
        return managers.iterator();
    }
}
