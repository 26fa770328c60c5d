package com.ibm.tivoli.maximo.miniapps.scheduler.constraint;

import com.ibm.tivoli.maximo.skd.model.IMXActivity;

import java.util.Date;

/**
 * The critical path method over a scheduler model: early and late dates, float and the
 * critical flag of its activities, for the whole model or a selection.
 */
public interface ICriticalPathMethod {

    void setProjectStart(Date start);

    void setProjectEnd(Date end);

    boolean computeSchedule() throws Exception;

    /**
     * The same computation limited to the selected activities; it answers with activities rather
     * than a flag.
     */
    IMXActivity[] computeSchedule(IMXActivity[] selectedActivities) throws Exception;
}
