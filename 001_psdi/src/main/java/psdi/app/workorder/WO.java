package psdi.app.workorder;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import com.ibm.tivoli.maximo.srvad.app.WOServiceAddress;

import psdi.app.common.AncMbo;
import psdi.app.pm.PMRemote;
import psdi.mbo.DBShortcut;
import psdi.mbo.MboValueInfo;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

/**
 * A work order (WORKORDER): the work to be done on an asset or location, its plan (labor,
 * materials, tools, tasks), its safety plan, its assignments and what was spent on it. Its status
 * (WOSTATUS) goes through WOStatusHandler; tasks are child work orders with a task id.
 */
public class WO extends StatefulMbo implements WORemote, AncMbo
{
    /**
     * No access check, no validation and no field actions. Used for values this class works out
     * itself, so they pass read-only flags and do not set off field classes.
     */
    private static final long QUIET = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;

    /**
     * The edit settings of the work order's status and organization, read by the field classes.
     */
    public WoEditSettings settings = null;

    /**
     * The storeroom (and its site) planned materials of this work order default to, if any.
     */
    public String defaultStoreroom = null;
    public String defaultStoreroomSite = null;

    private WOStatusHandler statusHandler = null;
    private String previousParent = null;
    private boolean changeInHierarchy = false;
    private boolean duplicated = false;
    private boolean creatingChild = false;
    private boolean quickReporting = false;
    private boolean moveAndDeleteAttrUpdate = false;
    private Map<String, Double> woHazardPrecHashMap = null;

    public WO(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * A history work order is read-only, until its history is edited (editHistory).
     */
    public void init() throws MXException
    {
        super.init();
        try
        {
            // A record being added is never made read-only here. The history-edit check also
            // consults the set's list, so a history work order read again during an edit stays
            // editable.
            if (!toBeAdded() && getBoolean("historyflag") && !isWOInEditHist())
                setFlag(READONLY, true);
        }
        catch (RemoteException e)
        {
            throw new MXApplicationException("system", "remoteexception", e);
        }
    }

    /**
     * The service address of this work order (WOSERVICEADDRESS), a new one when it has none yet.
     */
    public WOServiceAddress getWOServiceAddress() throws MXException, RemoteException
    {
        MboSetRemote addresses = getMboSet("WOSERVICEADDRESS");
        MboRemote address = addresses.getMbo(0);
        // Calling this on a work order with no address adds an address row, which is then saved
        // with the work order.
        if (address == null)
            address = addresses.add(NOACCESSCHECK);
        return (WOServiceAddress) address;
    }

    /** True when the work order is read for the mobile technician app. */
    private boolean fromMobile = false;

    public void setFromMobile(boolean fromMobile)
    {
        this.fromMobile = fromMobile;
    }

    // ---- rescheduling of assignments

    /** The answers the user gave to the questions of a reschedule, by lower-case message key. */
    private HashMap<String, MXApplicationYesNoCancelException> mxYesNoHash = new HashMap<String, MXApplicationYesNoCancelException>();

    /** Assignments the last bulkReschedule rescheduled and unassigned (-99 before one ran). */
    private int rescheduled = -99;
    /**
     * Both counts are set to 0 only once the constraint questions have passed. A question thrown
     * leaves them at the previous run's values.
     */
    private int unassigned = -99;

    public void initMXYesNoHash(HashMap<String, MXApplicationYesNoCancelException> yesNoHash)
    {
        mxYesNoHash = yesNoHash;
    }

    public int getRescheduled()
    {
        return rescheduled;
    }

    public int getUnassigned()
    {
        return unassigned;
    }

    public void bulkReschedule(boolean resched, Date reschedDate) throws MXException, RemoteException
    {
        bulkReschedule(resched, reschedDate, false);
    }

    /**
     * Moves the start of the work order's open assignments (all but COMPLETE) to reschedDate,
     * keeping their length, or, when resched is false, unassigns them (no labor, WAITASGN). A start
     * after the finish-no-later-than constraint or before the start-no-earlier-than one is asked
     * about first (SchedDateLaterThanFinConst, SchedDateEarlierThanStConst); an OK or YES already
     * given to that question lets it pass.
     */
    public void bulkReschedule(boolean resched, Date reschedDate, boolean fromListTab) throws MXException, RemoteException
    {
        if (resched)
        {
            // Both questions are asked before any assignment changes, so a thrown question leaves
            // every assignment as it was.
            if (!isNull("fnlconstraint") && reschedDate.after(getDate("fnlconstraint")))
                askReschedule("SchedDateLaterThanFinConst");
            if (!isNull("sneconstraint") && reschedDate.before(getDate("sneconstraint")))
                askReschedule("SchedDateEarlierThanStConst");
        }
        rescheduled = 0;
        unassigned = 0;
        // Looked up once and reused for every assignment that is unassigned.
        String waiting = getTranslator().toExternalDefaultValue("ASSTAT", "WAITASGN", this);
        MboSetRemote assignments = getMboSet("ASSIGNMENT");
        MboRemote assignment;
        for (int i = 0; (assignment = assignments.getMbo(i)) != null; i++)
        {
            // COMPLETE assignments are counted as neither rescheduled nor unassigned.
            if (getTranslator().toInternalString("ASSTAT", assignment.getString("status"), assignment).equals("COMPLETE"))
                continue;
            if (resched)
            {
                Date start = assignment.getDate("scheduledate");
                Date finish = assignment.getDate("finishdate");
                assignment.setValue("scheduledate", reschedDate, NOACCESSCHECK);
                // The length is kept. Start 08:00, finish 12:00, reschedDate 14:00 gives a new
                // finish of 18:00. With either date null, only the start moves.
                if (start != null && finish != null)
                    assignment.setValue("finishdate", new Date(reschedDate.getTime() + finish.getTime() - start.getTime()), NOACCESSCHECK);
                rescheduled++;
            }
            else
            {
                // The labor code is cleared without validation or field actions, before the status
                // moves to WAITASGN.
                assignment.setValueNull("laborcode", NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
                assignment.setValue("status", waiting, NOACCESSCHECK);
                unassigned++;
            }
        }
    }

    private void askReschedule(String key) throws MXException, RemoteException
    {
        // Answers are looked up by the lower-cased key. Nothing stored for the key counts as NULL,
        // so the first call always throws the question.
        MXApplicationYesNoCancelException asked = mxYesNoHash.get(key.toLowerCase());
        int answer = asked == null ? MXApplicationYesNoCancelException.NULL : asked.getUserClickedValue();
        if (answer == MXApplicationYesNoCancelException.OK || answer == MXApplicationYesNoCancelException.YES)
            return;
        // The throw stops the whole reschedule. The caller runs it again with the user's answer
        // stored in the map.
        throw new MXApplicationYesNoCancelException("woreschedule", "workorder", key, new Object[] { getString("wonum") });
    }

    // ---- copies

    /** The attributes a copy of this work order leaves out; loaded on first use. */
    private HashSet<String> skipFieldCopy = new HashSet<String>();
    private boolean isHashSetLoaded = false;

    /**
     * A copy starts as a new work order: without the status of this one.
     */
    protected void loadSkipFieldCopyHashSet() throws MXException, RemoteException
    {
        isHashSetLoaded = true;
        // Names are upper case because skipCopyField upper-cases the attribute name before the
        // lookup.
        skipFieldCopy.add("STATUS");
        skipFieldCopy.add("STATUSDATE");
        skipFieldCopy.add("HISTORYFLAG");
    }

    public void clearSkipCopyFields() throws MXException, RemoteException
    {
        skipFieldCopy.clear();
        // Resetting the flag makes the next skipCopyField load the default names again.
        isHashSetLoaded = false;
    }

    protected boolean skipCopyField(MboValueInfo mvi) throws MXException, RemoteException
    {
        // An override of loadSkipFieldCopyHashSet must call this method or set the flag itself.
        // Otherwise the names are loaded again on every check.
        if (!isHashSetLoaded)
            loadSkipFieldCopyHashSet();
        return skipFieldCopy.contains(mvi.getAttributeName().toUpperCase());
    }

    /**
     * Changes to the default external value (WOSTATUS) of the internal status maxStatus.
     */
    public void changeMaxStatus(String maxStatus, Date date, String memo, long accessModifier) throws MXException, RemoteException
    {
        changeStatus(getTranslator().toExternalDefaultValue("WOSTATUS", maxStatus, this), date, memo, accessModifier);
    }

    protected StatusHandler getStatusHandler()
    {
        // Made on first use and kept for the life of this object.
        if (statusHandler == null)
            statusHandler = new WOStatusHandler(this);
        return statusHandler;
    }

    protected MboSetRemote getStatusHistory() throws MXException, RemoteException
    {
        return getMboSet("WOSTATUS");
    }

    public String getStatusListName()
    {
        return "WOSTATUS";
    }

    /**
     * A new work order: waiting for approval, reported now by the user, not history nor a task.
     */
    public void add() throws MXException, RemoteException
    {
        super.add();
        Date now = MXServer.getMXServer().getDate();
        // Set quietly, so the new record goes through no status validation.
        setValue("status", getTranslator().toExternalDefaultValue("WOSTATUS", "WAPPR", this), QUIET);
        setValue("statusdate", now, QUIET);
        setValue("reportdate", now, QUIET);
        setValue("reportedby", getUserInfo().getPersonId(), QUIET);
        setValue("historyflag", false, QUIET);
        setValue("istask", false, QUIET);
        setValue("haschildren", false, QUIET);
        setValue("woacceptscharges", true, QUIET);
        // A class already given, for example by set defaults, is kept.
        if (isNull("woclass"))
            setValue("woclass", getTranslator().toExternalDefaultValue("WOCLASS", "WORKORDER", this), QUIET);
        MboRemote owner = getOwner();
        // Only a work order added through its parent's CHILDREN relationship takes that parent's
        // number, site and organization. A top-level set may have no relation name.
        if (owner != null && owner.isBasedOn("WORKORDER") && getThisMboSet().getRelationName() != null
                && getThisMboSet().getRelationName().equals("CHILDREN"))
        {
            setValue("parent", owner.getString("wonum"), QUIET);
            setValue("siteid", owner.getString("siteid"), QUIET);
            setValue("orgid", owner.getString("orgid"), QUIET);
        }
    }

    /**
     * Works out the calculated priority and the respond-by date through the work order service
     * that serves the set, unless the set only rebuilds ancestor records. A work order is its own
     * work group (a task, its parent's), by which a number typed as a predecessor finds it.
     */
    public void appValidate() throws MXException, RemoteException
    {
        // With this flag set on the set, nothing is validated, the parent's checks included.
        if (((WOSet) getThisMboSet()).skipappvalidate)
            return;
        super.appValidate();
        // Only filled when empty. A task joins its parent's group, any other work order is its own
        // group. duplicate() empties it so a copy gets its own group.
        if (isNull("wogroup"))
            setValue("wogroup", getBoolean("istask") ? getString("parent") : getString("wonum"), QUIET);
        // Priority and the respond-by date are worked out only under the work order service; under
        // any other server validation ends here.
        if (!(getMboServer() instanceof WOServiceRemote))
            return;
        WOServiceRemote service = (WOServiceRemote) getMboServer();
        service.calculateWorkPriority(this, getUserInfo());
        // A respond-by date already entered is kept.
        if (isNull("respondby"))
            service.calculateResponseDate(this);
    }

    /**
     * A copy of the work order with its planned labor, tools, materials and services (the last
     * two kept in the sets a copy's plans are shown and changed in, SHOWPLANMATERIAL and
     * SHOWPLANSERVICE); its work group is its own, set as it is saved.
     */
    public MboRemote duplicate() throws MXException, RemoteException
    {
        WO copy = (WO) super.duplicate();
        copy.duplicated = true;
        copy.setValue("haschildren", false, QUIET);
        // Emptied so that appValidate gives the copy its own number (or its parent's, for a task)
        // as group.
        copy.setValueNull("wogroup", QUIET);
        getMboSet("WPLABOR").copy(copy.getMboSet("WPLABOR"));
        getMboSet("WPTOOL").copy(copy.getMboSet("WPTOOL"));
        // Materials and services go into the SHOWPLAN sets of the copy, not into its WPMATERIAL
        // and WPSERVICE.
        getMboSet("WPMATERIAL").copy(copy.getMboSet("SHOWPLANMATERIAL"));
        getMboSet("WPSERVICE").copy(copy.getMboSet("SHOWPLANSERVICE"));
        return copy;
    }

    /**
     * True for a work order made by duplicating another.
     */
    public boolean getDuplicated()
    {
        return duplicated;
    }

    // ---- hierarchy

    /**
     * The work order the task belongs to (its parent), else the work order itself.
     */
    public WO getParentMbo() throws MXException, RemoteException
    {
        // A work order that is not a task, or a task with no parent, is its own parent.
        if (!getBoolean("istask") || isNull("parent"))
            return this;
        MboRemote owner = getOwner();
        // The owner already in memory is preferred to a separate read through PARENT.
        if (owner instanceof WO && owner.getString("wonum").equals(getString("parent")))
            return (WO) owner;
        WO parent = (WO) getMboSet("PARENT").getMbo(0);
        // A parent number that finds no record also gives the work order itself.
        return parent == null ? this : parent;
    }

    public MboSetRemote getChildren() throws MXException, RemoteException
    {
        return getMboSet("CHILDREN");
    }

    /**
     * The work order (this one or a child) of the task id; this one for no task id.
     */
    public MboRemote getWOforTask(String taskid) throws MXException, RemoteException
    {
        // Null, an empty id and the work order's own task id all give this work order. An id no
        // child has gives whatever findByIntegrationKey returns.
        if (taskid == null || taskid.length() == 0 || taskid.equals(getString("taskid")))
            return this;
        return getChildren().findByIntegrationKey(new String[] { "taskid" }, new String[] { taskid });
    }

    /**
     * The task id of the work order (this one or a child) of the number, "" if none.
     */
    public String getTaskForWonum(String wonum) throws MXException, RemoteException
    {
        MboRemote wo = getWOforWonum(wonum);
        return wo == null ? "" : wo.getString("taskid");
    }

    /**
     * The work order (this one or a child) of the number, or null.
     */
    public MboRemote getWOforWonum(String wonum) throws MXException, RemoteException
    {
        // A null number gives this work order. Only direct children are searched, not deeper
        // levels.
        if (wonum == null || wonum.equals(getString("wonum")))
            return this;
        return getChildren().findByIntegrationKey(new String[] { "wonum" }, new String[] { wonum });
    }

    /**
     * The work order of the number within this work order and its children (the work package the
     * plans are combined over).
     */
    public MboRemote getWoFromCombined(String wonum) throws MXException, RemoteException
    {
        return getWOforWonum(wonum);
    }

    public String getPreviousParent()
    {
        return previousParent;
    }

    public void setPreviousParent(String parent)
    {
        previousParent = parent;
    }

    public void setChangeInHierarchy(boolean changed)
    {
        changeInHierarchy = changed;
    }

    /**
     * After the hierarchy changed, the children are read again.
     */
    public void refreshWorkPackHierarchy() throws MXException, RemoteException
    {
        // Does nothing unless setChangeInHierarchy(true) was called. A CHILDREN set with unsaved
        // changes is not reset, yet the flag is still cleared.
        if (!changeInHierarchy)
            return;
        MboSetRemote children = getInstanciatedMboSet("CHILDREN");
        if (children != null && !children.toBeSaved())
            children.reset();
        changeInHierarchy = false;
    }

    public boolean IsCreatingChild()
    {
        return creatingChild;
    }

    // ---- status

    /**
     * True once approved: in approved, waiting for material or schedule, in progress or completed
     * (a work order of no status is not).
     */
    public boolean isApproved() throws MXException, RemoteException
    {
        String s = getInternalStatus();
        // A null status gives false rather than failing.
        return s != null && (s.equals("APPR") || s.equals("WMATL") || s.equals("WSCH") || s.equals("INPRG") || s.equals("COMP"));
    }

    /**
     * True when changing to the status needs the asset's downtime reported first: the work order
     * is completed or closed while its asset is down.
     */
    public boolean promptForDowntimeReport(String status) throws MXException, RemoteException
    {
        String s = getTranslator().toInternalString("WOSTATUS", status, this);
        // A work order with no asset never prompts, whatever the status.
        if (!(s.equals("COMP") || s.equals("CLOSE")) || isNull("assetnum"))
            return false;
        MboRemote asset = getMboSet("ASSET").getMbo(0);
        // An asset number that finds no record does not prompt either.
        return asset != null && !asset.getBoolean("isrunning");
    }

    /**
     * Whether the work order's status lets the related set of the object be edited (its edit
     * settings); history work orders may not be edited.
     */
    public void canEditRelatedSet(String objectName) throws MXException, RemoteException
    {
        if (getBoolean("historyflag"))
            throw new MXApplicationException("workorder", "WOHistory", new Object[] { getString("wonum") });
        // Without the work order service there are no edit settings, and the status then restricts
        // nothing.
        WoEditSettings wes = getMboServer() instanceof WOServiceRemote ? ((WOServiceRemote) getMboServer()).getEditSettings(this) : null;
        // Before approval any related set may be edited (history aside). The object name is
        // upper-cased before the check.
        if (isApproved() && wes != null && !wes.canEdit(objectName.toUpperCase()))
            throw new MXApplicationException("workorder", "CannotEditStatus", new Object[] { getString("status") });
    }

    /**
     * Makes the job plan read-only once the work order is approved.
     */
    public void setJobPlanFieldFlag() throws MXException, RemoteException
    {
        // Only existing work orders: on a new one the job plan stays editable.
        if (!toBeAdded())
            setFieldFlag("jpnum", READONLY, isApproved() || getBoolean("historyflag"));
    }

    // ---- ownership

    public void ownership() throws MXException, RemoteException
    {
        applyOwner(getUserInfo().getPersonId());
    }

    public void applyOwner(String owner) throws MXException, RemoteException
    {
        // Owner and owner group exclude each other: setting one empties the other.
        setValue("owner", owner, NOACCESSCHECK);
        setValueNull("ownergroup", NOACCESSCHECK);
    }

    public void applyOwnerGroup(String ownerGroup) throws MXException, RemoteException
    {
        setValue("ownergroup", ownerGroup, NOACCESSCHECK);
        setValueNull("owner", NOACCESSCHECK);
    }

    /**
     * The person group to which the owner was assigned (ASSIGNEDOWNERGROUP); the owner stays.
     */
    public void applyAssignedOwnerGroup(String ownerGroup) throws MXException, RemoteException
    {
        setValue("assignedownergroup", ownerGroup, NOACCESSCHECK);
    }

    /**
     * The work order becomes a child of the new parent.
     */
    public void changeWorkOrderParent(MboRemote newParent) throws MXException, RemoteException
    {
        // Set with full validation and field actions, unlike the quiet setters elsewhere.
        setValue("parent", newParent.getString("wonum"));
    }

    // ---- estimates

    public void incrEstMatCost(double delta) throws MXException, RemoteException
    {
        // A negative delta takes cost off the estimate.
        setValue("estmatcost", getDouble("estmatcost") + delta, NOACCESSCHECK);
    }

    /**
     * Adds to the estimated labor hours, and to the outside ones for outside labor.
     */
    public void incrEstLabHours(double delta, boolean outside) throws MXException, RemoteException
    {
        setValue("estlabhrs", getDouble("estlabhrs") + delta, NOACCESSCHECK);
        if (outside)
            setValue("estoutlabhrs", getDouble("estoutlabhrs") + delta, NOACCESSCHECK);
    }

    /**
     * True when something was charged: actual labor, material, tool or service.
     */
    public boolean hasActuals() throws MXException, RemoteException
    {
        // Any non-zero actual, negative included, counts as charged.
        return getDouble("actlabhrs") != 0 || getDouble("actmatcost") != 0 || getDouble("acttoolcost") != 0
                || getDouble("actservcost") != 0;
    }

    /**
     * Charges a transaction (labor, tool, material) to the actuals of its work order: each actual
     * takes the change of the transaction's value at the same place (all of it when the
     * transaction is new, taken off when it is deleted). The work order is read again for the
     * transaction and written in its transaction; the same work order, when the transaction was
     * entered under it, shows the new actuals at once.
     */
    public static void chargeActuals(Mbo trans, String wonum, String siteid, String[] actuals, String[] charges)
            throws MXException, RemoteException
    {
        // An empty number means the transaction is not against a work order, so nothing is
        // charged. A null number throws here.
        if (wonum.length() == 0)
            return;
        SqlFormat sqf = new SqlFormat(trans.getUserInfo(), "wonum = :1 and siteid = :2");
        sqf.setObject(1, "WORKORDER", "WONUM", wonum);
        sqf.setObject(2, "WORKORDER", "SITEID", siteid);
        MboSet woSet = (MboSet) trans.getThisMboSet().getSharedMboSet("WORKORDER", sqf.format());
        // The shared set is read again only when it holds no unsaved changes, so changes still
        // pending in it are kept.
        if (!woSet.toBeSaved())
            woSet.reset();
        // The work order set joins the transaction's transaction, so the new actuals are saved
        // with the transaction.
        woSet.setMXTransaction(trans.getMXTransaction());
        MboRemote owner = trans.getOwner();
        // Two slots: the work order as read, and the owner when the transaction was entered under
        // that same work order and site. Both are changed so the owner shows the actuals at once.
        // A null slot is skipped.
        MboRemote[] wos = { woSet.getMbo(0), owner != null && owner.isBasedOn("WORKORDER") && owner.getString("wonum").equals(wonum)
                && owner.getString("siteid").equals(siteid) ? owner : null };
        for (MboRemote wo : wos)
            for (int i = 0; wo != null && i < actuals.length; i++)
            {
                double was = trans.toBeAdded() ? 0 : trans.getInitialValue(charges[i]).asDouble();
                // The actual moves by the change. Initial 2 and now 5 adds 3. A new transaction
                // adds all 5. A deleted one takes off its initial 2.
                double now = trans.toBeDeleted() ? 0 : trans.getDouble(charges[i]);
                wo.setValue(actuals[i], wo.getDouble(actuals[i]) + now - was, QUIET);
            }
    }

    // ---- asset and location

    /**
     * After the asset or location changed: the location of the asset when none is given, the
     * failure class and the asset or location priority.
     */
    public void applyAssetLoc(boolean noSafetyPlanBefore) throws MXException, RemoteException
    {
        // Marks this user as applying asset and location while the steps below run. The finally
        // block removes the mark even when a step throws.
        MXServer.getBulletinBoard().post("WO.ApplyingAssetLoc", getUserInfo());
        try
        {
            MboRemote asset = isNull("assetnum") ? null : getMboSet("ASSET").getMbo(0);
            if (asset != null)
            {
                // A location already on the work order is kept.
                if (isNull("location") && !asset.isNull("location"))
                    setValue("location", asset.getString("location"), NOACCESSCHECK);
                if (!asset.isNull("failurecode"))
                    setValue("failurecode", asset.getString("failurecode"), QUIET);
                if (!asset.isNull("priority"))
                    setValue("assetlocpriority", asset.getInt("priority"), QUIET);
            }
            else if (!isNull("location"))
            {
                MboRemote locoper = getMboSet("LOCOPER").getMbo(0);
                if (locoper != null && !locoper.isNull("locpriority"))
                    setValue("assetlocpriority", locoper.getInt("locpriority"), QUIET);
            }
        }
        finally
        {
            MXServer.getBulletinBoard().remove("WO.ApplyingAssetLoc", getUserInfo());
        }
    }

    /**
     * An asset of the work order moved: the work order follows it to its new location and
     * priority.
     */
    public void updateForMovedAsset(MboRemote movedAsset) throws MXException, RemoteException
    {
        setValue("location", movedAsset.getString("location"), QUIET);
        if (!movedAsset.isNull("location.locoper.locpriority"))
            setValue("assetlocpriority", movedAsset.getInt("location.locoper.locpriority"), QUIET);
        // Stays set until clearMoveandDeleteAttrUpdate is called.
        moveAndDeleteAttrUpdate = true;
    }

    /**
     * The location field took the change of an asset move: the move no longer needs applying.
     */
    public void clearMoveandDeleteAttrUpdate()
    {
        moveAndDeleteAttrUpdate = false;
    }

    /**
     * The warranties of the asset and location are read again for the new ones.
     */
    public void updateWarrantyContracts() throws MXException, RemoteException
    {
        MboSetRemote warranties = getInstanciatedMboSet("ASSETWARRANTY");
        // Only a set already read is reset; one not yet read is read fresh when first used.
        if (warranties != null)
            warranties.reset();
    }

    /**
     * The primary asset record of a linear work order takes its asset and location.
     */
    public void copyWOFieldsToMultiAsset(MultiAssetLocCIRemote multi) throws MXException, RemoteException
    {
        multi.setValue("assetnum", getString("assetnum"), QUIET);
        multi.setValue("location", getString("location"), QUIET);
        multi.setValue("isprimary", true, QUIET);
    }

    public void clearPrimaryLinearAssetFields(MultiAssetLocCIRemote multi) throws MXException, RemoteException
    {
        ((MultiAssetLocCI) multi).clearLinearAssetFields();
    }

    public void setPrimaryLinearAssetFieldsReadOnly(MultiAssetLocCIRemote multi, boolean readOnly) throws MXException, RemoteException
    {
        ((MultiAssetLocCI) multi).setLinearAssetFieldsReadOnly(readOnly);
    }

    // ---- plans

    /**
     * Copies the job plan's labor, materials, tools and tasks into the work plan (in place of the
     * plan lines and tasks there), and its duration.
     */
    public void copyJobPlanToWorkPlan() throws MXException, RemoteException
    {
        MboRemote jobPlan = getMboSet("JOBPLAN").getMbo(0);
        if (jobPlan == null)
            return;
        // copyLines deletes the current lines first and takes their labor hours off the estimate.
        copyLines(jobPlan.getMboSet("JOBLABOR"), getMboSet("WPLABOR"),
                new String[] { "craft", "skilllevel", "laborcode", "quantity", "laborhrs", "rate", "vendor", "contractnum" });
        // No attribute list: each material line copies itself through its copyPlan.
        copyLines(jobPlan.getMboSet("JOBMATERIAL"), getMboSet("WPMATERIAL"), null);
        copyLines(jobPlan.getMboSet("JOBTOOL"), getMboSet("WPTOOL"),
                new String[] { "itemnum", "itemsetid", "toolqty", "toolhrs", "rate" });
        if (!jobPlan.isNull("jpduration"))
            setValue("estdur", jobPlan.getDouble("jpduration"), QUIET);
        MboSetRemote tasks = jobPlan.getMboSet("JOBTASK");
        MboSetRemote children = getChildren();
        // Only tasks are deleted; other children of the work order stay.
        deleteAll(children, true);
        // True only while the tasks are added; the finally block resets it even when an add
        // throws.
        creatingChild = true;
        try
        {
            for (int i = 0; tasks.getMbo(i) != null; i++)
            {
                MboRemote task = tasks.getMbo(i);
                MboRemote child = children.add(NOACCESSCHECK);
                child.setValue("istask", true, QUIET);
                child.setValue("taskid", task.getString("jptask"), QUIET);
                child.setValue("description", task.getString("description"), QUIET);
                // Tasks take the asset and location the work order has at the time of the copy.
                child.setValue("assetnum", getString("assetnum"), QUIET);
                child.setValue("location", getString("location"), QUIET);
                if (!task.isNull("taskduration"))
                    child.setValue("estdur", task.getDouble("taskduration"), QUIET);
            }
            // Set to true when the job plan has tasks, and otherwise left as it was.
            if (tasks.getMbo(0) != null)
                setValue("haschildren", true, QUIET);
        }
        finally
        {
            creatingChild = false;
        }
        // the materials, copied quietly, take their issue cost once their tasks are there
        MboSetRemote materials = getMboSet("WPMATERIAL");
        MboRemote material;
        for (int i = 0; (material = materials.getMbo(i)) != null; i++)
            if (material.toBeAdded() && !material.toBeDeleted())
                ((WPMaterial) material).refreshRate();
    }

    /**
     * Replaces the lines of the target by copies of the source's (the named attributes, else the
     * plan copy of the line; the job plan task JPTASK becomes the TASKID), and sums their cost
     * and labor hours into the estimate in place of the old lines' hours.
     */
    private void copyLines(MboSetRemote source, MboSetRemote target, String[] attrs) throws MXException, RemoteException
    {
        // Each old labor line's quantity × hours comes off the estimate, and off the outside hours
        // for outside labor. For example, 2 × 3 takes off 6.
        for (int i = 0; target.getMbo(i) != null; i++)
        {
            MboRemote old = target.getMbo(i);
            // Lines already deleted are skipped, so their hours are not taken off twice.
            if (old.toBeDeleted())
                continue;
            if (old instanceof WPLabor)
                incrEstLabHours(-old.getDouble("quantity") * old.getDouble("laborhrs"), old.getBoolean("outside"));
            old.delete(NOACCESSCHECK);
        }
        for (int i = 0; source.getMbo(i) != null; i++)
        {
            MboRemote from = source.getMbo(i);
            MboRemote line = target.add(NOACCESSCHECK);
            // The task is set before the other attributes are copied.
            if (hasAttribute(from, "jptask") && !from.isNull("jptask"))
                line.setValue("taskid", from.getString("jptask"), QUIET);
            if (attrs == null)
            {
                ((WPItem) line).copyPlan(from);
                continue;
            }
            for (String a : attrs)
                if (hasAttribute(from, a) && !from.isNull(a))
                    line.setValue(a, from.getString(a), QUIET);
            if (line instanceof WPLabor)
            {
                ((WPLabor) line).setLineCost();
                incrEstLabHours(line.getDouble("quantity") * line.getDouble("laborhrs"), line.getBoolean("outside"));
            }
        }
    }

    /**
     * True when the object has the attribute.
     */
    static boolean hasAttribute(MboRemote mbo, String attributeName)
    {
        // Needs the Mbo implementation, not a remote stub. Names are matched in upper case.
        return ((Mbo) mbo).getMboSetInfo().getMboValueInfo(attributeName.toUpperCase()) != null;
    }

    /**
     * For a dynamic job plan, the labor hours and material quantities copied from it scale with
     * the work order's units of work against the job plan's.
     */
    public void calculateDynamicJobPlan() throws MXException, RemoteException
    {
        MboRemote jobPlan = getMboSet("JOBPLAN").getMbo(0);
        // Units of work zero or below on either side leave the plan as it is, which also prevents
        // a division by zero.
        if (jobPlan == null || jobPlan.getDouble("unitsofwork") <= 0 || getDouble("unitsofwork") <= 0)
            return;
        // For example, work order 30 units against job plan 10 gives a ratio of 3, and 4 hours a
        // line become 12.
        double ratio = getDouble("unitsofwork") / jobPlan.getDouble("unitsofwork");
        // The plan is copied again first, so calling this twice does not scale twice.
        copyJobPlanToWorkPlan();
        MboSetRemote labor = getMboSet("WPLABOR");
        for (int i = 0; labor.getMbo(i) != null; i++)
            if (!labor.getMbo(i).toBeDeleted())
            {
                // The estimate takes quantity × hours × (ratio − 1) before the hours are scaled.
                // With quantity 1, 4 hours and ratio 3 that adds 8, making 12 in all for the line.
                incrEstLabHours(labor.getMbo(i).getDouble("quantity") * labor.getMbo(i).getDouble("laborhrs") * (ratio - 1), labor.getMbo(i).getBoolean("outside"));
                labor.getMbo(i).setValue("laborhrs", labor.getMbo(i).getDouble("laborhrs") * ratio, QUIET);
                ((WPLabor) labor.getMbo(i)).setLineCost();
            }
        MboSetRemote materials = getMboSet("WPMATERIAL");
        for (int i = 0; materials.getMbo(i) != null; i++)
            if (!materials.getMbo(i).toBeDeleted())
                materials.getMbo(i).setValue("itemqty", materials.getMbo(i).getDouble("itemqty") * ratio, QUIET);
    }

    public void canRemoveWorkPlan() throws MXException, RemoteException
    {
        if (getBoolean("historyflag") || hasActuals())
            throw new MXApplicationException("workorder", "CannotRemoveWorkPlan", new Object[] { getString("wonum") });
    }

    /**
     * Deletes the planned labor, materials, tools and services, the tasks and the job plan (no
     * labor hours are estimated then, and the work order has children only if others remain);
     * true when there was a plan to remove. One that is history or has actuals keeps its plan.
     */
    public boolean removeWorkPlan() throws MXException, RemoteException
    {
        canRemoveWorkPlan();
        // A job plan number alone is enough to report a plan removed, even with no lines.
        boolean removed = !isNull("jpnum");
        String[] sets = { "WPLABOR", "WPMATERIAL", "WPTOOL", "WPSERVICE" };
        for (String rel : sets)
            removed |= deleteAll(getMboSet(rel), false);
        removed |= deleteAll(getChildren(), true);
        setValueNull("jpnum", QUIET);
        setValue("estlabhrs", 0, QUIET);
        setValue("estoutlabhrs", 0, QUIET);
        // The flag stays true only when non-task children remain.
        setValue("haschildren", !getMboSet("CHILDNOTASK").isEmpty(), QUIET);
        return removed;
    }

    private boolean deleteAll(MboSetRemote set, boolean tasksOnly) throws MXException, RemoteException
    {
        boolean any = false;
        for (int i = 0; set.getMbo(i) != null; i++)
        {
            MboRemote m = set.getMbo(i);
            // With tasksOnly, only rows flagged istask are deleted. Rows already deleted are
            // skipped and do not make the result true.
            if (!m.toBeDeleted() && (!tasksOnly || m.getBoolean("istask")))
            {
                m.delete(NOACCESSCHECK);
                any = true;
            }
        }
        return any;
    }

    // ---- safety plan

    public String getSafetyPlanID() throws MXException, RemoteException
    {
        return getString("safetyplanid");
    }

    public boolean hasSafetyPlan() throws MXException, RemoteException
    {
        // Either a safety plan id or any hazard row counts as a safety plan.
        return !isNull("safetyplanid") || !getMboSet("WOHAZARD").isEmpty();
    }

    public void canRemoveSafetyPlan() throws MXException, RemoteException
    {
        if (getBoolean("historyflag"))
            throw new MXApplicationException("workorder", "WOHistory", new Object[] { getString("wonum") });
    }

    /**
     * Deletes the hazards, precautions and tag-outs of the work order and its safety plan id.
     */
    public void removeSafetyPlan() throws MXException, RemoteException
    {
        String[] sets = { "WOHAZARD", "WOHAZARDPREC", "WOPRECAUTION", "WOTAGOUT" };
        for (String rel : sets)
            deleteAll(getMboSet(rel), false);
        // Dropped so that the next read counts the database again.
        woHazardPrecHashMap = null;
        setValueNull("safetyplanid", QUIET);
    }

    /**
     * The number of hazard precautions of the work order by precaution id, counted in the
     * database the first time.
     */
    public Map<String, Double> getWoHazardPrecHashMap() throws MXException, RemoteException, SQLException
    {
        // After the first read the map is only kept up to date by the increment and decrement
        // methods.
        if (woHazardPrecHashMap != null)
            return woHazardPrecHashMap;
        woHazardPrecHashMap = new HashMap<String, Double>();
        // Counts saved rows only; rows not yet saved are not in the count.
        SqlFormat sqf = new SqlFormat(this, "select precautionid, count(*) from wohazardprec where wonum = :wonum and siteid = :siteid group by precautionid");
        DBShortcut db = new DBShortcut();
        db.connect(getUserInfo().getConnectionKey());
        try
        {
            ResultSet rs = db.executeQuery(sqf.format());
            while (rs.next())
                woHazardPrecHashMap.put(rs.getString(1), rs.getDouble(2));
        }
        finally
        {
            // The connection is closed even when the query throws.
            db.close();
        }
        return woHazardPrecHashMap;
    }

    public void incrementWoHazardPrecHashMap(String precautionId)
    {
        // An increment before the first read starts an empty map. getWoHazardPrecHashMap then
        // returns that map without counting the database.
        if (woHazardPrecHashMap == null)
            woHazardPrecHashMap = new HashMap<String, Double>();
        Double n = woHazardPrecHashMap.get(precautionId);
        woHazardPrecHashMap.put(precautionId, n == null ? 1.0 : n + 1);
    }

    public void decrementWoHazardPrecHashMap(String precautionId)
    {
        if (woHazardPrecHashMap == null)
            return;
        Double n = woHazardPrecHashMap.get(precautionId);
        // Counts never go below 0. An unknown id, or no map yet, changes nothing.
        if (n != null && n > 0)
            woHazardPrecHashMap.put(precautionId, n - 1);
    }

    // ---- downtime

    public void canReportDowntime() throws MXException, RemoteException
    {
        if (isNull("assetnum"))
            throw new MXApplicationException("workorder", "NoAssetForDowntime", new Object[] { getString("wonum") });
    }

    // ---- timers

    public void startTimer() throws MXException, RemoteException
    {
        startTimer(MXServer.getMXServer().getDate(), null, null);
    }

    /**
     * Starts the user's labor timer on the work order: a labor transaction started at the time,
     * its timer active.
     */
    public void startTimer(Date start, Long anywhererefid, String transtype) throws MXException, RemoteException
    {
        // A user has at most one active timer on a work order.
        if (findActiveTimer() != null)
            throw new MXApplicationException("workorder", "TimerAlreadyStarted", new Object[] { getString("wonum") });
        MboRemote labor = getUserLabor();
        MboRemote labTrans = getMboSet("LABTRANS").add(NOACCESSCHECK);
        labTrans.setValue("laborcode", labor.getString("laborcode"), QUIET);
        labTrans.setValue("refwo", getString("wonum"), QUIET);
        labTrans.setValue("siteid", getString("siteid"), QUIET);
        labTrans.setValue("orgid", getString("orgid"), QUIET);
        labTrans.setValue("startdatetime", start, QUIET);
        labTrans.setValue("timerstatus", getTranslator().toExternalDefaultValue("TIMERSTATUS", "ACTIVE", this), QUIET);
        labTrans.setValue("transtype", transtype != null ? transtype
                : getTranslator().toExternalDefaultValue("LTTYPE", "WORK", this), QUIET);
        if (anywhererefid != null)
            labTrans.setValue("anywhererefid", anywhererefid.longValue(), QUIET);
    }

    public void stopTimer() throws MXException, RemoteException
    {
        stopTimer(MXServer.getMXServer().getDate(), null, false);
    }

    /**
     * Stops the user's active timer: finished at the time (started at the start given, if one
     * is), its hours the time between, its timer complete.
     */
    public void stopTimer(Date finish, Date start, boolean noStopTimerPopup) throws MXException, RemoteException
    {
        MboRemote labTrans = findActiveTimer();
        if (labTrans == null)
            throw new MXApplicationException("workorder", "NoActiveTimer", new Object[] { getString("wonum") });
        if (start != null)
            labTrans.setValue("startdatetime", start, QUIET);
        labTrans.setValue("finishdatetime", finish, QUIET);
        // For example, 09:00 to 10:20 is 80 minutes, 1.333 hours, rounded to 1.33. A finish before
        // the start gives negative hours.
        double hours = (finish.getTime() - labTrans.getDate("startdatetime").getTime()) / 3600000.0;
        labTrans.setValue("regularhrs", Math.round(hours * 100) / 100.0, QUIET);
        labTrans.setValue("timerstatus", getTranslator().toExternalDefaultValue("TIMERSTATUS", "COMPLETE", this), QUIET);
    }

    /**
     * The labor record of the user in the work order's organization.
     */
    private MboRemote getUserLabor() throws MXException, RemoteException
    {
        // Throws when the user has no labor record in the work order's organization.
        MboSetRemote laborSet = getMboSet("$USERLABOR", "LABOR", "personid = :&personid& and orgid = :orgid");
        MboRemote labor = laborSet.getMbo(0);
        if (labor == null)
            throw new MXApplicationException("workorder", "NoLaborForUser", new Object[] { getUserInfo().getUserName() });
        return labor;
    }

    private MboRemote findActiveTimer() throws MXException, RemoteException
    {
        String laborcode = getUserLabor().getString("laborcode");
        String active = getTranslator().toInternalString("TIMERSTATUS", "ACTIVE");
        MboSetRemote labTrans = getMboSet("LABTRANS");
        for (int i = 0; labTrans.getMbo(i) != null; i++)
        {
            MboRemote lt = labTrans.getMbo(i);
            // Labor transactions with no timer status are never the active timer.
            if (lt.getString("laborcode").equals(laborcode) && !lt.isNull("timerstatus")
                    && getTranslator().toInternalString("TIMERSTATUS", lt.getString("timerstatus")).equals(active))
                return lt;
        }
        return null;
    }

    // ---- new records from the work order

    /**
     * Puts the work order in quick reporting: work already done, in progress from now.
     */
    public void enterQuickReportingMode() throws MXException, RemoteException
    {
        quickReporting = true;
        // The flag is set before the status change, so it already holds while the change runs.
        changeStatus(getTranslator().toExternalDefaultValue("WOSTATUS", "INPRG", this), MXServer.getMXServer().getDate(), "",
                NOACCESSCHECK);
    }

    /**
     * A follow-up work order of this one: same site, asset and location, originating from it.
     */
    public MboRemote createWorkorder() throws MXException, RemoteException
    {
        return createRelated("$FOLLOWUPWO", "WORKORDER");
    }

    /**
     * A follow-up work order added to the set given (a new one when null), in the site given (this
     * one's when null); with skipRepairFacility it takes no repair facility from the user's
     * default.
     */
    public MboRemote createWorkorder(MboSetRemote woSet, String siteid, boolean skipRepairFacility) throws MXException, RemoteException
    {
        if (woSet == null)
            woSet = getMboSet("$FOLLOWUPWO", "WORKORDER", "1=2");
        if (woSet instanceof WOSetRemote)
            ((WOSetRemote) woSet).setSkipRepairFacilityOnNewWOs(skipRepairFacility);
        // With no site given, the set's own insert site is used.
        if (siteid != null)
            woSet.setInsertSite(siteid);
        return copyToRelated(woSet.add());
    }

    public MboRemote createChange() throws MXException, RemoteException
    {
        return createRelated("$CHANGEWO", "WOCHANGE");
    }

    public MboRemote createRelease() throws MXException, RemoteException
    {
        return createRelated("$RELEASEWO", "WORELEASE");
    }

    public MboRemote createServiceRequest() throws MXException, RemoteException
    {
        return createRelated("$SR", "SR");
    }

    public MboRemote createIncident() throws MXException, RemoteException
    {
        return createRelated("$INCIDENT", "INCIDENT");
    }

    public MboRemote createProblem() throws MXException, RemoteException
    {
        return createRelated("$PROBLEM", "PROBLEM");
    }

    /**
     * A new record of the object (kept in the work order's relationship of the name) made from the
     * work order and saved, as the work order's set tells in a warning.
     */
    private MboRemote createRelated(String name, String objectName) throws MXException, RemoteException
    {
        // The new record is saved at once, in its own set.
        MboRemote record = copyToRelated(getMboSet(name, objectName, "1=2").add());
        record.getThisMboSet().save();
        // Work order objects (unique id workorderid) are named by wonum, any other object by
        // ticketid.
        String key = record.getUniqueIDName().equalsIgnoreCase("workorderid") ? record.getString("wonum") : record.getString("ticketid");
        getThisMboSet().addWarning(new MXApplicationException("workorder", "recordcreated", new Object[] { objectName, key, getString("wonum") }));
        return record;
    }

    private MboRemote copyToRelated(MboRemote record) throws MXException, RemoteException
    {
        String[] attrs = { "siteid", "orgid", "assetnum", "location", "description" };
        for (String a : attrs)
            if (!isNull(a) && hasAttribute(record, a))
                record.setValue(a, getString(a), QUIET);
        // The presence of origrecordid is taken to mean origrecordclass is there too.
        if (hasAttribute(record, "origrecordid"))
        {
            record.setValue("origrecordid", getString("wonum"), QUIET);
            record.setValue("origrecordclass", getString("woclass"), QUIET);
        }
        return record;
    }

    /**
     * Relates the other work order to this one (RELATEDRECORD).
     */
    public void generateWORelRecord(WORemote related) throws MXException, RemoteException
    {
        MboRemote rel = getMboSet("RELATEDRECORD").add(NOACCESSCHECK);
        rel.setValue("recordkey", getString("wonum"), QUIET);
        rel.setValue("class", getString("woclass"), QUIET);
        rel.setValue("siteid", getString("siteid"), QUIET);
        rel.setValue("relatedreckey", related.getString("wonum"), QUIET);
        rel.setValue("relatedrecclass", related.getString("woclass"), QUIET);
        rel.setValue("relatedrecsiteid", related.getString("siteid"), QUIET);
        rel.setValue("relatetype", getTranslator().toExternalDefaultValue("RELATETYPE", "RELATED", this), QUIET);
    }

    /**
     * A new job plan of the number and description with the work plan's labor, materials and
     * tools.
     */
    public MboRemote createJPFromWO(String jpnum, String description, String longdescription) throws MXException, RemoteException
    {
        MboRemote jp = getMboSet("$NEWJOBPLAN", "JOBPLAN", "1=2").add();
        jp.setValue("jpnum", jpnum, QUIET);
        jp.setValue("description", description, QUIET);
        if (longdescription != null && hasAttribute(jp, "description_longdescription"))
            jp.setValue("description_longdescription", longdescription, QUIET);
        jp.setValue("orgid", getString("orgid"), QUIET);
        jp.setValue("siteid", getString("siteid"), QUIET);
        jp.setValue("jpduration", getDouble("estdur"), QUIET);
        copyLines(getMboSet("WPLABOR"), jp.getMboSet("JOBLABOR"),
                new String[] { "craft", "skilllevel", "laborcode", "quantity", "laborhrs", "rate", "vendor", "contractnum" });
        copyLines(getMboSet("WPMATERIAL"), jp.getMboSet("JOBMATERIAL"),
                new String[] { "itemnum", "itemsetid", "itemqty", "description", "linetype" });
        copyLines(getMboSet("WPTOOL"), jp.getMboSet("JOBTOOL"), new String[] { "itemnum", "itemsetid", "toolqty", "toolhrs", "rate" });
        return jp;
    }

    // ---- deletion of a work order and its hierarchy

    /**
     * A work order on which something was charged (actuals) or that is history is not deleted.
     */
    public void canDelete() throws MXException, RemoteException
    {
        if (getBoolean("historyflag") || hasActuals())
            throw new MXApplicationException("workorder", "CannotDeleteWO", new Object[] { getString("wonum") });
    }

    /**
     * Deletes the work order with its tasks (it has no other children).
     */
    public void handleTasks() throws MXException, RemoteException
    {
        deleteAll(getChildren(), true);
        // The tasks are deleted before the work order itself.
        delete(NOACCESSCHECK);
    }

    /**
     * Deletes the work order and its tasks; its other children become top-level work orders.
     */
    public void orphan() throws MXException, RemoteException
    {
        MboSetRemote children = getChildren();
        // Non-task children are detached before the tasks and the work order are deleted, so they
        // survive as top-level work orders.
        for (int i = 0; children.getMbo(i) != null; i++)
            if (!children.getMbo(i).getBoolean("istask"))
                children.getMbo(i).setValueNull("parent", QUIET);
        handleTasks();
    }

    /**
     * Deletes the work order with its whole hierarchy: children, their children and tasks.
     */
    public void handleChildren() throws MXException, RemoteException
    {
        MboSetRemote children = getChildren();
        // Depth first: each child's whole hierarchy goes before the child itself. Children already
        // deleted are skipped; tasks are children too and are deleted with the rest.
        for (int i = 0; children.getMbo(i) != null; i++)
        {
            MboRemote child = children.getMbo(i);
            if (!child.toBeDeleted())
                ((WO) child).handleChildren();
        }
        delete(NOACCESSCHECK);
    }

    // ---- history

    private boolean inEditHistory = false;

    /**
     * Opens a history work order for editing: its fields are no longer read-only, also when its
     * set reads it again, until the set is saved.
     */
    public void editHistory() throws MXException, RemoteException
    {
        inEditHistory = true;
        if (getThisMboSet() instanceof WOSet)
            ((WOSet) getThisMboSet()).historyEdited.add(getUniqueIDValue());
        setFlag(READONLY, false);
    }

    /**
     * Ends the history edit once the work order is saved: it is read-only again.
     */
    void endEditHistory() throws MXException, RemoteException
    {
        inEditHistory = false;
        // Read-only again only while the work order is still history.
        setFlag(READONLY, getBoolean("historyflag"));
    }

    public boolean isWOInEditHist() throws MXException, RemoteException
    {
        // && binds before ||: either this object's flag, or the id recorded on a WOSet.
        return inEditHistory || getThisMboSet() instanceof WOSet && ((WOSet) getThisMboSet()).historyEdited.contains(getUniqueIDValue());
    }

    // ---- safety plan, meters, similar work, timers and links

    /**
     * Removes the safety plan once the user answered yes to the question removeSafetyPlan; false
     * (nothing removed) for no.
     */
    public boolean userVerifiedRemoveSafetyPlan() throws MXException, RemoteException
    {
        canRemoveSafetyPlan();
        // NULL means the question was not asked yet, so it is thrown and the answer comes back on
        // the next call. NO or CANCEL returns false.
        int answer = MXApplicationYesNoCancelException.getUserInput("removeSafetyPlan", MXServer.getMXServer(), getUserInfo());
        if (answer == MXApplicationYesNoCancelException.NULL)
            throw new MXApplicationYesNoCancelException("removeSafetyPlan", "workorder", "removeSafetyPlan",
                    new Object[] { getString("wonum") });
        if (answer != MXApplicationYesNoCancelException.YES)
            return false;
        removeSafetyPlan();
        return true;
    }

    /**
     * Meter readings are entered for the work order's asset or location.
     */
    public void canEnterMeterReadings() throws MXException, RemoteException
    {
        if (isNull("assetnum") && isNull("location"))
            throw new MXApplicationException("workorder", "NoAssetLocForMeter", new Object[] { getString("wonum") });
    }

    /**
     * Other open work orders of the site reporting the same problem on the same asset (or, with
     * no asset, the same location); null when the work order names no problem.
     */
    public MboSetRemote getSimilarWorkOrders() throws MXException, RemoteException
    {
        if (isNull("problemcode"))
            return null;
        String target = isNull("assetnum") ? "location" : "assetnum";
        // The column name is one of two fixed words, and the values are bound by SqlFormat. COMP,
        // CLOSE and CAN statuses and history work orders are left out.
        SqlFormat sqf = new SqlFormat(this, "siteid = :siteid and problemcode = :problemcode and " + target + " = :" + target
                + " and historyflag = 0 and wonum <> :wonum and status not in (select value from synonymdomain"
                + " where domainid = 'WOSTATUS' and maxvalue in ('COMP', 'CLOSE', 'CAN'))");
        return getMboSet("$SIMILARWO", "WORKORDER", sqf.format());
    }

    private boolean needPopupOnStopTimer = false;

    /**
     * Checks that the user has a running timer on the work order before it is stopped at the
     * finish given (now when null); unless noStopTimerPopup, the labor is confirmed in a dialog
     * before stopTimer() records it.
     */
    public void stopTimer(Date finish, boolean noStopTimerPopup) throws MXException, RemoteException
    {
        if (findActiveTimer() == null)
            throw new MXApplicationException("workorder", "NoActiveTimer", new Object[] { getString("wonum") });
        // Records nothing itself; it only checks for a running timer and notes whether the dialog
        // is needed.
        needPopupOnStopTimer = !noStopTimerPopup;
    }

    public boolean needPopupOnStopTimer() throws MXException, RemoteException
    {
        return needPopupOnStopTimer;
    }

    /**
     * Copies onto the work order the attachments of its asset and location that are marked to be
     * copied to work orders (COPYLINKTOWO).
     */
    public void copyDoclinksToWO() throws MXException, RemoteException
    {
        MboSetRemote woLinks = getMboSet("DOCLINKS");
        // sources[s] and rels[s] are read together: the owner table and id column for the
        // relationship at the same index.
        String[][] sources = { { "ASSET", "assetid" }, { "LOCATIONS", "locationsid" } };
        String[] rels = { "ASSET", "LOCATION" };
        for (int s = 0; s < rels.length; s++)
        {
            MboRemote source = getMboSet(rels[s]).getMbo(0);
            if (source == null)
                continue;
            SqlFormat sqf = new SqlFormat("ownertable = :1 and ownerid = :2 and copylinktowo = 1");
            sqf.setObject(1, "DOCLINKS", "OWNERTABLE", sources[s][0]);
            sqf.setLong(2, source.getLong(sources[s][1]));
            // Numbered per source so the two reads do not share one relationship name.
            MboSetRemote links = getMboSet("$COPYLINKS" + s, "DOCLINKS", sqf.format());
            for (int i = 0; links.getMbo(i) != null; i++)
            {
                MboRemote link = woLinks.add(NOACCESSCHECK);
                link.setValue("document", links.getMbo(i).getString("document"), QUIET);
                link.setValue("doctype", links.getMbo(i).getString("doctype"), QUIET);
                link.setValue("docinfoid", links.getMbo(i).getLong("docinfoid"), QUIET);
                link.setValue("ownertable", "WORKORDER", QUIET);
                link.setValue("ownerid", getLong("workorderid"), QUIET);
            }
        }
    }

    // ---- lookups across sites (FldWOAssetnum widens its list when called from these)

    public MboSetRemote smartFindForAllSites(String attribute, String value, boolean exact) throws MXException, RemoteException
    {
        return smartFind(null, attribute, value, exact);
    }

    /**
     * The matching records of all sites; a single match is set as the attribute's value.
     */
    public MboSetRemote smartFillForAllSites(String attribute, String value, boolean exact) throws MXException, RemoteException
    {
        MboSetRemote list = smartFind(null, attribute, value, exact);
        // Only a single match is set. No match, or more than one, returns the list alone.
        if (list != null && list.getMbo(0) != null && list.getMbo(1) == null)
            setValue(attribute, list.getMbo(0).getString(attribute));
        return list;
    }

    public boolean isQuickReportingMode()
    {
        return quickReporting;
    }

    /**
     * The PM to alert of a status change of the work order: the PM the work order was generated
     * from (relationship PM) when the new status (an internal WOSTATUS value) completes or closes
     * the work, so that the PM's schedule is looked at again; null otherwise. Nothing else says
     * which records the change status dialog's PM alert lists, so this is its plainest form.
     */
    public MboSetRemote pmAlertStatus(String status) throws MXException, RemoteException
    {
        // The status is compared as an internal value; an external value that differs from it
        // never matches. No PM number gives null.
        if (isNull("pmnum") || !("COMP".equals(status) || "CLOSE".equals(status)))
            return null;
        return getMboSet("PM");
    }

    /**
     * The PM the work order was generated from, or null.
     */
    public PMRemote getPM() throws MXException, RemoteException
    {
        return isNull("pmnum") ? null : (PMRemote) getMboSet("PM").getMbo(0);
    }
}
