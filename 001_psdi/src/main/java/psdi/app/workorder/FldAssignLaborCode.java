/*
 * Validates and applies a labor code on an assignment record, checking it against labor craft rate
 * rows of the same organization. The constructor sets the lookup relationship and the columns a
 * lookup row copies back. validate checks that the code exists, rejects inactive labor and, when
 * the WORKZONE setting is on, checks the labor against the work zones of the owning work order's
 * asset or location. action sets the assignment status, fills craft, skill level, vendor and
 * contract, picks a schedule date and recalculates the finish date. setValueFromLookup sets flags
 * that action reads, and getList builds the lookup list, narrowed by work zone and craft or by the
 * values already entered.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.labor.LaborRemote;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * Field domain bound to the labor code value of an assignment; its instance fields carry state
 * between setValueFromLookup, validate and action on the same value.
 */
public class FldAssignLaborCode extends MAXTableDomain
{
    /**
     * <code>valueSetFromLookup</code> indicates whether the value is returned
     * from lookup
     */
    boolean valueSetFromLookup = false;
    /**
     * <code>asgnMbo</code> as mbo
     */
    Assignment asgnMbo = null;
    /**
     * <code>valueSetFromLaborLookup</code> indicates whether the value is
     * returned from the Labor Lookup
     */
    boolean valueSetFromLaborLookup = false;

    /**
     * Becomes true once the user answers OK to the work zone mismatch question in validate, so
     * later validations on this instance skip the question; a NULL answer sets it back to false
     * before the question is thrown.
     */
    boolean outsidezoneok = false;

    /**
     * <code>FldAssignLaborCode</code> constructs a table domain on the labor
     * code of the assignment, backed by laborcraftrate. It establishes the
     * where clause and the lookup key mapping.
     *
     * @param mbv the mbo value to which this domain is linked
     */
    public FldAssignLaborCode(MboValue mbv) throws MXException
    {
        super(mbv);

        // If this Mbo is a Zombie,we shouldn't do anything here.
        Mbo mbo = getMboValue().getMbo();
        // A zombie gets no relationship or key map here, which is why getList has its own branch
        // for zombies.
        if (mbo.isZombie())
        {
            return;
        }

        // Lookup on laborcraftrate for the labor code and organization
        setRelationship("laborcraftrate", "laborcode=:laborcode and orgid=:orgid");
        // labor, craft, skill level, vendor and contract are all taken from the lookup row
        setLookupKeyMapInOrder(new String[] { "laborcode", "craft", "skilllevel", "vendor", "contractnum" }, new String[]
                { "laborcode", "craft", "skilllevel", "vendor", "contractnum" });
        // a null labor code is a valid value
        setAllAttrsNullable();
        // The same group and key that validate throws when a non-null code has no matching rate
        // row.
        setErrorMessage("labor", "InvalidLabor");
    }

    /**
     * Checks existence and active status, then, for an assignment with both labor and craft set
     * and WORKZONE on for its org or site, collects the owner work order's asset zones (or
     * location zones when there is no asset) and requires a rate row of this labor in one of them.
     * A mismatch only adds a warning in RLASSIGN; elsewhere an interactive user is asked, and a
     * NULL answer throws the question so the answer is read when validate runs again.
     */
    public void validate() throws MXException, RemoteException
    {
        // A labor code that is not null must exist in the lookup set
        if (!getMboValue().isNull() && getMboSet().notExist())
        {
            throw new MXApplicationException("labor", "InvalidLabor");
        }
        // Runs before the work zone checks, so inactive labor fails before any zone question is
        // asked.
        validateActiveLabor();
        MboRemote assignment = getMboValue().getMbo();
        if (assignment.isBasedOn("ASSIGNMENT"))
        {
            if (!getMboValue().isNull() && !getMboValue().getMbo().isNull("craft"))
            {
                String whereClause = null;
                MboSetRemote labCraftRateSet = null;
                MboRemote owner = getMboValue().getMbo().getOwner();
                MboSetRemote assetlocWOZoneSet = null;
                MboRemote assetlocWOZone = null;
                String workOrderWorkZone = "";

                // With WORKZONE off for the assignment's org or site, no work zone check runs at
                // all.
                if (getMboValue().getMbo().getMboServer().getMaxVar().getBoolean("WORKZONE", getMboValue().getMbo().getOrgSiteForMaxvar("WORKZONE")))
                {
                    if (owner != null && (!owner.isNull("assetnum") || !owner.isNull("location")))
                    {
                        // get the work zones of the work order's asset, or else of its location
                        if (owner != null && owner.isBasedOn("WORKORDER"))
                        {
                            // Asset work zones take precedence: location work zones are read only
                            // when the work order has no asset.
                            if (!owner.isNull("assetnum"))
                            {
                                SqlFormat sqf = new SqlFormat(owner.getUserInfo(), "assetnum=:1 and siteid=:2 and orgid=:3");
                                sqf.setObject(1, "ASSETWORKZONE", "ASSETNUM", owner.getString("assetnum"));
                                sqf.setObject(2, "ASSETWORKZONE", "SITEID", owner.getString("siteid"));
                                sqf.setObject(3, "ASSETWORKZONE", "ORGID", owner.getString("orgid"));
                                assetlocWOZoneSet = owner.getMboSet("$ASSETWORKZONE", "ASSETWORKZONE", sqf.format());
                            }
                            else if (!owner.isNull("location"))
                            {
                                SqlFormat sqf = new SqlFormat(owner.getUserInfo(), "location=:1 and siteid=:2 and orgid=:3");
                                sqf.setObject(1, "LOCATIONWORKZONE", "LOCATION", owner.getString("location"));
                                sqf.setObject(2, "LOCATIONWORKZONE", "SITEID", owner.getString("siteid"));
                                sqf.setObject(3, "LOCATIONWORKZONE", "ORGID", owner.getString("orgid"));
                                assetlocWOZoneSet = owner.getMboSet("$LOCATIONWORKZONE", "LOCATIONWORKZONE", sqf.format());
                            }
                        }
                    }

                    // collect the work zones into a quoted, comma separated list
                    if (assetlocWOZoneSet != null && !assetlocWOZoneSet.notExist())
                    {
                        assetlocWOZone = null;

                        // Walks the set until getMbo returns null past the last row. Example:
                        // zones A and O'B give 'A','O''B', each quote doubled so the value stays
                        // inside its SQL literal.
                        for (int k = 0; (assetlocWOZone = assetlocWOZoneSet.getMbo(k)) != null; k++)
                        {
                            if (!workOrderWorkZone.equals(""))
                            {
                                workOrderWorkZone = workOrderWorkZone + ",";
                            }
                            workOrderWorkZone = workOrderWorkZone + "'" + assetlocWOZone.getString("workzone").replace("'", "''") + "'";
                        }
                    }
                    // An empty list means no asset or location, or no zones for them; then any
                    // labor passes.
                    if (!workOrderWorkZone.equals("") && workOrderWorkZone != null)
                    {
                        // Keeps rate rows whose labor has a laborworkzone row in any listed zone;
                        // combined with the assignment's own labor code below, an empty result
                        // means that labor is outside every zone of the work order.
                        whereClause = "laborcode in (select laborcode from  laborworkzone z where z.laborcode=laborcode and z.orgid=orgid and z.workzone in (" + workOrderWorkZone + "))";
                        SqlFormat sqf = new SqlFormat(owner.getUserInfo(), whereClause + " and laborcode=:1");
                        sqf.setObject(1, "LABORCRAFTRATE", "laborcode", getMboValue().getMbo().getString("laborcode"));
                        labCraftRateSet = owner.getMboSet("$laborcode", "LABORCRAFTRATE", sqf.format());
                        if (labCraftRateSet.notExist())
                        {
                            // The labor belongs to none of the work order's work zones.
                            // Warn in the RLASSIGN application, otherwise ask the user.
                            if (assignment.getThisMboSet().getApp() != null && assignment.getThisMboSet().getApp().equalsIgnoreCase("RLASSIGN"))
                            {
                                assignment.getThisMboSet().addWarning(new MXApplicationException("amcrew", "workZoneNoMatch"));
                            }
                            else
                            {
                                int userInput;

                                // Non-interactive callers, and users who already accepted a
                                // mismatch, get no question and the value stands.
                                if (assignment.getUserInfo().isInteractive() && !outsidezoneok)
                                {
                                    userInput = MXApplicationYesNoCancelException.getUserInput("workZoneNoMatch", MXServer.getMXServer(),
                                            assignment.getUserInfo());

                                    // OK and CANCEL are the user's answers; NULL means no answer
                                    // is available yet.
                                    switch (userInput)
                                    {

                                    case MXApplicationYesNoCancelException.OK:
                                        // keep the labor outside the work zones
                                        outsidezoneok = true;
                                        break;

                                    case MXApplicationYesNoCancelException.CANCEL:
                                        // clear the labor code
                                        getMboValue().setValueNull(11L);
                                        break;

                                    case MXApplicationYesNoCancelException.NULL:
                                        // no answer yet, ask the user
                                        outsidezoneok = false;
                                        // Thrown so the user can answer; the answer comes back
                                        // through getUserInput on the next validate call.
                                        throw new MXApplicationYesNoCancelException("workZoneNoMatch", "amcrew",
                                                "workZoneNoMatch");

                                    default:
                                        break;

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * <code>validateActiveLabor</code> determines is the labor being assigned
     * the active labor. if not, throws exception message.
     */
    public void validateActiveLabor() throws MXException, RemoteException
    {
        MboRemote asgnMbo = (Assignment) getMboValue().getMbo();
        // Only the first row of the LABOR relationship is checked; when it has no row nothing is
        // rejected.
        MboSetRemote wplaborSet = asgnMbo.getMboSet("LABOR");
        if (!wplaborSet.notExist())
        {
            MboRemote laborMbo = wplaborSet.getMbo(0);
            // The status is translated to its internal value, so a synonym of INACTIVE is rejected
            // as well.
            String status = getTranslator().toInternalString("LABORSTATUS", laborMbo.getString("STATUS"));
            if (status.equalsIgnoreCase("INACTIVE"))
            {
                String[] objects =
                    { laborMbo.getString("LABORCODE") };
                // With bidirectional text support on, the labor code in the message is prepared
                // for display direction in the user's language.
                if (BidiUtils.isBidiEnabled())
                {
                    objects[0] = BidiUtils.buildAndPush(laborMbo.getName(), "LABORCODE", objects[0], laborMbo.getUserInfo()
                            .getLangCode());
                }
                throw new MXApplicationException("labrep", "inactivelabor", objects);
            }
        }
    }

    /**
     * <code>action</code> sets the assignment status according to the labor
     * (assigned/waitasgn), fills craft, skill level, vendor and contract,
     * sets the assignment schedule date from the work order start dates or
     * the current date, and recalculates the finish date.
     */
    public void action() throws MXException, RemoteException
    {
        String status = "";

        // Stored in the field so the private matching helpers called below can read the
        // assignment.
        asgnMbo = (Assignment) getMboValue().getMbo();
        // WMASSIGNMENT records keep their status in assignstatus and also carry crew fields; other
        // assignments use status.
        if (asgnMbo.isBasedOn("WMASSIGNMENT"))
        {
            status = "assignstatus";

            // disable Amcrew/type and crewworkgroup
            boolean readonly;
            // when the labor, skill level, craft, contract and vendor are all
            // null, enable the amcrew/amcrewtype and crewworkgroup
            if (getMboValue().isNull()
                    && asgnMbo.isNull("SKILLLEVEL")
                    && asgnMbo.isNull("CRAFT") && asgnMbo.isNull("CONTRACTNUM") && asgnMbo.isNull("VENDOR"))
            {
                readonly = false;
            }
            else
            {
                // reset the crew fields
                asgnMbo.setValueNull("AMCREW", 11L);
                asgnMbo.setValueNull("AMCREWTYPE", 11L);
                asgnMbo.setValueNull("CREWWORKGROUP", 11L);
                readonly = true;
            }
            asgnMbo.setFieldFlag("AMCREW", READONLY, readonly);
            asgnMbo.setFieldFlag("AMCREWTYPE", READONLY, readonly);
            asgnMbo.setFieldFlag("CREWWORKGROUP", READONLY, readonly);
        }
        else
        {
            status = "status";
        }
        // Labor cleared: the assignment goes back to waiting for assignment
        if (getMboValue().isNull())
        {
            // An interrupted assignment keeps its status
            if (getTranslator().toInternalString("ASSTAT", asgnMbo.getString(status), asgnMbo).equals("INTERPT"))
                return;

            // Example: clearing the labor of an ASSIGNED row sets the status to the external
            // default value of WAITASGN.
            asgnMbo.setValue(status, getTranslator().toExternalDefaultValue("asstat", "WAITASGN", asgnMbo), NOACCESSCHECK);
            // When the property is set, it is parsed as a boolean in the user's locale; unset or
            // empty leaves schedule and start dates untouched.
            String clearDates = MXServer.getMXServer().getProperty("mxe.app.workorder.clearAssignSchedStartDates");
            boolean clearStartDates = false;
            if (clearDates != null && !clearDates.equals(""))
            {
                clearStartDates = MXFormat.stringToBoolean(clearDates, asgnMbo.getUserInfo().getLocale());
            }
            if (clearStartDates)
            {
                asgnMbo.setValueNull("ScheduleDate", NOACCESSCHECK);
                asgnMbo.setValueNull("startdate", NOACCESSCHECK);
            }

            // Craft, skill level, vendor and contract are taken back from the first WPLABOR row,
            // so the assignment keeps its requirement without a labor.
            MboSetRemote wplaborSet = asgnMbo.getMboSet("WPLABOR");
            if (!wplaborSet.notExist())
            {
                MboRemote wplabor = wplaborSet.getMbo(0);
                asgnMbo.setValue("craft", wplabor.getString("craft"), 11L);
                asgnMbo.setValue("skilllevel", wplabor.getString("skilllevel"), 11L);
                asgnMbo.setValue("vendor", wplabor.getString("vendor"), 11L);
                asgnMbo.setValue("contractnum", wplabor.getString("contractnum"), 11L);
            }

            // Crew fields are unlocked because the assignment no longer has a labor.
            asgnMbo.setFieldFlag("AMCREW", READONLY, false);
            asgnMbo.setFieldFlag("AMCREWTYPE", READONLY, false);
            asgnMbo.setFieldFlag("CREWWORKGROUP", READONLY, false);
        }
        else
        {
            // The condition reduces to: set from a lookup whose row is not a LABOR row. The rate
            // fields then came with the chosen row, so only the flag is reset.
            if (valueSetFromLookup && (!valueSetFromLookup || !valueSetFromLaborLookup))
            {
                valueSetFromLookup = false;
            }
            else if (!isMatchingLaborCraftRate())
            {
                MboRemote craftOnlyMbo = getMatchingCraftOnly();
                if (craftOnlyMbo != null)// if we have match based on
                                         // craft only pick that up
                {
                    asgnMbo.setValue("craft", craftOnlyMbo.getString("craft"), 11L);
                    asgnMbo.setValue("skilllevel", craftOnlyMbo.getString("skilllevel"), 11L);
                    asgnMbo.setValue("vendor", craftOnlyMbo.getString("vendor"), 11L);
                    asgnMbo.setValue("contractnum", craftOnlyMbo.getString("contractnum"), 11L);
                }
                else
                // pick up values from default labor craft rate for labor
                {
                    MboSetRemote laborSet = asgnMbo.getMboSet("LABOR");
                    // A null first row leaves lcrDefault null, so the four fields are cleared
                    // below.
                    LaborRemote labor = (LaborRemote) laborSet.getMbo(0);
                    MboRemote lcrDefault = null;
                    if (labor != null)
                    {
                        lcrDefault = labor.getMboSet("LABORCRAFTRATEDEFAULT").getMbo(0);
                    }
                    if (lcrDefault != null)
                    {
                        asgnMbo.setValue("craft", lcrDefault.getString("craft"), 11L);
                        asgnMbo.setValue("skilllevel", lcrDefault.getString("skilllevel"), 11L);
                        asgnMbo.setValue("vendor", lcrDefault.getString("vendor"), 11L);
                        asgnMbo.setValue("contractnum", lcrDefault.getString("contractnum"), 11L);
                    }
                    else
                    // if no default set all fields to null as we
                    // dont find match based on labor alone too
                    {
                        asgnMbo.setValueNull("craft", 11L);
                        asgnMbo.setValueNull("skilllevel", 11L);
                        asgnMbo.setValueNull("vendor", 11L);
                        asgnMbo.setValueNull("contractnum", 11L);
                    }
                }
            }

            // Set assignment status to assigned
            asgnMbo.setValue(status, getTranslator().toExternalDefaultValue("asstat", "ASSIGNED", asgnMbo),
                    NOACCESSCHECK);

            // Starts from the server's current date and moves forward only to a later work order
            // start.
            Date currentDate = MXServer.getMXServer().getDate();
            MboRemote owner = asgnMbo.getOwner();
            if (owner == null)
            {
                // With no owner, the work order is read through the WORKORDER relationship
                // instead.
                MboSetRemote woSet = asgnMbo.getMboSet("WORKORDER");
                woSet.setFlag(8L, true);
                owner = woSet.getMbo(0);
            }

            // Use the work order's scheduled start, or else its target start,
            // when it is not before the current date; otherwise the current date
            if (owner != null && owner.isBasedOn("WORKORDER"))
            {
                // Example: with today as day 10 and SCHEDSTART day 15, day 15 is used; with
                // SCHEDSTART day 5 and TARGSTARTDATE day 20, day 20 is used; with both before day
                // 10, day 10 stays.
                if (!owner.isNull("SCHEDSTART") && !owner.getDate("SCHEDSTART").before(currentDate))
                {
                    currentDate = owner.getDate("SCHEDSTART");
                }
                else if (!owner.isNull("TARGSTARTDATE") && !owner.getDate("TARGSTARTDATE").before(currentDate))
                {
                    currentDate = owner.getDate("TARGSTARTDATE");
                }

                // When the chosen date is after the work order's scheduled finish, that finish is
                // cleared only if mxe.skd.syncwodates is 1 or true in any case; otherwise the work
                // order is left unchanged.
                if (!owner.isNull("SCHEDFINISH") && currentDate.after(owner.getDate("SCHEDFINISH")))
                {
                    boolean syncWODates = false;
                    String setWOSyncDates = MXServer.getMXServer().getProperty("mxe.skd.syncwodates");
                    if (setWOSyncDates != null)
                    {
                        if (setWOSyncDates.equals("1") || setWOSyncDates.equalsIgnoreCase("true"))
                        {
                            syncWODates = true;
                        }
                    }
                    if (syncWODates)
                    {
                        owner.setValueNull("SCHEDFINISH");
                    }
                }
            }
            // An existing schedule date is kept; only an empty one receives the derived date.
            if (asgnMbo.isNull("scheduledate"))
            {
                asgnMbo.setValue("ScheduleDate", currentDate, NOACCESSCHECK);
            }

            // make the schedule date editable
            asgnMbo.setFieldFlag("scheduledate", READONLY, false);

        }
        // Runs for both a cleared and a set labor code, after status and schedule date are
        // settled.
        asgnMbo.calcFinishDate();

        // disable Amcrew/type and crewworkgroup when a labor is set
        asgnMbo.setFieldFlag("AMCREW", READONLY, !getMboValue().isNull());
        asgnMbo.setFieldFlag("AMCREWTYPE", READONLY, !getMboValue().isNull());
        asgnMbo.setFieldFlag("CREWWORKGROUP", READONLY, !getMboValue().isNull());
    }

    /**
     * <code>setValueFromLookup</code> records which field the lookup row
     * changes, sets the values from the lookup and restores the previous
     * values if that fails.
     */
    public void setValueFromLookup(MboRemote sourceMbo) throws MXException, RemoteException
    {
        // Snapshots the nine fields the lookup can change, directly or through action, so a
        // failure puts the assignment back as it was.
        MboRemote currentMbo = getMboValue().getMbo();
        String tmpContractNum = currentMbo.getString("contractnum");
        String tmpVendor = currentMbo.getString("vendor");
        String tmpSkillLevel = currentMbo.getString("skilllevel");
        String tmpCraft = currentMbo.getString("craft");
        String tmpLabor = currentMbo.getString("laborcode");
        String tmpStatus = currentMbo.getString("status");
        Date tmpSchedDate = currentMbo.getDate("scheduledate");
        Date tmpFinishDate = currentMbo.getDate("finishdate");
        Date tmpWorkDate = currentMbo.getDate("workdate");

        try
        {
            valueSetFromLookup = true;

            // A LABOR row marks a lookup from the labor list; action then picks craft and the
            // other rate fields itself instead of taking them from the row.
            if (sourceMbo.isBasedOn("LABOR"))
            {
                valueSetFromLaborLookup = true;
            }

            if (!valueSetFromLaborLookup)
            {
                // lastfldset records which rate column the picked row changes; it is set only for
                // non-labor lookups and cleared right after the copy.
                currentMbo.setValue("lastfldset", getLastFieldSet(sourceMbo, currentMbo));
            }

            // Copies the key-mapped columns of the lookup row onto the assignment.
            super.setValueFromLookup(sourceMbo);

            if (!valueSetFromLaborLookup)
            {
                currentMbo.setValueNull("lastfldset");
            }
            else
            {
                // After a LABOR-row lookup both flags are reset here; for other rows action resets
                // valueSetFromLookup.
                valueSetFromLaborLookup = false;
                valueSetFromLookup = false;
            }
        }
        // If any exception, reset the fields before throwing exception..
        catch (MXException me)
        {
            // Every snapshot value is written back before rethrowing, including laborcode and
            // status, so the assignment returns to its prior labor.
            currentMbo.setValue("contractnum", tmpContractNum, 11L);
            currentMbo.setValue("vendor", tmpVendor, 11L);
            currentMbo.setValue("skilllevel", tmpSkillLevel, 11L);
            currentMbo.setValue("craft", tmpCraft, 11L);
            currentMbo.setValue("laborcode", tmpLabor, 11L);
            currentMbo.setValue("status", tmpStatus, 11L);
            currentMbo.setValue("scheduledate", tmpSchedDate, 11L);
            currentMbo.setValue("finishdate", tmpFinishDate, 11L);
            currentMbo.setValue("workdate", tmpWorkDate, 11L);
            throw me;
        }
    }

    /**
     * <code>getLastFieldSet</code> Returns the first of contractnum, vendor
     * and skilllevel that differs from the lookup row, otherwise craft.
     */
    public String getLastFieldSet(MboRemote sourceMbo, MboRemote currentMbo) throws MXException, RemoteException
    {
        // Example: current and row contract both C1, current vendor V1 and row vendor V2 gives
        // vendor; if contract, vendor and skill level all agree, craft is returned.
        String retval = null;

        if (!currentMbo.getString("contractnum").equals(sourceMbo.getString("contractnum")))
        {
            retval = "contractnum";
        }
        else if (!currentMbo.getString("vendor").equals(sourceMbo.getString("vendor")))
        {
            retval = "vendor";
        }
        else if (!currentMbo.getString("skilllevel").equals(sourceMbo.getString("skilllevel")))
        {
            retval = "skilllevel";
        }
        else
        {
            retval = "craft";
        }

        return retval;
    }

    /**
     * <code>isMatchingLaborCraftRate</code> check if there is a match in
     * LaborCraftRate table for labor, craft, skill level, vendor, contract and
     * organization.
     */
    private boolean isMatchingLaborCraftRate() throws MXException, RemoteException
    {
        // if matchingLabCraftRate is empty then return false else return true
        return !getMboSet(getSqlForFields().format(), "__LABORCRAFTRATE" + mboValue.getName() + "$MatchingLaborCraftRate")
                .isEmpty();
    }

    /**
     * <code>getMatchingCraftOnly</code> on the basis of craft, labor alone see
     * if labcrft uniquely identifies a lab-skil-craft-con
     */

    private MboRemote getMatchingCraftOnly() throws MXException, RemoteException
    {
        // Only a single rate row counts; zero rows or several rows for this labor and craft in the
        // org give null.
        MboSetRemote set = null;
        // Example: a labor with craft ELEC at skill levels 1 and 2 has two rows, so null is
        // returned and action falls back to the labor's default rate.
        SqlFormat sqf = new SqlFormat(asgnMbo, "laborcode=:1 and craft=:2 and orgid=:3");
        sqf.setObject(1, "LABORCRAFTRATE", "LABORCODE", this.getMboValue().getString());
        sqf.setObject(2, "LABORCRAFTRATE", "CRAFT", asgnMbo.getString("craft"));
        sqf.setObject(3, "LABORCRAFTRATE", "ORGID", asgnMbo.getString("orgid"));
        set = getMboSet(sqf.format(), "__LABORCRAFTRATE" + mboValue.getName() + "MatchingCraftOnly");
        if (set.count() == 1)
        {
            return set.getMbo(0);
        }
        return null;
    }

    /**
     * <code>getSqlForFields</code> to get sqlFormat for field in labcrft
     */
    private SqlFormat getSqlForFields() throws MXException, RemoteException
    {

        // Determine whether a null value should be matched

        String sql = "laborcode=:1 ";
        // Null fields become IS NULL tests, since an equality with a null value matches no row in
        // SQL. Example: craft ELEC, all else but labor and org null, gives laborcode=:1 and
        // craft=:2 and skilllevel is null and vendor is null and contractnum is null and orgid=:6.
        if (asgnMbo.isNull("craft"))
        {
            sql += " and craft is null";
        }
        else
        {
            sql += " and craft=:2";
        }
        if (asgnMbo.isNull("skilllevel"))
        {
            sql += " and skilllevel is null";
        }
        else
        {
            sql += " and skilllevel=:3";
        }
        if (asgnMbo.isNull("vendor"))
        {
            sql += " and vendor is null";
        }
        else
        {
            sql += " and vendor=:4";
        }
        if (asgnMbo.isNull("contractnum"))
        {
            sql += " and contractnum is null";
        }
        else
        {
            sql += " and contractnum=:5";
        }

        if (asgnMbo.isNull("orgid"))
        {
            sql += " and orgid is null";
        }
        else
        {
            sql += " and orgid=:6";
        }

        SqlFormat sqf = new SqlFormat(asgnMbo, sql);
        sqf.setObject(1, "LABORCRAFTRATE", "LABORCODE", asgnMbo.getString("laborcode"));
        sqf.setObject(2, "LABORCRAFTRATE", "CRAFT", asgnMbo.getString("craft"));
        sqf.setObject(3, "LABORCRAFTRATE", "SKILLLEVEL", asgnMbo.getString("skilllevel"));
        sqf.setObject(4, "LABORCRAFTRATE", "VENDOR", asgnMbo.getString("vendor"));
        sqf.setObject(5, "LABORCRAFTRATE", "CONTRACTNUM", asgnMbo.getString("contractnum"));
        sqf.setObject(6, "LABORCRAFTRATE", "ORGID", asgnMbo.getString("orgid"));

        return sqf;
    }

    /**
     * <code>getCriteriaForContract</code> returns a where clause part that
     * allows no contract or a contract of the organization in status DRAFT,
     * WAPPR, PNDREV or APPR.
     */

    private String getCriteriaForContract(Mbo mbo) throws MXException, RemoteException
    {

        String sql = null;
        SqlFormat sqf = null;

        // Each internal status expands to all its external synonyms, joined with commas into one
        // IN list; only orgid is bound as a parameter.
        String statuses = getTranslator().toExternalList("CONTRACTSTATUS", "DRAFT", mbo);
        statuses += "," + getTranslator().toExternalList("CONTRACTSTATUS", "WAPPR", mbo);
        statuses += "," + getTranslator().toExternalList("CONTRACTSTATUS", "PNDREV", mbo);
        statuses += "," + getTranslator().toExternalList("CONTRACTSTATUS", "APPR", mbo);

        // Begins with and so it can be appended to an existing where clause; rows without a
        // contract always pass this part.
        sql = " and ((contractnum is not null and contractnum in (select contractnum from contract where status in (" + statuses
                + ") and orgid = :1)) or contractnum is null)";

        sqf = new SqlFormat(mbo, sql);
        sqf.setObject(1, "CONTRACT", "ORGID", mbo.getString("orgid"));

        return sqf.format();
    }

    /**
     * Builds the lookup list of labor craft rate rows. For an assignment with a craft whose work
     * order has an asset or location and FILTERBYWORKZONE on, it lists rows of that craft whose
     * labor has a default zone among those zones; otherwise it filters by the fields already
     * entered. Both non-zombie paths add the contract status criteria.
     */
    public MboSetRemote getList() throws MXException, RemoteException
    {
        Mbo mbo = getMboValue().getMbo();
        if (mbo.isZombie())
        {
            // A zombie skipped the constructor setup, so a relationship that is always true is set
            // before listing.
            setRelationship("laborcraftrate", "2=2");
            return super.getList();
        }

        // Fetched first; the setWhere or setQbe calls with reset below re-query it.
        MboSetRemote mboSet = super.getList();

        MboRemote owner = getMboValue().getMbo().getOwner();
        MboSetRemote assetlocWOZoneSet = null;
        MboRemote assetlocWOZone = null;
        String workOrderWorkZone = "";
        String whereClause = null;

        boolean filterByWorkZone = true;

        if (mbo.isBasedOn("ASSIGNMENT") && !mbo.isNull("craft"))
        {
            if (owner != null && owner.isBasedOn("WORKORDER") && (!owner.isNull("assetnum") || !owner.isNull("location")))
            {
                // Only the owner's FILTERBYWORKZONE flag decides whether zones are read; with no
                // zones found, the entered-field filter below is used.
                filterByWorkZone = owner.getBoolean("FILTERBYWORKZONE");
                if (filterByWorkZone)
                {
                    if (!owner.isNull("assetnum"))
                    {
                        SqlFormat sqf1 = new SqlFormat(owner.getUserInfo(), "assetnum=:1 and siteid=:2 and orgid=:3");
                        sqf1.setObject(1, "ASSETWORKZONE", "ASSETNUM", owner.getString("assetnum"));
                        sqf1.setObject(2, "ASSETWORKZONE", "SITEID", owner.getString("siteid"));
                        sqf1.setObject(3, "ASSETWORKZONE", "ORGID", owner.getString("orgid"));
                        assetlocWOZoneSet = owner.getMboSet("$ASSETWORKZONE", "ASSETWORKZONE", sqf1.format());

                    }
                    else if (!owner.isNull("location"))
                    {
                        SqlFormat sqf2 = new SqlFormat(owner.getUserInfo(), "location=:1 and siteid=:2 and orgid=:3");
                        sqf2.setObject(1, "LOCATIONWORKZONE", "LOCATION", owner.getString("location"));
                        sqf2.setObject(2, "LOCATIONWORKZONE", "SITEID", owner.getString("siteid"));
                        sqf2.setObject(3, "LOCATIONWORKZONE", "ORGID", owner.getString("orgid"));
                        assetlocWOZoneSet = owner.getMboSet("$LOCATIONWORKZONE", "LOCATIONWORKZONE", sqf2.format());
                    }
                }
            }

            if (assetlocWOZoneSet != null && !assetlocWOZoneSet.notExist())
            {
                assetlocWOZone = null;

                for (int k = 0; (assetlocWOZone = assetlocWOZoneSet.getMbo(k)) != null; k++)
                {
                    if (!workOrderWorkZone.equals(""))
                    {
                        workOrderWorkZone = workOrderWorkZone + ",";
                    }
                    workOrderWorkZone = workOrderWorkZone + "'" + assetlocWOZone.getString("workzone").replace("'", "''") + "'";
                }
            }

            if (workOrderWorkZone != null && !workOrderWorkZone.equals(""))
            {
                // Unlike validate, only zones marked defaultzone=1 for the labor count here, and
                // the craft must equal the assignment's craft.
                SqlFormat craftSqf = new SqlFormat(mbo, "laborcode in (select laborcode from  laborworkzone z where z.laborcode=laborcode and z.orgid=orgid and z.defaultzone=1 and z.workzone in (" + workOrderWorkZone + ")) " +
                        "and craft = :1");
                craftSqf.setObject(1, "LABORCRAFTRATE", "CRAFT", mbo.getString("craft"));
                whereClause = craftSqf.format();
                // limit the list to labor of the craft in the default work zones
                mboSet.setWhere(whereClause + getCriteriaForContract(mbo));
                // Re-runs the query with the new where clause before the set is returned.
                mboSet.reset();
                return mboSet;
            }
        }
        // otherwise filter on the values already entered on the assignment
        if (!mbo.isNull("laborcode"))
        {
            // Each entered field narrows the list as a query-by-example value; empty fields leave
            // that column open.
            mboSet.setQbe("laborcode", mbo.getString("laborcode"));
        }
        if (!mbo.isNull("craft"))
        {
            mboSet.setQbe("craft", mbo.getString("craft"));
        }
        if (!mbo.isNull("skilllevel"))
        {
            mboSet.setQbe("skilllevel", mbo.getString("skilllevel"));
        }
        if (!mbo.isNull("vendor"))
        {
            mboSet.setQbe("vendor", mbo.getString("vendor"));
        }
        if (!mbo.isNull("contractnum"))
        {
            mboSet.setQbe("contractnum", mbo.getString("contractnum"));
        }
        if (!mbo.isNull("orgid"))
        {
            mboSet.setQbe("orgid", mbo.getString("orgid"));
        }
        // 1=1 gives the contract criteria, which begin with and, a left side to join to.
        mboSet.setWhere("1=1 " + getCriteriaForContract(mbo));
        mboSet.reset();
        return mboSet;
    }
}
