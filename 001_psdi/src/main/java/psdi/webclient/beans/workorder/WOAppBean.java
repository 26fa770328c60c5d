/*
 * Handles the work order application's menu and toolbar actions in the web client. Each upper-case
 * public method reads the current record through the bean, calls a business method on WORemote,
 * usually saves and queues a screen refresh, and returns EVENT_HANDLED to end the event or
 * EVENT_CONTINUE to let the framework go on, for example to open a page. Several actions run in
 * two passes: the first throws an application exception so the client can ask a question, and a
 * later pass reads the answer from the event's message return. setValue, smartFill and
 * returnLookupValue share one rule for an asset from another site when repair facilities are
 * enabled: replace the current work order with one inserted at the asset's site, or prompt the
 * user first. The package key fields link the passes of NEWWRKPKG, and the esig flags decide when
 * REMOVEWP and REMOVESP ask for a signature.
 */
package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;

import psdi.app.workorder.WOChange;
import psdi.app.workorder.WORelease;
import psdi.app.workorder.WORemote;
import psdi.app.workorder.WOSet;
import psdi.app.workorder.WOSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.plusc.app.workorder.virtual.PlusCWTCheckToolStatusSetRemote;
import psdi.security.SecurityServiceRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.CommonUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSession;
import psdi.webclient.beans.common.StatefulAppBean;
import psdi.webclient.beans.repfacility.FollowUpWithRepairFacilities;
import psdi.webclient.controls.Table;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.MXGenericException;
import psdi.webclient.system.controller.RequestHandler;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * WebClient bean class for the Workorder Application.
 * 
 * 
 */
public class WOAppBean extends StatefulAppBean implements
        FollowUpWithRepairFacilities {
    /**
     * Work order number and site of the package created by NEWWRKPKG. They are written in the
     * long-operation pass and read in the completion pass, which filters the results list down to
     * this one record.
     */
    String newWorkPkgWoNum = "";
    String newWorkPkgSiteId = "";
    /**
     * Insert site and organization for a new work package, taken from the first selected row, or
     * the first row, during the NEWWRKPKG scan. Both are reset to null at the start of each scan,
     * so a null site means no row has been seen yet.
     */
    String defaultInsertSite = null;
    String defaultInsertOrg = null;

    /**
     * Delete action.
     */
    public int DELETE() throws MXException, RemoteException {
        // The action runs in two passes. While getMessageReturn is negative no answer has been
        // given yet, so canDelete validates the record and an exception is thrown to ask for
        // confirmation. A later pass carries the user's answer as a non-negative value.
        WebClientEvent event = sessionContext.getCurrentEvent();

        DataBean appBean = Utility.getDataSource(sessionContext,
                app.getAppHandler());

        WORemote workorderMbo = (WORemote) getMbo();
        // Whether the CHILDNOTASK set is empty picks the branch: an empty set leads to the plain
        // deletecontinue prompt, a non-empty one to the hasChild prompt with its three-way answer.
        MboSetRemote woSet = appBean.getMbo().getMboSet("CHILDNOTASK");
        String[] parms = new String[1];
        // The number is read before anything is removed, so the confirmation and the final
        // deleterecord message can both show it after save has run.
        parms[0] = appBean.getMbo().getString("wonum");
        int msgRet = event.getMessageReturn();
        if (msgRet < 0)
            workorderMbo.canDelete();
        if (woSet.isEmpty()) {
            if (msgRet < 0)
                throw new MXApplicationException("system", "deletecontinue",
                        parms);
            // Any answer other than YES ends the action without deleting anything.
            if (msgRet >= 0 && msgRet != MXApplicationYesNoCancelException.YES)
                return EVENT_HANDLED;

            checkESigAuthenticated("DELETE");
            // handleTasks does the removal for a work order with no children and save commits it.
            // The queued gototab event then sends the user back to the list tab.
            workorderMbo.handleTasks();
            save();
            Utility.showMessageBox(event, "system", "deleterecord", parms);
            sessionContext.queueEvent(new WebClientEvent("gototab", sessionContext.getCurrentAppId(), "list", sessionContext));
            sessionContext.queueRefreshEvent();
        } else {
            if (msgRet < 0)
                throw new MXApplicationException("workorder", "hasChild");
            // On a work order with children, an answer of NO orphans the children before the
            // delete, YES passes the children to handleChildren, and any other answer stops the
            // action.
            if (msgRet >= 0 && msgRet != MXApplicationYesNoCancelException.YES) {
                if (msgRet >= 0 && msgRet != MXApplicationYesNoCancelException.NO)
                    return EVENT_HANDLED;
                checkESigAuthenticated("DELETE");
                // orphan runs for the NO answer, so the work order's children are orphaned by
                // orphan before the delete is saved.
                workorderMbo.orphan();
            } else {
                checkESigAuthenticated("DELETE");
                workorderMbo.handleChildren();
            }
            save();
            Utility.showMessageBox(event, "system", "deleterecord", parms);
            // Only this branch resets the bean before it returns to the list tab. The childless
            // branch goes straight to the list.
            reset();
            sessionContext.queueEvent(new WebClientEvent("gototab", sessionContext.getCurrentAppId(), "list", sessionContext));
            sessionContext.queueRefreshEvent();
        }
        return EVENT_HANDLED;
    }

    public int DUPLICATE() throws MXException, RemoteException {
        // When saveYesNoInteractionCheck returns false the action ends here and nothing is copied.
        if (!saveYesNoInteractionCheck()) {
            return EVENT_HANDLED;
        } else {
            DataBean appBean = app.getAppBean();
            try {
                MboSetRemote appBeanWOSet = getMboSet();
                if (appBeanWOSet != null) {
                    // Pending edits are saved, and an unchanged set is reset, so the copy starts
                    // from the stored state of the record.
                    if (appBeanWOSet.toBeSaved())
                        appBeanWOSet.save();
                    else
                        appBeanWOSet.reset();
                }
                MboRemote woMbo = appBean.getMbo();
                if (woMbo != null) {
                    // Only a work order whose haschildren flag is false is copied here. A parent
                    // opens the duplicate dialog instead.
                    if (!woMbo.getBoolean("haschildren")) {
                        String woDupDomainID = null;
                        // The subclass picks the domain whose value is written into dupflag.
                        // Release and change work orders each use their own domain, and all others
                        // use WODUPFLAG.
                        if (woMbo instanceof WORelease)
                            woDupDomainID = "WORELEASEDUPFLAG";
                        else if (woMbo instanceof WOChange)
                            woDupDomainID = "WOCHANGEDUPFLAG";
                        else
                            woDupDomainID = "WODUPFLAG";
                        String duplicate = null;
                        // The external value mapped to DUPHEADER is tried first. If the translator
                        // throws for any reason, the value mapped to DUPLICATE is used.
                        try {
                            duplicate = MXServer.getMXServer()
                                    .getMaximoDD()
                                    .getTranslator()
                                    .toExternalDefaultValue(woDupDomainID,
                                            "DUPHEADER", getMbo());
                        } catch (Exception e) {
                            duplicate = MXServer.getMXServer()
                                    .getMaximoDD()
                                    .getTranslator()
                                    .toExternalDefaultValue(woDupDomainID,
                                            "DUPLICATE", getMbo());
                        }
                        // NOACCESSCHECK lets dupflag be written without the attribute's access
                        // check, so the flag is set before duplicateMbo copies the record.
                        woMbo
                                .setValue("dupflag", duplicate,
                                        MboConstants.NOACCESSCHECK);
                        appBean.duplicateMbo();
                        Utility.showMessageBox(sessionContext.getCurrentEvent(), "system", "duprecord", null);
                        sessionContext.queueRefreshEvent();
                        // After the copy, the insert tab shows the new record, and the queued
                        // refresh redraws the page.
                        gotoTab(sessionContext, "insert");
                    } else {
                        // For a history record the READONLY flag is cleared before the dialog
                        // opens. fireDataChangedEvent then makes the controls read the record's
                        // new state.
                        if (woMbo.getBoolean("historyflag")) {
                            // Clearing READONLY on a history record lets the dialog work on it; the
                            // change is then published so the screen reflects it.
                            woMbo.setFlag(MboConstants.READONLY, false);
                            fireDataChangedEvent();
                        }
                        RequestHandler.showDialog(sessionContext, "duplicate");
                    }
                }
            } catch (MXException mxe) {
                // Any application error raised while saving, resetting or copying is shown to the
                // user rather than passed up, and the event still counts as handled.
                Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
            }
        }
        return EVENT_HANDLED;
    }

    /**
     * The copy is made first and the dialog is closed only if duplicateMbo succeeds.
     */
    public int DUPLICATECHECK() throws MXException, RemoteException {
        DataBean appBean = app.getAppBean();
        try {
            appBean.duplicateMbo();
            Utility.sendEvent(new WebClientEvent("dialogclose",
                    app.getCurrentPageId(), null, sessionContext));
            Utility.showMessageBox(sessionContext.getCurrentEvent(), "system", "duprecord", null);
            sessionContext.queueRefreshEvent();
            gotoTab(sessionContext, "insert");
        } catch (MXException mxe) {
            // On failure the error is shown, the set is reset to throw away a partly built copy,
            // and the dialog is cancelled instead of closed.
            Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
            appBean.getMbo().getThisMboSet().reset();
            Utility.sendEvent(new WebClientEvent("dialogcancel",
                    app.getCurrentPageId(), null, sessionContext));
        }

        return EVENT_HANDLED;
    }

    /**
     * Edit History action.
     */
    public int EDITHIST() throws MXException, RemoteException {
        // The no-argument form always asks for the electronic signature.
        return EDITHIST(true);
    }

    /**
     * Passing false skips the signature check, for callers that have already checked it
     * themselves.
     */
    public int EDITHIST(boolean checkEsig) throws MXException, RemoteException {
        if (checkEsig) {
            checkESigAuthenticated("EDITHIST");
        }
        sessionContext.getCurrentEvent();

        DataBean appBean = Utility.getDataSource(sessionContext,
                app.getAppHandler());

        WORemote workorderMbo = (WORemote) getMbo();

        // AFTER CALLING EDITHIST IN WORemote, THE WHERE CLAUSE ON THE SPEC SET
        // CHANGES
        // IN MAXWOSpecSet. SO, WE GET THE REFERENCE TO THE SPEC SET NOW, SO
        // WE CAN GET IT REFRESHED LATER
        MboSetRemote specSet = ((Mbo) workorderMbo)
                .getInstanciatedMboSet("WORKORDERSPECCLASS");
        // getInstanciatedMboSet returns null when the spec set has not been created yet. A
        // non-null reference means the spec tab has already been loaded, so only then does its
        // table need refreshing after editHistory.
        boolean specTabIsClickedFirst = false; // WE NEED TO REFRESH THE TAB ONLY
                                          // AFTER IT IS CLICKED
        if (specSet != null)
            specTabIsClickedFirst = true;

        workorderMbo.editHistory();

        // The data-changed event comes after editHistory, so the bound controls read the record's
        // new editable state.
        appBean.fireDataChangedEvent();

        // The spec table is looked up by its control id. Refreshing it makes it use the set whose
        // where clause editHistory has changed.
        if (specTabIsClickedFirst) {
            DataBean specBean = app
                    .getDataBean("specification_workorderspectable");
            if (specBean != null)
                specBean.refreshTable();
        }

        sessionContext.queueRefreshEvent();
        return EVENT_HANDLED;
    }

    /**
     * esigchecked and esigcancel are set at the start of REMOVEWP and REMOVESP and cleared at
     * their end. If checkESigAuthenticated throws, esigcancel stays true, so the next call checks
     * again. If esigchecked is already true and esigcancel is false on entry, the check is
     * skipped.
     */
    protected boolean esigchecked = false;
    protected boolean esigcancel = false;

    /**
     * Remove Work Plan Action
     */
    public int REMOVEWP() throws MXException, RemoteException {

        // We handle this action different from other actions that need esig.
        // Here we check if save has already prompted for esig. If so we do not
        // check again. If the user cancels esig, we do not remove the workplan.
        if (!esigchecked || esigcancel) {
            esigchecked = true;
            esigcancel = true;
            checkESigAuthenticated("REMOVEWP");
        }
        // The signature check passed, or was skipped, so the cancel marker is cleared before the
        // removal starts.
        esigcancel = false;
        WebClientEvent event = sessionContext.getCurrentEvent();

        DataBean appBean = Utility.getDataSource(sessionContext,
                app.getAppHandler());

        WORemote workorderMbo = (WORemote) getMbo();

        // removeWorkPlan reports whether a plan was actually removed. The save below runs either
        // way, but the workplanWO message appears only when it returns true.
        boolean workPlanRemoved = workorderMbo.removeWorkPlan();

        appBean.save();

        String[] parms = new String[1];
        parms[0] = appBean.getMbo().getString("wonum");

        if (workPlanRemoved)
            Utility.showMessageBox(event, "workorder", "workplanWO", parms);

        sessionContext.queueRefreshEvent();
        // Clearing esigchecked here makes the next call to REMOVEWP or REMOVESP ask for a
        // signature again.
        esigchecked = false;
        return EVENT_HANDLED;
    }

    public int REMOVESP() throws MXException, RemoteException {
        // We handle this action different from other actions that need esig.
        // Here we check if save has already prompted for esig. If so we do not
        // check again. If the user cancels esig, we do not remove the safety
        // plan.
        if (!esigchecked || esigcancel) {
            esigchecked = true;
            esigcancel = true;
            checkESigAuthenticated("REMOVESP");
        }
        esigcancel = false;

        boolean weAreRemoving = false;
        WORemote workorderMbo = (WORemote) getMbo();
        // userVerifiedRemoveSafetyPlan decides whether anything happens. When it returns false,
        // nothing is saved and no message or refresh follows, but the esig flag is still cleared
        // below.
        weAreRemoving = workorderMbo.userVerifiedRemoveSafetyPlan();

        if (weAreRemoving) {
            DataBean appBean = Utility.getDataSource(sessionContext,
                    app.getAppHandler());

            // Save the removal of the safety plan.
            appBean.save();

            // Show message box on successfully deleting rows
            String[] parms = new String[1];
            parms[0] = appBean.getMbo().getString("wonum");
            WebClientEvent event = sessionContext.getCurrentEvent();
            Utility.showMessageBox(event, "workorder", "safeplanWO", parms);
            // Update the page to refresh with appbean and table rows
            sessionContext.queueRefreshEvent();
        }
        esigchecked = false;
        return EVENT_HANDLED;
    }

    /**
     * Create a new work package.
     */
    public int NEWWRKPKG() throws MXException, RemoteException {
        // The body is split by the session's long-operation state. Rows are checked on the list
        // tab only before the long operation starts, the package is built in the pass where
        // runLongOp returns true, and the results list is shown in the pass where
        // haslongOpCompleted is true.
        if (!(sessionContext.haslongOpStarted()) && app.onListTab()) {
            app.getResultsBean().hasRecordsForAction();
            defaultInsertSite = null;
            defaultInsertOrg = null;

            // When table state flag 32768 is set, only the selected rows are checked. Otherwise
            // every row in the results is checked and then selected.
            if (app.getResultsBean().getTableStateFlags()
                    .isFlagSet(32768L)) {
                int i = 0;
                // getMbo(i) returns null past the last row, which ends the loop. The index counts
                // every row, selected or not.
                for (MboRemote wo = app.getResultsBean().getMbo(i); wo != null; wo = app
                        .getResultsBean().getMbo(i)) {
                    // Site and organization come from the first selected row in the list.
                    if (defaultInsertSite == null && wo.isSelected()) {
                        defaultInsertSite = wo.getString("siteid");
                        defaultInsertOrg = wo.getString("orgid");
                    }
                    if (wo.isSelected()) {
                        wo.sigOptionAccessAuthorized("NEWWRKPKG");
                        // Every selected row must share the site of the first selected row. For
                        // example, rows at sites X, X and Y throw NoFromSameSite when the third is
                        // reached.
                        if (!wo.getString("siteid").equals(defaultInsertSite)) {
                            throw new MXApplicationException("workorder",
                                    "NoFromSameSite");
                        }
                    }
                    i++;
                }
            } else {
                int i = 0;
                for (MboRemote wo = app.getResultsBean().getMbo(i); wo != null; wo = app
                        .getResultsBean().getMbo(i)) {
                    // Each row must pass the NEWWRKPKG signature-option check, so one row the user
                    // may not use aborts the whole action with that check's exception.
                    wo.sigOptionAccessAuthorized("NEWWRKPKG");
                    if (defaultInsertSite == null) {
                        defaultInsertSite = wo.getString("siteid");
                        defaultInsertOrg = wo.getString("orgid");
                    }
                    if (!wo.getString("siteid").equals(defaultInsertSite)) {
                        throw new MXApplicationException("workorder",
                                "NoFromSameSite");
                    }
                    // Every row is selected here, so after this mode the rows end up selected just
                    // as in the selected-row mode.
                    wo.select();
                    i++;
                }
            }
        }

        // runLongOp takes this bean and the action name, so the same method is the body of the
        // long operation.
        if (sessionContext.runLongOp(this, "NEWWRKPKG")) {
            MboSetRemote newSet = sessionContext.getMXSession().getMboSet(
                    this.getMboName());
            // The insert site and organization come from the scanned rows, so the package is
            // created at the same site as the work orders it will hold.
            newSet.setInsertSite(defaultInsertSite);
            newSet.setInsertOrg(defaultInsertOrg);
            MboRemote newWO = newSet.add();
            newWorkPkgWoNum = newWO.getString("wonum");
            newWorkPkgSiteId = newWO.getString("siteid");
            // The package is saved first, so the query below, on its wonum and siteid, can fetch
            // it from the database as a fresh record.
            newSet.save();

            newSet = sessionContext.getMXSession().getMboSet("WORKORDER");
            // SqlFormat binds the two values with the types of WORKORDER.WONUM and
            // WORKORDER.SITEID, so the where clause gets them as typed values and not as pasted
            // text.
            SqlFormat sqf = new SqlFormat("wonum = :1 and siteid = :2");
            sqf.setObject(1, "WORKORDER", "WONUM", newWorkPkgWoNum);
            sqf.setObject(2, "WORKORDER", "SITEID", newWorkPkgSiteId);
            newSet.setWhere(sqf.format());
            newSet.reset();

            ((WOSetRemote) app.getResultsBean().getMboSet())
                    .changeWorkOrderParent(newSet.getMbo(0));
            app.getResultsBean().save();
        }

        // The completion pass rebuilds the results list around the new package: it turns off
        // record selection if it was on, clears any query, applies an exact QBE on the package's
        // wonum and siteid, and moves to that record.
        if (sessionContext.haslongOpCompleted() && resultsBean != null) {
            if (resultsBean.getTableStateFlags().isFlagSet(
                    32768L)) {
                Table tableHandler = (Table) app.getCurrentPage()
                        .getControlInstance(resultsBean.getId());
                tableHandler.toggleselectrecords();
            }
            resultsBean.resetQbe();
            // Exact-match handling is switched off on the set for the reset below and switched
            // back on after the tab change.
            resultsBean.getMboSet().ignoreQbeExactMatchSet(false);
            resultsBean.setQbeExactMatch(true);
            resultsBean.setUserWhere("");
            resultsBean.setQbe("wonum", newWorkPkgWoNum);
            resultsBean.setQbe("siteid", newWorkPkgSiteId);
            resultsBean.reset();
            resultsBean.next();

            // The insert tab opens on the package that next() just made current.
            gotoTab(clientSession, "insert");
            resultsBean.getMboSet().ignoreQbeExactMatchSet(true);
            // Table flag 256 is set on the results bean once the package is showing.
            resultsBean.setTableFlag(256L, true);
        }
        return EVENT_HANDLED;
    }

    /**
     * Add Meter Readings action.
     */
    public int METERREAD() throws MXException, RemoteException {
        sessionContext.getCurrentEvent();
        Utility.getDataSource(sessionContext, app
                .getAppHandler());
        WORemote wo = (WORemote) getMbo();
        // canEnterMeterReadings throws if readings cannot be entered, which stops the action
        // before the meterread dialog opens.
        wo.canEnterMeterReadings();
        RequestHandler.showDialog(sessionContext, "meterread");
        return EVENT_HANDLED;
    }

    public int REPDOWN() throws MXException, RemoteException {
        WebClientEvent event = clientSession.getCurrentEvent();
        WORemote wo = (WORemote) getMbo();
        try {
            // canReportDowntime throws when downtime cannot be reported for this work order. The
            // error is then shown and the event is handled here instead of opening the page.
            wo.canReportDowntime();
            return EVENT_CONTINUE; // launch page
        } catch (MXException me) {
            clientSession.showMessageBox(event, me); // can't report downtime for
            // this record
            return EVENT_HANDLED;
        }
    }
    
    public int MANDWNTIME() throws MXException, RemoteException {
        // Uses the same canReportDowntime check as REPDOWN before the manual downtime page is
        // allowed to open.
        WebClientEvent event = clientSession.getCurrentEvent();
        WORemote wo = (WORemote) getMbo();
        try {
            wo.canReportDowntime();
            return EVENT_CONTINUE; // launch page
        } catch (MXException me) {
            clientSession.showMessageBox(event, me); // can't report manual downtime for
            // this record
            return EVENT_HANDLED;
        }
    }

    public int OWNERSHIP() throws MXException, RemoteException {
        // The signature is checked once for the whole action, before any row is touched.
        checkESigAuthenticated("OWNERSHIP");
        DataBean appBean = Utility.getDataSource(sessionContext, app
                .getAppHandler());
        if (app.onListTab()) {
            // On the list tab, rows are processed one at a time and a failure on one row becomes a
            // warning on its set instead of stopping the others. The warnings are shown after the
            // loop, and the results bean is then saved.
            resultsBean.hasRecordsForAction();
            if (resultsBean.getTableStateFlags().isFlagSet(
                    32768L)) {
                int i = 0;
                for (MboRemote wo = resultsBean.getMbo(i); wo != null; wo = resultsBean
                        .getMbo(i)) {
                    // With flag 32768 set only selected rows are processed. In the other branch
                    // every row in the results is.
                    if (wo.isSelected()) {
                        try {
                            wo.sigOptionAccessAuthorized("OWNERSHIP");
                            ((WORemote) wo).ownership();
                        } catch (MXException e) {
                            ((WOSet) wo.getThisMboSet()).addWarning(e);
                        }
                    }
                    i++;
                }
            } else {
                int i = 0;
                for (MboRemote wo = resultsBean.getMbo(i); wo != null; wo = resultsBean
                        .getMbo(i)) {
                    try {
                        wo.sigOptionAccessAuthorized("OWNERSHIP");
                        ((WORemote) wo).ownership();
                    } catch (MXException e) {
                        ((WOSet) wo.getThisMboSet()).addWarning(e);
                    }
                    i++;
                }
            }

            // The warnings gathered in the loop are read from the results set, which is cast to
            // WOSet, and handed to the session to be shown.
            WOSet woset = (WOSet) resultsBean.getMboSet();
            clientSession.addMXWarnings(woset.getWarnings());
            clientSession.handleMXWarnings(false);
            resultsBean.save();
        } else {
            // Off the list tab only the current record is handled, and an exception from ownership
            // is not caught and stops the action.
            if (appBean != null) {
                WORemote woRemote = (WORemote) appBean.getMbo();
                woRemote.ownership();
                appBean.save();
            }
        }
        sessionContext.queueRefreshEvent();
        return EVENT_HANDLED;
    }

    public int STARTTIMER() throws MXException, RemoteException {
        DataBean appBean = Utility.getDataSource(sessionContext, app
                .getAppHandler());
        MXSession mxs = this.getMXSession();
        mxs.getUserInfo();
        WORemote woRemote = (WORemote) appBean.getMbo();
        try {
            // A start from the mobile interface is flagged on the record before startTimer runs,
            // so startTimer runs with that flag set.
            if (app.isMobile()) {
                woRemote.setFromMobile(true);
            }
            woRemote.startTimer();
            appBean.save();
        } catch (MXException mxe) {
            // On failure the error is shown and structure and data-changed events are fired, so
            // the screen is redrawn from the record's current state even though nothing was saved.
            Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
            this.structureChangedEvent(this);
            this.dataChangedEvent(this);
        }
        sessionContext.queueRefreshEvent();
        return EVENT_HANDLED;
    }

    public int STOPTIMER() throws MXException, RemoteException {
        DataBean appBean = Utility.getDataSource(sessionContext, app
                .getAppHandler());
        try {
            WORemote woRemote = (WORemote) appBean.getMbo();
            // The first stopTimer call, with null and false, runs before needPopupOnStopTimer is
            // asked whether a labor confirmation is needed.
            woRemote.stopTimer(null, false);

            // When a confirmation is needed, the confirmlabtrans dialog opens and the method
            // returns without saving or refreshing. Otherwise the no-argument stopTimer runs and
            // the record is saved.
            if (woRemote.needPopupOnStopTimer()) {
                RequestHandler.showDialog(sessionContext, "confirmlabtrans");
                return EVENT_HANDLED;
            } else {
                woRemote.stopTimer();
                appBean.save();
            }
        } catch (MXException mxe) {
            Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
        }
        sessionContext.queueRefreshEvent();
        return EVENT_HANDLED;
    }

    @Override
    public int SAVE() throws MXException, RemoteException {
        // A changed problem code, a changed failure code or a new record triggers a search for
        // similar work orders before saving.
        WORemote wo = (WORemote) getMbo();
        if (wo != null
                && ((wo.isModified("PROBLEMCODE")) || (wo.isModified("FAILURECODE")) || (wo.toBeAdded()))) {
            MboSetRemote alreadyReportedSet = wo.getSimilarWorkOrders();
            // If any similar work order is found, the alreadyreported dialog opens and
            // MXGenericException stops this save. savewithoutalreadyreportedcheck is the path that
            // saves anyway.
            if (alreadyReportedSet != null && !alreadyReportedSet.isEmpty()) {
                RequestHandler.showDialog(sessionContext, "alreadyreported");
                throw new MXGenericException("workorder", "problemalreadyreported");
            }
        }
        return super.SAVE();
    }
    
    /**
     * Save the specified object without alreadyreported check. This is called if the user
     * chooses to ignore the "already reported" warning.
     */
    public int savewithoutalreadyreportedcheck() throws MXException, RemoteException {
        // Calls the parent SAVE directly, so the similar-work-order query in SAVE is never run.
        return super.SAVE();
    }

    /**
     * Assign a new Parent to WorkOrder record/s.
     */
    public int ASGNEWPRNT() throws MXException, RemoteException {
        // Uses the same site check as NEWWRKPKG, but unselected rows are not selected here and
        // nothing is created. Returning EVENT_CONTINUE lets the framework carry on with the action
        // after the checks pass.
        if (app.onListTab()) {
            app.getResultsBean().hasRecordsForAction();
            String siteid = null;
            if (app.getResultsBean().getTableStateFlags().isFlagSet(
                    32768L)) {
                int i = 0;
                for (MboRemote wo = app.getResultsBean().getMbo(i); wo != null; wo = app
                        .getResultsBean().getMbo(i)) {
                    // As in NEWWRKPKG, the site to match is taken from the first selected row of
                    // the list.
                    if (siteid == null && wo.isSelected()) {
                        siteid = wo.getString("siteid");
                    }
                    if (wo.isSelected()) {
                        wo.sigOptionAccessAuthorized("ASGNEWPRNT");
                        if (!wo.getString("siteid").equals(siteid)) {
                            throw new MXApplicationException("workorder",
                                    "NoFromSameSite");
                        }
                    }
                    i++;
                }
            } else {
                int i = 0;
                for (MboRemote wo = app.getResultsBean().getMbo(i); wo != null; wo = app
                        .getResultsBean().getMbo(i)) {
                    wo.sigOptionAccessAuthorized("ASGNEWPRNT");
                    if (siteid == null) {
                        siteid = wo.getString("siteid");
                    }
                    if (!wo.getString("siteid").equals(siteid)) {
                        throw new MXApplicationException("workorder",
                                "NoFromSameSite");
                    }
                    i++;
                }
            }
        }
        return EVENT_CONTINUE;
    }

    public int MASSMOVE() throws MXException, RemoteException {
        DataBean appBean = Utility.getDataSource(sessionContext, app
                .getAppHandler());
        WORemote woRemote = (WORemote) appBean.getMbo();
        // A history work order is refused with the WOHistory message, which shows its wonum and
        // woclass. Unlike CREATECOMM, this check does not look at isWOInEditHist.
        if (woRemote.getBoolean("HistoryFlag")) {
            String param[] = { woRemote.getString("wonum"),
                    woRemote.getString("woclass") };
            Utility.showMessageBox(sessionContext.getCurrentEvent(), "workorder", "WOHistory", param);
            return EVENT_HANDLED;
        }
        return EVENT_CONTINUE;
    }

    public void resetMboSetRemote() throws MXException, RemoteException {
        // Resets the bean's own set, dropping unsaved changes and re-reading it.
        mboSetRemote.reset();
    }

    /**
     * Create Follow Up Work Order action.
     */
    public int createWorkorder() throws MXException, RemoteException {
        WORemote woRemote = (WORemote) getMbo();
        // With repair facilities enabled, a work order missing its repair facility or that
        // facility's site opens the createWOWithRepFacility dialog. Otherwise the follow-up is
        // created here and passed to afterFollowUpSave.
        boolean repairFacilityEnabled = CommonUtil.isRepairFacilityEnabled(woRemote,
                this.getMXSession().getMXServerRemote());
        if (repairFacilityEnabled && woRemote != null
                && (woRemote.isNull("repairfacility") || woRemote.isNull("repfacsiteid"))) {
            this.clientSession.loadDialog("createWOWithRepFacility");
        } else {
            MboRemote newMbo = woRemote.createWorkorder();
            this.afterFollowUpSave(newMbo);
        }
        return EVENT_HANDLED;
    }

    public MboRemote createFollowUp(MboSetRemote mboSet)
            throws RemoteException, MXException {
        WORemote woRemote = (WORemote) getMbo();
        // Builds the follow-up inside the set the caller supplies, passing null and false to
        // createWorkorder, and returns it without saving.
        return woRemote.createWorkorder(mboSet, null, false);
    }

    public boolean canSaveFollowUp(MboRemote newWO) throws RemoteException, MXException {
        // Always allows the follow-up to be saved, with no extra checks.
        return true;
    }

    public void beforeFollowUpSave(MboRemote newWO) throws RemoteException, MXException {
    }

    /*
     * Create Follow Up Work Order from FollowUpWorkOrder Dialog
     */
    public void afterFollowUpSave(MboRemote newWO) throws RemoteException,
            MXException {
        // The MAXAPPS row for the current application supplies originalapp, so an application
        // whose originalapp is WOTRACK or QUICKREP is treated like those two. Nothing happens when
        // newWO is null.
        if (newWO != null) {
            SqlFormat sqlf = new SqlFormat(getMbo().getUserInfo(), "app = :1");
            sqlf.setObject(1, "MAXAPPS", "APP", this.app.getId());
            MboSetRemote mboSet = this.getMbo().getMboSet("$MAXAPP",
                    "MAXAPPS", sqlf.format());
            String originalAppName = mboSet.getMbo(0)
                    .getString("originalapp");
            String appName = this.app.getId();
            WORemote wo = (WORemote) this.getMbo();
            // we could use getTitle here if we needed a user friendly
            // name, using app name instead
            if (appName.equalsIgnoreCase("WOTRACK")
                    || appName.equalsIgnoreCase("QUICKREP")
                    || originalAppName.equalsIgnoreCase("WOTRACK")
                    || originalAppName.equalsIgnoreCase("QUICKREP")) {
                // when we create work order in WOTRACK or QUICKREP, we
                // don't need database refetch as we do it when we go back
                // from qbeentrypage to detailfrom action on woselect
                MboSetRemote msr = wo.getThisMboSet();
                // In those applications the set is saved and the bean moves to the new work order
                // by its unique ID. All other applications re-fetch the set and stay on the same
                // row.
                msr.save();
                getMboForUniqueId(newWO.getUniqueIDValue());
            } else {
                forceRefetch(wo);
            }

        }
    }

    /**
     * Create Service Request from Work Order
     */
    public int createServiceRequest() throws MXException, RemoteException {
        WORemote wo = (WORemote) getMbo();
        // The service request is created from the current work order, and forceRefetch then saves
        // and re-reads the list.
        wo.createServiceRequest();
        forceRefetch(wo);
        return EVENT_HANDLED;
    }

    public int createProblem() throws MXException, RemoteException {
        WORemote wo = (WORemote) getMbo();
        // The problem is created from the current work order, and forceRefetch then saves and
        // re-reads the list.
        wo.createProblem();
        forceRefetch(wo);
        return EVENT_HANDLED;
    }

    public int createIncident() throws MXException, RemoteException {
        WORemote wo = (WORemote) getMbo();
        // The incident is created from the current work order, and forceRefetch then saves and
        // re-reads the list.
        wo.createIncident();
        forceRefetch(wo);
        return EVENT_HANDLED;
    }

    public int createChange() throws MXException, RemoteException {
        WORemote wo = (WORemote) getMbo();
        // The change is created from the current work order, and forceRefetch then saves and
        // re-reads the list.
        wo.createChange();
        forceRefetch(wo);
        return EVENT_HANDLED;
    }

    public int createRelease() throws MXException, RemoteException {
        WORemote wo = (WORemote) getMbo();
        // The release is created from the current work order, and forceRefetch then saves and
        // re-reads the list.
        wo.createRelease();
        forceRefetch(wo);
        return EVENT_HANDLED;
    }

    private void forceRefetch(MboRemote wo) throws RemoteException,
            MXException {
        // The row position is noted before save and reset, and moveTo returns to it afterwards.
        // The position is restored, not the record itself: if the current row was 3, the bean is
        // on row 3 of the re-read list.
        MboSetRemote msr = wo.getThisMboSet();
        int row = msr.getCurrentPosition();
        msr.save();
        msr.reset(); // retrieve the list back from the database
        msr.moveTo(row);
    }

    public int CREATECOMM() throws MXException, RemoteException {
        DataBean appBean = Utility.getDataSource(sessionContext, app
                .getAppHandler());
        WORemote woRemote = (WORemote) appBean.getMbo();
        // A history work order is refused unless it is in edit-history mode. With the flag clear,
        // or in edit mode, the action goes on.
        if (woRemote.getBoolean("HistoryFlag") && !woRemote.isWOInEditHist()) {
            String param[] = { woRemote.getString("wonum"),
                    woRemote.getString("woclass") };
            Utility.showMessageBox(sessionContext.getCurrentEvent(), "workorder", "WOHistory", param); // Warning:
                                                                          // Work
                                                                          // order
                                                                          // is
                                                                          // History.
            return EVENT_HANDLED;
        }
        return EVENT_CONTINUE;
    }

    public int COPYLNK2WO() throws MXException, RemoteException {
        DataBean appBean = Utility.getDataSource(sessionContext, app
                .getAppHandler());
        WORemote woRemote = (WORemote) appBean.getMbo();
        // Same history check as CREATECOMM. When it passes, the document links are copied and the
        // bean is saved in this method, instead of returning EVENT_CONTINUE.
        if (woRemote.getBoolean("HistoryFlag") && !woRemote.isWOInEditHist()) {
            String param[] = { woRemote.getString("wonum"),
                    woRemote.getString("woclass") };
            Utility.showMessageBox(sessionContext.getCurrentEvent(), "workorder", "WOHistory", param); // Warning:
                                                                          // Work
                                                                          // order
                                                                          // is
                                                                          // History.
            return EVENT_HANDLED;
        }
        woRemote.copyDoclinksToWO();
        appBean.save();
        return EVENT_HANDLED;
    }

    @Override
    public synchronized MboSetRemote getList(int row, String attribute)
            throws MXException, RemoteException {
        // With no current record the default list is used.
        if (this.getMbo() == null) { // should only happen when app has no
            // tabs
            return super.getList(row, attribute);
        }
        boolean repairFacilityEnabled = CommonUtil.isRepairFacilityEnabled(this.getMbo(),
                this.getMXSession().getMXServerRemote());
        // When repair facilities apply, the list comes from all sites, but only for a WOSetRemote
        // or PlusCWTCheckToolStatusSetRemote set. Any other set type falls through to the default
        // list.
        if (this.appSupportsRepairFacilities() && repairFacilityEnabled) {
            if (mboSetRemote instanceof WOSetRemote) {
                final WOSetRemote woSetRemote = (WOSetRemote) mboSetRemote;
                return woSetRemote.getListFromAllSites(row, attribute);
            } else if (mboSetRemote instanceof PlusCWTCheckToolStatusSetRemote) {
                final PlusCWTCheckToolStatusSetRemote woSetRemote = (PlusCWTCheckToolStatusSetRemote) mboSetRemote;
                return woSetRemote.getListFromAllSites(row, attribute);
            }
        }

        return super.getList(row, attribute);
    }

    @Override
    public synchronized void setValue(int row, String attribute, String value,
            long accessModifier) throws MXException {

        try {
            // A negative row goes straight to the default setter, without the asset rules below.
            if (row < 0) { // WORowTabBean uses -1 for row sometimes, due to
                // KIOSK requirement changes.
                super.setValue(row, attribute, value, accessModifier);
                return;
            }
            // getMboSet is called so the set is loaded before rows are read by index.
            this.getMboSet();

            // MBO's may not be populated in regards to the
            // QBE application.
            if (this.getMbo(row) == null) {
                super.setValue(row, attribute, value, accessModifier);
            }

            WORemote wo = null;

            // Only a WORemote row gets the asset handling. Any other record type gets the default
            // setter.
            if (this.getMbo(row) instanceof WORemote) {
                wo = (WORemote) this.getMbo(row);
            }

            // This can get hit from the Service Email Gateway.
            if (wo == null) {
                super.setValue(row, attribute, value, accessModifier);
                return;
            }

            final boolean repairFacilityEnabled = CommonUtil.isRepairFacilityEnabled(wo,
                    this.getMXSession().getMXServerRemote());
            // The asset rules run only when the feature is enabled, the application supports it,
            // ASSETNUM is editable and the attribute being set is assetnum. Every other case uses
            // the default setter.
            if (repairFacilityEnabled && this.appSupportsRepairFacilities()) {
                if (!wo.getMboValueData("ASSETNUM").isReadOnly()) {
                    if ("assetnum".equalsIgnoreCase(attribute) && wo != null) {
                        final WebClientEvent currentEvent = this.clientSession.getCurrentEvent();
                        final ControlInstance controlInstance = this.clientSession.getControlInstance(currentEvent
                                .getTargetId());
                        // Smart fill counts as disabled when the webclient.smartfill property is
                        // "off", its default being "on", or when the target control's smartfilloff
                        // property is true. The result is passed to the all-site smart find.
                        final boolean smartFillDisabled = "off".equals(WebClientRuntime.getWebClientProperty(
                                "webclient.smartfill", "on"))
                                || Boolean.valueOf(controlInstance.getProperty("smartfilloff"));
                        MboSetRemote assetSetFromSmartFind;
                        // Special handling applies only when exactly one asset matches. No match,
                        // or a second row at getMbo(1), uses the regular setter. For example, 0 or
                        // 2 matches go straight to super, and 1 match goes on to the site test.
                        if ((assetSetFromSmartFind = wo.smartFindForAllSites(attribute, value,
                                smartFillDisabled)).isEmpty() || assetSetFromSmartFind.getMbo(1) != null) {
                            // Okay to continue with regular smartFill
                            super.setValue(row, attribute, value, accessModifier);
                        } else {
                            final MboRemote assetExactMatch = assetSetFromSmartFind.getMbo(0);
                            // The value is set normally when the asset is at the work order's own
                            // site or when the field is being cleared.
                            if (assetExactMatch == null
                                    || this.getString("siteid").equals(assetExactMatch.getString("siteid"))
                                    || "".equals(value)) {
                                super.setValue(row, attribute, value, accessModifier);
                            } else { // The site for the asset is not the same as the site on the work
                                     // order.
                                if (CommonUtil.isBypassSiteMismatchWarningEnabled(assetExactMatch,
                                        this.getMXSession().getMXServerRemote())) {
                                    // With the mismatch warning bypassed, the work order is
                                    // replaced by one at the asset's site, and the value is then
                                    // set on that new record.
                                    this.addWorkOrderForAsset(assetExactMatch);
                                    this.fireStructureChangedEvent();
                                    super.setValue(row, attribute, value, accessModifier);
                                } else {
                                    // The prompt's message key depends on whether the work order
                                    // is new.
                                    String message = "assetFromNonDefaultSiteNotNew";
                                    if (wo.isNew()) {
                                        message = "assetFromNonDefaultSite";
                                    }

                                    final UserInfo userInfo = this.getMbo().getUserInfo();

                                    // For a non-interactive user no prompt is raised and the value
                                    // is left unset. In the switch, only answer 2 replaces the
                                    // record and sets the value, while answers 0 and 1 leave the
                                    // field unchanged.
                                    if (userInfo.isInteractive()) {
                                        final int userInput = MXApplicationYesNoCancelException.getUserInput(message,
                                                this.getMXSession().getMXServerRemote(), userInfo);

                                        switch (userInput) {
                                        case -1:
                                            // Throw an MXApplicationYesNoCancelException to let the client
                                            // prompt
                                            // the user with a
                                            // 'Yes/No/Cancel' dialog box...
                                            throw new MXApplicationYesNoCancelException(message, "workorder",
                                                    message);
                                        case 0:
                                            // The user chose 'yes'(do nothing).
                                            break;
                                        case 2:
                                            // The user chose 'No'
                                            this.addWorkOrderForAsset(assetExactMatch);
                                            this.fireStructureChangedEvent();
                                            super.setValue(row, attribute, value, accessModifier);
                                            break;
                                        case 1:
                                            // The user chose 'Cancel'
                                            break;
                                        case -2:
                                            // ignore if non-interactive
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        super.setValue(row, attribute, value, accessModifier);
                    }
                } else {
                    super.setValue(row, attribute, value, accessModifier);
                }
            } else {
                super.setValue(row, attribute, value, accessModifier);
            }
        } catch (RemoteException e) {
            // Remote failures are passed to handleRemoteException, because this override declares
            // only MXException.
            handleRemoteException(e);
        }
    }

    /**
     * Handle smart fill for the asset for the work order.
     * 
     * @param row
     *            the row
     * @param attribute
     *            the attribute
     * @param value
     *            the value
     * @param exactMatch
     *            passed on to the default smart fill
     * @return the mbos for the match(es)
     * @throws MXException
     *             the mX exception
     * @throws RemoteException
     *             the remote exception
     */
    @Override
    public MboSetRemote smartFill(int row, String attribute, String value,
            boolean exactMatch) throws MXException, RemoteException {
        // The custom path is taken only for assetnum on a row that is a WORemote, in an
        // application that supports repair facilities. Everything else uses the default smart
        // fill.
        final MboRemote mbo = this.getMbo(row);
        final boolean assetLookupForWorkOrder = this.appSupportsRepairFacilities()
                && "assetnum".equalsIgnoreCase(attribute) && mbo != null && mbo instanceof WORemote;
        if (!assetLookupForWorkOrder) {
            return super.smartFill(row, attribute, value, exactMatch);
        }

        final boolean repairFacilityEnabled = CommonUtil.isRepairFacilityEnabled(this.getMbo(),
                this.getMXSession().getMXServerRemote());

        if (repairFacilityEnabled) {
            final WORemote wo = (WORemote) mbo;
            final MboSetRemote assetSetFromSmartFind = wo.smartFindForAllSites(attribute, value, false);
            // With no match, or more than one, the search is widened with smartFillForAllSites
            // instead of the default smart fill.
            if (assetSetFromSmartFind.isEmpty() || assetSetFromSmartFind.getMbo(1) != null) {
                return wo.smartFillForAllSites(attribute, value, false);
            }

            // An existing record with a read-only ASSETNUM gets the default smart fill, with no
            // site rules.
            if (!mbo.toBeAdded() && mbo.getMboValueData("ASSETNUM").isReadOnly()) {
                return super.smartFill(row, attribute, value, exactMatch);
            }
            // There is only one matching asset
            final MboRemote asset = assetSetFromSmartFind.getMbo(0);
            // One match at the work order's own site, or no asset at index 0, uses the default
            // smart fill.
            if (asset == null || this.getString("siteid").equals(asset.getString("siteid"))) {
                return super.smartFill(row, attribute, value, exactMatch);
            } else { // The site for the asset is not the same as the site on the work
                     // order.
                asset.getString("siteid");
                // With the warning bypassed, the work order is first replaced by one at the
                // asset's site, and the default smart fill then runs on the new record.
                if (CommonUtil.isBypassSiteMismatchWarningEnabled(asset, this.getMXSession().getMXServerRemote())) {
                    this.addWorkOrderForAsset(asset);
                    return super.smartFill(row, attribute, value, exactMatch);
                } else {
                    String message = "assetFromNonDefaultSiteNotNew";
                    if (mbo.isNew()) {
                        message = "assetFromNonDefaultSite";
                    }

                    final UserInfo userInfo = this.getMbo().getUserInfo();

                    // Only answer 2 replaces the record before filling. Answers 0 and 1, and
                    // non-interactive users, leave the switch and reach the final default smart
                    // fill, so in this method every path except -1 still returns a result.
                    if (userInfo.isInteractive()) {
                        final int userInput = MXApplicationYesNoCancelException.getUserInput(message,
                                this.getMXSession().getMXServerRemote(), userInfo);

                        switch (userInput) {
                        case -1:
                            // Throw an MXApplicationYesNoCancelException to let the client
                            // prompt
                            // the user with a
                            // 'Yes/No/Cancel' dialog box...
                            throw new MXApplicationYesNoCancelException(message, "workorder", message);
                        case 0:
                            // The user chose 'yes'(do nothing).
                            break;
                        case 2:
                            // The user chose 'No'
                            this.addWorkOrderForAsset(asset);
                            return super.smartFill(row, attribute, value, exactMatch);
                        case 1:
                            // The user chose 'Cancel'
                            break;
                        case -2:
                            // ignore if non-interactive
                            break;
                        }
                    }
                }
            }
        }
        return super.smartFill(row, attribute, value, exactMatch);
    }

    @Override
    public synchronized int returnLookupValue(MboRemote lookupMbo) throws MXException {

        try {
            // The returning control's dataattribute decides the path. Anything other than
            // assetnum, including a missing component, uses the default return.
            final BoundComponentInstance component = (BoundComponentInstance) this.getReturnComponent();

            String attribute = null;
            if (component != null) {
                attribute = component.getProperty("dataattribute");
            }

            if (!"assetnum".equalsIgnoreCase(attribute)) {
                return super.returnLookupValue(lookupMbo);
            } else {
                final WebClientEvent currentEvent = this.clientSession.getCurrentEvent();
                
                // called on return from another app or irs dialog
                final boolean assetReturnedFromAnotherApp = "returnwithvalue".equalsIgnoreCase(currentEvent.getType());
                
                // called if asset lookup exists directly on the page
                final boolean comingFromLookup = "selectrecord".equalsIgnoreCase(currentEvent.getType());
                
                // Only a return from another application or dialog, or a record chosen in an
                // on-page lookup, gets the site checks. Any other event type uses the default
                // return.
                if (assetReturnedFromAnotherApp || comingFromLookup) {
                    /* continue */ }
                else { // do the regular behavior
                    return super.returnLookupValue(lookupMbo);
                }

                this.getMboSet();
                final WORemote wo = (WORemote) this.getMbo();

                if (wo == null) {
                    return super.returnLookupValue(lookupMbo);
                }

                final boolean repairFacilityEnabled = CommonUtil.isRepairFacilityEnabled(wo,
                        this.getMXSession().getMXServerRemote());
                if (repairFacilityEnabled && this.appSupportsRepairFacilities()) {
                    // The checks apply to a new record or one whose ASSETNUM is still editable.
                    // Otherwise control reaches the default return at the end.
                    if (wo.toBeAdded() || !wo.getMboValueData("ASSETNUM").isReadOnly()) {
                        if (component != null) {
                            final MboRemote asset = lookupMbo;
                            // An asset at another site triggers the replacement rules. An asset at
                            // the same site reaches the default return at the end.
                            if (asset != null && !this.getString("siteid").equals(asset.getString("siteid"))) {
                                asset.getString("siteid");
                                if (CommonUtil.isBypassSiteMismatchWarningEnabled(asset,
                                        this.getMXSession().getMXServerRemote())) {
                                    // When the warning is bypassed, the work order is replaced
                                    // here and the chosen asset is then applied through the
                                    // default return at the end of the method.
                                    this.addWorkOrderForAsset(asset);
                                } else {
                                    String message = "assetFromNonDefaultSiteNotNew";
                                    if (wo.isNew()) {
                                        message = "assetFromNonDefaultSite";
                                    }

                                    final UserInfo userInfo = this.getMbo().getUserInfo();

                                    if (userInfo.isInteractive()) {
                                        final int userInput = MXApplicationYesNoCancelException.getUserInput(message,
                                                this.getMXSession().getMXServerRemote(), userInfo);

                                        // Answer 2 replaces the work order and applies the asset.
                                        // Any other answer, and a non-interactive user, ends with
                                        // EVENT_HANDLED, so the asset is not applied.
                                        switch (userInput) {
                                        case -1:
                                            // Throw an MXApplicationYesNoCancelException to let the
                                            // client prompt
                                            // the user with a
                                            // 'Yes/No/Cancel' dialog box...
                                            throw new MXApplicationYesNoCancelException(message, "workorder", message);
                                        case 2:
                                            // The user chose 'No'
                                            this.addWorkOrderForAsset(asset);
                                            return super.returnLookupValue(lookupMbo);
                                        default:
                                            return EVENT_HANDLED;
                                        }
                                    }
                                    return EVENT_HANDLED;
                                }
                            }
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            // After a remote failure the event is marked handled and the lookup value is not
            // applied.
            handleRemoteException(e);
            return EVENT_HANDLED;
        }

        return super.returnLookupValue(lookupMbo);
    }

    /**
     * If we are creating an asset from a different site from the work order, remove the current work order and replace it
     * with one for the correct site.
     * 
     * @param asset
     * @throws MXException
     * @throws RemoteException
     */
    protected void addWorkOrderForAsset(MboRemote asset) throws MXException, RemoteException {
        // The user's default insert site is read at the start, because the finally block puts it
        // back whether or not the replacement succeeds.
        final UserInfo userInfo = asset.getUserInfo();
        final MboSetRemote mboSet = this.getMboSet();
        try {
            final String site = asset.getString("siteid");

            final WORemote wo = (WORemote) this.getMbo();
            // Quick-reporting mode is read before the old record is removed, so the replacement
            // can enter the same mode.
            final boolean isQRMode = wo.isQuickReportingMode();

            // Remove the old WO...
            mboSet.deleteAndRemove(wo);

            // The asset's site and organization become the insert defaults, so insert() creates
            // the new work order there.
            mboSet.setInsertSite(site);
            mboSet.setInsertOrg(asset.getString("orgid"));
            this.insert();
            
            final WORemote newWOForAssetInDifferentSite = (WORemote) this.getMbo();
            // Quick-reporting mode is set again only if the new record is still pending insertion.
            if (isQRMode && newWOForAssetInDifferentSite.toBeAdded()) {
                newWOForAssetInDifferentSite.enterQuickReportingMode();
            }

            // Generate a WO relationship for the two WOs.
            // If the current WO has not been saved yet we don't do this
            // since then we cannot
            // determine the parent. Instead, when the new WO is saved, and
            // it
            // has no parent set,
            // the default parent will be used.
            if (!wo.isNew()) {
                ((WORemote) this.getMbo()).generateWORelRecord(wo);
            }
        } finally {
            // The insert site goes back to the user's default, and the organization is looked up
            // from that site in the data dictionary.
            mboSet.setInsertSite(userInfo.getInsertSite());
            mboSet.setInsertOrg(MXServer.getMXServer().getMaximoDD().getOrgId(userInfo.getInsertSite()));
        }
    }

    public boolean appSupportsRepairFacilities() {
        // Returns true here. getList, setValue, smartFill and returnLookupValue check this before
        // applying their repair-facility rules.
        return true;
    }

    /**
     * Open the inspection result for the work order.
     */
    public int ENTERINSP() throws MXException, RemoteException {
        WebClientEvent currentEvent = this.clientSession.getCurrentEvent();
        WebClientSession webClientSession = currentEvent.getWebClientSession();
        MXSession mxSession = webClientSession.getMXSession();
        UserInfo userInfo = mxSession.getUserInfo();
        AppInstance curApp = webClientSession.getCurrentApp();
        String appName = curApp.getId();

        // get the url for MaximoX base from properties file
        String maximoxContext = MXServer.getMXServer().getProperty(
                "mxe.x_context", userInfo);
        // In WOTRACK a missing or empty mxe.x_context property stops the action with the nomaximox
        // message.
        if (appName.equalsIgnoreCase("WOTRACK")) {
            if (maximoxContext == null || maximoxContext.equals("")) {
                webClientSession.showMessageBox("workorder",
                        "nomaximox", null);
                return EVENT_HANDLED;
            }
        }
     
        SecurityServiceRemote securityServiceRemote = (SecurityServiceRemote) mxSession.lookup("SECURITY");
        
        webClientSession.getRequest().getSession()
                .getId();
        webClientSession.getMaximoBaseURL();
        String redir = "";
        
        MboSetRemote parentWOInspResultSet = null;
        
        // The InspectionBatchRecord property defaults to true when it is unset or empty. Otherwise
        // MXFormat.stringToBoolean parses it.
        String inspBatchRecordProp = MXServer.getMXServer()
                .getProperty("mxe.app.workorder.InspectionBatchRecord");
        boolean inspectionBatchInUse = true;
        if (null != inspBatchRecordProp && !inspBatchRecordProp.isEmpty()) {
            inspectionBatchInUse = MXFormat
                    .stringToBoolean(inspBatchRecordProp);
        }

        // In batch mode, results are matched by reference type PARENTWO, where the referenced
        // number is a descendant or an ancestor of this work order in woancestor. Without batch
        // mode, the reference is this work order itself, as WORKORDER, or as WOACTIVITY for class
        // ACTIVITY.
        String where = "siteid=:siteid and referenceobject='PARENTWO' and (referenceobjectid in (select wonum from woancestor where siteid=:siteid and ancestor = :wonum) OR referenceobjectid in (select ancestor from woancestor where siteid=:siteid and wonum = :wonum))";
                
        if (!inspectionBatchInUse) {
        where="siteid=:siteid and referenceobject='WORKORDER' and referenceobjectid = :wonum";
            if (getMbo().getString("WOCLASS").equalsIgnoreCase("ACTIVITY")) {
                where = "siteid=:siteid and referenceobject='WOACTIVITY' and referenceobjectid = :wonum";
            }
         }

        
        // An owner record, when there is one, is queried for the results. In batch mode, a work
        // order with a parent is queried through the first WO_PARENT record. All other cases query
        // the current work order.
        MboRemote owner = getMbo().getOwner(); // check if work order is a
        // workplan.
               
        if (owner != null) {
            parentWOInspResultSet = owner.getMboSet("$InspResults",
                    "INSPECTIONRESULT", where);
        } else if (inspectionBatchInUse && !getString("parent").equals("")) {
            MboSetRemote parentWOSet = getMbo().getMboSet("WO_PARENT");

            // An empty WO_PARENT set leaves the result set null, which ends in the noinspresult
            // message.
            if (!parentWOSet.isEmpty()) {
                MboRemote parentWO = parentWOSet.getMbo(0);
                parentWOInspResultSet = parentWO.getMboSet("$InspResults",
                        "INSPECTIONRESULT", where);
            }
        } else {
            // For non-workplan work orders, we can find the Inspection Results
            // with
            // the matching work order number.

            MboRemote parentWO = getMbo();

            parentWOInspResultSet = parentWO.getMboSet("$InspResults",
                    "INSPECTIONRESULT", where);
           
        }

        if (null != parentWOInspResultSet && !parentWOInspResultSet.isEmpty()) {
            // Only the first matching result is opened. For example, result id 42 gives the
            // context value followed by "/?uid=42#/inspector/detail".
            MboRemote inspectionResult = parentWOInspResultSet.getMbo(0);
            int inspectionresultid = -1;
            if (null != inspectionResult) {
                inspectionresultid = inspectionResult
                        .getInt("inspectionresultid");
                redir = maximoxContext + "/?uid=" + inspectionresultid
                        + "#/inspector/detail";
            }

        }
        
        // An empty redirect means no inspection result was found, so the message replaces the page
        // launch.
        if ("".equalsIgnoreCase(redir)) {
            webClientSession.showMessageBox("workorder", "noinspresult",
                    null);
            return EVENT_HANDLED;
        }
        // The URL opens in a window named nextgen.
        curApp.openURL(redir, true, "nextgen", null);
        return EVENT_HANDLED;
    }

    public void setInspFormNum(String inspformnum) throws RemoteException, MXException {
        // Writes inspformnum on the current record with access modifier 11.
        setValue("inspformnum", inspformnum, 11L);
    }
}
