/*
 * Subclasses the library's general constraint so that the scheduler can read its two ends as
 * IMXActivity. The nested Factory only calls the constructor, giving constraint-creating code one
 * place to obtain instances.
 */
package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvConstraintType;
import ilog.views.gantt.model.general.IlvGeneralConstraint;

/**
 * A constraint between two activities of an MXGanttModel.
 */
public class MXConstraint extends IlvGeneralConstraint implements IMXConstraint, IMXGanttCommonConstant {

    private static final long serialVersionUID = 1L;

    public static class Factory {

        public MXConstraint createConstraint(IlvActivity from, IlvActivity to, IlvConstraintType type) {
            return new MXConstraint(from, to, type);
        }
    }

    public MXConstraint(IlvActivity from, IlvActivity to, IlvConstraintType type) {
        super(from, to, type);
    }

    public IMXActivity getFromActivityObject() {
        // Casts the library's from activity, which throws ClassCastException when the activity
        // does not implement IMXActivity; getToActivityObject does the same for the other end.
        return (IMXActivity) getFromActivity();
    }

    public IMXActivity getToActivityObject() {
        return (IMXActivity) getToActivity();
    }

}
