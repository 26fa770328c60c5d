package com.ibm.tivoli.maximo.skd.service;

import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;

import ilog.views.gantt.model.general.IlvGeneralActivity;

import psdi.mbo.MboRemote;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * A data manager of the activities that come from one object's records (registered in
 * SKDOBJECT for SKDACTIVITY): it loads their properties and saves their changes.
 */
public interface ActivityDataManager {

    /**
     * Set before any load or save; the manager reads the user, the project and the loggers from
     * it.
     */
    void setDataManagerContext(DataManagerContext context);

    /** Fills the activity from the object's record. */
    void loadActivity(IMXActivity activity, String objectName, MboRemote mboObject) throws MXException;

    /** Fills the activity from what the model already holds. */
    void loadActivity(IMXActivity activity, String objectName, IMXGanttModel model) throws MXException;

    /**
     * Saves the activity's changed properties back to the object's records.
     */
    void saveActivities(IMXActivity activity) throws MXException;

    /**
     * As saveActivities(IMXActivity), but within the caller's transaction.
     */
    void saveActivities(IMXActivity activity, MXTransaction txn) throws MXException;

    /** Saves a changed activity that a view sent as a copy. */
    void saveActivities(IlvGeneralActivity activity) throws MXException;

    /** Saves a changed activity that a view sent as a copy, within the transaction. */
    void saveActivities(IlvGeneralActivity activity, MXTransaction txn) throws MXException;
}
