/*
 * A changeable holder for one property's display settings, plus three maps keyed by object name
 * that addMapping fills: attribute name, app list and link object. The constructor sets only the
 * name and uses it as the title. Every other setting stays at false or 0 until its setter runs.
 * hasApplink is not stored but derived from whether any object received a non-empty app map.
 */
package com.ibm.tivoli.maximo.skd.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An activity property as the scheduler service read it from SKDPROPERTY, with its mappings
 * (SKDPROPERTYMAP) by object name. The project managers adjust the data type and the internal
 * flag of some properties.
 */
public class MXActivityPropertyInfo implements IMXActivityPropertyInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private String propertyName;
    private String title;
    private int dataType;
    private int width;
    private boolean internal;
    private boolean alwaysVisible;
    private boolean showTable;
    private boolean canBeGrouped;
    private boolean canBeSorted;
    private boolean filterable;
    private boolean canEdit;
    /**
     * addMapping always writes here, even when it records no apps, so every mapped object has an
     * attribute entry.
     */
    private HashMap<String, String> attrNames = new HashMap<String, String>();
    /**
     * This map and applinkObjects are written together and only for a non-empty app map, so an
     * object has an entry in one exactly when it has one in the other.
     */
    private HashMap<String, HashMap<String, String>> applinkApps = new HashMap<String, HashMap<String, String>>();
    private HashMap<String, String> applinkObjects = new HashMap<String, String>();

    public MXActivityPropertyInfo(String propertyName) {
        this.propertyName = propertyName;
        // The title defaults to the name, so it is non-null for a non-null name until setTitle
        // replaces it.
        this.title = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public boolean isAlwaysVisible() {
        return alwaysVisible;
    }

    public void setAlwaysVisible(boolean alwaysVisible) {
        this.alwaysVisible = alwaysVisible;
    }

    public boolean showTable() {
        return showTable;
    }

    public void setShowTable(boolean showTable) {
        this.showTable = showTable;
    }

    public boolean canBeGrouped() {
        return canBeGrouped;
    }

    public void setCanBeGrouped(boolean canBeGrouped) {
        this.canBeGrouped = canBeGrouped;
    }

    public boolean canBeSorted() {
        return canBeSorted;
    }

    public void setCanBeSorted(boolean canBeSorted) {
        this.canBeSorted = canBeSorted;
    }

    public boolean isFilterable() {
        return filterable;
    }

    public void setFilterable(boolean filterable) {
        this.filterable = filterable;
    }

    public boolean canEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean hasApplink() {
        // True once any object received a non-empty app map. It looks at no particular object, so
        // getApplinkAppList(object) can still return null for the object at hand.
        return !applinkApps.isEmpty();
    }

    /**
     * Returns the stored map itself, not a copy. The result is null for an object with no apps.
     */
    public HashMap<String, String> getApplinkAppList(String objectName) {
        return applinkApps.get(objectName);
    }

    public String getApplinkObject(String objectName) {
        return applinkObjects.get(objectName);
    }

    public String getAttrName(String objectName) {
        return attrNames.get(objectName);
    }

    /**
     * Records the mapping of this property on an object: its attribute, and the applications
     * (name to description) and object a link of its value opens (none when apps is null).
     */
    public void addMapping(String objectName, String attrName, HashMap<String, String> apps, String applinkObject) {
        // A second mapping for the same object overwrites its attribute. Its earlier apps and link
        // object stay if the new apps are null or empty.
        attrNames.put(objectName, attrName);
        // For example, addMapping with null apps records only the attribute, and hasApplink stays
        // false unless some other object received apps.
        if (apps != null && !apps.isEmpty()) {
            applinkApps.put(objectName, apps);
            // Stored even when null, so getApplinkObject can return null for an object that has
            // apps.
            applinkObjects.put(objectName, applinkObject);
        }
    }
}
