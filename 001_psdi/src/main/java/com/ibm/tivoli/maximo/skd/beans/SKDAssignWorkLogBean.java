/*
 * Backs a work-log dialog whose entries are tied to one assignment. initialize stores the
 * request's objectid in a field. getMboSetRemote can replace that field with the assignment of the
 * parent bean's selected activity, and it limits the log set to entries for that assignment or for
 * none. addrow then stamps each new entry with the APPTNOTE log type and the stored assignment id,
 * and sets the assignment's worklog flag.
 */
package com.ibm.tivoli.maximo.skd.beans;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class SKDAssignWorkLogBean extends DataBean {
    /**
     * Assignment id shared by the methods below: set from the request in initialize, overwritten
     * in getMboSetRemote under GWORKASSIGN, and read by addrow to link each new entry.
     */
    private String objectid = null;

    public SKDAssignWorkLogBean() {
    }

    protected void initialize() throws MXException, RemoteException {
        super.initialize();

        objectid = clientSession.getRequestParameter("objectid");
    }

    /**
     * ensure inserted log entry is only related to given assignment
     * 
     */
    protected MboSetRemote getMboSetRemote() throws MXException,
            RemoteException {
        MboSetRemote mboSet = super.getMboSetRemote();
        String assignmentId = clientSession.getRequestParameter("objectid");
        // Under GWORKASSIGN the parent bean must be an SKDWOLogBean; its selected activity's
        // _ASSIGNMENTID wins over the request value and is copied into objectid so addrow links to
        // the same assignment.
        if (this.app.getId().equalsIgnoreCase("GWORKASSIGN")) {
            SKDWOLogBean parentBean = (SKDWOLogBean) parent;
            if (parentBean.getActivity() != null) {
                assignmentId = parentBean.getActivity().getString(
                        "_ASSIGNMENTID"); //$NON-NLS-1$
                objectid = assignmentId;
            }
        }

        // A null or empty id leaves the where clause unchanged; otherwise entries with id 42 or
        // with no assignment pass, e.g. id 42 keeps rows with assignmentid 42 or null.
        if (assignmentId != null && !assignmentId.equals("")) {
            SqlFormat sqf = new SqlFormat(
                    "(assignmentid is null or assignmentid= :1)"); //$NON-NLS-1$
            sqf.setObject(1, "ASSIGNMENT", "ASSIGNMENTID", assignmentId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            mboSet.setWhere(sqf.format());
        }

        return mboSet;
    }

    public int addrow() throws MXException {
        super.addrow();
        MboRemote newMbo = null;
        try {
            // getMbo returns the current row, which is the one super.addrow just inserted; calling
            // getMboSetRemote again also reapplies the filter.
            newMbo = getMboSetRemote().getMbo();
            if (newMbo != null) {

                // Converts the internal LOGTYPE value APPTNOTE into its external value for this
                // record before it is stored.
                String logtype = MXServer
                        .getMXServer()
                        .getMaximoDD()
                        .getTranslator()
                        .toExternalDefaultValue(
                                "LOGTYPE", "APPTNOTE", newMbo); //$NON-NLS-1$ //$NON-NLS-2$

                newMbo.setValue("logtype", logtype, //$NON-NLS-1$
                        11L);

                if (objectid != null && !objectid.equals("")) {
                    newMbo.setValue("assignmentid", objectid, //$NON-NLS-1$
                            11L);

                    SqlFormat sqf = new SqlFormat("assignmentid= :1"); //$NON-NLS-1$
                    sqf.setObject(
                            1,
                            "ASSIGNMENT", "ASSIGNMENTID", objectid); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                    // getMbo(0) gives null when no assignment matches, and the check below handles
                    // that.
                    MboRemote assignment = ((Mbo) newMbo)
                            .getThisMboSet().getSharedMboSet(
                            "ASSIGNMENT", sqf.format()).getMbo(0); //$NON-NLS-1$

                    // The flag is written only while it is still false, so an assignment that
                    // already has it set is left untouched.
                    if (assignment != null
                            && !(assignment.getBoolean("worklog"))) {//$NON-NLS-1$
                        assignment.setValue("worklog", true, //$NON-NLS-1$
                                2L);
                    }
                }
            }

        } catch (RemoteException e) {
            // Remote failures go to handleRemoteException, and the event is reported as handled
            // either way.
            handleRemoteException(e);
        }
        return EVENT_HANDLED;
    }
}
