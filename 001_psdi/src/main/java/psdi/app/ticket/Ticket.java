package psdi.app.ticket;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import psdi.mbo.GLFormat;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatusHandler;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * A ticket: a TICKET row of its class (service request, incident, problem). Its status list is
 * the domain named after its object (SRSTATUS for SR), each change recorded in TKSTATUS.
 */
public class Ticket extends StatefulMbo implements TicketRemote
{
    /**
     * The linear asset fields of a ticket.
     */
    public static final String[] LINEAR_FIELDS = { "startmeasure", "endmeasure", "startoffset", "endoffset" };

    /**
     * No access check, no validation and no field actions.
     */
    private static final long QUIET = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;

    private StatusHandler statusHandler = null;

    /**
     * Set by the asset lookup: the next validation of the asset keeps the list's site filter.
     */
    private boolean includeFilterBy = false;

    public Ticket(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected StatusHandler getStatusHandler()
    {
        // Made once per ticket, on first use.
        if (statusHandler == null)
            statusHandler = new TicketStatusHandler(this);
        return statusHandler;
    }

    protected MboSetRemote getStatusHistory() throws MXException, RemoteException
    {
        return getMboSet("TKSTATUS");
    }

    public String getStatusListName()
    {
        // For example, the SR object gives SRSTATUS.
        return getName() + "STATUS";
    }

    /**
     * A new ticket of the set's class: status NEW, reported now by the user.
     */
    public void add() throws MXException, RemoteException
    {
        // Runs first, so the values below override the defaults.
        super.add();
        // One date is used for status, report and change, so all three match.
        Date now = MXServer.getMXServer().getDate();
        // Class is the TKCLASS external value of the object name, so an SR object makes SR
        // tickets.
        setValue("class", getTranslator().toExternalDefaultValue("TKCLASS", getName(), this), QUIET);
        setValue("status", getTranslator().toExternalDefaultValue(getStatusListName(), "NEW", this), QUIET);
        setValue("statusdate", now, QUIET);
        setValue("reportdate", now, QUIET);
        setValue("changedate", now, QUIET);
        setValue("changeby", getUserInfo().getUserName(), QUIET);
        setValue("historyflag", false, QUIET);
        String person = getUserInfo().getPersonId();
        // Without a person id, reportedby stays unset. Both fields take the person id.
        if (person != null && person.length() > 0)
        {
            setValue("reportedby", person, QUIET);
            setValue("reportedbyname", person, QUIET);
        }
    }

    /**
     * The site of the ticket: its own, else the asset's.
     */
    public String findTkSite() throws MXException, RemoteException
    {
        if (!isNull("siteid"))
            return getString("siteid");
        // Empty when neither the ticket nor the asset has a site.
        return getString("assetsiteid");
    }

    /**
     * The ticket at the top of the chain of originating tickets (origrecordid, origrecordclass),
     * or this one when it originates from no ticket.
     */
    public MboRemote getTopOriginator() throws MXException, RemoteException
    {
        MboRemote top = this;
        // At most 32 hops, so a cycle of originators cannot loop forever. A deeper chain answers
        // the ticket 32 levels up.
        for (int level = 0; level < 32 && !top.isNull("origrecordid"); level++)
        {
            SqlFormat sqf = new SqlFormat(this, "ticketid = :1 and class = :2");
            sqf.setObject(1, "TICKET", "TICKETID", top.getString("origrecordid"));
            sqf.setObject(2, "TICKET", "CLASS", top.getString("origrecordclass"));
            // Each level uses its own named set, so earlier hops stay intact.
            MboRemote origin = getMboSet("$TOPORIGINATOR" + level, "TICKET", sqf.format()).getMbo(0);
            // A missing originator ends the walk at the last ticket found.
            if (origin == null)
                break;
            top = origin;
        }
        return top;
    }

    // ---- ownership

    public void applyOwner(String owner) throws MXException, RemoteException
    {
        setValue("owner", owner, NOACCESSCHECK);
        // Owner and owner group are exclusive: setting one clears the other.
        setValueNull("ownergroup", NOACCESSCHECK);
    }

    public void applyOwnerGroup(String ownerGroup) throws MXException, RemoteException
    {
        setValue("ownergroup", ownerGroup, NOACCESSCHECK);
        setValueNull("owner", NOACCESSCHECK);
    }

    /**
     * The group the ticket is assigned to, kept beside its owner.
     */
    public void applyAssignedOwnerGroup(String ownerGroup) throws MXException, RemoteException
    {
        // Leaves owner and owner group as they are.
        setValue("assignedownergroup", ownerGroup, NOACCESSCHECK);
    }

    // ---- templates

    /**
     * Takes the template's classification, description, owner and priority, and remembers it;
     * each activity of the template becomes a work order originating from the ticket
     * (TKTemplate.generateWO, saved with the ticket).
     */
    public void applyTemplate(MboRemote template) throws MXException, RemoteException
    {
        // Null template fields leave the ticket's values. Only templateid is set quietly; the
        // other fields run their validation and actions.
        setValue("templateid", template.getString("templateid"), QUIET);
        String[] attrs = { "classstructureid", "description", "owner", "ownergroup", "internalpriority" };
        for (String a : attrs)
            if (!template.isNull(a))
                setValue(a, template.getString(a), NOACCESSCHECK);
        ((TKTemplate) template).generateWO(getString("ticketid"), getString("class"), this);
    }

    // ---- asset and location

    public boolean getIncludeFilterBy()
    {
        return includeFilterBy;
    }

    public void toIncludeFilterBy(boolean include)
    {
        includeFilterBy = include;
    }

    /**
     * After the asset or location changed: the location of the asset when none is given, and the
     * sites of the asset and location.
     */
    public void applyAssetLoc() throws MXException, RemoteException
    {
        // An assetnum with no matching asset falls through to the location branch.
        MboRemote asset = isNull("assetnum") ? null : getMboSet("ASSET").getMbo(0);
        if (asset != null)
        {
            // The asset's location fills only an empty location; a location already given is kept.
            if (isNull("location") && !asset.isNull("location"))
                setValue("location", asset.getString("location"), QUIET);
            setValue("assetsiteid", asset.getString("siteid"), QUIET);
            setValue("assetorgid", asset.getString("orgid"), QUIET);
        }
        else if (!isNull("location"))
        {
            MboRemote location = getMboSet("LOCATION").getMbo(0);
            if (location != null)
            {
                setValue("assetsiteid", location.getString("siteid"), QUIET);
                setValue("assetorgid", location.getString("orgid"), QUIET);
            }
        }
        // The site and organization are taken from the asset only when the ticket has no site.
        if (isNull("siteid") && !isNull("assetsiteid"))
        {
            setValue("siteid", getString("assetsiteid"), QUIET);
            setValue("orgid", getString("assetorgid"), QUIET);
        }
    }

    /**
     * The GL account of the asset, its unknown segments filled from the location's account; null
     * when neither has one.
     */
    public String calcGLAccount() throws MXException, RemoteException
    {
        String assetGL = isNull("assetnum") ? null : getString("asset.glaccount");
        String locationGL = isNull("location") ? null : getString("location.glaccount");
        boolean hasAsset = assetGL != null && assetGL.length() > 0;
        boolean hasLocation = locationGL != null && locationGL.length() > 0;
        // Neither has an account: the ticket's own account is kept, and empty is answered as null.
        if (!hasAsset && !hasLocation)
            return getString("glaccount").length() == 0 ? null : getString("glaccount");
        // The asset's organization if set, else the ticket's, decides the GL format.
        String orgId = isNull("assetorgid") ? getString("orgid") : getString("assetorgid");
        GLFormat gl = new GLFormat(hasAsset ? assetGL : locationGL, orgId);
        if (hasAsset && hasLocation)
            gl.mergeString(locationGL);
        return gl.toStorageString();
    }

    /**
     * The primary asset record of the ticket (MULTIASSETLOCCI) takes its asset and location.
     */
    public void createPrimaryMultiAssetRecord() throws MXException, RemoteException
    {
        MboSetRemote multi = getMboSet("MULTIASSETLOCCI");
        MboRemote primary = null;
        // If several rows are primary, the last one wins.
        for (int i = 0; multi.getMbo(i) != null; i++)
            if (multi.getMbo(i).getBoolean("isprimary"))
                primary = multi.getMbo(i);
        // With no asset and no location, the primary record is removed and none is made.
        if (isNull("assetnum") && isNull("location"))
        {
            if (primary != null)
                primary.delete();
            return;
        }
        if (primary == null)
        {
            primary = multi.add(NOACCESSCHECK);
            primary.setValue("recordkey", getString("ticketid"), QUIET);
            primary.setValue("recordclass", getString("class"), QUIET);
            primary.setValue("isprimary", true, QUIET);
        }
        primary.setValue("assetnum", getString("assetnum"), QUIET);
        primary.setValue("location", getString("location"), QUIET);
        primary.setValue("siteid", findTkSite(), QUIET);
    }

    /**
     * Sets the linear asset fields of the ticket (or of its asset record) read-only or editable.
     */
    public void setLinearAssetFieldsReadOnly(MboRemote multiAsset, boolean readOnly) throws MXException, RemoteException
    {
        MboRemote target = multiAsset == null ? this : multiAsset;
        for (String a : LINEAR_FIELDS)
            if (target.getThisMboSet().getMboSetInfo().getMboValueInfo(a.toUpperCase()) != null)
                target.setFieldFlag(a, READONLY, readOnly);
    }

    // ---- work orders

    /**
     * A work order for the ticket, saved: its site, asset, location and description, originating
     * from the ticket and related to it. Answers the records made, the work order last.
     */
    public Vector createWorkorder() throws MXException, RemoteException
    {
        // A separate set, saved by itself before the related record. If a later step fails, the
        // work order remains.
        MboSetRemote woSet = MXServer.getMXServer().getMboSet("WORKORDER", getUserInfo());
        MboRemote wo = woSet.add();
        String site = findTkSite();
        // An empty site leaves the work order's default.
        if (site != null && site.length() > 0)
            wo.setValue("siteid", site, QUIET);
        if (!isNull("orgid"))
            wo.setValue("orgid", getString("orgid"), QUIET);
        if (!isNull("assetnum"))
            wo.setValue("assetnum", getString("assetnum"), NOACCESSCHECK);
        if (!isNull("location"))
            wo.setValue("location", getString("location"), NOACCESSCHECK);
        wo.setValue("description", getString("description"), NOACCESSCHECK);
        wo.setValue("origrecordid", getString("ticketid"), QUIET);
        wo.setValue("origrecordclass", getString("class"), QUIET);
        woSet.save();

        MboRemote rel = getMboSet("RELATEDRECORD").add(NOACCESSCHECK);
        rel.setValue("recordkey", getString("ticketid"), QUIET);
        rel.setValue("class", getString("class"), QUIET);
        rel.setValue("siteid", getString("siteid"), QUIET);
        rel.setValue("relatedreckey", wo.getString("wonum"), QUIET);
        rel.setValue("relatedrecclass", wo.getString("woclass"), QUIET);
        rel.setValue("relatedrecsiteid", wo.getString("siteid"), QUIET);
        // Marks the ticket as the work order's originator.
        rel.setValue("relatetype", getTranslator().toExternalDefaultValue("RELATETYPE", "ORIGINATOR", this), QUIET);
        // Saves the whole ticket set, including any other pending changes in it.
        getThisMboSet().save();

        // The related record comes first and the work order last.
        Vector made = new Vector();
        made.add(rel);
        made.add(wo);
        return made;
    }

    /**
     * Relates this ticket to the record that owns the given set (the ticket or work order the
     * related records are chosen for).
     */
    public void copyTicketToRelatedRecSet(TicketSet set) throws MXException, RemoteException
    {
        MboRemote owner = set.getOwner();
        // Without an owner nothing is related.
        if (owner == null)
            return;
        // A ticket owner is keyed by ticketid and class; any other owner by wonum and woclass.
        boolean ticket = owner.isBasedOn("TICKET");
        // Added here but not saved.
        MboRemote rel = getMboSet("RELATEDRECORD").add(NOACCESSCHECK);
        rel.setValue("recordkey", getString("ticketid"), QUIET);
        rel.setValue("class", getString("class"), QUIET);
        rel.setValue("siteid", getString("siteid"), QUIET);
        rel.setValue("relatedreckey", owner.getString(ticket ? "ticketid" : "wonum"), QUIET);
        rel.setValue("relatedrecclass", owner.getString(ticket ? "class" : "woclass"), QUIET);
        rel.setValue("relatedrecsiteid", owner.getString("siteid"), QUIET);
        rel.setValue("relatetype", getTranslator().toExternalDefaultValue("RELATETYPE", "RELATED", this), QUIET);
    }
}
