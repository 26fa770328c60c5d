package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.IlvConstraint;

import java.io.Serializable;

/**
 * An added, changed or removed constraint on its way to the scheduler service; its OPERATION
 * property says which (CONSTRAINTINSERTED, CONSTRAINTCHANGED, CONSTRAINTREMOVED).
 */
public class ConstraintChange implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The only state carried; null until setConstraint is called, so a reader must allow for a
     * missing constraint.
     */
    private IlvConstraint constraint;

    public IlvConstraint getConstraint() {
        return constraint;
    }

    public void setConstraint(IlvConstraint constraint) {
        this.constraint = constraint;
    }
}
