package com.ibm.tivoli.maximo.skd.service;

import com.ibm.tivoli.maximo.skd.model.IMXActivity;

import ilog.views.gantt.model.general.IlvGeneralActivity;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * The base of the activity data managers: the context they work in. A copy of an activity
 * that a view sent is saved as the activity it is when it is one of the model's activities.
 */
public abstract class AbstractActivityDataManager implements ActivityDataManager {

    /**
     * Null until setDataManagerContext runs; every getter below reads through it, so the context
     * must be set before any other call.
     */
    private DataManagerContext context;

    public void setDataManagerContext(DataManagerContext context) {
        this.context = context;
    }

    public DataManagerContext getDataManagerContext() {
        return context;
    }

    public UserInfo getUserInfo() {
        return context.getUserInfo();
    }

    public MboRemote getProjectMbo() {
        return context.getProjectMbo();
    }

    public String getObjectName() {
        return context.getObjectName();
    }

    public MXLogger getSqlLogger() {
        return context.getSqlLogger();
    }

    /**
     * A view's copy is saved only when it is one of the model's activities; any other
     * IlvGeneralActivity is skipped without an error.
     */
    public void saveActivities(IlvGeneralActivity activity) throws MXException {
        if (activity instanceof IMXActivity) {
            saveActivities((IMXActivity) activity);
        }
    }

    /**
     * Same rule as the overload above, but the save joins the caller's transaction.
     */
    public void saveActivities(IlvGeneralActivity activity, MXTransaction txn) throws MXException {
        if (activity instanceof IMXActivity) {
            saveActivities((IMXActivity) activity, txn);
        }
    }
}
