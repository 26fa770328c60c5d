/*
 * Declares the calls a remote client can make on a single work order beyond those of a stateful
 * record. WOSet.changeWorkOrderParent calls changeWorkOrderParent through this type on each
 * selected record, and the activity, change and release remote types extend it without adding
 * calls.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;

public interface WORemote extends StatefulMboRemote
{
    /**
     * WOStatusHandler.changeStatus reads this before and after a status change; only a change from
     * false to true makes it reserve the planned materials and tools.
     */
    public boolean isApproved() throws MXException, RemoteException;

    public void ownership() throws MXException, RemoteException;

    public boolean removeWorkPlan() throws MXException, RemoteException;

    public void removeSafetyPlan() throws MXException, RemoteException;

    public void updateForMovedAsset(MboRemote movedAsset) throws MXException, RemoteException;

    public boolean promptForDowntimeReport(String status) throws MXException, RemoteException;

    public MboRemote getWoFromCombined(String wonum) throws MXException, RemoteException;

    public void changeMaxStatus(String maxStatus, Date date, String memo, long accessModifier) throws MXException, RemoteException;

    public void canEditRelatedSet(String objectName) throws MXException, RemoteException;

    public void clearSkipCopyFields() throws MXException, RemoteException;

    public void calculateDynamicJobPlan() throws MXException, RemoteException;

    public void setFromMobile(boolean fromMobile) throws MXException, RemoteException;

    public MboSetRemote pmAlertStatus(String status) throws MXException, RemoteException;

    public void canDelete() throws MXException, RemoteException;

    public void handleTasks() throws MXException, RemoteException;

    public void orphan() throws MXException, RemoteException;

    public void handleChildren() throws MXException, RemoteException;

    /**
     * WOSet.commit ends this edit mode after the save for each work order whose WORKORDERID it
     * recorded.
     */
    public void editHistory() throws MXException, RemoteException;

    public boolean isWOInEditHist() throws MXException, RemoteException;

    public boolean userVerifiedRemoveSafetyPlan() throws MXException, RemoteException;

    public void canEnterMeterReadings() throws MXException, RemoteException;

    public void canReportDowntime() throws MXException, RemoteException;

    public MboSetRemote getSimilarWorkOrders() throws MXException, RemoteException;

    public void startTimer() throws MXException, RemoteException;

    public void stopTimer() throws MXException, RemoteException;

    /**
     * Overload of stopTimer() that takes the finish time from the caller together with a popup
     * flag.
     */
    public void stopTimer(Date finish, boolean noStopTimerPopup) throws MXException, RemoteException;

    public boolean needPopupOnStopTimer() throws MXException, RemoteException;

    public MboRemote createWorkorder() throws MXException, RemoteException;

    /**
     * Overload of createWorkorder() that names the target set and site and whether to skip the
     * repair facility.
     */
    public MboRemote createWorkorder(MboSetRemote woSet, String siteid, boolean skipRepairFacility) throws MXException, RemoteException;

    public MboRemote createServiceRequest() throws MXException, RemoteException;

    public MboRemote createProblem() throws MXException, RemoteException;

    public MboRemote createIncident() throws MXException, RemoteException;

    public MboRemote createChange() throws MXException, RemoteException;

    public MboRemote createRelease() throws MXException, RemoteException;

    public void copyDoclinksToWO() throws MXException, RemoteException;

    public MboSetRemote smartFindForAllSites(String attribute, String value, boolean exact) throws MXException, RemoteException;

    public MboSetRemote smartFillForAllSites(String attribute, String value, boolean exact) throws MXException, RemoteException;

    public boolean isQuickReportingMode() throws MXException, RemoteException;

    public void enterQuickReportingMode() throws MXException, RemoteException;

    /**
     * Takes the other work order as a WORemote, so any of the activity, change or release remote
     * types can be passed.
     */
    public void generateWORelRecord(WORemote related) throws MXException, RemoteException;

    public void applyOwner(String owner) throws MXException, RemoteException;

    public void applyAssignedOwnerGroup(String ownerGroup) throws MXException, RemoteException;

    /**
     * WOSet.changeWorkOrderParent calls this for each selected work order, or for every loaded one
     * when nothing is selected, with the same new parent.
     */
    public void changeWorkOrderParent(MboRemote newParent) throws MXException, RemoteException;
}
