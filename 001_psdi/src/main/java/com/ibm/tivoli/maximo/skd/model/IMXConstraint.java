package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.IlvConstraintType;

/**
 * A constraint between two activities of a scheduler model; LEADLAGHOURS holds its lead (negative)
 * or lag (positive) in hours.
 */
public interface IMXConstraint extends IMXPropertyGetterSetter {

    IMXActivity getFromActivityObject();

    IMXActivity getToActivityObject();

    /**
     * A dependency type from the Gantt library's IlvConstraintType.
     */
    IlvConstraintType getType();
}
