/*
 * Decides whether a scheduler project offers its print jobs: a single record qualifies only when
 * saved and holding an activity, while list queries use the same activity test as an SQL exists
 * clause.
 */
package com.ibm.tivoli.maximo.skd.condition;

import java.rmi.RemoteException;

import psdi.common.condition.CustomCondition;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Whether a scheduler project offers its print jobs (PRINTJOBS): a saved project that holds
 * activities to print.
 */
public class ShowPrintJobs implements CustomCondition {

    public boolean evaluateCondition(MboRemote mbo, Object param) throws MXException, RemoteException {
        // A null or unsaved project returns false before any activity set is fetched.
        if (mbo == null || mbo.isNew()) {
            return false;
        }
        MboSetRemote activities = mbo.getMboSet("$PRINTJOBS", "SKDACTIVITY", "skdprojectid = :skdprojectid");
        return !activities.isEmpty();
    }

    public String toWhereClause(Object param, MboSetRemote msr) throws MXException, RemoteException {
        return "exists (select 1 from skdactivity where skdactivity.skdprojectid = skdproject.skdprojectid)";
    }
}
