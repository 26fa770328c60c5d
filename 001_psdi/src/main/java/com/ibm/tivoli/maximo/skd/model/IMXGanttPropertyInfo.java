package com.ibm.tivoli.maximo.skd.model;

/**
 * How a property of the scheduler's activities or resources (an SKDPROPERTY record) is shown:
 * its title, data type (a MaxType), width and what the user may do with its column.
 */
public interface IMXGanttPropertyInfo {

    String getPropertyName();

    String getTitle();

    int getDataType();

    int getWidth();

    boolean isInternal();

    boolean isAlwaysVisible();

    boolean showTable();

    boolean canBeGrouped();

    boolean canBeSorted();

    boolean isFilterable();

    boolean canEdit();

    /**
     * In MXActivityPropertyInfo, true once the mapping for any object has applications to link to.
     */
    boolean hasApplink();
}
