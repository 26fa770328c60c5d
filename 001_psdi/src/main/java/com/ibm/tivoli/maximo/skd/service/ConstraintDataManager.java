package com.ibm.tivoli.maximo.skd.service;

import ilog.views.gantt.model.general.IlvGeneralConstraint;

import psdi.util.MXException;

/**
 * A data manager of the constraints that come from one object's records (registered in
 * SKDOBJECT for SKDCONSTRAINT): it fills the project's SKDCONSTRAINT records from the object's
 * records between its activities and saves their changes.
 */
public interface ConstraintDataManager {

    /**
     * Set before populateConstraints or saveConstraints; both work on the context's project.
     */
    void setDataManagerContext(DataManagerContext context);

    /** Fills the project's SKDCONSTRAINT records from the object's records not yet filled. */
    void populateConstraints() throws MXException;

    /**
     * Writes the constraint's change back to the object's records.
     */
    void saveConstraints(IlvGeneralConstraint constraint) throws MXException;
}
