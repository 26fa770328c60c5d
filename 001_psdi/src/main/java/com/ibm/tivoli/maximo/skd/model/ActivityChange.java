package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.model.general.IlvGeneralActivity;

import java.io.Serializable;

/**
 * A changed activity on its way to the scheduler service: a copy of the activity with its
 * properties, and the model's own activity it was copied from.
 */
public class ActivityChange implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This copy is what travels when the change is serialized.
     */
    private IlvGeneralActivity activity;
    /**
     * Transient: activityRef is not serialized, so it is null on the far side and only activity
     * arrives.
     */
    private transient IMXActivity activityRef;

    public IlvGeneralActivity getActivity() {
        return activity;
    }

    public void setActivity(IlvGeneralActivity activity) {
        this.activity = activity;
    }

    public IMXActivity getActivityRef() {
        return activityRef;
    }

    public void setActivityRef(IMXActivity activityRef) {
        this.activityRef = activityRef;
    }
}
