package com.ibm.tivoli.maximo.skd.service;

import ilog.views.gantt.model.general.IlvGeneralConstraint;

import psdi.util.MXException;

/**
 * A data manager of the constraints that come from one object's records (registered in
 * SKDOBJECT for SKDCONSTRAINT): it saves their changes.
 */
public interface ConstraintDataManager {

    void setDataManagerContext(DataManagerContext context);

    void saveConstraints(IlvGeneralConstraint constraint) throws MXException;
}
