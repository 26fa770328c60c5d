package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.IlvTimeInterval;

/**
 * Creates the activities of a scheduler model.
 */
public interface MXActivityFactory {

    /**
     * Returns the concrete MXActivity, not the IMXActivity interface.
     */
    MXActivity createActivity(IlvTimeInterval interval);
}
