package com.ibm.tivoli.maximo.skd.model;

import java.io.Serializable;

/**
 * An action of the scheduler's views (an SKDACTION record): a toolbar button or a menu item on
 * activities or resources, with the dialog it opens, its icon and the licence it needs.
 */
public class SKDActionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String actionName;
    private String skdObjectName;
    private String objectName;
    private String useWith;
    private String title;
    private String dialogName;
    private String icon;
    private String iconType;
    private int iconWidth;
    private int iconHeight;
    private String iconConfig;
    private boolean multiRec;
    private String license;
    private boolean selectiveRefresh;
    private int order;

    /**
     * Only the action name and the object name are fixed here. The rest are set afterwards, and
     * int and boolean fields read 0 and false until then.
     */
    public SKDActionInfo(String actionName, String skdObjectName) {
        this.actionName = actionName;
        this.skdObjectName = skdObjectName;
    }

    public String getActionName() {
        return actionName;
    }

    /** SKDACTIVITY, SKDRESOURCE or TOOLBAR: where the action is offered. */
    public String getSKDObjectName() {
        return skdObjectName;
    }

    /** The object of the records the action applies to (null: any). */
    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getUseWith() {
        return useWith;
    }

    public void setUseWith(String useWith) {
        this.useWith = useWith;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDialogName() {
        return dialogName;
    }

    public void setDialogName(String dialogName) {
        this.dialogName = dialogName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconType() {
        return iconType;
    }

    public void setIconType(String iconType) {
        this.iconType = iconType;
    }

    /**
     * Width and height are set only together, through setIconSize; both read 0 until it is called.
     */
    public int getIconwidth() {
        return iconWidth;
    }

    public int getIconHeigth() {
        return iconHeight;
    }

    public void setIconSize(int width, int height) {
        this.iconWidth = width;
        this.iconHeight = height;
    }

    /** The toolbar item's settings as a JSON object text, or null. */
    public String getIconConfig() {
        return iconConfig;
    }

    public void setIconConfig(String iconConfig) {
        this.iconConfig = iconConfig;
    }

    /**
     * "true" when the action applies to several selected records at once, else "false" (the
     * views compare the returned constants).
     */
    public String getMultiRec() {
        // Returns a String, not a boolean; compare it with "true" rather than testing it directly.
        return multiRec ? "true" : "false";
    }

    public void setMultiRec(boolean multiRec) {
        this.multiRec = multiRec;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public boolean isSelectiveRefresh() {
        return selectiveRefresh;
    }

    public void setSelectiveRefresh(boolean selectiveRefresh) {
        this.selectiveRefresh = selectiveRefresh;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * An SKDACTIVITY action named X reads "SKDACTIVITY:X". A null part prints as "null".
     */
    public String toString() {
        return skdObjectName + ":" + actionName;
    }
}
