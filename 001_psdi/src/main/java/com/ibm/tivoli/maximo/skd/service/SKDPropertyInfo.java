package com.ibm.tivoli.maximo.skd.service;

import java.io.Serializable;
import java.util.List;

/**
 * A property of a scheduler object mapped to an object (an SKDPROPERTY record with its
 * SKDPROPERTYMAP record for that object): the object's attribute it is read from (ATTR or
 * RELATIONSHIP.ATTR), the scheduler table's column it is kept in, and the applications its
 * value links to.
 */
public class SKDPropertyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String propertyName;
    /**
     * Holds ATTR or RELATIONSHIP.ATTR of the object. It stays null until set, like the scheduler
     * column name.
     */
    private String attrName;
    private String skdAttrName;
    /**
     * Both flags are false until they are set.
     */
    private boolean internal;
    private boolean persistent;
    /**
     * The setter keeps the list it is given, so later changes to the caller's list show through
     * the getter.
     */
    private List<String> applinkAppList;

    public SKDPropertyInfo(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public String getSKDAttrName() {
        return skdAttrName;
    }

    public void setSKDAttrName(String skdAttrName) {
        this.skdAttrName = skdAttrName;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /** The applications a value of this property links to, or null. */
    public List<String> getApplinkAppList() {
        return applinkAppList;
    }

    public void setApplinkAppList(List<String> applinkAppList) {
        this.applinkAppList = applinkAppList;
    }
}
